/*
 * Runs the movie workers through WorkManager on a 2 s stereo voice tone and checks which kinds of
 * stream each output holds through MakerSteps.streams. MakerSteps.picture and movie write the
 * input files first. run returns the WorkInfo without checking it, so tests can assert FAILED
 * states and error messages. sound builds MovieSoundWorker input from the operation number and the
 * files given and requires success.
 */
package com.RK.voiceover.worker;

import static com.RK.voiceover.movies.MakerSteps.movie;
import static com.RK.voiceover.movies.MakerSteps.picture;
import static com.RK.voiceover.movies.MakerSteps.streams;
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
import java.io.File;

/**
 * The movie workers (GIF movie, cover movie, movie sound), enqueued through WorkManager with the
 * screens' input keys, running VideoOperation's FFmpeg commands through MediaKit (stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
public class MovieWorkersTest {
    private Context context;
    private File cache;
    private File voice;

    /**
     * WorkManager and the native libraries must be ready before any run, and the voice tone is
     * written again before every test.
     */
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
        // The input data names no picture, so the GIF is written into the cache dir as
        // input_gif.gif before the run.
        picture(new File(cache, "input_gif.gif"), Color.ORANGE);
        File out = new File(cache, "gif_movie.mp4");

        WorkInfo info = run(GIFMovieEncoder.class, new Data.Builder().putString("key_in put_path", voice.getPath())
                .putString("key_output_path", out.getPath()).build());

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals("video,audio", streams(out));
        assertEquals(out, GIFMovieUtils.mGIFMovie);
    }

    /**
     * The builder is reused, so the second run's key_input_image replaces the first's path; with
     * no file at the first path the worker must fail with the error message shown, and with the
     * cover it must succeed.
     */
    @Test
    public void coverMovieIsTheCoverOverTheVoiceAndNeedsBoth() throws Exception {
        File cover = picture(new File(cache, "cover.png"), Color.BLUE);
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

    /**
     * Operation 5 writes demuxed_audio.wav and demuxed_video.mp4 into the cache dir, away from its
     * given output path. Operation 3 strips the audio. Operation 4 fails when given no audio
     * input, and succeeds when given the voice.
     */
    @Test
    public void movieSoundDemuxesThenRemovesOrAddsAudio() throws Exception {
        File movie = movie(new File(cache, "movie.mp4"), 2, true);
        // The metadata shadow is told this movie has audio, so a HAS_AUDIO query on its path
        // answers yes.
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

    /**
     * Operation 0 extracts the audio, 1 the video (written to key_video_output rather than
     * key_movie_output), 2 mutes and 6 replaces the sound. The replaced movie lists its audio
     * stream first.
     */
    @Test
    public void movieSoundExtractsMutesAndReplaces() throws Exception {
        File movie = movie(new File(cache, "movie.mp4"), 2, true);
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

    /**
     * Input keys for a null movie or audio are left out altogether, and the run must succeed.
     */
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

    /**
     * Unlike the audio tests' run, this returns whatever state the work ended in, so callers
     * assert success or failure themselves.
     */
    private WorkInfo run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager.getInstance(context).enqueue(request);
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
    }
}
