/*
 * Drives MovieSoundActivity end to end under Robolectric, with real media files made by ffmpeg.
 * setUp binds the real OverDubbingService, gives a fresh process, and builds a three-entry media
 * store: a silent clip, the 3 s film with sound, and a tone song. It also registers HAS_AUDIO
 * metadata for the film and its demuxed sound. Most tests go through editorOnFilm, which picks the
 * film from the gallery and waits for the editor fragment. They then change the track through
 * option and importSong and check the result on AudioSession's active file. Private UI state
 * (pages, dialogs, toasts) is read straight from views, while file results are checked with
 * MakerSteps' ffprobe and ffmpeg helpers.
 */
package com.RK.voiceover.movies;

import static com.RK.voiceover.movies.MakerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.movieSound.service.OverDubbingService;
import com.RK.voiceover.movieSound.utils.MovieSoundUtils;
import com.RK.voiceover.movieSound.view.MovieSoundActivity;
import com.RK.voiceover.searchMedia.activity.SearchMovies;
import com.RK.voiceover.symphony.SymphonyDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import app.symphony.SymphonyEntity;
import app.voiceover.AppConstants;
import app.voiceover.AudioSession;
import app.voiceover.StorageDirectories;
import localserver.MediaLibraryServer;
import localserver.SearchServer;

/**
 * The movie sound maker, started as the launcher's openTool(4) starts it: choose a movie, edit
 * its sound (record over it, import, theme music, mute, remove, effects), save it, share it.
 */
@RunWith(RobolectricTestRunner.class)
public class MovieSoundMakerTest {
    private Application context;
    /**
     * The real service bound in setUp; deliverStart hands it the start intents that recording
     * sends.
     */
    private OverDubbingService dubbing;
    /**
     * The 3 s movie with a tone that the gallery returns as video/media/2;
     * silentMovieGetsAnAddedTrack remakes it without sound.
     */
    private File film;
    private File song;

    @Before
    public void setUp() throws Exception {
        // Order matters: WorkManager and the native libraries must be ready and the service bound
        // before any activity starts, and the RECORD_AUDIO grant keeps recording from stopping at
        // a permission request.
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        TestSetup.loadNativeLibraries();
        dubbing = (OverDubbingService) TestSetup.bindRealServices(context, OverDubbingService.class).get(0);
        shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // AudioSession is a singleton that outlives each test, so its unsaved-changes flag is
        // cleared first.
        AudioSession.getInstance().hasChanges = false;
        freshProcess();
        film = movie(new File(context.getFilesDir(), "DCIM/holiday.mp4"), 3, true);
        song = TestSetup.writeTone(new File(context.getFilesDir(), "Music/song.wav"), 1500, 2, 660);
        // Insertion order gives the IDs: clip 1, film 2, song 3. The song is the only non-movie
        // file, which is why the audio picker later expects one row.
        mediaStore(movie(new File(context.getFilesDir(), "DCIM/clip.mp4"), 1, false), film, song);
        // what the device's media retriever reads from the movie and its demuxed sound
        hasAudio(film);
        // Robolectric's retriever reports only metadata registered for a path, so the demuxed
        // sound file is marked before it even exists.
        hasAudio(new File(context.getCacheDir(), "demuxed_audio.wav"));
    }

    private static void hasAudio(File file) {
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }

    private MovieSoundActivity start() {
        // The MOVIE_TYPE extra selects the movie sound flow, as the launcher's openTool(4) does.
        Intent intent = new Intent(context, MovieSoundActivity.class).putExtra("MOVIE_TYPE", "movie_sound");
        return Robolectric.buildActivity(MovieSoundActivity.class, intent).setup().get();
    }

    /** An app on the device that answers the action (a gallery, a camera), on content when data. */
    private void install(String action, boolean data) {
        IntentFilter filter = new IntentFilter(action);
        if (data) {
            // With the content scheme, the filter also matches an ACTION_PICK that carries content
            // data; the camera capture carries none, so it is installed without one.
            filter.addDataScheme("content");
        }
        TestSetup.installHandler(context, filter);
    }

    /** Picks the test's movie (the gallery's second) in the gallery; the maker demuxes it and opens the editor. */
    private MovieSoundActivity editorOnFilm() {
        install(Intent.ACTION_PICK, true);
        MovieSoundActivity maker = start();
        click(shown(maker, "movie_sound_get_movie"), R.id.openGallery);
        // The pick intent itself is not checked; only its request code and the returned URI matter
        // when the result comes back.
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/2")));
        shown(maker, "movie_sound_audio_view");
        return maker;
    }

    private static Fragment editor(MovieSoundActivity maker) {
        return shown(maker, "movie_sound_audio_view");
    }

    /** Taps the editor's option of that id, found by its label in the list shown. */
    private static void option(MovieSoundActivity maker, String label) {
        RecyclerView options = editor(maker).getView().findViewById(R.id.airButtons);
        options.measure(0, 0);
        // The width of 5000 lets every option in the row get a bound holder; a narrower layout
        // could leave later positions null. Labels are matched exactly, and a label not found
        // fails with an AssertionError.
        options.layout(0, 0, 5000, 300);
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            TextView text = options.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.label_text);
            if (text.getText().toString().equals(label)) {
                clickRow(options, i);
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    /** Imports the test's song through the audio picker; the editor shows it on its import page. */
    private static void importSong(MovieSoundActivity maker) throws InterruptedException {
        click(editor(maker), R.id.importAudio);
        Fragment picker = shown(maker, "movie_sound_import_audio");
        ListView list = picker.getView().findViewById(R.id.list);
        // The picker loads its list off the main thread, so it waits until the adapter exists and
        // holds the single audio file.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicks row 0 with id 1; the confirm dialog this opens is answered with its positive
        // button.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 1);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Import is done only when the editor shows page 1 and the latest toast reads "Audio
        // imported"; either alone can come too early.
        waitFor(() -> page(maker) == 1 && "Audio imported".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    private static int page(MovieSoundActivity maker) {
        // Page 1 is the import page and page 2 is the effects page, as the tests below expect.
        return ((ViewFlipper) editor(maker).getView().findViewById(R.id.play_flipper)).getDisplayedChild();
    }

    @Test
    public void movieFromTheGalleryIsDemuxedIntoTheEditor() throws Exception {
        MovieSoundActivity maker = editorOnFilm();

        File sound = AudioSession.getActiveFile();
        // Demuxing splits the film into an audio-only WAV, which becomes the session's track, and
        // a video-only MP4 in the cache dir.
        assertEquals(new File(context.getCacheDir(), "demuxed_audio.wav"), sound);
        assertEquals("audio", streams(sound));
        assertEquals("video", streams(new File(context.getCacheDir(), "demuxed_video.mp4")));
        assertEquals(film, MovieSoundUtils.mInputMovie);
    }

    @Test
    public void theEditorsSoundOutlivesARecreatedScreen() throws Exception {
        MovieSoundActivity maker = editorOnFilm();
        File sound = AudioSession.getActiveFile();
        // The session's active file is held outside the activity, so it must be the same file
        // after the activity is destroyed and rebuilt.
        maker.recreate();
        idle();
        assertEquals(sound, AudioSession.getActiveFile());
    }

    @Test
    public void movieFromTheCameraIsDemuxedIntoTheEditor() throws Exception {
        install(MediaStore.ACTION_VIDEO_CAPTURE, false);
        MovieSoundActivity maker = start();
        click(shown(maker, "movie_sound_get_movie"), R.id.openCamera);
        Intent capture = shadowOf(maker).getNextStartedActivityForResult().intent;
        // the camera app records where the maker asked, through the app's FileProvider
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's FileProvider, and its path maps to VO_MyMovies under
        // the movies dir.
        assertEquals("com.RK.voiceover.provider", output.getAuthority());
        File recorded = new File(StorageDirectories.getInstance().resolveMoviesDir(context), "video_recording.mp4");
        assertEquals("/external/Movies/VO_MyMovies/video_recording.mp4", output.getPath());
        // The test plays the camera app: it writes a 2 s movie with sound to the requested file
        // and marks it as having audio before returning RESULT_OK.
        movie(recorded, 2, true);
        hasAudio(recorded);
        shadowOf(maker).receiveResult(capture, Activity.RESULT_OK, new Intent());

        editor(maker);
        assertEquals(recorded, MovieSoundUtils.mInputMovie);
        assertEquals("audio", streams(AudioSession.getActiveFile()));
    }

    @Test
    public void stockSearchDownloadsTheChosenMovie() throws Exception {
        File stock = new File(context.getFilesDir(), "stock");
        movie(new File(stock, "sea_waves.mp4"), 2, true);
        movie(new File(stock, "city_night.mp4"), 2, false);
        // The download lands in pixabay_movie.mp4 in the cache dir, so its HAS_AUDIO metadata is
        // registered before it exists.
        hasAudio(new File(context.getCacheDir(), "pixabay_movie.mp4"));
        try (SearchServer server = new SearchServer(stock)) {
            // The search base URL is read from shared preferences, so pointing it at the local
            // server keeps the test off the network.
            context.getSharedPreferences(AppConstants.preferenceName, 0).edit()
                    .putString("search_base_url", server.url("api/")).commit();
            MovieSoundActivity maker = start();
            click(shown(maker, "movie_sound_get_movie"), R.id.searchImage);
            Intent searchIntent = shadowOf(maker).getNextStartedActivityForResult().intent;
            // The search activity is built by hand from the started intent, and its result is
            // later fed back to the maker through receiveResult.
            SearchMovies search = Robolectric.buildActivity(SearchMovies.class, searchIntent).setup().get();
            ((SearchView) search.findViewById(R.id.searchView)).setQuery("sea", true);
            RecyclerView list = search.findViewById(R.id.recyclerView);
            // a banner slot, then the one video whose name holds the words
            waitFor(() -> list.getAdapter().getItemCount() == 2);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
            assertEquals("sea_waves", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
            row.itemView.findViewById(R.id.video_action_button).performClick();
            // The download finishes by calling finish, so isFinishing marks that the result code
            // and intent are set.
            waitFor(search::isFinishing);
            shadowOf(maker).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

            editor(maker);
            // Equal lengths show that the whole stock file was downloaded.
            assertEquals(new File(stock, "sea_waves.mp4").length(), new File(context.getCacheDir(), "pixabay_movie.mp4").length());
            assertEquals("video", streams(new File(context.getCacheDir(), "demuxed_video.mp4")));
        }
    }

    @Test
    public void recordedVoiceIsDubbedOntoTheMovieSound() throws Exception {
        MovieSoundActivity maker = editorOnFilm();

        click(editor(maker), R.id.recordVocal);
        deliverStart(context, dubbing);
        // The session state is 1 while the service records and goes back to 0 once the stop tap
        // has dubbed the take.
        assertEquals(1, MovieSoundUtils.getMovieSoundSessionState());
        recordTwoSeconds(new File(context.getCacheDir(), "rec_vocal.wav"));
        click(editor(maker), R.id.recordVocal);

        File dubbed = AudioSession.getActiveFile();
        // The dubbed result is a new file whose name ends in _selvodor.wav, replacing the demuxed
        // track as the active file.
        assertTrue(dubbed.getName().endsWith("_selvodor.wav"));
        assertEquals("audio", streams(dubbed));
        assertEquals(0, MovieSoundUtils.getMovieSoundSessionState());
    }

    @Test
    public void importedAudioReplacesTheTrackAndRevertRestoresIt() throws Exception {
        MovieSoundActivity maker = editorOnFilm();
        File original = AudioSession.getActiveFile();

        option(maker, "Replace track");
        importSong(maker);
        click(editor(maker), R.id.closeTrackView);
        File replaced = AudioSession.getActiveFile();
        assertTrue(replaced.getName().endsWith("_imported_temp_.wav"));
        // The replaced track lasts as long as the song, about 1500 ms within 50 ms, not the film's
        // 3 s.
        assertEquals(1500, durationMs(replaced), 50);

        option(maker, "Revert");
        // Revert shows a plain dialog, not an AlertDialog, so its restore button is found by id on
        // the latest dialog.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_restore).performClick();
        idle();
        assertEquals(original, AudioSession.getActiveFile());
    }

    @Test
    public void importedAudioIsMixedIntoTheTrack() throws Exception {
        MovieSoundActivity maker = editorOnFilm();

        option(maker, "Mix audio");
        importSong(maker);
        click(editor(maker), R.id.closeTrackView);

        File mixed = AudioSession.getActiveFile();
        assertTrue(mixed.getName().endsWith("_music_temp.wav"));
        // The mix keeps the film track's length, about 3000 ms within 100 ms, although the song is
        // shorter.
        assertEquals(3000, durationMs(mixed), 100);
    }

    @Test
    public void silentMovieGetsAnAddedTrack() throws Exception {
        // Overwrites the film as a 2 s movie with no sound, and reset removes all registered
        // metadata. The retriever then reports no audio, and the editor shows its title for a
        // silent movie.
        film = movie(film, 2, false);
        ShadowMediaMetadataRetriever.reset();
        MovieSoundActivity maker = editorOnFilm();
        assertEquals(android.view.View.VISIBLE, editor(maker).getView().findViewById(R.id.title).getVisibility());

        option(maker, "Add Audio");
        importSong(maker);
        click(editor(maker), R.id.closeTrackView);

        assertTrue(AudioSession.getActiveFile().getName().endsWith("_imported_temp_.wav"));
        click(editor(maker), R.id.applyBtn);
        answerSaveDialog(R.id.edit_name, "silent_with_song");
        // The saved movie combines the silent video with the imported song, so it has both
        // streams.
        assertEquals("video,audio", streams(new File(StorageDirectories.getInstance().resolveMoviesDir(context), "silent_with_song.mp4")));
    }

    @Test
    public void trackIsMutedOrRemoved() throws Exception {
        MovieSoundActivity maker = editorOnFilm();
        File original = AudioSession.getActiveFile();

        option(maker, "Apply effect");
        // Apply effect opens the effects page, page 2; applying it with the default settings
        // yields a near-silent track below -80 dB.
        assertEquals(2, page(maker));
        click(editor(maker), R.id.applyEffects);
        File muted = AudioSession.getActiveFile();
        assertTrue(muted.getName().endsWith("_effect_temp_.wav"));
        assertTrue(maxVolume(muted) < -80);

        option(maker, "Original");
        click(editor(maker), R.id.removeAudioTrack);
        // Removing the track finishes on delayed main-thread work, so the looper is advanced 2 s
        // rather than just idled.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(AudioSession.getInstance().mixedFile);
        assertEquals(original, AudioSession.getActiveFile());
        // After removal no mixed file remains, the demuxed original is active again, and the track
        // flipper is back on its first page.
        assertEquals(0, ((ViewFlipper) editor(maker).getView().findViewById(R.id.trackFlipper)).getDisplayedChild());
    }

    @Test
    public void themeMusicIsDownloadedAndPutOnTheMovie() throws Exception {
        File library = new File(context.getFilesDir(), "library");
        TestSetup.writeTone(new File(library, "ocean_theme.wav"), 1200, 2, 220);
        // The theme download runs as a WorkManager job that needs a network, so the device must
        // count as online first.
        online(context);
        try (MediaLibraryServer server = new MediaLibraryServer(library)) {
            // the theme list's row, pointed at the local library (Room writes off the main thread)
            Thread insert = new Thread(() -> SymphonyDatabase.getInstance(context).symphonyDao().insertSymphony(
                    new SymphonyEntity(100, "Ocean theme", "Nature", server.url("files/ocean_theme.wav"), false, false)));
            // Room refuses database work on the main thread by default, so the row is inserted on
            // a thread that is joined before the editor opens.
            insert.start();
            insert.join();
            MovieSoundActivity maker = editorOnFilm();

            option(maker, "Replace track");
            click(editor(maker), R.id.btn_export_voice);
            Fragment themes = shown(maker, "movie_sound_export_theme");
            RecyclerView list = themes.getView().findViewById(R.id.recycler_view);
            waitFor(() -> theme(list, "Ocean theme") >= 0);
            themeRow(list, "Ocean theme").findViewById(R.id.theme_download).performClick();
            // The play icon appearing marks the end of the download; only then does tapping the
            // row import the theme.
            waitFor(() -> themeRow(list, "Ocean theme").findViewById(R.id.theme_play).getVisibility() == android.view.View.VISIBLE);
            themeRow(list, "Ocean theme").performClick();
            waitFor(() -> page(maker) == 1 && "Audio imported".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            click(editor(maker), R.id.closeTrackView);

            // The track is now the 1200 ms library tone, within 50 ms.
            assertEquals(1200, durationMs(AudioSession.getActiveFile()), 50);
        }
    }

    private static int theme(RecyclerView list, String title) {
        list.measure(0, 0);
        // The very tall layout binds every row, so positions past the first screen also have
        // holders. Rows whose title view is missing are skipped, and -1 means no row matches.
        list.layout(0, 0, 1080, 100000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.theme_title);
            if (text != null && text.getText().toString().equals(title)) return i;
        }
        return -1;
    }

    private static android.view.View themeRow(RecyclerView list, String title) {
        // Call only once theme has found the title; with -1 there is no holder and this throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(theme(list, title)).itemView;
    }

    @Test
    public void effectSheetsFilterTheTrack() throws Exception {
        MovieSoundActivity maker = editorOnFilm();
        // option label, sheet tag, apply button
        Object[][] sheets = {{"Export", "FILTER_ECHO", R.id.btn_apply}, {"Replace audio", "FILTER_EQ", R.id.equalizer_apply_button},
                {"Join", "FILTER_GAIN", R.id.btn_applyboost}, {"Slice", "FILTER_REVERB", R.id.vocal_enhance_effect_apply_1}};
        applySheets(maker, label -> option(maker, (String) label), sheets);
    }

    @Test
    public void equalizerAsksAFreeUserToGoPremium() throws Exception {
        MovieSoundActivity maker = editorOnFilm();
        option(maker, "Replace audio");
        click(shown(maker, "FILTER_EQ"), R.id.equalizer_premium_label);
        // The premium label opens a GoPremium dialog fragment whose positive button moves the
        // maker to its subscription screen.
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment) shown(maker, "GoPremium");
        ((android.app.AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(shown(maker, "movie_sound_premium") instanceof com.RK.voiceover.membership.SubscriptionFragment);
    }

    @Test
    public void savedMovieHasTheEditedSoundAndOpensTheShowroom() throws Exception {
        MovieSoundActivity maker = editorOnFilm();
        option(maker, "Replace track");
        importSong(maker);
        click(editor(maker), R.id.closeTrackView);

        click(editor(maker), R.id.applyBtn);
        answerSaveDialog(R.id.edit_name, "holiday_song");
        File saved = new File(StorageDirectories.getInstance().resolveMoviesDir(context), "holiday_song.mp4");
        Fragment showroom = shown(maker, "movie_sound_showroom");
        // After saving, the saved file is the maker's output movie and the showroom's player is
        // loaded with its file URI.
        assertEquals(saved, MovieSoundUtils.mVidMicMovie);
        // the showroom plays it
        androidx.media3.ui.PlayerView player = showroom.getView().findViewById(R.id.playerView);
        assertEquals(Uri.fromFile(saved), player.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        assertEquals("video,audio", streams(saved));

        // the same name again is refused
        long length = saved.length();
        // A second maker saving under the same name gets an InfoDialog warning, and the existing
        // file keeps its length, so it was not overwritten.
        MovieSoundActivity again = editorOnFilm();
        click(editor(again), R.id.applyBtn);
        answerSaveDialog(R.id.edit_name, "holiday_song");
        assertTrue(shown(again, "voEditor Warning") instanceof app.dialog.InfoDialog);
        assertEquals(length, saved.length());
    }

    @Test
    public void showroomSharesTheSavedMovie() throws Exception {
        MovieSoundActivity maker = editorOnFilm();
        click(editor(maker), R.id.applyBtn);
        answerSaveDialog(R.id.edit_name, "to_share");
        Fragment showroom = shown(maker, "movie_sound_showroom");

        // fromEnd 0 taps the last target, and the chooser must send the saved movie through the
        // FileProvider.
        share(maker, showroom.getView().findViewById(R.id.options_view), R.id.icon, 0, MovieSoundUtils.mVidMicMovie);
    }
}
