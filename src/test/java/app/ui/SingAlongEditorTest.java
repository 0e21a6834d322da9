/*
 * Tests the sing-along editor without going through the recorder. openAfterRecording writes a 3 s
 * take and a backing track into the cache, fills the static AudioMixState and mixes the two once,
 * then opens the editor. Tests drag the start marker to 1 s, open a filter page from the editor's
 * tab list, and wait for AudioMixState to point at a new edited or mixed file. That file is
 * compared with the take or with the first mix. openAfterRecording and saveToTagEditor are public
 * static helpers taking the context or activity as arguments, and the players list collects media
 * players for the preview checks.
 */
package app.ui;

import static com.RK.voiceover.AudioScreens.idle;
import static com.RK.voiceover.AudioScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.waveform.view.WaveformView;
import com.RK.voiceover.worker.AudioWorkersTest;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.bravevel.EditorTest;
import app.voiceover.AudioSession;
import app.voiceover.TrackEditorFragment;

import mixer.AudioMixState;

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

/** The sing-along editor, as the sing-along recorder leaves a 3 s take sung over a backing track. */
@RunWith(RobolectricTestRunner.class)
public class SingAlongEditorTest {
    private Context context;
    private AudioActivity activity;
    private View editor;
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * What the recorder leaves (LantaZoViewModel.onStopped with a headset): the take, the backing
     * track in the cache, their first mix, and the editor opened by its tag.
     */
    public static AudioActivity openAfterRecording(Context context) throws Exception {
        // LantaZoService is bound to the application before the editor is started below.
        TestSetup.bindRealServices((android.app.Application) context.getApplicationContext(),
                com.RK.voiceover.lantazo.service.LantaZoService.class);
        File cache = context.getCacheDir();
        // AudioMixState is static, so it is reset first to drop anything an earlier test or save
        // pass left behind.
        AudioMixState.reset();
        AudioMixState.active = true;
        AudioMixState.hasBackgroundTrack = true;
        AudioMixState.vocalVolume = 1;
        // These volumes and zero offsets match the arguments given to AudioMixFull below, so the
        // stored state describes the first mix.
        AudioMixState.backgroundVolume = 0.5f;
        AudioMixState.vocalOffset = 0;
        AudioMixState.backgroundOffset = 0;
        AudioMixState.karaokeFile = TestSetup.writeTone(new File(cache, "karaoke.wav"), 3000, 2, 330);
        AudioMixState.vocalFile = TestSetup.writeTone(new File(cache, "take.wav"), 3000, 2, 440);
        AudioMixState.mixedFile = new File(cache, "sa_mix.wav");
        // Writes sa_mix.wav from the take at volume 1 and the backing track at 0.5; the echo and
        // volume tests compare later mixes against this file.
        SPOperation.AudioMixFull(AudioMixState.vocalFile.getPath(), AudioMixState.karaokeFile.getPath(),
                AudioMixState.mixedFile.getPath(), cache.getPath(), 1, 0.5f, 0, 0, false);
        AudioMixState.recordedTrack = AudioMixState.vocalFile;
        // recordedTrack and mixedTrack start as the take and the first mix; newMix detects a
        // filter's result by mixedTrack no longer being this object.
        AudioMixState.mixedTrack = AudioMixState.mixedFile;
        AudioActivity activity = AudioScreens.start(context, 1);
        // The title carries the editor's fragment tag, the same tag the wait below looks the
        // screen up by.
        activity.setTitle("FRAGMENT_TAG_SA_EDITOR");
        // Returns only once the editor is resumed and its waveform is initialized, since marker
        // drags use pixel positions from the waveform.
        waitFor(() -> AudioScreens.screen(activity, "FRAGMENT_TAG_SA_EDITOR").isResumed()
                && ((WaveformView) activity.findViewById(R.id.waveform)).isInitialized());
        return activity;
    }

    /** Saves under name in the format of the FileFormat setting; returns the tag editor then shown. */
    public static TrackEditorFragment saveToTagEditor(AudioActivity activity, String name) {
        View editor = AudioScreens.screen(activity, "FRAGMENT_TAG_SA_EDITOR").requireView();
        editor.findViewById(R.id.save_button).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_title)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // screen returns null until the tag editor has been added, so it is null-checked before
        // isResumed is called.
        waitFor(() -> AudioScreens.screen(activity, "FRAGMENT_TAG_ID3EDITOR") != null
                && AudioScreens.screen(activity, "FRAGMENT_TAG_ID3EDITOR").isResumed());
        return (TrackEditorFragment) AudioScreens.screen(activity, "FRAGMENT_TAG_ID3EDITOR");
    }

    @After
    public void tearDown() {
        AudioScreens.endSession();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AudioScreens.prepare(context, players);
        activity = openAfterRecording(context);
        editor = AudioScreens.screen(activity, "FRAGMENT_TAG_SA_EDITOR").requireView();
    }

    /** Opens the filter page at position in the editor's list (Edit .. Chorus, Sync, Volume). */
    private void openPage(int position) {
        RecyclerView pages = editor.findViewById(R.id.tab_recycler);
        pages.measure(0, 0);
        // The 4000 px width lays out enough page tabs that late positions such as 8 and 9 get a
        // bound view holder; otherwise findViewHolderForAdapterPosition returns null.
        pages.layout(0, 0, 4000, 200);
        pages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tab_container).performClick();
        // Two seconds of main-looper time let posted and delayed work from the page switch run
        // before the page's views are clicked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private void selectFromOneSecond() {
        WaveformView waveform = editor.findViewById(R.id.waveform);
        // millisecsToPixels turns 1000 ms into the marker's pixel target, so the selection runs
        // from 1 s to the end of the 3 s take.
        EditorTest.drag(editor.findViewById(R.id.startmarker), waveform.millisecsToPixels(1000));
    }

    /** The mix the editor holds once a filter has run. */
    private Wav newMix() throws Exception {
        // Captures the current mix and waits on reference inequality, so any new File object
        // stored by the filter counts, even one with the same path.
        File first = AudioMixState.mixedTrack;
        waitFor(() -> AudioMixState.mixedTrack != first);
        return Wav.read(AudioMixState.mixedTrack);
    }

    @Test
    public void cutAndKeepEditTheTakeBetweenTheMarkers() throws Exception {
        selectFromOneSecond();
        editor.findViewById(R.id.play_button).performClick();
        // With the selection at 1 s to 3 s, a 1.0 s result is the take with the selection removed.
        waitFor(() -> AudioMixState.editedTrack != null);
        assertEquals(1.0, Wav.read(AudioMixState.editedTrack).seconds(), 0.05);
        // Cleared so the next wait sees the second result, not this one; the waveform's start
        // returning to 0 shows the editor has reloaded before the marker is dragged again.
        AudioMixState.editedTrack = null;
        waitFor(() -> ((WaveformView) editor.findViewById(R.id.waveform)).getStart() == 0);
        selectFromOneSecond();
        editor.findViewById(R.id.stop_button).performClick();
        waitFor(() -> AudioMixState.editedTrack != null);
        // 2.0 s is the selection alone: 3 s minus the first 1 s.
        assertEquals(2.0, Wav.read(AudioMixState.editedTrack).seconds(), 0.05);
    }

    @Test
    public void echoPreviewsAndAppliesToTheSelectionUnderTheBackingTrack() throws Exception {
        selectFromOneSecond();
        // Page 3 holds the echo controls, previewEcho and startEcho.
        openPage(3);
        editor.findViewById(R.id.previewEcho).performClick();
        // Preview is done once a preview file is set and the newest player is playing.
        waitFor(() -> AudioMixState.previewFile != null && players.get(players.size() - 1).isPlaying());
        editor.findViewById(R.id.startEcho).performClick();
        Wav mix = newMix();
        assertEquals(3.0, mix.seconds(), 0.05);
        // The new mix keeps its 3 s length and differs from the first mix by more than 1000 inside
        // the selection.
        assertTrue(mix.maxDifference(Wav.read(AudioMixState.mixedFile), 1.1, 2.9) > 1000);
    }

    @Test
    public void balanceAndSyncRemixTheBackingTrack() throws Exception {
        openPage(9);
        // Sliding the background bar to 9 sets backgroundVolume to 1.0, up from the 0.5 of the
        // first mix.
        AudioScreens.slide(editor.findViewById(R.id.background_track_bar), 9);
        assertEquals(1.0, AudioMixState.backgroundVolume, 0.001);
        editor.findViewById(R.id.startVolume).performClick();
        Wav louder = newMix();
        Wav vocal = Wav.read(AudioMixState.vocalFile);
        // Doubling the backing volume must raise the peak between 0.5 s and 2.5 s by more than
        // 2000 over sa_mix.wav.
        assertTrue(louder.peak(0.5, 2.5) > Wav.read(AudioMixState.mixedFile).peak(0.5, 2.5) + 2000);

        openPage(8);
        // Sliding the sync bar to 3000 gives a backgroundOffset of 1000 ms, within 2.
        AudioScreens.slide(editor.findViewById(R.id.sync_delay_bar), 3000);
        assertEquals(1000, AudioMixState.backgroundOffset, 2);
        editor.findViewById(R.id.startSync).performClick();
        Wav synced = newMix();
        // With the backing track delayed by 1 s, the first second of the new mix is the take
        // alone, so it matches the take within 2 from 0.05 s to 0.95 s.
        assertEquals(0, synced.maxDifference(vocal, 0.05, 0.95), 2);
    }

    @Test
    public void saveWritesEachFormatAndOpensTheTagEditor() throws Exception {
        String[] extensions = {".m4a", ".wav", ".mp3"};
        for (int format = 0; format < 3; format++) {
            // FileFormat 0, 1 and 2 pair with the extensions array; commit writes the value before
            // the save reads it.
            context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("FileFormat", format).commit();
            if (format > 0) {
                // The first pass uses the editor from setUp; later passes reopen it, since each
                // save leaves the tag editor in front.
                activity = openAfterRecording(context);
            }
            saveToTagEditor(activity, "song" + format);
            File saved = AudioSession.getInstance().currentTrack;
            assertEquals("song" + format + extensions[format], saved.getName());
            // probe reads the saved file's duration, which must stay 3 s in every format.
            assertEquals(3.0, Double.parseDouble(AudioWorkersTest.probe(saved, "duration")), 0.1);
        }
    }
}
