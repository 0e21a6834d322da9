/*
 * Drives the More tab's cloud screen under Robolectric: Drive sign-in failing, Evernote's empty
 * list, and Dropbox listing, upload through the recording picker, download and delete. The Dropbox
 * tests run against a local DropboxServer that serves a temporary folder. setUp starts that
 * server, points the app at it through a system property, opens the launcher and clicks into the
 * cloud screen. Dropbox tests first store the access token the server expects, via listDropbox,
 * then poll the list through names, because the app's network calls end on other threads and only
 * reach the views once the main looper runs. menu drives each row's Download/Delete dialog.
 */
package app.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import app.voiceover.StorageDirectories;

import com.RK.voiceover.LauncherActivity;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.NewProcess;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.vo_voiceover_picker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import localserver.DropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Cloud backup (More tab): Google Drive, Evernote, and Dropbox on a local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    /**
     * TemporaryFolder gives every test a fresh folder and deletes it afterwards, so files written
     * into backups never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private LauncherActivity launcher;
    private View screen;
    private DropboxServer dropbox;
    /**
     * Folder the server serves as the app's backup folder; tests seed it with files and read it
     * back to check uploads and deletes.
     */
    private File backups;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.start();
        TestSetup.initWorkManager(context);
        backups = temp.newFolder("dropbox");
        // The server answers only requests bearing "token-1", the same string listDropbox stores
        // in preferences; any other token gets a 401 on every call.
        dropbox = new DropboxServer(backups, "token-1");
        // tearDown clears this property, so a later test never sees the port of a closed server.
        System.setProperty("voiceover.dropbox.host", dropbox.host());
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.setName("FRAGMENT_TAG_MORE");
        // shown() idles the looper before the lookup, so the More fragment exists before its cloud
        // entry is clicked.
        shown().findViewById(R.id.more_cloud).performClick();
        // Captured once; every later lookup uses this view, so the tests rely on the cloud
        // fragment staying shown.
        screen = shown();
    }

    @After
    public void tearDown() {
        System.clearProperty("voiceover.dropbox.host");
        dropbox.close();
    }

    private View shown() {
        // Runs pending fragment transactions and posted callbacks; without it the container could
        // still hold the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getSupportFragmentManager().findFragmentById(R.id.launcher_activity_container).getView();
    }

    private int page() {
        // Visible provider page; the tests expect 0 for Drive, 1 for Evernote and 2 for Dropbox.
        return ((ViewFlipper) screen.findViewById(R.id.cloud_provider_flipper)).getDisplayedChild();
    }

    @Test
    public void googleDriveSignInFailsAndTheScreenSaysSo() {
        screen.findViewById(R.id.fileProviderDrive).performClick();
        assertEquals(0, page());
        assertEquals("Authenticating with Drive ...", ShadowToast.getTextOfLatestToast());
        Intent signIn = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Returns RESULT_OK with an empty intent, which carries no account, so the screen reports
        // that no user is signed in.
        shadowOf(launcher).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals("User not signed in ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void evernoteIsNeverSignedIn() {
        screen.findViewById(R.id.fileProviderEvernote).performClick();
        assertEquals(1, page());
        assertEquals("Authenticating with Evernote...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void dropboxStartsTheSignInWhenNoTokenIsStored() {
        screen.findViewById(R.id.fileProviderDropBox).performClick();
        assertEquals(2, page());
        // With no access-token stored, the click starts the Dropbox SDK's AuthActivity instead of
        // listing.
        Intent auth = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.dropbox.core.android.AuthActivity", auth.getComponent().getClassName());
    }

    /** Signs in to Dropbox with the stored token and waits for the backup folder's listing. */
    private List<String> listDropbox(Predicate<List<String>> done) throws InterruptedException {
        // commit writes synchronously, so the token is already stored when the click below reads
        // it.
        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString("access-token", "token-1").commit();
        // When the Dropbox page is already shown, the click is skipped and the listing on screen
        // is polled instead.
        if (page() != 2) {
            screen.findViewById(R.id.fileProviderDropBox).performClick();
        }
        return names(done);
    }

    private List<String> names(Predicate<List<String>> done) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        // Up to 500 rounds of 10 ms, about 5 s; stops once rows exist and done accepts them. An
        // empty list never ends the loop, so done never sees it; on timeout the last names are
        // returned for the caller's assertion to fail.
        for (int i = 0; i < 500 && (names.isEmpty() || !done.test(names)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // RecyclerView only creates row views during layout, which Robolectric does not run by
            // itself; rows below the 1920-pixel height are not read.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            // Rebuilt every round so rows from an earlier adapter state do not linger.
            names.clear();
            for (int row = 0; row < list.getChildCount(); row++) {
                names.add(((TextView) list.getChildAt(row).findViewById(R.id.fileNameText)).getText().toString());
            }
        }
        return names;
    }

    /** Opens a row's menu and picks the item. */
    private void menu(int row, String item) {
        RecyclerView list = screen.findViewById(R.id.list);
        list.getChildAt(row).findViewById(R.id.btnMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Download is the first dialog item; any other name picks the second, Delete.
        int position = item.equals("Download") ? 0 : 1;
        items.performItemClick(items.getChildAt(position), position, position);
    }

    @Test
    public void dropboxListsTheBackupFolder() throws Exception {
        Files.write(new File(backups, "take_a.wav").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(backups, "take_b.wav").toPath(), new byte[] {4});
        // The server lists this subfolder as folder metadata, yet the expected list holds only the
        // two files.
        assertTrue(new File(backups, "older takes").mkdir());
        // The server sorts entries by file, so take_a.wav comes before take_b.wav.
        assertEquals(List.of("take_a.wav", "take_b.wav"), listDropbox(n -> n.size() == 2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cloud_upload_fab).getVisibility());
    }

    @Test
    public void aRecordingChosenInThePickerIsUploadedToDropbox() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile().toPath());
        // Registering the file in MediaStoreProvider is what lets the picker list it.
        File take = TestSetup.writeTone(new File(StorageDirectories.getInstance().getAudioDir(context), "take.wav"), 200, 1, 440);
        MediaStoreProvider.install().add(take, "Take", 1);
        listDropbox(n -> true);

        screen.findViewById(R.id.cloud_upload_fab).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // The picker receives the same index, 2, as the Dropbox page.
        assertEquals(2, pick.getIntExtra("Provider", -1));
        // Built from the very intent the launcher started, so it sees the same extras.
        vo_voiceover_picker picker = Robolectric.buildActivity(vo_voiceover_picker.class, pick).setup().get();
        ListView recordings = picker.findViewById(R.id.listView);
        // Waits up to about 3 s for the picker to load its recordings.
        for (int i = 0; i < 300 && recordings.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        recordings.performItemClick(null, 0, 0);
        picker.findViewById(R.id.add).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to the launcher, which starts the upload.
        shadowOf(launcher).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(List.of("take.wav"), names(n -> n.contains("take.wav")));
        // Compares the stored bytes with the local file, so a changed or truncated upload fails.
        assertArrayEquals(Files.readAllBytes(take.toPath()), Files.readAllBytes(new File(backups, "take.wav").toPath()));
    }

    @Test
    public void thePickerReturnsTheRecordingTapped() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile().toPath());
        File dir = StorageDirectories.getInstance().getAudioDir(context);
        MediaStoreProvider store = MediaStoreProvider.install();
        File older = TestSetup.writeTone(new File(dir, "older.wav"), 200, 1, 440);
        store.add(older, "Older", 1);
        // Its last argument, 2 against 1 for older, makes this the newest entry.
        store.add(TestSetup.writeTone(new File(dir, "newer.wav"), 200, 1, 440), "Newer", 2);
        vo_voiceover_picker picker = Robolectric.buildActivity(vo_voiceover_picker.class,
                new Intent(context, vo_voiceover_picker.class).putExtra("Provider", 2)).setup().get();
        ListView recordings = picker.findViewById(R.id.listView);
        // Waits until both rows exist as child views.
        for (int i = 0; i < 300 && recordings.getChildCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the newest is listed first
        recordings.performItemClick(null, 1, 1);
        picker.findViewById(R.id.add).performClick();
        // Position 1 is the older take under newest-first order, so its absolute path must come
        // back.
        assertEquals(older.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("FileName"));
    }

    @Test
    public void aBackupIsDownloadedIntoTheRecordingsFolder() throws Exception {
        Files.write(new File(backups, "old_take.wav").toPath(), new byte[] {7, 8, 9});
        listDropbox(n -> n.size() == 1);
        menu(0, "Download");
        File restored = new File(StorageDirectories.getInstance().getAudioDir(context), "old_take.wav");
        // The download ends off the main thread; polls up to about 3 s for its toast.
        for (int i = 0; i < 300 && !"Downloaded old_take.wav".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void aBackupIsDeletedFromDropbox() throws Exception {
        Files.write(new File(backups, "a.wav").toPath(), new byte[] {1});
        Files.write(new File(backups, "b.wav").toPath(), new byte[] {2});
        listDropbox(n -> n.size() == 2);
        menu(0, "Delete");
        // The list reloads after the delete; waits until only one row remains.
        assertEquals(List.of("b.wav"), names(n -> n.size() == 1));
        assertFalse(new File(backups, "a.wav").exists());
    }
}
