/*
 * Drives the import screen end to end under Robolectric. setUp writes three tone files and adds
 * them to an installed MediaStoreProvider. The test then starts the activity, waits for the
 * picker's ListView to fill, narrows it with a search, taps a row, previews the track from the
 * dialog's negative button and imports it with the positive one. Last, it checks that the imported
 * track became the session's vocal file in the cache and that the editor screen was shown. The
 * helpers name and waitForRows read rows through the list's adapter.
 */
package app.bravevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.voiceover.AudioSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Editor import (key_audio_ops 3): device audio listed, searched, previewed, converted, edited. */
@RunWith(RobolectricTestRunner.class)
public class EditorImportTest {
    private Context context;
    private MediaStoreProvider media;
    /**
     * AudioScreens.prepare is handed this list, and the test later reads the MediaPlayer that the
     * preview started from it by index.
     */
    private final java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();

    /**
     * JUnit runs this after every test, including one that fails.
     */
    @After
    public void tearDown() {
        AudioScreens.endSession();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AudioScreens.prepare(context, players);
        // The audio permission is granted before any screen starts, so that the picker can query
        // the media rows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        media = MediaStoreProvider.install();
        File music = new File(context.getExternalFilesDir(null), "Music");
        // The second writeTone argument matches the track's length in milliseconds: evening.wav
        // gets 1000, which is why the imported vocal must read 1.0 s.
        media.add(TestSetup.writeTone(new File(music, "morning.wav"), 2000, 1, 330), "Morning", 0);
        media.add(TestSetup.writeTone(new File(music, "evening.wav"), 1000, 2, 440), "Evening", 0);
        media.add(TestSetup.writeTone(new File(music, "evensong.wav"), 500, 1, 550), "Evensong", 0);
    }

    @Test
    public void searchPreviewAndImportOpensTheEditorOnTheConvertedTrack() throws Exception {
        AudioActivity activity = AudioScreens.start(context, 3);
        AudioPickerFragment picker = (AudioPickerFragment) AudioScreens.screen(activity, "FRAGMENT_TAG_IMPORT");
        ListView list = picker.requireView().findViewById(com.RK.voiceover.R.id.list_files);
        // The row count is awaited rather than read at once, so the picker can finish loading all
        // three added tracks.
        waitForRows(list, 3);

        ((SearchView) picker.requireView().findViewById(com.RK.voiceover.R.id.search_bar)).setQuery("eve", false);
        // "eve" matches evening.wav and evensong.wav but not morning.wav, so two rows must remain.
        waitForRows(list, 2);
        // The order of the two matching rows is not fixed, so the test finds evening's position
        // instead of assuming it.
        int evening = name(list, 0).equals("evening.wav") ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(evening, null, list), evening, evening);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("evening.wav"));
        // the list lays out its other row while the dialog shows
        assertEquals("evensong.wav", name(list, 1 - evening));

        // The negative button starts the preview, and idling the main looper runs the posted work,
        // so the first recorded player is playing before import is pressed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying());
        // The positive button imports the track, and the editor fragment appears only once that
        // work has finished, so the test waits for its tag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AudioScreens.waitFor(() -> AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR") != null);

        File vocal = new File(context.getCacheDir(), "rec_vocal.wav");
        assertEquals(vocal, AudioSession.getInstance().vocalFile);
        // evening.wav was written as a 1000 ms tone, so the converted cache file keeps its 1.0 s
        // length, to within 0.01 s.
        assertEquals(1.0, Wav.read(vocal).seconds(), 0.01);
        assertTrue(AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR") instanceof BraveVelFragment);
    }

    /** The file name that the list's row at position shows. */
    private static String name(ListView list, int position) {
        // Each call builds a fresh row view from the adapter, so it works whether or not the list
        // has laid that row out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(com.RK.voiceover.R.id.txt_audio_title)).getText().toString();
    }

    private static void waitForRows(ListView list, int rows) {
        AudioScreens.waitFor(() -> list.getAdapter().getCount() == rows);
    }
}
