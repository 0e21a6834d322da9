/*
 * Set-up shared by the tests: a WorkManager that runs work on the calling thread, the native
 * libraries the audio code calls into, WAV tones written to disk, services bound with their own
 * binders, and activities that answer implicit intents. Each helper changes state for the whole
 * process: WorkManager's delegate, the loaded libraries, and the shadow application and package
 * manager. So a test calls them before the code under test runs.
 */
package com.RK.voiceover;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/** Shared set-up of the tests: WorkManager in test mode, and audio written by the test. */
public final class TestSetup {

    private TestSetup() {
    }

    /**
     * What work-testing's WorkManagerTestInitHelper does (work-testing 2.8 is not served): direct
     * executors and a database that allows main-thread queries. After enqueue, idle the main
     * looper: the worker is started through it.
     */
    public static void initWorkManager(Context context) {
        // A direct executor runs each task on the calling thread, so enqueued work and its
        // database writes are done before the call returns.
        Executor direct = Runnable::run;
        Configuration conf = new Configuration.Builder()
                .setExecutor(direct).setTaskExecutor(direct).build();
        // The final true selects the test database; setDelegate makes WorkManager.getInstance
        // return this instance.
        WorkManagerImpl.setDelegate(
                new WorkManagerImpl(context, conf, new WorkManagerTaskExecutor(direct), true));
    }

    /**
     * Loads the native libraries in VoiceOverApp's order (its static block, which runs only when
     * it is the Application): the two stand-ins of stubs/native (on java.library.path from the
     * build's native dir) and Debian's mp3lame and FFmpeg. Loading again is a no-op.
     */
    public static void loadNativeLibraries() {
        for (String name : new String[] {"SuperpoweredLibrary", "mp3lame", "avutil", "swresample",
                "avcodec", "avformat", "swscale", "avfilter", "avdevice", "videokit"}) {
            // loadLibrary throws UnsatisfiedLinkError for a name not found on java.library.path,
            // which fails the test's set-up.
            System.loadLibrary(name);
        }
    }

    /** Writes a 16-bit PCM WAV of a sine tone (44.1 kHz, the given channels) lasting millis. */
    public static File writeTone(File file, int millis, int channels, double hz) throws IOException {
        int rate = 44100;
        // Worked: 500 ms in stereo gives 44100 * 500 / 1000 = 22050 frames and dataLen 22050 * 2 *
        // 2 = 88200 bytes.
        int frames = rate * millis / 1000;
        int dataLen = frames * channels * 2;
        file.getParentFile().mkdirs();
        // WAV numbers are little-endian while DataOutputStream writes big-endian, hence
        // reverseBytes on every number.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size counts everything after this field: "WAVE" (4), the fmt chunk (8 + 16)
            // and the data header (8), which is 36, plus the samples.
            out.writeInt(Integer.reverseBytes(36 + dataLen));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 is uncompressed PCM; the next fields are the channels, the sample rate, the
            // byte rate (rate * channels * 2), the block align (channels * 2) and 16 bits per
            // sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * channels * 2));
            out.writeShort(Short.reverseBytes((short) (channels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLen));
            for (int i = 0; i < frames; i++) {
                // An amplitude of 12000 stays within the short range. The same sample is written
                // to every channel of the frame, so all channels are identical.
                short s = (short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000);
                for (int c = 0; c < channels; c++) {
                    out.writeShort(Short.reverseBytes(s));
                }
            }
        }
        return file;
    }

    /**
     * What the framework does on bindService: Robolectric hands a null binder unless told which
     * service answers; here each given service is created and its own binder is handed on. Returns
     * the services, in the given order, for a test that delivers their start commands.
     */
    @SafeVarargs
    public static java.util.List<Service> bindRealServices(Application app, Class<? extends Service>... services) {
        java.util.List<Service> created = new java.util.ArrayList<>();
        for (Class<? extends Service> cls : services) {
            // setupService creates the service and runs its onCreate.
            Service service = org.robolectric.Robolectric.setupService(cls);
            created.add(service);
            Intent intent = new Intent(app, cls);
            // A later bind to an intent for cls receives this service's own binder. The same
            // instance is returned, so a test can call onStartCommand on it.
            org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, cls), service.onBind(intent));
        }
        return created;
    }

    /**
     * Installs an app whose activity answers the filter (its category DEFAULT added), so that
     * resolveActivity finds it and startActivity reaches it, as on a device that has such an app.
     */
    public static void installHandler(Context context, android.content.IntentFilter filter) {
        // The component name is built from the filter's first action, so filters that share a
        // first action share one handler. A filter with no action throws here.
        ComponentName handler = new ComponentName("com.example.handler", "Handler" + filter.getAction(0));
        // Implicit activity intents are matched with CATEGORY_DEFAULT, so a filter without it
        // would not be found. The caller's filter object is changed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        org.robolectric.shadows.ShadowPackageManager pm =
                org.robolectric.Shadows.shadowOf(context.getPackageManager());
        // Adding the same activity again is harmless, but each call adds one more filter to it.
        pm.addActivityIfNotPresent(handler);
        pm.addIntentFilterForActivity(handler, filter);
    }
}
