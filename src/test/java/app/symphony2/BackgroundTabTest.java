/*
 * Exercises the editor's Background tab against a local MediaLibraryServer. setUp writes a theme
 * tone into the library folder, inserts a SymphonyEntity whose URL points at it, puts a vocal tone
 * into the session and opens the editor on tab 3 with a selection from one second.
 * downloadAndSelect fetches the theme into the backgrounds directory and selects its row, and the
 * tests then use the volume, offset and play controls. Mixed output is read back as a Wav and
 * compared with the untouched vocal. The players list collects the MediaPlayers the screens
 * create.
 */
package app.symphony2;

import static com.RK.voiceover.AudioScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.symphony.SymphonyDatabase;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.bravevel.EditorTest;
import app.symphony.SymphonyEntity;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;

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

/** The editor's Background tab: a theme downloaded from the media library, played, previewed and mixed in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTabTest {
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
        TestSetup.writeTone(new File(context.getCacheDir(), "library/waves.wav"), 3000, 2, 660);
        // A theme of the list whose address is the local library (Room writes off the main thread).
        title = "Waves " + System.nanoTime();
        Thread insert = new Thread(() -> SymphonyDatabase.getInstance(context).symphonyDao().insertSymphony(
                new SymphonyEntity((int) (System.nanoTime() % 100000) + 1000, title, "Nature",
                        library.url("files/waves.wav"), false, false)));
        insert.start();
        // join waits for the background insert, so the theme is stored before the editor lists it.
        insert.join();
        // Static session values are reset so an earlier test's offset and fade do not leak in.
        AudioSession.frameCount = 0;
        AudioSession.fadeOut = 0;
        vocal = TestSetup.writeTone(new File(context.getCacheDir(), "rec_vocal.wav"), 3000, 2, 440);
        AudioSession.getInstance().vocalFile = vocal;
        // No mix, so the editor starts from the vocal file.
        AudioSession.getInstance().mixedFile = null;
        activity = EditorTest.startEditor(context);
        EditorTest.selectFromOneSecond(activity);
        tab = EditorTest.openTab(activity, 3, "FRAGMENT_AUDIO_EDITOR_BACKGROUND").requireView();
    }

    @After
    public void tearDown() {
        AudioScreens.endSession();
        library.close();
    }

    /** The list's row of the test's theme, scrolled into view. */
    private View row() {
        return EditorTest.rowTitled(tab.findViewById(R.id.background_chooser), R.id.title, title);
    }

    /** Downloads the theme with its row's button, then selects the row. */
    private File downloadAndSelect() {
        row().findViewById(R.id.download).performClick();
        // The download is expected to land in the backgrounds directory under the library file's
        // name.
        File theme = new File(VoiceOverUtils.getInstance().getBackgroundsDir(context), "waves.wav");
        // The play button becomes visible only once the download has finished.
        AudioScreens.waitFor(() -> row().findViewById(R.id.play).getVisibility() == View.VISIBLE);
        row().findViewById(R.id.card).performClick();
        idle(0);
        return theme;
    }

    @Test
    public void downloadedThemeIsMixedIntoTheSelectionWithItsVolumeAndOffset() throws Exception {
        File theme = downloadAndSelect();
        // The downloaded copy must have exactly the source's duration, with a delta of 0.
        assertEquals(Wav.read(new File(context.getCacheDir(), "library/waves.wav")).seconds(), Wav.read(theme).seconds(), 0);
        tab.findViewById(R.id.bt_volume).performClick();
        // The theme's bar, found by its name, to 2; the recording keeps the session's 0.5.
        AudioScreens.slide(AudioScreens.barNamed(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Background"), 1);
        tab.findViewById(R.id.bt_offset).performClick();
        SeekBar offset = ShadowDialog.getLatestDialog().findViewById(R.id.seek_offset_audio_prev);
        // The offset seek bar is moved the same way as the moment delay; the assertion checks the
        // resulting frameCount.
        AudioScreens.slide(offset, 2500);
        assertEquals(500, AudioSession.frameCount);
        // Confirming applies the mix, and the edited file is read back afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive).performClick();
        Wav mixed = Wav.read(EditorTest.editedFile());
        // The selection starts at one second, so audio before 0.9 s must match the vocal exactly
        // and audio after 1.1 s must differ. The 0.1 s margins keep the boundary out of both
        // checks.
        assertEquals(0, mixed.maxDifference(Wav.read(vocal), 0, 0.9));
        assertTrue(mixed.maxDifference(Wav.read(vocal), 1.1, 2.9) > 3000);
        // Both level checks start at 1.2 s, well inside the mixed part, and allow 0.02 either way.
        assertEquals(0.5, mixed.level(Wav.read(vocal), 1.2, 2.9), 0.02);
        assertEquals(0.2, mixed.levelBeside(Wav.read(vocal), Wav.read(theme), 1.2, 2.9), 0.02);
    }

    @Test
    public void themePlaysAloneAndPreviewsOverTheTrack() {
        downloadAndSelect();
        // Playing the theme alone must start the newest MediaPlayer.
        row().findViewById(R.id.play).performClick();
        assertTrue(players.get(players.size() - 1).isPlaying());
        row().findViewById(R.id.pause).performClick();
        // Pausing leads to a preview over the track. The wait ends once audio_theme_preview.wav
        // has content in the cache and the newest player is playing.
        AudioScreens.waitFor(() -> new File(context.getCacheDir(), "audio_theme_preview.wav").length() > 0
                && players.get(players.size() - 1).isPlaying());
    }
}
