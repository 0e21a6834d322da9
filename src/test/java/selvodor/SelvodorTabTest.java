/*
 * Robolectric tests that drive the editor's Selvodor tab with a fake microphone. setUp sends every
 * AudioRecord read to sing and makes the tab's bind to SelvodorService return the one instance the
 * test holds. It also zeroes the shared AudioSession and SymphonyUtils statics, writes the tone
 * file used as the track, then starts the editor, selects from one second and opens tab 2.
 * recordTake presses the record button twice and hands the service its start intent by hand. Each
 * test works on the take file it returns, and tearDown removes the fake source.
 */
package selvodor;

import static com.RK.voiceover.AudioScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.symphony.service.SelvodorService;
import com.RK.voiceover.symphony.utils.SymphonyUtils;
import com.RK.voiceover.vo_trimmer;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.bravevel.EditorTest;
import app.voiceover.AudioSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The editor's Selvodor tab: a take recorded over the track, listed, previewed, synced, mixed in, trimmed. */
@RunWith(RobolectricTestRunner.class)
public class SelvodorTabTest {
    private Application app;
    private File vocal;
    private AudioActivity activity;
    private View tab;
    private SelvodorService service;
    private final List<android.media.MediaPlayer> players = new ArrayList<>();

    /** The microphone: a 660 Hz tone at a third of full scale, delivered ten times faster than real time. */
    private static int sing(byte[] buffer, int offset, int size) {
        // Each frame is 4 bytes, the same 16-bit little-endian sample written twice, so i/4 is the
        // frame index at 44100 per second. A remainder under 4 bytes is left as it was but still
        // counted in the returned size, and the phase starts at zero in every buffer.
        for (int i = 0; i + 3 < size; i += 4) {
            short s = (short) (Math.sin(2 * Math.PI * 660 * (i / 4) / 44100.0) * 10000);
            buffer[offset + i] = buffer[offset + i + 2] = (byte) s;
            buffer[offset + i + 1] = buffer[offset + i + 3] = (byte) (s >> 8);
        }
        try {
            // 176400 bytes is one second of this format (44100 × 4), so 17640 bytes (0.1 s of
            // audio) sleep 100 / 10 = 10 ms; the 1 ms floor keeps tiny reads from returning at
            // once.
            Thread.sleep(Math.max(1, size * 1000L / 176400 / 10));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioScreens.prepare(app, players);
        // Robolectric grants no runtime permission by default, so without this the tab could not
        // record.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // This is process-wide: every AudioRecord read returns sing's tone until tearDown clears
        // the source.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                return sing(buffer, offset, size);
            }
        });
        // One service answers the tab's bind and its start, as the framework does.
        service = Robolectric.setupService(SelvodorService.class);
        Intent bind = new Intent(app, SelvodorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, SelvodorService.class), service.onBind(bind));
        // Static state outlives a test, so each test starts from zero; the mix test expects the
        // sync slider to set frameCount.
        SymphonyUtils.setSymphonySelvodorSessionState(0);
        AudioSession.frameCount = 0;
        AudioSession.fadeOut = 0;
        vocal = TestSetup.writeTone(new File(app.getCacheDir(), "rec_vocal.wav"), 3000, 2, 440);
        AudioSession.getInstance().vocalFile = vocal;
        AudioSession.getInstance().mixedFile = null;
        // The session is filled before the editor starts, and the selection is made before the
        // Selvodor tab (index 2) is opened and its view kept.
        activity = EditorTest.startEditor(app);
        EditorTest.selectFromOneSecond(activity);
        tab = EditorTest.openTab(activity, 2, "FRAGMENT_AUDIO_EDITOR_SELVODOR").requireView();
    }

    @After
    public void tearDown() {
        AudioScreens.endSession();
        ShadowAudioRecord.clearSource();
    }

    /** Records a take of about 2.5 s with the record button, and selects it in the list. */
    private File recordTake() {
        tab.findViewById(R.id.record_button).performClick();
        // Robolectric only records started services, so the last recorded start is checked and
        // delivered to the held service by hand; earlier starts stay in the list.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent start = started.get(started.size() - 1);
        assertEquals("ACTION_START_RECORDING_SERVICE", start.getAction());
        service.onStartCommand(start, 0, 1);
        File take = new File(app.getExternalFilesDir("VO_OverDubs"), "SelvoDor_1.wav");
        // The threshold is the 44-byte header plus 2.5 s at 176400 bytes per second: 44 + 441000 =
        // 441044 bytes, about 0.25 s of wall time at sing's tenfold speed.
        AudioScreens.waitFor(() -> take.length() > 44 + 176400 * 5 / 2);
        tab.findViewById(R.id.record_button).performClick();
        RecyclerView list = tab.findViewById(R.id.selvodor_list);
        AudioScreens.waitFor(() -> list.getAdapter().getItemCount() == 1);
        row().findViewById(R.id.icon).performClick();
        idle(0);
        return take;
    }

    private View row() {
        RecyclerView list = tab.findViewById(R.id.selvodor_list);
        // A RecyclerView builds no view holders until it is measured and laid out (0 is an
        // UNSPECIFIED spec); with no first item the lookup gives null and the line below throws.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 300);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void recordedTakeIsListedAndPreviewedOverTheTrack() throws Exception {
        File take = recordTake();
        assertTrue(Wav.read(take).seconds() >= 2);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.mix_button).getVisibility());
        row().findViewById(R.id.preview).performClick();
        // Preview counts as started once a player beyond the first exists and the newest one is
        // playing.
        AudioScreens.waitFor(() -> players.size() > 1 && players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void mixPlacesTheTakeAtTheSelectionWithItsVolumeAndSync() throws Exception {
        File take = recordTake();
        tab.findViewById(R.id.volume).performClick();
        View volumeSheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The bars and their labels show the volumes the mix will use: the session's 0.5 each.
        assertEquals(4, AudioScreens.barNamed(volumeSheet, "Audio").getProgress());
        assertEquals("5", ((TextView) volumeSheet.findViewById(R.id.selvodor_volume_label)).getText().toString());
        assertEquals(4, AudioScreens.barNamed(volumeSheet, "Take").getProgress());
        // Labels show progress + 1 and the mix volume is (progress + 1) / 10: progress 4 shows "5"
        // for 0.5, and progress 1 shows "2" for the take's 0.2 checked below.
        AudioScreens.slide(AudioScreens.barNamed(volumeSheet, "Take"), 1);
        // The row keeps its name beside the new value.
        assertEquals("2", ((TextView) volumeSheet.findViewById(R.id.background_volume_label)).getText().toString());
        assertEquals(1, AudioScreens.barNamed(volumeSheet, "Take").getProgress());
        tab.findViewById(R.id.offset).performClick();
        SeekBar sync = ((com.google.android.material.bottomsheet.BottomSheetDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.synch_seekbar);
        AudioScreens.slide(sync, 2500);
        assertEquals(500, AudioSession.frameCount);
        tab.findViewById(R.id.mix_button).performClick();
        Wav mixed = Wav.read(EditorTest.editedFile());
        // The track keeps its level before the take; where the take sounds, 0.5 of the track and 0.2 of the take.
        assertEquals(0, mixed.maxDifference(Wav.read(vocal), 0, 1.45));
        assertEquals(0.5, mixed.level(Wav.read(vocal), 1.6, 2.9), 0.02);
        assertEquals(0.2, mixed.levelBeside(Wav.read(vocal), Wav.read(take), 1.6, 2.9), 0.02);
    }

    @Test
    public void trimKeepsThePartOfTheTakeChosenInTheTrimmer() throws Exception {
        File take = recordTake();
        row().findViewById(R.id.menu).performClick();
        idle(0);
        AudioScreens.clickPopupItem("Trim");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(vo_trimmer.class.getName(), intent.getComponent().getClassName());

        // Robolectric does not launch an activity started for result, so the trimmer is built from
        // that same intent and gets its extras.
        vo_trimmer trimmer = Robolectric.buildActivity(vo_trimmer.class, intent).setup().get();
        AudioScreens.slide(trimmer.findViewById(R.id.trimmer_end), 1000);
        trimmer.findViewById(R.id.trimmer_save).performClick();
        AudioScreens.waitFor(trimmer::isFinishing);
        // The take file itself is read after saving, so the trimmer writes its cut back over it.
        assertEquals(1.0, Wav.read(take).seconds(), 0.05);
    }
}
