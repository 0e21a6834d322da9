package com.RK.voiceover.worker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.TestSetup;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

/**
 * The movie workers (GIF movie, cover movie, movie sound), enqueued through WorkManager with the
 * screens' input keys, running VideoOperation's FFmpeg commands through MediaKit (stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
public class MovieWorkersTest {
    private Context context;
    private File cache;
    private File voice;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        TestSetup.loadNativeLibraries();
        cache = context.getCacheDir();
        voice = TestSetup.writeTone(new File(cache, "voice.wav"), 2000, 2, 440);
    }

    @Test
    public void gifMovieIsTheGifOverTheVoice() throws Exception {
        image(new File(cache, "input_gif.gif"), "gif");
        File out = new File(cache, "gif_movie.mp4");

        WorkInfo info = run(GIFMovieEncoder.class, new Data.Builder().putString("key_in put_path", voice.getPath())
                .putString("key_output_path", out.getPath()).build());

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals("video,audio", streams(out));
        assertEquals(out, GIFMovieUtils.mGIFMovie);
    }

    @Test
    public void coverMovieIsTheCoverOverTheVoiceAndNeedsBoth() throws Exception {
        File cover = image(new File(cache, "cover.png"), "png");
        File out = new File(cache, "cover_movie.mp4");
        Data.Builder input = new Data.Builder().putString("key_in put_path", voice.getPath())
                .putString("key_output_path", out.getPath());

        WorkInfo missing = run(CoverMovieEncoder.class, input.putString("key_input_image", new File(cache, "none.png").getPath()).build());
        WorkInfo made = run(CoverMovieEncoder.class, input.putString("key_input_image", cover.getPath()).build());

        assertEquals(WorkInfo.State.FAILED, missing.getState());
        assertEquals("File not found: No input file " + new File(cache, "none.png").getPath(),
                missing.getOutputData().getString("key_worker_error_message"));
        assertEquals(WorkInfo.State.SUCCEEDED, made.getState());
        assertEquals("video,audio", streams(out));
        assertEquals(out, CoverMovieUtils.mCoverMovie);
    }

    @Test
    public void movieSoundDemuxesThenRemovesOrAddsAudio() throws Exception {
        File movie = movie();
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        File removed = new File(cache, "removed.mp4");
        File added = new File(cache, "added.mp4");

        sound(5, movie, null, new File(cache, "unused.mp4"));
        sound(3, movie, null, removed);
        WorkInfo noAudio = run(MovieSoundWorker.class, new Data.Builder().putInt("key_movie_audio_ops", 4)
                .putString("key_movie_output", added.getPath()).build());
        // the keys AudioViewFragment gives
        sound(4, null, voice, added);

        assertEquals("audio", streams(new File(cache, "demuxed_audio.wav")));
        assertEquals("video", streams(new File(cache, "demuxed_video.mp4")));
        assertEquals("video", streams(removed));
        assertEquals(WorkInfo.State.FAILED, noAudio.getState());
        assertEquals("video,audio", streams(added));
    }

    @Test
    public void movieSoundExtractsMutesAndReplaces() throws Exception {
        File movie = movie();
        File audio = new File(cache, "extracted.wav");
        File video = new File(cache, "extracted.mp4");
        File muted = new File(cache, "muted.mp4");
        File replaced = new File(cache, "replaced.mp4");

        sound(0, movie, null, audio);
        run(MovieSoundWorker.class, new Data.Builder().putInt("key_movie_audio_ops", 1)
                .putString("key_movie_input", movie.getPath()).putString("key_video_output", video.getPath()).build());
        sound(2, movie, null, muted);
        sound(6, movie, voice, replaced);

        assertEquals("audio", streams(audio));
        assertEquals("video", streams(video));
        assertEquals("video", streams(muted));
        assertEquals("audio,video", streams(replaced));
    }

    private void sound(int operation, File movie, File audio, File out) throws Exception {
        Data.Builder input = new Data.Builder().putInt("key_movie_audio_ops", operation)
                .putString("key_movie_output", out.getPath());
        if (movie != null) {
            input.putString("key_movie_input", movie.getPath());
        }
        if (audio != null) {
            input.putString("key_audio_input", audio.getPath());
        }
        assertEquals(WorkInfo.State.SUCCEEDED, run(MovieSoundWorker.class, input.build()).getState());
    }

    private WorkInfo run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager.getInstance(context).enqueue(request);
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
    }

    /** A 64 x 64 picture in two colours. */
    private static File image(File file, String format) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x < 32 ? Color.ORANGE : Color.BLUE).getRGB());
            }
        }
        ImageIO.write(image, format, file);
        return file;
    }

    /** A 2 s movie (test pattern and tone) made with the ffmpeg tool. */
    private File movie() throws Exception {
        File movie = new File(cache, "movie.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=64x64:rate=10:duration=2", "-f", "lavfi", "-i", "sine=f=330:duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", movie.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return movie;
    }

    /** The types of the file's streams in order, e.g. "video,audio". */
    private static String streams(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", file.getPath()).start();
        StringJoiner types = new StringJoiner(",");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                types.add(line.trim());
            }
        }
        p.waitFor();
        return types.toString();
    }
}
