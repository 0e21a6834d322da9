/*
 * Drives the launcher's library screens under Robolectric, against real files in the test's
 * storage and an installed MediaStore provider. setUp writes two recordings whose titles sort
 * opposite to their dates, a tone outside the recordings folder, a movie in the movies folder and
 * a clip outside it, then opens the library tab. Each test clicks through the shown fragment and
 * checks files, the media index, favourites and started intents. The helpers idle the main looper
 * before every lookup and poll with short sleeps where loaders deliver on other threads.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.voiceover.AudioSession;
import app.voiceover.FavoritesDb;
import app.voiceover.StorageDirectories;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.LauncherActivity;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.NewProcess;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio library (the recordings in the recordings folder), a recording's details, the
 * favourite recordings, the library settings, the movie library and a movie's details, as the
 * launcher shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Context context;
    private MediaStoreProvider mediaStore;
    private LauncherActivity launcher;
    /**
     * The recordings folder given by StorageDirectories, resolved only after the storage root has
     * been set.
     */
    private File audioDir;
    /**
     * The single movie the movie library is expected to list. The tests only need this four-byte
     * file to exist and be indexed, not to decode.
     */
    private File movie;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSetup.initWorkManager(context);
        mediaStore = MediaStoreProvider.install();
        // FavoritesDb is reached through getInstance, so it is emptied here to give each test no
        // starred files at the start.
        FavoritesDb.getInstance(context).clearFavorites();
        // Every media source reports a 1000 ms duration and no preparation delay, so players can
        // prepare the tone files without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // as on a device, the shared storage holds the public Music and Movies folders
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile().toPath());
        NewProcess.start();
        // Resolved after the storage directory is set, so the recordings folder lies under the
        // shared storage root set above.
        audioDir = StorageDirectories.getInstance().getAudioDir(context);
        // B take is dated 2 and A take is dated 1. Sorting by title therefore gives A, B, and
        // sorting by date gives B, A, which the sort test tells apart.
        recording("take_b.wav", "B take", 2);
        recording("take_a.wav", "A take", 1);
        // The tone is written to the parent of the recordings folder and indexed, yet the library
        // must still show only two rows, so files outside the folder are excluded.
        File ringtone = TestSetup.writeTone(new File(audioDir.getParentFile(), "ring.wav"), 100, 1, 880);
        mediaStore.add(ringtone, "Alarm", 3);
        movie = new File(StorageDirectories.getInstance().getMoviesDir(context), "movie.mp4");
        // The movies folder does not exist yet, so it is created before the write.
        movie.getParentFile().mkdirs();
        java.nio.file.Files.write(movie.toPath(), new byte[] {0, 0, 0, 24});
        mediaStore.add(movie, "Movie", 4);
        // clip.mp4 lies two levels above the movie, outside the movies folder. openMovie expects
        // exactly one grid item, so it must not be listed.
        File clip = new File(movie.getParentFile().getParentFile(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[] {0, 0, 0, 24});
        mediaStore.add(clip, "Clip", 5);
        // setup() drives the activity through create, start, post-create and resume, so its
        // fragment manager can commit screens.
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Opens the library tab through the same host method the fragments call.
        launcher.setName("FRAGMENT_TAG_LIBRARY");
    }

    /**
     * Writes a tone file into the recordings folder and indexes it with the title and date the
     * lists show.
     */
    private File recording(String name, String title, long date) throws Exception {
        File file = TestSetup.writeTone(new File(audioDir, name), 300, 1, 440);
        mediaStore.add(file, title, date);
        return file;
    }

    private Fragment shown() {
        // Idling first lets pending fragment transactions and posted work finish; without it, the
        // screen opened by the last click might not be current yet.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.launcher_activity_container);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    /** The titles a list shows once it holds count rows. */
    private List<String> titles(int listId, int titleId, int count) throws InterruptedException {
        RecyclerView list = loaded(listId, count);
        List<String> titles = new ArrayList<>();
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // this relies on loaded having laid out all count rows.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    /** The list, once its loader or adapter has delivered count rows and laid them out. */
    private RecyclerView loaded(int listId, int count) throws InterruptedException {
        RecyclerView list = (RecyclerView) view(listId);
        // Polls up to 300 times at 10 ms intervals, about three seconds, until both the adapter
        // count and the laid-out children equal count. Measure and layout are forced each round
        // because no frame is drawn in the test. On timeout the list is returned anyway and the
        // caller's assertion fails.
        for (int i = 0; i < 300 && (list.getAdapter().getItemCount() != count || list.getChildCount() != count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        return list;
    }

    private View row(int listId, int position) {
        return ((RecyclerView) view(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the details of the recording titled "A take" from the library list. */
    private void openDetails() throws InterruptedException {
        // Titles sort A before B, so row 0 is the recording that gets opened.
        assertEquals("A take", titles(R.id.audio_list, R.id.audio_title, 2).get(0));
        row(R.id.audio_list, 0).findViewById(R.id.item_container).performClick();
        assertEquals(AudioDetailsFragment.class, shown().getClass());
    }

    /** Taps the icon of a share target (0: the last, "more"; 1: the one before): the intent sent. */
    private Intent shareWith(int listId, int iconId, int fromEnd) {
        RecyclerView targets = (RecyclerView) view(listId);
        // The targets list is laid out by hand in a 1080 by 200 frame so that its holders exist;
        // for example, with three targets, fromEnd 1 taps position 1.
        targets.measure(0, 0);
        targets.layout(0, 0, 1080, 200);
        targets.findViewHolderForAdapterPosition(targets.getAdapter().getItemCount() - 1 - fromEnd)
                .itemView.findViewById(iconId).performClick();
        // The share goes out as a chooser, so the intent actually sent is the EXTRA_INTENT inside
        // the started one.
        return shadowOf(launcher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertStreamFromTheFileProvider(Intent send, String name) {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's FileProvider authority rather than a raw file path,
        // and its path must end with the shared file's name.
        assertEquals("com.RK.voiceover.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(name));
    }

    private static void confirm() {
        // Idling before lets the dialog appear, and idling after lets the work posted by the
        // positive button finish.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean indexed(File file) {
        // Queries the external Files table by its _data path; a count of 0 means the file has left
        // the index. try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
                "_data = ?", new String[] {file.getAbsolutePath()}, null)) {
            return c.getCount() > 0;
        }
    }

    @Test
    public void theLibraryListsTheRecordingsByTitleAndOpensOne() throws Exception {
        assertEquals(List.of("A take", "B take"), titles(R.id.audio_list, R.id.audio_title, 2));
        openDetails();
        assertEquals("A take", ((TextView) view(R.id.audio_name)).getText().toString());
    }

    @Test
    public void theLibrarySettingsSortTheListByDate() throws Exception {
        // The settings button opens LibraryFragment over the list; back returns to
        // AudioLibraryFragment.
        view(R.id.library_settings).performClick();
        assertEquals(LibraryFragment.class, shown().getClass());
        ((RadioButton) view(R.id.library_sort_date)).performClick();
        view(R.id.back_btn).performClick();
        assertEquals(AudioLibraryFragment.class, shown().getClass());
        // the list reloads on its loader's thread: wait for the new order
        List<String> order = titles(R.id.audio_list, R.id.audio_title, 2);
        // Same 300 by 10 ms polling as loaded, but on the order of the titles rather than on the
        // row count.
        for (int i = 0; i < 300 && !order.equals(List.of("B take", "A take")); i++) {
            Thread.sleep(10);
            order = titles(R.id.audio_list, R.id.audio_title, 2);
        }
        assertEquals(List.of("B take", "A take"), order);
        // Reopening the settings must show the date option still checked, so the choice is stored
        // and not just applied once.
        view(R.id.library_settings).performClick();
        assertTrue(((RadioButton) view(R.id.library_sort_date)).isChecked());
    }

    @Test
    public void theLibrarySettingsDeleteTheWholeLibrary() throws Exception {
        File a = new File(audioDir, "take_a.wav");
        // One file is starred first so the test can check that deleting the library also clears
        // the favourites.
        FavoritesDb.getInstance(context).addFavorite(a.getName());
        view(R.id.library_settings).performClick();
        view(R.id.delete_library).performClick();
        confirm();
        assertEquals(AudioLibraryFragment.class, shown().getClass());
        assertFalse(a.exists());
        assertFalse(indexed(a));
        // The movie is gone as well, so deleting the whole library covers the movies folder too.
        assertFalse(movie.exists());
        assertTrue(FavoritesDb.getInstance(context).getFavorites().isEmpty());
    }

    @Test
    public void aRecordingIsPlayedFromItsDetails() throws Exception {
        openDetails();
        view(R.id.playStop).performClick();
        // The play button's background switches between the stop and play drawables to show the
        // state; each click toggles it.
        assertEquals(R.drawable.ic_stop_24dp, shadowOf(view(R.id.playStop).getBackground()).getCreatedFromResId());
        view(R.id.playStop).performClick();
        assertEquals(R.drawable.ic_play_24dp, shadowOf(view(R.id.playStop).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aRecordingIsStarredFromItsDetailsAndListedInTheFavorites() throws Exception {
        openDetails();
        view(R.id.audio_favorite).performClick();
        assertTrue(FavoritesDb.getInstance(context).isFavorite("take_a.wav"));
        // Back to the library tab, then on to the favourites list through the playlist button.
        view(R.id.library_button).performClick();
        view(R.id.playlist).performClick();
        assertEquals(RecordingListFragment.class, shown().getClass());
        // Only the starred A take is listed; B take stays out.
        assertEquals(List.of("A take"), titles(R.id.recorded_audio_list, R.id.SessionName, 1));
    }

    @Test
    public void aRecordingIsSharedThroughTheFileProvider() throws Exception {
        openDetails();
        Intent send = shareWith(R.id.share_app_list, R.id.icon, 0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertStreamFromTheFileProvider(send, "take_a.wav");
    }

    @Test
    public void aRecordingIsDeletedFromItsDetails() throws Exception {
        File a = new File(audioDir, "take_a.wav");
        openDetails();
        view(R.id.audio_favorite).performClick();
        // The file was starred just before, so the delete must also remove it from the favourites.
        view(R.id.delete).performClick();
        confirm();
        assertEquals(AudioLibraryFragment.class, shown().getClass());
        assertFalse(a.exists());
        assertFalse(indexed(a));
        assertFalse(FavoritesDb.getInstance(context).isFavorite(a.getName()));
        // After the delete, the list reloads with only the other recording.
        assertEquals(List.of("B take"), titles(R.id.audio_list, R.id.audio_title, 1));
    }

    @Test
    public void editDecodesTheRecordingAndOpensTheEditor() throws Exception {
        // Native libraries are loaded because the export decodes the recording.
        TestSetup.loadNativeLibraries();
        openDetails();
        view(R.id.exportVocal).performClick();
        // The decoded vocal is expected as rec_vocal.wav in the internal cache.
        File vocal = new File(context.getCacheDir(), "rec_vocal.wav");
        Intent editor = null;
        // Decoding runs off the main thread, so this polls up to 500 times at 10 ms intervals for
        // the editor activity to start.
        for (int i = 0; i < 500 && (editor = shadowOf(launcher).getNextStartedActivity()) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AudioActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(7, editor.getIntExtra("key_audio_ops", -1));
        assertEquals(vocal, AudioSession.getInstance().vocalFile);
        // More than 44 bytes means more than the WAV header was written.
        assertTrue(vocal.length() > 44);
        assertNull(AudioSession.getInstance().mixedFile);
    }

    /** Opens the favourite recordings with "A take" and "B take" starred, and expands the first row. */
    private RecordingListFragment openFavorites() throws InterruptedException {
        FavoritesDb.getInstance(context).addFavorite("take_a.wav");
        FavoritesDb.getInstance(context).addFavorite("take_b.wav");
        view(R.id.playlist).performClick();
        assertEquals(List.of("A take", "B take"), titles(R.id.recorded_audio_list, R.id.SessionName, 2));
        // Tapping a row expands it. titles is called again to lay the list out before the expanded
        // row's POR view is checked.
        row(R.id.recorded_audio_list, 0).findViewById(R.id.audio_item).performClick();
        titles(R.id.recorded_audio_list, R.id.SessionName, 2);
        assertEquals(View.VISIBLE, row(R.id.recorded_audio_list, 0).findViewById(R.id.POR).getVisibility());
        return (RecordingListFragment) shown();
    }

    @Test
    public void aFavoriteRecordingIsPlayedInItsRow() throws Exception {
        RecordingListFragment favorites = openFavorites();
        row(R.id.recorded_audio_list, 0).findViewById(R.id.PlayButton).performClick();
        // Idling lets the player finish preparing before isPlaying is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(favorites.mediaPlayer.isPlaying());
        // A second tap on the same button stops the player.
        row(R.id.recorded_audio_list, 0).findViewById(R.id.PlayButton).performClick();
        assertFalse(favorites.mediaPlayer.isPlaying());
    }

    @Test
    public void aFavoriteRecordingIsSharedThroughTheFileProvider() throws Exception {
        openFavorites();
        // Unlike the details screen, the row's share button sends straight to the chooser without
        // a target list.
        row(R.id.recorded_audio_list, 0).findViewById(R.id.shareButton).performClick();
        Intent send = shadowOf(launcher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertStreamFromTheFileProvider(send, "take_a.wav");
    }

    @Test
    public void aFavoriteRecordingIsRemovedFromTheFavorites() throws Exception {
        openFavorites();
        row(R.id.recorded_audio_list, 0).findViewById(R.id.favoriteButton).performClick();
        assertFalse(FavoritesDb.getInstance(context).isFavorite("take_a.wav"));
        assertEquals(List.of("B take"), titles(R.id.recorded_audio_list, R.id.SessionName, 1));
        // the row below has moved up: its heart removes it
        row(R.id.recorded_audio_list, 0).findViewById(R.id.favoriteButton).performClick();
        assertFalse(FavoritesDb.getInstance(context).isFavorite("take_b.wav"));
        assertEquals(List.of(), titles(R.id.recorded_audio_list, R.id.SessionName, 0));
        // Unstarring leaves the file on disk; only deleting removes it.
        assertTrue(new File(audioDir, "take_a.wav").exists());
    }

    @Test
    public void aFavoriteRecordingIsDeleted() throws Exception {
        File a = new File(audioDir, "take_a.wav");
        openFavorites();
        row(R.id.recorded_audio_list, 0).findViewById(R.id.SelectSession).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm dialog uses a custom message view, which must show the delete_session
        // string.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.item_delete_dialog_message);
        assertEquals(context.getString(R.string.delete_session), message.getText().toString());
        confirm();
        assertFalse(a.exists());
        assertFalse(indexed(a));
        assertFalse(FavoritesDb.getInstance(context).isFavorite(a.getName()));
        assertEquals(List.of("B take"), titles(R.id.recorded_audio_list, R.id.SessionName, 1));
        // the row below has moved up: its delete button deletes it
        row(R.id.recorded_audio_list, 0).findViewById(R.id.SelectSession).performClick();
        confirm();
        assertFalse(new File(audioDir, "take_b.wav").exists());
        // With both rows gone, the empty view is shown instead of the list.
        assertEquals(View.VISIBLE, view(R.id.empty_view).getVisibility());
    }

    /** Opens the movie library from the Video tab, and the movie's details from its thumbnail. */
    private VideoView openMovie() throws InterruptedException {
        // Selecting the bottom navigation item switches to the Video tab, whose layout holds the
        // movie_library button.
        launcher.bottomNavigation.setSelectedItemId(R.id.navigation_video_activity);
        view(R.id.movie_library).performClick();
        assertEquals(VideoLibraryFragment.class, shown().getClass());
        // Exactly one item is expected: the movie, not clip.mp4 from outside the movies folder.
        RecyclerView grid = loaded(R.id.library_record_list, 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.thumbnail).performClick();
        assertEquals(VideoDetailsFragment.class, shown().getClass());
        return (VideoView) view(R.id.movie_player);
    }

    @Test
    public void theMovieLibraryListsTheMoviesAndPlaysOne() throws Exception {
        VideoView player = openMovie();
        // The details screen starts playback as soon as it opens, and plays from the movie's
        // absolute path.
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(movie.getAbsolutePath(), shadowOf(player).getVideoURIString());
    }

    /** Installs an app with a launcher entry, so the share list offers it. */
    private void installLauncherApp(String packageName) throws Exception {
        // Only the package name and the MAIN/LAUNCHER filter are used; the activity name is never
        // checked.
        ComponentName app = new ComponentName(packageName, "Main");
        IntentFilter launcherEntry = new IntentFilter(Intent.ACTION_MAIN);
        launcherEntry.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, launcherEntry);
    }

    @Test
    public void aMovieIsSharedThroughTheFileProvider() throws Exception {
        // with Facebook installed, its target comes before "more"
        installLauncherApp("com.facebook.katana");
        openMovie();
        Intent send = shareWith(R.id.movie_share_list, R.id.movie_share_target_icon, 0);
        assertEquals("video/mp4", send.getType());
        assertStreamFromTheFileProvider(send, "movie.mp4");
        // fromEnd 1 is the Facebook target, whose send intent is addressed to that package.
        send = shareWith(R.id.movie_share_list, R.id.movie_share_target_icon, 1);
        assertEquals("com.facebook.katana", send.getPackage());
        assertStreamFromTheFileProvider(send, "movie.mp4");
    }

    @Test
    public void aMovieIsSharedToAnInstagramStoryAsAVideo() throws Exception {
        installLauncherApp("com.instagram.android");
        openMovie();
        RecyclerView targets = (RecyclerView) view(R.id.movie_share_list);
        targets.measure(0, 0);
        targets.layout(0, 0, 1080, 200);
        // Position 0 is the Instagram target in this setup; tapping it starts a chooser.
        targets.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.movie_share_target_icon).performClick();
        // the story intent is offered beside the feed share, with a video MIME type
        Intent story = (Intent) shadowOf(launcher).getNextStartedActivity()
                .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.instagram.share.ADD_TO_STORY", story.getAction());
        assertEquals("video/mp4", story.getType());
    }

    @Test
    public void aMovieIsDeletedFromItsDetails() throws Exception {
        openMovie();
        view(R.id.delete_movie_btn).performClick();
        confirm();
        // After the delete the screen returns to the movie library, and the file leaves both disk
        // and index.
        assertEquals(VideoLibraryFragment.class, shown().getClass());
        assertFalse(movie.exists());
        assertFalse(indexed(movie));
    }
}
