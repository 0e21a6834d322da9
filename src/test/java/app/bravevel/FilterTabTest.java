/*
 * Checks the editor's Filter tab on a 3 s tone with 1–3 s selected. openFilterTab resets the
 * session, starts the editor through EditorTest's helpers and opens tab 0. press then picks a
 * filter's page in the picker and taps one of its buttons. assertApplied checks that only the
 * selection changed, then clears mixedFile and reselects from 1 s, so several filters can run in
 * one test. The locked filters are checked three ways: without a trial, with the "filter_lock"
 * preference set and after a restored purchase.
 */
package app.bravevel;

import static com.RK.voiceover.AudioScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.membership.SubscriptionFragment;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.voiceover.AudioSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The editor's Filter tab: each filter previewed or applied to the selection; the premium ones locked. */
@RunWith(RobolectricTestRunner.class)
public class FilterTabTest {
    private Context context;
    private File vocal;
    private AudioActivity activity;
    private View tab;
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        AudioScreens.endSession();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AudioScreens.prepare(context, players);
        // Unlike EditorTest, no MediaStoreProvider is installed here, because nothing is saved.
        vocal = TestSetup.writeTone(new File(context.getCacheDir(), "rec_vocal.wav"), 3000, 2, 440);
    }

    private void openFilterTab() {
        AudioSession.getInstance().vocalFile = vocal;
        // mixedFile is cleared so the editor opens on the fresh tone and editedFile waits for this
        // test's first edit.
        AudioSession.getInstance().mixedFile = null;
        activity = EditorTest.startEditor(context);
        EditorTest.selectFromOneSecond(activity);
        tab = EditorTest.openTab(activity, 0, "FRAGMENT_AUDIO_EDITOR_FILTER").requireView();
    }

    /** Picks the filter's page in the picker, then presses the button. */
    private void press(int filter, int button) {
        RecyclerView picker = tab.findViewById(R.id.effectPicker);
        picker.measure(0, 0);
        // The 4000-pixel width lays out view holders for picker positions up to 9, the highest any
        // test uses.
        picker.layout(0, 0, 4000, 200);
        picker.findViewHolderForAdapterPosition(filter).itemView.performClick();
        tab.findViewById(button).performClick();
        idle(0);
    }

    /** Applies the filter and checks that the selection changed and the rest did not. */
    private void assertApplied(String filter) throws Exception {
        File out = EditorTest.editedFile();
        // Clearing mixedFile makes the next editedFile call wait for the next filter's output.
        AudioSession.getInstance().mixedFile = null;
        Wav result = Wav.read(out);
        // The filter must leave 0–0.9 s exactly as it was and change 1.1–1.9 s by more than 500;
        // the message names the filter that failed.
        assertEquals(filter, 0, result.maxDifference(Wav.read(vocal), 0, 0.9));
        assertTrue(filter, result.maxDifference(Wav.read(vocal), 1.1, 1.9) > 500);
        EditorTest.selectAgainAfterReload(activity);
    }

    @Test
    public void freeFiltersApplyToTheSelection() throws Exception {
        openFilterTab();
        press(0, R.id.startEcho);
        assertApplied("echo");
        // The equalizer preset is chosen before its page is opened, and then the save button
        // applies it.
        tab.findViewById(R.id.eqPreset1).performClick();
        press(1, R.id.buttonSave);
        assertApplied("equalizer");
        press(4, R.id.reverb_button);
        assertApplied("reverb");
        // The pitch slider is set before applying, so the pitch filter runs with a setting of 19.
        AudioScreens.slide(tab.findViewById(R.id.pitchBar), 19);
        press(5, R.id.startPitch);
        assertApplied("pitch");
    }

    @Test
    public void previewPlaysTheFilteredSelection() {
        openFilterTab();
        press(0, R.id.previewEcho);
        // The preview creates a second player, so the test waits for the newest one to play, not
        // players.get(0).
        AudioScreens.waitFor(() -> players.size() > 1 && players.get(players.size() - 1).isPlaying());
        assertTrue(new File(context.getCacheDir(), "enhancePreview.wav").length() > 0);
    }

    @Test
    public void lockedFilterWithoutTrialOffersPremium() {
        openFilterTab();
        press(9, R.id.limiter_unlock_icon);
        DialogFragment offer = (DialogFragment) AudioScreens.screen(activity, "GoPremium");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AudioScreens.screen(activity, "SET_FRG") instanceof SubscriptionFragment);
        // No edited file may exist, which shows that the locked limiter did not run.
        assertEquals(null, AudioSession.getInstance().mixedFile);
    }

    @Test
    public void lockedFilterRunsOnAFreeTrial() throws Exception {
        context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("filter_lock", 1).commit();
        openFilterTab();
        press(6, R.id.flanger_unlock_icon);
        assertApplied("flanger");
        // After flanger has run with the preference set, time-stretch still shows the premium
        // offer.
        press(7, R.id.timestretch_unlock_icon);
        assertTrue(AudioScreens.screen(activity, "GoPremium") instanceof DialogFragment);
    }

    @Test
    public void rewardOfferAsksBeforeUnlocking() {
        openFilterTab();
        press(8, R.id.compressor_unlock_feature);
        DialogFragment offer = (DialogFragment) AudioScreens.screen(activity, "Unlock");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(offer.isAdded());
        // Accepting the offer closes the dialog but leaves "filter_lock" unset, so the default -1
        // comes back.
        assertEquals(-1, context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("filter_lock", -1));
    }

    @Test
    public void premiumUserAppliesAutoTuneAndTheLockedFilters() throws Exception {
        // The user's purchase, restored on the premium screen.
        AudioScreens.restorePurchase("remove_voiceover_ads");
        openFilterTab();
        // The auto-tune apply button must be visible once the purchase is restored.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.startAutoTune).getVisibility());
        press(2, R.id.previewAutoTune);
        AudioScreens.waitFor(() -> players.size() > 1 && players.get(players.size() - 1).isPlaying());
        press(2, R.id.startAutoTune);
        assertApplied("auto-tune");
        press(7, R.id.timestretch_unlock_icon);
        assertApplied("time-stretch");
        AudioScreens.slide(tab.findViewById(R.id.thresholdBar), 4);
        AudioScreens.slide(tab.findViewById(R.id.ratioBar), 16);
        AudioScreens.slide(tab.findViewById(R.id.releaseBar), 10);
        press(8, R.id.compressor_unlock_icon);
        File compressed = EditorTest.editedFile();
        // The compressor result is compared over the whole 0–3 s span, not just the selection, and
        // must differ by more than 500 somewhere.
        assertTrue(Wav.read(compressed).maxDifference(Wav.read(vocal), 0, 3) > 500);
        AudioSession.getInstance().mixedFile = null;
        EditorTest.selectAgainAfterReload(activity);
        press(9, R.id.limiter_unlock_icon);
        // Only a non-empty output is required of the limiter.
        assertTrue(EditorTest.editedFile().length() > 0);
    }
}
