/*
 * Runs the editor's Effect tab on a 3 s vocal tone with a selection from 1 s. setUp opens tab 1
 * and lays out its effect grid, and click presses one button in one effect's card, then idles. The
 * preview test compares the cached preview WAV with the vocal inside the selection. The apply test
 * checks that only the selection of the edited file changes.
 */
package app.voiceover;

import static com.RK.voiceover.AudioScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.bravevel.EditorTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The editor's Effect tab: the ten voice effects, previewed and applied to the selection. */
@RunWith(RobolectricTestRunner.class)
public class EffectTabTest {
    private Context context;
    private File vocal;
    private AudioActivity activity;
    private RecyclerView grid;
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        AudioScreens.endSession();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AudioScreens.prepare(context, players);
        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                .putBoolean("skipRecommendation", true).putBoolean("secretFeature", true).commit();
        vocal = TestSetup.writeTone(new File(context.getCacheDir(), "rec_vocal.wav"), 3000, 2, 440);
        AudioSession.getInstance().vocalFile = vocal;
        AudioSession.getInstance().mixedFile = null;
        activity = EditorTest.startEditor(context);
        EditorTest.selectFromOneSecond(activity);
        EffectsFragment tab = (EffectsFragment) EditorTest.openTab(activity, 1, "FRAGMENT_AUDIO_EDITOR_EFFECT");
        grid = tab.requireView().findViewById(R.id.recyclerview_id);
        grid.measure(0, 0);
        // A 4000 px tall layout binds view holders for the grid's cards, which
        // findViewHolderForAdapterPosition needs.
        grid.layout(0, 0, 1080, 4000);
    }

    private void click(int effect, int button) {
        grid.findViewHolderForAdapterPosition(effect).itemView.findViewById(button).performClick();
        idle(0);
    }

    @Test
    public void previewPlaysTheEffectOnTheSelection() throws Exception {
        click(1, R.id.btnPreview);
        File preview = new File(context.getCacheDir(), "audio_effect_preview.wav");
        // More than one player means a new player was made for the preview, and the newest one
        // must be playing.
        AudioScreens.waitFor(() -> players.size() > 1 && players.get(players.size() - 1).isPlaying());
        // The preview is compared only between 1.1 s and 1.9 s, inside the selection, where it
        // must differ by more than 1000.
        assertTrue(Wav.read(preview).maxDifference(Wav.read(vocal), 1.1, 1.9) > 1000);
    }

    @Test
    public void applyChangesOnlyTheSelectionOfTheTrack() throws Exception {
        click(0, R.id.btnApply);
        File applied = EditorTest.editedFile();
        Wav out = Wav.read(applied);
        assertEquals(3.0, out.seconds(), 0.05);
        assertEquals(0, out.maxDifference(Wav.read(vocal), 0, 0.9));
        // Effect 0 keeps the length at 3 s, leaves 0 to 0.9 s identical, and changes 1.1 s to 2.9
        // s by more than 1000.
        assertTrue(out.maxDifference(Wav.read(vocal), 1.1, 2.9) > 1000);
    }
}
