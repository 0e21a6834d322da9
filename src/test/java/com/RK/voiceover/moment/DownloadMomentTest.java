/*
 * Runs the DownloadMoment worker through WorkManager against a local MediaLibraryServer that
 * serves a generated WAV from the app's files directory. download builds a one-time request whose
 * input holds the keys "Uri", "Output" and "ID", enqueues it, idles the main looper and then
 * blocks on the WorkInfo future. A served file must arrive byte for byte with the ID echoed in the
 * output, while a path the server does not have must end FAILED.
 */
package com.RK.voiceover.moment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.TestSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import localserver.MediaLibraryServer;

/**
 * DownloadMoment, enqueued with the keys of the moment and background screens, fetching from the
 * media library's local HTTPS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadMomentTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // WorkManager must be initialised here, before any request is enqueued through
        // WorkManager.getInstance.
        TestSetup.initWorkManager(context);
    }

    @Test
    public void downloadsTheMomentAndEchoesItsId() throws Exception {
        File library = new File(context.getFilesDir(), "library");
        File tone = TestSetup.writeTone(new File(library, "clap.wav"), 500, 2, 440);
        // try-with-resources keeps the server up for both downloads and closes it even when an
        // assertion fails.
        try (MediaLibraryServer server = new MediaLibraryServer(library)) {
            File out = new File(context.getFilesDir(), "clap.wav");

            WorkInfo info = download(server.url("files/clap.wav"), out);
            WorkInfo missing = download(server.url("files/none.wav"), new File(context.getFilesDir(), "none.wav"));

            assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
            // 7 is the ID put into the input data; the default of 0 makes a missing "ID" output
            // fail instead of matching.
            assertEquals(7, info.getOutputData().getInt("ID", 0));
            assertArrayEquals(Files.readAllBytes(tone.toPath()), Files.readAllBytes(out.toPath()));
            assertEquals(WorkInfo.State.FAILED, missing.getState());
        }
    }

    private WorkInfo download(String url, File out) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadMoment.class)
                .setInputData(new Data.Builder().putString("Uri", url).putString("Output", out.getPath())
                        .putInt("ID", 7).build()).build();
        WorkManager.getInstance(context).enqueue(request);
        // Lets work posted to the main looper run before the WorkInfo future is read with get().
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
    }
}
