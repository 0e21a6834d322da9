/*
 * Drives the editor's Import tab end to end. setUp fills a media store provider with two device
 * tones and puts a 3 s vocal tone into the AudioSession. It then opens the editor with a selection
 * from 1 s and switches to tab 5. Each test first runs importAnthem, which goes through the picker
 * and leaves the imported copy selected in the tab, then checks preview and mixing, the volume
 * sheet, deletion or trimming. The players list is handed to AudioScreens.prepare, and the tests
 * read its last element as the newest player; tearDown ends the session after every test.
 */
package app.symphony2;

import static com.RK.voiceover.AudioScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.vo_trimmer;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.bravevel.EditorTest;
import app.voiceover.AudioSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The editor's Import tab: a device track imported through the picker, previewed, mixed in, trimmed. */
@RunWith(RobolectricTestRunner.class)
public class ImportTabTest {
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
        // The picker lists device tracks, so audio read permission and mounted external storage
        // are set before the provider is filled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider media = MediaStoreProvider.install();
        File music = new File(context.getExternalFilesDir(null), "Music");
        // Both tracks are written under the app's external Music folder and registered with the
        // titles the picker shows, Anthem and Ballad.
        media.add(TestSetup.writeTone(new File(music, "anthem.wav"), 3000, 2, 660), "Anthem", 0);
        media.add(TestSetup.writeTone(new File(music, "ballad.wav"), 3000, 2, 880), "Ballad", 0);
        AudioSession.getInstance().vocalFile = vocal =
                TestSetup.writeTone(new File(context.getCacheDir(), "rec_vocal.wav"), 3000, 2, 440);
        // Cleared so no mix from an earlier test is in the session; the mix checks below compare
        // against the plain vocal.
        AudioSession.getInstance().mixedFile = null;
        activity = EditorTest.startEditor(context);
        // With the selection starting at 1 s, the checks expect samples before 0.9 s to stay as
        // recorded and those after 1.1 s to change; the 0.1 s gaps keep the boundary out of the
        // comparison.
        EditorTest.selectFromOneSecond(activity);
        tab = EditorTest.openTab(activity, 5, "FRAGMENT_AUDIO_EDITOR_IMPORT").requireView();
    }

    /** Picks the second device track in the picker, then the first, plays it, imports it, and selects it in the tab. */
    private File importAnthem() {
        tab.findViewById(R.id.open_sym_fm).performClick();
        View picker = AudioScreens.screen(activity, "FRAGMENT_TAG_SYM_IMP").requireView();
        ListView tracks = picker.findViewById(R.id.list);
        // Both provider entries must reach the adapter before any row can be clicked.
        AudioScreens.waitFor(() -> tracks.getAdapter().getCount() == 2);
        // A ListView has no child views until it is measured and laid out, so getChildAt would
        // return null without these two calls.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1080, 1000);
        // Clicking Ballad first and then Anthem shows that the selected label follows the latest
        // click, not the first.
        tracks.performItemClick(tracks.getChildAt(1), 1, 1);
        assertEquals("Ballad", ((TextView) picker.findViewById(R.id.selected)).getText().toString());
        tracks.performItemClick(tracks.getChildAt(0), 0, 0);
        assertEquals("Anthem", ((TextView) picker.findViewById(R.id.selected)).getText().toString());
        picker.findViewById(R.id.playButton).performClick();
        idle(0);
        // Pressing play must start the newest MediaPlayer before the import is made.
        assertTrue(players.get(players.size() - 1).isPlaying());
        picker.findViewById(R.id.importButton).performClick();
        // The import is expected as a copy with the same file name in the app's VO_Imports folder.
        File imported = new File(context.getExternalFilesDir("VO_Imports"), "anthem.wav");
        RecyclerView imports = tab.findViewById(R.id.imports_recycler_view);
        // Exactly one row means exactly one import, so row() can always use position 0.
        AudioScreens.waitFor(() -> imports.getAdapter().getItemCount() == 1);
        row().findViewById(R.id.icon_background).performClick();
        idle(0);
        return imported;
    }

    /**
     * Lays the imports list out on every call, because the adapter may have changed since the last
     * layout and findViewHolderForAdapterPosition returns null for a row never laid out.
     */
    private View row() {
        RecyclerView imports = tab.findViewById(R.id.imports_recycler_view);
        imports.measure(0, 0);
        imports.layout(0, 0, 1080, 300);
        return imports.findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void importedTrackIsPreviewedAndMixedIntoTheSelection() throws Exception {
        File imported = importAnthem();
        // The copy keeps the 3 s length of its source, and its row shows the file name without the
        // .wav extension.
        assertEquals(3.0, Wav.read(imported).seconds(), 0.01);
        assertEquals("anthem", ((TextView) row().findViewById(R.id.title_text)).getText().toString());
        row().findViewById(R.id.click_to_preview).performClick();
        // Preview counts as done only when a player is playing and the preview WAV exists in the
        // cache.
        AudioScreens.waitFor(() -> players.get(players.size() - 1).isPlaying()
                && new File(context.getCacheDir(), "audio_import_preview.wav").exists());
        tab.findViewById(R.id.mix_selected_btn).performClick();
        Wav mixed = Wav.read(EditorTest.editedFile());
        // Zero difference before 0.9 s and more than 3000 after 1.1 s show the import is mixed
        // only into the selection from 1 s on.
        assertEquals(0, mixed.maxDifference(Wav.read(vocal), 0, 0.9));
        assertTrue(mixed.maxDifference(Wav.read(vocal), 1.1, 2.9) > 3000);
    }

    @Test
    public void premiumUserMixesWithTheVolumesOfTheSheet() throws Exception {
        // The purchase is restored before the import, so the tab and its sheet are built for a
        // premium user.
        AudioScreens.restorePurchase("remove_voiceover_ads");
        File imported = importAnthem();
        tab.findViewById(R.id.import_recorder_button).performClick();
        View sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The imported track's bar, found by its name, to 2; the recording keeps the session's 0.5.
        AudioScreens.slide(AudioScreens.barNamed(sheet, "Import"), 1);
        sheet.findViewById(R.id.record_mix_btn).performClick();
        Wav mixed = Wav.read(EditorTest.editedFile());
        // Both levels are measured only inside the selection, 1.1 s to 2.9 s, each with a 0.02
        // tolerance.
        assertEquals(0.5, mixed.level(Wav.read(vocal), 1.1, 2.9), 0.02);
        assertEquals(0.2, mixed.levelBeside(Wav.read(vocal), Wav.read(imported), 1.1, 2.9), 0.02);
    }

    @Test
    public void aDeletedImportIsNoLongerSelected() throws Exception {
        File imported = importAnthem();
        // The row's menu opens a popup; idling lets it show before its Delete item is clicked.
        row().findViewById(R.id.menu_btn).performClick();
        idle(0);
        AudioScreens.clickPopupItem("Delete");
        // Delete removes the copied file itself, not just its row.
        assertFalse(imported.exists());
        tab.findViewById(R.id.import_recorder_button).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        sheet.findViewById(R.id.record_preview_btn).performClick();
        // This toast from the sheet's preview shows that no selection survives the deletion.
        assertEquals("Please select recorded audio", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trimOpensTheTrimmerOnTheImportedTrack() throws Exception {
        File imported = importAnthem();
        row().findViewById(R.id.menu_btn).performClick();
        idle(0);
        AudioScreens.clickPopupItem("Trim");
        // Trim starts vo_trimmer for a result, with the imported file's path as the intent data.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(vo_trimmer.class.getName(), intent.getComponent().getClassName());
        assertEquals(imported.getAbsolutePath(), intent.getData().getPath());
    }
}
