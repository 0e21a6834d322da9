/*
 * Tests the result screen that appears after the editor saves a track. setUp writes a tone as the
 * session's vocal file, clears mixedFile, starts the editor and saves under the name "result".
 * Every test therefore begins on the result page, with saved pointing at the written file. click()
 * looks up the result fragment by tag on every call and runs idle(0) afterwards. Tests then check
 * the MediaPlayers created, FavoritesDb, the started intents, the media store rows and the session
 * state.
 */
package app.voiceover;

import static com.RK.voiceover.AudioScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.membership.SubscriptionFragment;

import app.bravevel.BraveVelFragment;
import app.bravevel.EditorTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The result page after the editor has saved a track: play, favourite, share, delete, back, premium, exit. */
@RunWith(RobolectricTestRunner.class)
public class ResultPageTest {
    private Context context;
    private MediaStoreProvider media;
    private AudioActivity activity;
    private File saved;
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        AudioScreens.endSession();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // As on a device, the public Music folder lies in the external storage the FileProvider shares.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getParentFile().toPath());
        AudioScreens.prepare(context, players);
        media = MediaStoreProvider.install();
        // commit() writes synchronously, so the format is stored before the editor starts and
        // saves.
        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("FileFormat", 1).commit();
        AudioSession.getInstance().vocalFile =
                TestSetup.writeTone(new File(context.getCacheDir(), "rec_vocal.wav"), 3000, 2, 440);
        // Cleared so that only the vocal file written above is in the session when the editor
        // opens.
        AudioSession.getInstance().mixedFile = null;
        activity = EditorTest.startEditor(context);
        saved = EditorTest.save(activity, "result");
    }

    /**
     * The fragment is found again on every call, so a click made after an earlier one still
     * reaches the current result screen.
     */
    private void click(int id) {
        AudioScreens.screen(activity, "FRAGMENT_TAG_RESULT").requireView().findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void playPlaysTheSavedTrack() {
        click(R.id.play_pause);
        // The same player object is checked after the second click, so the test proves that
        // play_pause pauses this player rather than starting another.
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        click(R.id.play_pause);
        assertFalse(player.isPlaying());
    }

    @Test
    public void favouriteAddsAndRemovesTheTrack() {
        click(R.id.add_favourite);
        // Favourites are keyed by the saved file's name. A second click on the same button removes
        // the entry again.
        assertTrue(FavoritesDb.getInstance(context).isFavorite(saved.getName()));
        click(R.id.add_favourite);
        assertFalse(FavoritesDb.getInstance(context).isFavorite(saved.getName()));
    }

    @Test
    public void shareSendsTheTrackThroughTheFileProvider() {
        click(R.id.rk3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent with
        // the track.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI comes from the app's FileProvider authority. Its path ends in the saved
        // file's name because setUp put the Music folder inside the shared external storage.
        assertEquals("com.RK.voiceover.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/result.wav"));
    }

    @Test
    public void deleteRemovesTheTrackAndCloses() {
        media.add(saved, "result", 0); // the media scanner's row of the new file
        click(R.id.add_delete);
        // The delete button opens a confirmation DialogFragment under this tag. Nothing is removed
        // until its positive button is pressed.
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Delete VoiceOver");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The cursor is closed by try-with-resources. A count of 0 means the media store row added
        // above was removed along with the file.
        try (android.database.Cursor row = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, "_data = ?", new String[] {saved.getAbsolutePath()}, null)) {
            assertEquals(0, row.getCount());
        }
        // Deleting also clears the session's current track before the activity finishes.
        assertNull(AudioSession.getInstance().currentTrack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsToTheEditor() {
        click(R.id.addBack);
        assertFalse(AudioScreens.screen(activity, "FRAGMENT_TAG_RESULT").isAdded());
        // Going back removes the result fragment and flips the activity's ViewFlipper to child 0,
        // where the editor is shown.
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.voice_over_activity_flipper)).getDisplayedChild());
        assertTrue(AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR") instanceof BraveVelFragment);
    }

    @Test
    public void premiumOpensThePurchaseScreen() {
        click(R.id.addPremium);
        assertTrue(AudioScreens.screen(activity, "FRG_TAG_PREMIUM") instanceof SubscriptionFragment);
    }

    @Test
    public void exitClosesTheTool() {
        click(R.id.mix3);
        assertTrue(activity.isFinishing());
    }
}
