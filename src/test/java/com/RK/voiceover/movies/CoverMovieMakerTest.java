/*
 * Drives CoverMovieMaker through cover choice, recording or import, effect sheets, export and
 * sharing, using the shared steps from MakerSteps. setUp loads the native libraries, binds a real
 * AudioRecorderService, grants the recording and basic permissions, zeroes both the cover and GIF
 * session states, and registers a blue photo and a 2500 ms tone through mediaStore. The helpers
 * build on one another: start opens the maker, recorderOnPhoto picks the gallery photo,
 * editorOnRecording adds one take, so each test begins at the step it needs. The session state
 * read from CoverMovieUtils goes from 0 before recording to 1 while recording, 2 when paused and 3
 * in the editor. Results are read from the static fields CoverMovieUtils.mCover and mCoverMovie
 * and from AudioSession.getActiveFile.
 */
package com.RK.voiceover.movies;

import static com.RK.voiceover.movies.MakerSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.audioRecorder.AudioRecorderService;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import com.RK.voiceover.coverMovie.view.CoverMovieMaker;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;
import com.RK.voiceover.gifMovie.views.GIFMovieMaker;
import com.RK.voiceover.worker.AudioWorkersTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import app.voiceover.AudioSession;
import app.voiceover.StorageDirectories;
import localserver.SearchServer;

/**
 * The cover movie maker, started as the launcher's openTool(6) starts it: choose the cover, record
 * or import the voice, filter it, export the movie, share it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverMovieMakerTest {
    private Application context;
    private AudioRecorderService recorder;
    private File photo;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        TestSetup.loadNativeLibraries();
        // Only one service class is passed, so index 0 of the returned list is the recorder.
        recorder = (AudioRecorderService) TestSetup.bindRealServices(context, AudioRecorderService.class).get(0);
        shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(context).grantPermissions(VoiceOverConstants.PERMISSIONS_BASIC);
        freshProcess();
        // Both states are static and outlive a test, so they are zeroed here; the GIF state too,
        // because the export test afterwards opens a GIFMovieMaker.
        CoverMovieUtils.setCoverMovieSessionState(0);
        GIFMovieUtils.setGIFMovieSessionState(0);
        photo = picture(new File(context.getFilesDir(), "DCIM/beach.png"), java.awt.Color.BLUE);
        mediaStore(photo, TestSetup.writeTone(new File(context.getFilesDir(), "Music/talk.wav"), 2500, 2, 300));
    }

    private CoverMovieMaker start() {
        Intent intent = new Intent(context, CoverMovieMaker.class).putExtra("MOVIE_TYPE", "cover");
        return Robolectric.buildActivity(CoverMovieMaker.class, intent).setup().get();
    }

    /** Chooses the test's photo in the gallery; the maker goes on to the recording screen. */
    private CoverMovieMaker recorderOnPhoto() {
        CoverMovieMaker maker = start();
        click(shown(maker, "cover_movie_get_image"), R.id.openGallery);
        // The gallery button starts an activity for result; the test takes that request and
        // answers it itself with RESULT_OK and a media Uri, as a gallery app would.
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        shown(maker, "cover_movie_recording");
        return maker;
    }

    /** Records a take over the cover and stops it; the maker opens the editor. */
    private CoverMovieMaker editorOnRecording() throws Exception {
        CoverMovieMaker maker = recorderOnPhoto();
        recordTake(context, recorder, shown(maker, "cover_movie_recording"), R.id.x_record_btn, R.id.x_reset_btn);
        shown(maker, "cover_movie_editing");
        return maker;
    }

    private static void effect(CoverMovieMaker maker, int position) {
        clickRow(shown(maker, "cover_movie_editing").getView().findViewById(R.id.rvEffect), position);
    }

    @Test
    public void galleryPictureBecomesTheCover() {
        CoverMovieMaker maker = recorderOnPhoto();

        assertEquals(photo, CoverMovieUtils.mCover);
        // Choosing a cover alone does not start recording, so the session state stays 0.
        assertEquals(0, CoverMovieUtils.getCoverMovieSessionState());
    }

    @Test
    public void cameraPhotoBecomesTheCover() throws Exception {
        // Registers a handler for ACTION_IMAGE_CAPTURE before the maker starts, so the camera
        // button has an activity to start.
        TestSetup.installHandler(context, new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        CoverMovieMaker maker = start();
        click(shown(maker, "cover_movie_get_image"), R.id.openCamera);
        Intent capture = shadowOf(maker).getNextStartedActivityForResult().intent;
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        // The shot comes back as a Bitmap under the "data" extra; the maker writes it to
        // input_cover.jpg in the cache, and a width of 40 shows that the file holds this shot.
        shadowOf(maker).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", shot));

        shown(maker, "cover_movie_recording");
        assertEquals(new File(context.getCacheDir(), "input_cover.jpg"), CoverMovieUtils.mCover);
        assertEquals(40, ImageIO.read(CoverMovieUtils.mCover).getWidth());
    }

    @Test
    public void webPictureIsDownloadedAsTheCoverOfTheMovie() throws Exception {
        File web = new File(context.getFilesDir(), "web");
        File sunset = picture(new File(web, "sunset.jpg"), java.awt.Color.ORANGE);
        try (SearchServer server = new SearchServer(web)) {
            CoverMovieMaker maker = start();
            click(shown(maker, "cover_movie_get_image"), R.id.searchImage);
            Intent search = shadowOf(maker).getNextStartedActivityForResult().intent;
            assertEquals(com.RK.voiceover.searchMedia.activity.SearchImages.class.getName(), search.getComponent().getClassName());
            // what the image search hands back for the chosen picture
            shadowOf(maker).receiveResult(search, Activity.RESULT_OK,
                    new Intent().putExtra("ImageUrl", server.url("files/sunset.jpg")));
            shown(maker, "cover_movie_recording");
            File cached = new File(context.getCacheDir(), "input_cover.jpg");
            // The image is fetched asynchronously; the wait ends only when mCover points at the
            // cached file and its length equals the source's, so the byte comparison sees the
            // finished file.
            waitFor(() -> cached.equals(CoverMovieUtils.mCover) && cached.length() == sunset.length());
            assertArrayEquals(Files.readAllBytes(sunset.toPath()), Files.readAllBytes(cached.toPath()));
        }
    }

    @Test
    public void recordedVoiceOpensTheEditor() throws Exception {
        CoverMovieMaker maker = recorderOnPhoto();
        Fragment recording = shown(maker, "cover_movie_recording");
        click(recording, R.id.x_record_btn);
        // The state turns 1 only after the recorder's start has been delivered, not on the click
        // alone.
        deliverStart(context, recorder);
        assertEquals(1, CoverMovieUtils.getCoverMovieSessionState());
        // The toggle pauses the take (state 2) and a second record tap resumes it (state 1).
        click(recording, R.id.x_toggle_btn);
        assertEquals(2, CoverMovieUtils.getCoverMovieSessionState());
        click(recording, R.id.x_record_btn);
        assertEquals(1, CoverMovieUtils.getCoverMovieSessionState());
        recordTwoSeconds(new File(context.getCacheDir(), "rec_vocal.wav"));
        // Here the reset button ends the take and opens the editor with state 3 and rec_vocal.wav
        // as the active file.
        click(recording, R.id.x_reset_btn);

        shown(maker, "cover_movie_editing");
        assertEquals(3, CoverMovieUtils.getCoverMovieSessionState());
        assertEquals(new File(context.getCacheDir(), "rec_vocal.wav"), AudioSession.getActiveFile());
        assertTrue(durationMs(AudioSession.getActiveFile()) >= 2000);
    }

    @Test
    public void importedAudioOpensTheEditor() throws Exception {
        CoverMovieMaker maker = recorderOnPhoto();
        // Edit and then complete take the recording screen to the importer instead of recording.
        click(shown(maker, "cover_movie_recording"), R.id.x_edit_btn);
        click(shown(maker, "cover_movie_recording"), R.id.x_complete_btn);
        Fragment importer = shown(maker, "cover_movie_import");
        ListView list = importer.getView().findViewById(R.id.medialist);
        // The list fills asynchronously, and its single entry is the tone registered in setUp.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 1);
        idle();
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        shown(maker, "cover_movie_editing");
        File decoded = new File(context.getCacheDir(), "rec_vocal.wav");
        assertEquals(decoded, AudioSession.getActiveFile());
        // The 2500 ms tone must come out 2500 ms long, within 50 ms.
        assertEquals(2500, durationMs(decoded), 50);
    }

    @Test
    public void effectSheetsFilterTheVoice() throws Exception {
        CoverMovieMaker maker = editorOnRecording();
        // list position, sheet tag, apply button
        Object[][] sheets = {{0, "FILTER_ECHO", R.id.enhance}, {1, "FILTER_EQ", R.id.ok2},
                {2, "FILTER_REVERB", R.id.vocal_enhance_effect_apply_1}, {4, "FILTER_GAIN", R.id.btn_start}};
        // applySheets is handed a callback that opens the effect row at a given position in this
        // maker's list.
        applySheets(maker, position -> effect(maker, (Integer) position), sheets);
    }

    @Test
    public void pitchAsksAFreeUserToGoPremiumInTheCoverMaker() throws Exception {
        CoverMovieMaker maker = editorOnRecording();
        effect(maker, 3);
        // The premium button in the pitch sheet shows the GoPremium dialog fragment, and its
        // positive button opens the subscription screen tagged cover_movie_premium.
        click(shown(maker, "FILTER_PITCH"), R.id.btn_premium);
        Fragment ask = shown(maker, "GoPremium");
        ((android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) ask).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(shown(maker, "cover_movie_premium") instanceof com.RK.voiceover.membership.SubscriptionFragment);
    }

    @Test
    public void exportedMovieIsTheCoverOverTheVoice() throws Exception {
        premiumUser();
        CoverMovieMaker maker = editorOnRecording();
        // the time stretch (0.5) closes its sheet at once; the movie has the voice at half speed
        File voice = AudioSession.getActiveFile();
        // The take is measured before stretching; at 0.5 the movie should last twice as long, so a
        // 2100 ms take expects 4200 ms, within 200.
        long take = durationMs(voice);
        effect(maker, 5);
        click(shown(maker, "FILTER_TIMESTRETCH"), R.id.preview_effect_btn_toggle);
        // The stretch writes a new file, so the wait ends once the active file is no longer the
        // original take.
        waitFor(() -> !voice.equals(AudioSession.getActiveFile()));
        click(shown(maker, "cover_movie_editing"), R.id.save);
        // The name typed into the save dialog becomes beach_talk.mp4 in the movies directory
        // resolved by StorageDirectories.
        answerSaveDialog(R.id.editTextDialogUserInput, "beach_talk");

        Fragment showroom = shown(maker, "cover_movie_showroom");
        File movie = new File(StorageDirectories.getInstance().resolveMoviesDir(context), "beach_talk.mp4");
        assertEquals(movie, CoverMovieUtils.mCoverMovie);
        assertEquals("video,audio", streams(movie));
        // the showroom plays it
        assertEquals(movie.getAbsolutePath(), shadowOf((android.widget.VideoView) showroom.getView().findViewById(R.id.x_movie_view)).getVideoURIString());
        // probe reports the duration in seconds as text, so it is parsed and multiplied by 1000 to
        // compare in milliseconds.
        assertEquals(2 * take, Double.parseDouble(AudioWorkersTest.probe(movie, "duration")) * 1000, 200);
        // the GIF maker's step is not the cover maker's: opened afterwards, back leaves it
        GIFMovieMaker gif = Robolectric.buildActivity(GIFMovieMaker.class).setup().get();
        gif.onBackPressed();
        assertTrue(gif.isFinishing());
    }

    @Test
    public void showroomSharesTheCoverMovie() throws Exception {
        // with Facebook installed, its target comes before "More"
        android.content.ComponentName facebook = new android.content.ComponentName("com.facebook.katana", "Main");
        android.content.IntentFilter launcherEntry = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcherEntry.addCategory(Intent.CATEGORY_LAUNCHER);
        // An activity with a MAIN and LAUNCHER filter makes the package show up as an installed
        // launchable app that the share list can offer.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(facebook, launcherEntry);
        CoverMovieMaker maker = editorOnRecording();
        click(shown(maker, "cover_movie_editing"), R.id.save);
        answerSaveDialog(R.id.editTextDialogUserInput, "to_share");
        Fragment showroom = shown(maker, "cover_movie_showroom");

        RecyclerView targets = showroom.getView().findViewById(R.id.x_list_view);
        // share starts sharing mCoverMovie through the target at the given position and returns
        // the intent it sent; position 1 must go to com.facebook.katana.
        share(maker, targets, R.id.x_share_icon, 0, CoverMovieUtils.mCoverMovie);
        assertEquals("com.facebook.katana", share(maker, targets, R.id.x_share_icon, 1, CoverMovieUtils.mCoverMovie).getPackage());
    }
}
