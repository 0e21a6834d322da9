/*
 * Exercises the editor's Moment tab against a local MediaLibraryServer. setUp writes a bell tone
 * into the library folder, inserts a Moment whose URL points at it, puts a vocal tone into the
 * session and opens the editor on tab 4 with a selection from one second. The test downloads the
 * moment, plays it, sets its delay with the sheet's seek bar, previews and creates. It then reads
 * the edited file as a Wav and checks that only the window where the moment sounds differs from
 * the vocal. MediaPlayers the screens create are collected in players through
 * AudioScreens.prepare.
 */
package app.moment;

import static com.RK.voiceover.AudioScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.moment.Moment;
import com.RK.voiceover.moment.MomentDatabase;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.bravevel.EditorTest;
import app.voiceover.AudioSession;

import localserver.MediaLibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The editor's Moment tab: a moment downloaded from the media library, played, previewed and placed. */
@RunWith(RobolectricTestRunner.class)
public class MomentTabTest {
    private Context context;
    private File vocal;
    private MediaLibraryServer library;
    private AudioActivity activity;
    private View tab;
    private String title;
    /**
     * Filled by AudioScreens.prepare; the last element is the most recently created player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AudioScreens.goOnline(context);
        AudioScreens.prepare(context, players);
        library = new MediaLibraryServer(new File(context.getCacheDir(), "library"));
        TestSetup.writeTone(new File(context.getCacheDir(), "library/bell.wav"), 500, 2, 880);
        // A moment of the list whose address is the local library (Room writes off the main thread).
        title = "Bell " + System.nanoTime();
        Thread insert = new Thread(() -> MomentDatabase.getInstance(context).momentDao().insert(
                new Moment((int) (System.nanoTime() % 100000) + 1000, title, library.url("files/bell.wav"), false, false)));
        insert.start();
        // join waits for the insert, so the row exists before the editor reads the list.
        insert.join();
        // frameCount and fadeOut are static, so values left by an earlier test are reset here.
        AudioSession.frameCount = 0;
        AudioSession.fadeOut = 0;
        AudioSession.getInstance().vocalFile = vocal =
                TestSetup.writeTone(new File(context.getCacheDir(), "rec_vocal.wav"), 3000, 2, 440);
        // No mix, so the editor starts from the vocal file.
        AudioSession.getInstance().mixedFile = null;
        activity = EditorTest.startEditor(context);
        EditorTest.selectFromOneSecond(activity);
        tab = EditorTest.openTab(activity, 4, "FRAGMENT_AUDIO_EDITOR_MOMENT").requireView();
    }

    @After
    public void tearDown() {
        AudioScreens.endSession();
        library.close();
    }

    /** The list's row of the test's moment, scrolled into view. */
    private View row() {
        return EditorTest.rowTitled(tab.findViewById(R.id.momentList), R.id.list_item_title, title);
    }

    @Test
    public void downloadedMomentPlaysAndIsPlacedAtTheSelectionWithItsDelay() throws Exception {
        row().findViewById(R.id.downloadMoment).performClick();
        // The download completes asynchronously; the play button appears only once the file is
        // ready.
        AudioScreens.waitFor(() -> row().findViewById(R.id.playMoment).getVisibility() == View.VISIBLE);
        row().findViewById(R.id.viewHolder).performClick();
        row().findViewById(R.id.playMoment).performClick();
        idle(0);
        assertTrue(players.get(players.size() - 1).isPlaying());

        tab.findViewById(R.id.button_background).performClick();
        // The delay sheet's root view is taken, so the preview and create buttons can be found
        // beside the seek bar.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_startFrameCount).getRootView();
        AudioScreens.slide(sheet.findViewById(R.id.seekbar_startFrameCount), 2500);
        assertEquals(500, AudioSession.frameCount);
        sheet.findViewById(R.id.button_delay_preview).performClick();
        AudioScreens.waitFor(() -> new File(context.getCacheDir(), "moment_preview.wav").exists()
                && players.get(players.size() - 1).isPlaying());
        sheet.findViewById(R.id.button_delay_create).performClick();
        Wav placed = Wav.read(EditorTest.editedFile());
        Wav tone = Wav.read(vocal);
        // The changed window is checked only from 1.55 to 1.95 s. The 0.05 s margins before and
        // after it keep edge samples out of the equality checks.
        assertEquals(0, placed.maxDifference(tone, 0, 1.45));
        assertTrue(placed.maxDifference(tone, 1.55, 1.95) > 3000);
        assertEquals(0, placed.maxDifference(tone, 2.05, 2.9));
        // Where the moment sounds, the track at the voice volume and the moment at its own (0.5 each).
        Wav bell = Wav.read(new File(context.getCacheDir(), "library/bell.wav"));
        // Two tones at different pitches add in power, so the RMS of the sum is the hypotenuse of
        // the two halved RMS values. The bell's own window starts at 0.05 s, and the check allows
        // a tolerance of 30.
        assertEquals(Math.hypot(0.5 * tone.rms(1.55, 1.95), 0.5 * bell.rms(0.05, 0.45)), placed.rms(1.55, 1.95), 30);
    }
}
