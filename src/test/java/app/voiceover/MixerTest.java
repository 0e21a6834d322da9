/*
 * Drives the audio mixer screen under Robolectric. Each test starts from two generated tones
 * registered in a stubbed media store, picks them through the track picker, then clicks the
 * screen's controls. It checks what the screen shows, which player plays, and what is written to
 * the cache and to the shared AudioSession. setUp resets AudioSession's static fields before the
 * activity starts, so values from an earlier test do not carry into the mix. tearDown ends the
 * session that AudioScreens.prepare opened.
 */
package app.voiceover;

import static com.RK.voiceover.AudioScreens.idle;
import static com.RK.voiceover.AudioScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.worker.AudioWorkersTest.Wav;

import app.bravevel.BraveVelFragment;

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

/** The mixer (key_audio_ops 6): two device tracks chosen, played, balanced, previewed, mixed and edited. */
@RunWith(RobolectricTestRunner.class)
public class MixerTest {
    private Context context;
    private AudioActivity activity;
    private View mixer;
    private File voice;
    private File music;
    /**
     * Handed to AudioScreens.prepare. The tests read its last entry as the player that the latest
     * click started.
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
        // Granted before the activity is created at the end of setUp, so the screen opens with
        // audio access already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // These are static and outlive a test, so they are set again before every run; the balance
        // check below relies on frameCount starting at 0.
        AudioSession.scaleX = 1;
        AudioSession.scaleY = 1;
        AudioSession.fadeOut = 0;
        AudioSession.frameCount = 0;
        MediaStoreProvider media = MediaStoreProvider.install();
        File songs = new File(context.getExternalFilesDir(null), "Music");
        // The two files are written with different arguments, so the voice and music tracks differ
        // on disk.
        voice = TestSetup.writeTone(new File(songs, "voice.wav"), 3000, 2, 440);
        music = TestSetup.writeTone(new File(songs, "music.wav"), 2000, 2, 330);
        // The titles and artists registered here are the ones chosenTracksAreShownAndPlayed reads
        // back from the title1 and artist2 views.
        AudioScreens.addTrack(media, voice, "Voice", "Ann");
        AudioScreens.addTrack(media, music, "Music", "Bob");
        activity = AudioScreens.start(context, 6);
        // requireView throws if the fragment has no view yet, so a screen that failed to open
        // stops setUp at once.
        mixer = AudioScreens.screen(activity, "FRAGMENT_TAG_AUDIO_MIXER").requireView();
    }

    /** Chooses both tracks through the track picker, as the two choose buttons do. */
    private void chooseTracks() {
        mixer.findViewById(R.id.btn_choose).performClick();
        AudioScreens.pickTrack(activity, "Voice");
        mixer.findViewById(R.id.btn_choose2).performClick();
        AudioScreens.pickTrack(activity, "Music");
        // File.length() returns 0 for a missing file, so this one check waits until both cache
        // copies exist and hold data.
        waitFor(() -> new File(context.getCacheDir(), "second_track.wav").length() > 0
                && new File(context.getCacheDir(), "first_track.wav").length() > 0);
    }

    @Test
    public void chosenTracksAreShownAndPlayed() {
        chooseTracks();
        assertEquals("Voice", ((TextView) mixer.findViewById(R.id.title1)).getText().toString());
        assertEquals("Bob", ((TextView) mixer.findViewById(R.id.artist2)).getText().toString());
        mixer.findViewById(R.id.play2).performClick();
        // The play click posts its work, so the main looper is run before the newest player is
        // checked.
        idle(0);
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void mixUsesTheVolumesAndOffsetAndOpensTheEditor() throws Exception {
        chooseTracks();
        mixer.findViewById(R.id.volume).performClick();
        AudioScreens.slide(ShadowDialog.getLatestDialog().findViewById(R.id.speed_seekbar), 4);
        mixer.findViewById(R.id.settings).performClick();
        // The root view is taken so that later lookups search the whole options dialog, including
        // the preview button.
        View options = ShadowDialog.getLatestDialog().findViewById(R.id.balance_bar).getRootView();
        AudioScreens.slide(options.findViewById(R.id.balance_bar), 3000);
        // The slide updates the static frameCount synchronously, so it can be read right after
        // without waiting.
        assertEquals(1000, AudioSession.frameCount);
        options.findViewById(R.id.preview_audio_button).performClick();
        // Preview starts its player asynchronously, hence the wait rather than a direct check.
        waitFor(() -> players.size() > 0 && players.get(players.size() - 1).isPlaying());

        mixer.findViewById(R.id.next).performClick();
        waitFor(() -> AudioScreens.screen(activity, "FRAGMENT_TAG_EDITOR") instanceof BraveVelFragment);
        File mixed = new File(context.getCacheDir(), "rec_vocal.wav");
        // After mixing, the session's vocalFile points at the mixed output in the cache rather
        // than at a device track.
        assertEquals(mixed, AudioSession.getInstance().vocalFile);
        Wav mix = Wav.read(mixed);
        // the voice at half its level alone for the first second, then the music joins it
        assertEquals(6000, mix.peak(0.1, 0.9), 100);
        assertTrue(mix.peak(1.1, 2.9) > 10000);
    }
}
