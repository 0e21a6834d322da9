/*
 * Drives GIFMovieMaker through GIF choice, recording with its 30 s limit, effect sheets, export
 * and sharing, using the shared steps from MakerSteps. setUp writes two pictures into a giphy
 * folder and starts a GifServer on it, and tearDown closes that server. recorderOnGif builds
 * GiphyActivity from the exact request the maker started, taps the first row and hands
 * GiphyActivity's own result code and intent back to the maker; editorOnRecording adds one take.
 * The session state read from GIFMovieUtils goes from 0 to 1 while recording, 2 when paused, 3 in
 * the editor and 4 in the showroom.
 */
package com.RK.voiceover.movies;

import static com.RK.voiceover.movies.MakerSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.GiphyActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.audioRecorder.AudioRecorderService;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;
import com.RK.voiceover.gifMovie.views.GIFMovieMaker;
import com.RK.voiceover.membership.SubscriptionFragment;
import com.RK.voiceover.worker.AudioWorkersTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.voiceover.AudioSession;
import app.voiceover.StorageDirectories;
import localserver.GifServer;

/**
 * The GIF movie maker, started as the launcher's openTool(5) starts it: choose a GIF, record up to
 * 30 s over it, apply an effect, export the movie, share it.
 */
@RunWith(RobolectricTestRunner.class)
public class GifMovieMakerTest {
    private Application context;
    private AudioRecorderService recorder;
    private GifServer gifs;
    private File folder;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        TestSetup.loadNativeLibraries();
        recorder = (AudioRecorderService) TestSetup.bindRealServices(context, AudioRecorderService.class).get(0);
        shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        freshProcess();
        GIFMovieUtils.setGIFMovieSessionState(0);
        folder = new File(context.getFilesDir(), "giphy");
        // Two files give a trending list of 2, and the "happy" search narrows it to happy_dog.gif
        // alone.
        picture(new File(folder, "dancing_cat.gif"), Color.ORANGE);
        picture(new File(folder, "happy_dog.gif"), Color.BLUE);
        gifs = GifServer.start(folder);
    }

    @After
    public void tearDown() {
        // Each setUp starts a new server, so each test must close its own.
        gifs.close();
    }

    /** Lays out GiphyActivity's list once it holds count GIFs. */
    private static RecyclerView gifList(GiphyActivity giphy, int count) throws InterruptedException {
        RecyclerView list = giphy.findViewById(R.id.giphy_recycler_view);
        // The adapter fills asynchronously from the server, so layout waits until it holds the
        // expected count.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        // Giving each row a full 1920 of height lays all of them out, so
        // findViewHolderForAdapterPosition returns a holder instead of null.
        list.layout(0, 0, 1080, 1920 * count);
        return list;
    }

    /** Chooses the first trending GIF; the maker goes on to the recording screen. */
    private GIFMovieMaker recorderOnGif() throws InterruptedException {
        GIFMovieMaker maker = Robolectric.buildActivity(GIFMovieMaker.class).setup().get();
        click(shown(maker, "gif_movie_get_gif"), R.id.search_gif_button);
        Intent request = shadowOf(maker).getNextStartedActivityForResult().intent;
        GiphyActivity giphy = Robolectric.buildActivity(GiphyActivity.class, request).setup().get();
        gifList(giphy, 2).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_gif).performClick();
        // The maker receives whatever result GiphyActivity set after the tap, not one made up by
        // the test.
        shadowOf(maker).receiveResult(request, shadowOf(giphy).getResultCode(), shadowOf(giphy).getResultIntent());
        shown(maker, "gif_movie_recording");
        return maker;
    }

    /** Records a take of at least 2 s and stops it; the maker opens the editor. */
    private GIFMovieMaker editorOnRecording() throws Exception {
        GIFMovieMaker maker = recorderOnGif();
        recordTake(context, recorder, shown(maker, "gif_movie_recording"), R.id.progressBar_cyclic, R.id.stop);
        shown(maker, "gif_movie_editing");
        return maker;
    }

    private static void effect(GIFMovieMaker maker, int position) {
        clickRow(shown(maker, "gif_movie_editing").getView().findViewById(R.id.audio_effect_list), position);
    }

    @Test
    public void gifFoundInTheGifServiceIsCachedForTheMovie() throws Exception {
        GIFMovieMaker maker = Robolectric.buildActivity(GIFMovieMaker.class).setup().get();
        click(shown(maker, "gif_movie_get_gif"), R.id.search_gif_button);
        Intent request = shadowOf(maker).getNextStartedActivityForResult().intent;
        GiphyActivity giphy = Robolectric.buildActivity(GiphyActivity.class, request).setup().get();
        gifList(giphy, 2);
        ((SearchView) giphy.findViewById(R.id.search_gif)).setQuery("happy", true);
        gifList(giphy, 1).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_gif).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(giphy).getResultCode());
        shadowOf(maker).receiveResult(request, Activity.RESULT_OK, shadowOf(giphy).getResultIntent());

        shown(maker, "gif_movie_recording");
        // previewPath holds the server URL, while the file itself is copied in the background to
        // input_gif.gif in the cache.
        assertEquals(gifs.url("files/happy_dog.gif"), GIFMovieUtils.previewPath);
        File cached = new File(context.getCacheDir(), "input_gif.gif");
        // The wait ends when the copy has the source's length, so the byte comparison does not see
        // a partial file.
        waitFor(() -> cached.length() == new File(folder, "happy_dog.gif").length());
        assertArrayEquals(Files.readAllBytes(new File(folder, "happy_dog.gif").toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void recordingPausesResumesAndStopsAtThirtySeconds() throws Exception {
        GIFMovieMaker maker = recorderOnGif();
        Fragment recording = shown(maker, "gif_movie_recording");
        click(recording, R.id.progressBar_cyclic);
        deliverStart(context, recorder);
        assertEquals(1, GIFMovieUtils.getGIFMovieSessionState());
        click(recording, R.id.pause);
        assertEquals(2, GIFMovieUtils.getGIFMovieSessionState());
        click(recording, R.id.progressBar_cyclic);
        assertEquals(1, GIFMovieUtils.getGIFMovieSessionState());
        recordTwoSeconds(new File(context.getCacheDir(), "rec_vocal.wav"));

        // At 29 s the take is still recording (state 1); 2 s more passes the 30 s limit, which
        // stops the take and opens the editor with state 3.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(1, GIFMovieUtils.getGIFMovieSessionState());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        shown(maker, "gif_movie_editing");
        assertEquals(3, GIFMovieUtils.getGIFMovieSessionState());
        assertEquals(new File(context.getCacheDir(), "rec_vocal.wav"), AudioSession.getActiveFile());
        assertTrue(durationMs(AudioSession.getActiveFile()) >= 2000);
    }

    @Test
    public void aLongPauseKeepsTheTakePaused() throws Exception {
        Fragment recording = shown(recorderOnGif(), "gif_movie_recording");
        click(recording, R.id.progressBar_cyclic);
        deliverStart(context, recorder);
        click(recording, R.id.pause);
        // 31 s in pause is past 30 s, yet the state stays 2, so the limit does not stop a paused
        // take; stop then ends it.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertEquals(2, GIFMovieUtils.getGIFMovieSessionState());
        click(recording, R.id.stop);
    }

    @Test
    public void equalizerPresetIsAppliedToTheVoice() throws Exception {
        GIFMovieMaker maker = editorOnRecording();
        // Overwrites the take with a known tone so the loudness before the filter is fixed.
        File voice = TestSetup.writeTone(AudioSession.getActiveFile(), 1000, 1, 440);
        double before = maxVolume(voice);
        effect(maker, 0);
        click(shown(maker, "FILTER_EQ"), R.id.preset_button_bass_boost);
        click(shown(maker, "FILTER_EQ"), R.id.custom_equalizer_btn_apply);
        waitFor(() -> !voice.equals(AudioSession.getActiveFile()));
        // The bass-boost preset must raise the peak reported by maxVolume by more than 3 over the
        // unfiltered tone.
        assertTrue(maxVolume(AudioSession.getActiveFile()) > before + 3);
    }

    @Test
    public void effectSheetsFilterTheVoice() throws Exception {
        GIFMovieMaker maker = editorOnRecording();
        // list position, sheet tag, apply button
        Object[][] sheets = {{0, "FILTER_EQ", R.id.custom_equalizer_btn_apply}, {1, "FILTER_ECHO", R.id.enhancer_done},
                {2, "FILTER_REVERB", R.id.vocal_enhance_effect_apply_1}, {4, "FILTER_GAIN", R.id.reverb_done}};
        applySheets(maker, position -> effect(maker, (Integer) position), sheets);
    }

    @Test
    public void pitchAsksAFreeUserToGoPremium() throws Exception {
        GIFMovieMaker maker = editorOnRecording();
        effect(maker, 3);
        // In this maker the pitch sheet's premium button is go_premium, and the subscription
        // screen is tagged gif_movie_premium.
        click(shown(maker, "FILTER_PITCH"), R.id.go_premium);
        DialogFragment ask = (DialogFragment) shown(maker, "GoPremium");
        ((android.app.AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(shown(maker, "gif_movie_premium") instanceof SubscriptionFragment);
    }

    @Test
    public void exportedMovieIsTheGifOverTheVoice() throws Exception {
        premiumUser();
        GIFMovieMaker maker = editorOnRecording();
        // the time stretch (0.5) closes its sheet at once; the movie has the voice at half speed
        File voice = AudioSession.getActiveFile();
        // Measured before stretching; at 0.5 a 2100 ms take should give a movie of 4200 ms, within
        // 200.
        long take = durationMs(voice);
        effect(maker, 5);
        click(shown(maker, "FILTER_TIMESTRETCH"), R.id.preview_effect_btn_toggle);
        waitFor(() -> !voice.equals(AudioSession.getActiveFile()));
        click(shown(maker, "gif_movie_editing"), R.id.getGif);
        // The name typed into save_edit_text becomes cat_talk.mp4 in the movies directory.
        answerSaveDialog(R.id.save_edit_text, "cat_talk");

        Fragment showroom = shown(maker, "gif_movie_showroom");
        File movie = new File(StorageDirectories.getInstance().resolveMoviesDir(context), "cat_talk.mp4");
        assertEquals(movie, GIFMovieUtils.mGIFMovie);
        assertEquals("video,audio", streams(movie));
        assertEquals(2 * take, Double.parseDouble(AudioWorkersTest.probe(movie, "duration")) * 1000, 200);
        // the showroom plays it
        assertEquals(movie.getAbsolutePath(), shadowOf((android.widget.VideoView) showroom.getView().findViewById(R.id.x_movie_view)).getVideoURIString());
        // The showroom sets state 4, and back from it returns to the editor instead of leaving the
        // maker.
        assertEquals(4, GIFMovieUtils.getGIFMovieSessionState());
        // back from the showroom returns to the editor
        maker.onBackPressed();
        shown(maker, "gif_movie_editing");
    }

    @Test
    public void showroomSharesTheGifMovie() throws Exception {
        GIFMovieMaker maker = editorOnRecording();
        click(shown(maker, "gif_movie_editing"), R.id.getGif);
        answerSaveDialog(R.id.save_edit_text, "to_share");
        Fragment showroom = shown(maker, "gif_movie_showroom");

        // Shares mGIFMovie through the first target in the showroom's list.
        share(maker, showroom.getView().findViewById(R.id.x_list_view), R.id.x_share_icon, 0, GIFMovieUtils.mGIFMovie);
    }
}
