/*
 * Exercises the audio editor on a 3 s tone written into the cache as the session's vocal file.
 * startEditor waits until the waveform and editor fragment are ready. selectFromOneSecond then
 * drags the start marker to 1 s, so the selection is 1–3 s. Each edit button produces a new
 * mixedFile, which editedFile waits for and which the Wav helper measures. The public static
 * helpers are shared with FilterTabTest, which relies on the same order: start the editor, select,
 * edit, then wait for the file, clear mixedFile and select again after the reload.
 */
package app.bravevel;

import static com.RK.voiceover.AudioScreens.idle;
import static com.RK.voiceover.AudioScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.LauncherActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.waveform.view.WaveformView;
import com.RK.voiceover.worker.AudioWorkersTest;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.voiceover.AudioSession;
import app.voiceover.MixPlayerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The audio editor (key_audio_ops 7) on a 3 s tone: play, cut, keep, mute, zoom, clear, reset, save. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private Context context;
    private File vocal;
    /**
     * Filled through AudioScreens.prepare; players.get(0) is the player that the editor's play
     * button starts.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        AudioScreens.endSession();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AudioScreens.prepare(context, players);
        MediaStoreProvider.install();
        vocal = TestSetup.writeTone(new File(context.getCacheDir(), "rec_vocal.wav"), 3000, 2, 440);
        // Setting vocalFile and clearing mixedFile before the editor opens makes it load the fresh
        // 3 s tone, not an earlier edit.
        AudioSession.getInstance().vocalFile = vocal;
        AudioSession.getInstance().mixedFile = null;
    }

    /** Opens the editor as the launcher's openTool(10) does, once its waveform has loaded. */
    public static AudioActivity startEditor(Context context) {
        AudioActivity activity = AudioScreens.start(context, 7);
        WaveformView waveform = activity.findViewById(R.id.waveform);
        // Marker drags convert milliseconds with the waveform's scale, so callers must not drag
        // before the waveform reports itself initialized and the editor fragment has resumed.
        waitFor(() -> waveform.isInitialized() && AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR").isResumed());
        return activity;
    }

    /** Opens the tool tab at position (Filter, Effect, Selvodor, Background, Moment, Import) and returns its screen. */
    public static androidx.fragment.app.Fragment openTab(AudioActivity activity, int position, String tag) {
        androidx.recyclerview.widget.RecyclerView tabs = activity.findViewById(R.id.tab_recycler);
        // Robolectric gives the tab bar no size on its own, and without measuring and laying it
        // out at 1080×200, findViewHolderForAdapterPosition would return null.
        tabs.measure(0, 0);
        tabs.layout(0, 0, 1080, 200);
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling the main looper for two simulated seconds lets the delayed fragment transaction
        // for the chosen tab run before the child fragment is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        BraveVelFragment editor = (BraveVelFragment) AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR");
        idle(0);
        // Tab screens are children of the editor fragment, so they are looked up in its child
        // fragment manager, not in the activity's.
        return editor.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Drags a marker by dx pixels, as a finger does. */
    public static void drag(View marker, float dx) {
        // The three events share one down time and are 50 ms apart; the finger starts at x 100 and
        // ends at 100 + dx, on the same y.
        long t = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    /** Moves the selection to start at 1 s (its end stays at the end of the file). */
    public static void selectFromOneSecond(AudioActivity activity) {
        WaveformView waveform = activity.findViewById(R.id.waveform);
        // The drag distance is the pixel width of 1000 ms at the waveform's current zoom, so the
        // start marker moves from 0 to 1 s while the end marker stays at 3 s.
        drag(activity.findViewById(R.id.startmarker), waveform.millisecsToPixels(1000));
    }

    /** Once the editor has reloaded its edited track (selecting all of it), selects from 1 s again. */
    public static void selectAgainAfterReload(AudioActivity activity) {
        app.theme2.ThemeViewModel segment =
                new androidx.lifecycle.ViewModelProvider(activity).get(app.theme2.ThemeViewModel.class);
        // After an edit the editor reloads and selects the whole track, which sets segmentStart to
        // 0. Dragging before that would be undone by the reload.
        waitFor(() -> segment.segmentStart == 0);
        selectFromOneSecond(activity);
    }

    /** The list's row whose title view (titleId) reads title, scrolled into view. */
    public static View rowTitled(androidx.recyclerview.widget.RecyclerView list, int titleId, String title) {
        // Waiting for at least one item keeps an empty, still-loading list from failing at once.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Each position is scrolled to and laid out at 1080×600 in turn, because only laid-out
        // positions have a view holder; a null holder is skipped.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            list.scrollToPosition(i);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 600);
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && title.equals(((android.widget.TextView) holder.itemView.findViewById(titleId)).getText().toString())) {
                return holder.itemView;
            }
        }
        // Reached only when no laid-out row's title matches.
        throw new AssertionError("no row " + title);
    }

    /** The editor's new working file once an edit has finished. */
    public static File editedFile() {
        // Callers that make several edits set mixedFile back to null between them, so each call
        // waits for the new output, not the previous one.
        waitFor(() -> AudioSession.getInstance().mixedFile != null);
        return AudioSession.getInstance().mixedFile;
    }

    @Test
    public void playStartsTheTrackAtTheStartMarker() {
        AudioActivity activity = startEditor(context);
        selectFromOneSecond(activity);
        activity.findViewById(R.id.play).performClick();
        idle(0);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // With the selection at 1–3 s, playback begins at the start marker, so the position is
        // 1000 ms within 30 ms.
        assertEquals(1000, player.getCurrentPosition(), 30);
    }

    @Test
    public void cutRemovesTheSelection() throws Exception {
        AudioActivity activity = startEditor(context);
        selectFromOneSecond(activity);
        activity.findViewById(R.id.play_button).performClick();
        // play_button is the cut control here: removing the 1–3 s selection from the 3 s tone
        // leaves 1.0 s.
        assertEquals(1.0, Wav.read(editedFile()).seconds(), 0.05);
    }

    @Test
    public void keepLeavesOnlyTheSelection() throws Exception {
        AudioActivity activity = startEditor(context);
        selectFromOneSecond(activity);
        activity.findViewById(R.id.stop_button).performClick();
        // Keeping only the 1–3 s selection leaves 2.0 s.
        assertEquals(2.0, Wav.read(editedFile()).seconds(), 0.05);
    }

    @Test
    public void muteSilencesTheSelection() throws Exception {
        AudioActivity activity = startEditor(context);
        selectFromOneSecond(activity);
        activity.findViewById(R.id.extra_add).performClick();
        Wav muted = Wav.read(editedFile());
        // Muting keeps the 3 s length; the first 0.9 s must match the source exactly and 1.1–2.9 s
        // must be silent, with 0.1 s left out at each boundary.
        assertEquals(3.0, muted.seconds(), 0.05);
        assertEquals(0, muted.maxDifference(Wav.read(vocal), 0, 0.9));
        assertEquals(0, muted.peak(1.1, 2.9));
    }

    @Test
    public void zoomButtonsChangeTheWaveformScale() {
        AudioActivity activity = startEditor(context);
        WaveformView waveform = activity.findViewById(R.id.waveform);
        int level = waveform.getZoomLevel();
        activity.findViewById(R.id.redo_audio_btn).performClick();
        // The redo button lowers the zoom level by one, and the undo button raises it back.
        assertEquals(level - 1, waveform.getZoomLevel());
        activity.findViewById(R.id.undo_audio_btn).performClick();
        assertEquals(level, waveform.getZoomLevel());
    }

    @Test
    public void clearDropsTheEditsAndReloadsTheRecording() {
        AudioActivity activity = startEditor(context);
        selectFromOneSecond(activity);
        activity.findViewById(R.id.play_button).performClick();
        editedFile();
        // Clear is pressed only after editedFile has returned, so there is an edit to drop; its
        // confirmation is a DialogFragment tagged "Reset Session".
        activity.findViewById(R.id.cancel_button).performClick();
        idle(0);
        DialogFragment clear = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Reset Session");
        ((AlertDialog) clear.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertNull(AudioSession.getInstance().mixedFile);
        // Once cleared, the session has no mixed file and the active file falls back to the
        // original vocal.
        assertEquals(vocal, AudioSession.getActiveFile());
    }

    @Test
    public void resetWipesTheSessionAndReturnsToTheLauncher() {
        AudioActivity activity = startEditor(context);
        activity.findViewById(R.id.reset_button).performClick();
        idle(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNull(AudioSession.getInstance().vocalFile);
        // Reset deletes the vocal file on disk as well as clearing the session field, then starts
        // LauncherActivity.
        assertFalse(vocal.exists());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Saves the editor's track under name in the given format, and returns the saved file. */
    public static File save(AudioActivity activity, String name) {
        // The output format is not passed here; it comes from the "FileFormat" preference that the
        // caller sets before starting the editor.
        activity.findViewById(R.id.save_button).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_title)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result screen appears only once saving has finished, so currentTrack is read after
        // it has been set.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_RESULT") != null);
        return AudioSession.getInstance().currentTrack;
    }

    @Test
    public void savedTrackIsDatedNowInTheMediaStore() throws Exception {
        // MediaStore keeps date_added in seconds, so the time is divided by 1000 before comparing
        // within 60 s.
        long now = System.currentTimeMillis() / 1000;
        File saved = save(startEditor(context), "dated");
        try (Cursor row = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_display_name = ?", new String[] {saved.getName()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(now, row.getLong(row.getColumnIndexOrThrow("date_added")), 60);
        }
    }

    @Test
    public void saveWritesEachFormatWithItsTagsAndShowsTheResult() throws Exception {
        // Format index 0, 1 and 2 must give these extensions in this order; the loop writes each
        // index to "FileFormat" before saving.
        String[] extensions = {".m4a", ".wav", ".mp3"};
        for (int format = 0; format < 3; format++) {
            context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                    .putInt("FileFormat", format).putString("DefaultTrackArtist", "Ann").commit();
            // Each pass reopens the editor on the same 3 s tone, so every saved format must still
            // last 3.0 s within 0.1 s.
            AudioSession.getInstance().vocalFile = vocal;
            AudioActivity activity = startEditor(context);
            File saved = save(activity, "take" + format);
            assertEquals("take" + format + extensions[format], saved.getName());
            assertEquals(3.0, Double.parseDouble(AudioWorkersTest.probe(saved, "duration")), 0.1);
            try (Cursor row = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, "_display_name = ?", new String[] {saved.getName()}, null)) {
                assertTrue(row.moveToFirst());
                // The artist tag comes from the "DefaultTrackArtist" preference written at the top
                // of the pass.
                assertEquals("Ann", row.getString(row.getColumnIndexOrThrow("artist")));
            }
            assertTrue(AudioScreens.screen(activity, "FRAGMENT_TAG_RESULT") instanceof MixPlayerFragment);
        }
    }
}
