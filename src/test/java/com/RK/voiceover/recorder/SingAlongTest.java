/*
 * Drives the sing-along screen from picking a backing track through recording over it, mixing, and
 * the editor's reset. setUp writes two 3-second tones and an mp3 file holding text, lists all
 * three in a test MediaStore and opens audio ops 1. The tests either pick a track through the
 * import picker, or use picked() to set AudioMixState directly, as the picker would. State is
 * shared through AudioMixState statics, the cache files karaoke.wav, rec_vocal.wav and sa_mix.wav,
 * and the LantaZo session state (1 recording, 2 paused, 0 idle).
 */
package com.RK.voiceover.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.MediaStoreProvider;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.lantazo.service.LantaZoService;
import com.RK.voiceover.lantazo.utils.LantazoUtils;

import app.ui.LantaZoEditorFragment;
import mixer.AudioMixState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The sing-along (key_audio_ops 1): app.ui.LantazoFragment over LantaZoService. */
@RunWith(RobolectricTestRunner.class)
public class SingAlongTest {
    private RecorderKit kit;
    private File alpha;
    private File beta;

    @Before
    public void setUp() throws Exception {
        kit = new RecorderKit(LantaZoService.class);
        // The tracks go under the app's external files directory, so the test needs no storage
        // permission beyond what the kit grants.
        File music = new File(kit.app.getExternalFilesDir(null), "Music");
        alpha = TestSetup.writeTone(new File(music, "alpha.wav"), 3000, 2, 220);
        beta = TestSetup.writeTone(new File(music, "beta.wav"), 3000, 2, 330);
        File broken = new File(music, "broken.mp3");
        // Text bytes under an mp3 name give the picker a track it cannot decode, so the failure
        // path can be tested.
        Files.write(broken.toPath(), "not audio".getBytes());
        // Installing the provider before the screen opens lets the picker's query find the three
        // rows added below.
        MediaStoreProvider media = MediaStoreProvider.install();
        AudioScreens.addTrack(media, alpha, "Alpha", "Artist");
        AudioScreens.addTrack(media, beta, "Beta", "Artist");
        AudioScreens.addTrack(media, broken, "Broken", "Artist");
        kit.open(1, "FRAGMENT_TAG_SA_RECORDER");
    }

    @After
    public void tearDown() throws Exception {
        kit.end();
    }


    /** Waits for the picker's loader to list count rows, and lays the list out. */
    private ListView rows(int count) throws InterruptedException {
        ListView list = kit.shown("FRAGMENT_TAG_SA_IMPORT").getView().findViewById(R.id.tracks_list_view);
        // The picker loads its rows off the main thread, so this polls up to 200 times with 10 ms
        // sleeps, failing on the assert if the count never matches.
        for (int i = 0; i < 200 && list.getChildCount() != count; i++) {
            Thread.sleep(10);
            kit.idle();
            // A ListView only creates child rows when it is measured and laid out, so
            // getChildCount stays 0 without this.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        assertEquals(count, list.getChildCount());
        return list;
    }

    /** Taps the row titled title, as a tap does (the adapter's id of the row is asked first). */
    private View tap(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString())) {
                // Passing the adapter's id mirrors a real tap; every row with the title is
                // clicked, not just the first.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // The picker's view is fetched again after the tap, since the tap may change what the
        // picker shows.
        return kit.shown("FRAGMENT_TAG_SA_IMPORT").getView();
    }

    /** Picks the track titled title and hands it to the recorder. */
    private void pick(String title) throws InterruptedException {
        kit.click(R.id.import_btn);
        // The import screen always lists three tracks here, so rows(3) waits for the full list
        // before tapping.
        tap(rows(3), title).findViewById(R.id.tracks_list_select_button).performClick();
        kit.idle();
        kit.show("FRAGMENT_TAG_SA_RECORDER");
    }

    @Test
    public void aPickedTrackIsPreviewedCheckedAndHandedToTheRecorder() throws Exception {
        kit.click(R.id.import_btn);
        View picker = tap(rows(3), "Alpha");
        assertEquals("Alpha", ((TextView) picker.findViewById(R.id.home_title)).getText().toString());
        Button play = picker.findViewById(R.id.play);
        play.performClick();
        kit.idle();
        assertEquals(kit.app.getString(R.string.action_stop), play.getText().toString());
        play.performClick();
        assertEquals(kit.app.getString(R.string.action_play), play.getText().toString());

        SearchView search = picker.findViewById(R.id.search_view);
        // The query filters the list to the one title containing bro, so rows(1) waits for that.
        search.setQuery("bro", false);
        tap(rows(1), "Broken").findViewById(R.id.tracks_list_select_button).performClick();
        kit.idle();
        // The undecodable track shows the Background Import dialog and sets no karaoke file.
        assertNotNull(kit.activity.getSupportFragmentManager().findFragmentByTag("Background Import"));
        assertNull(AudioMixState.karaokeFile);

        // Clearing the query brings back all three rows before the valid track is selected.
        search.setQuery("", false);
        tap(rows(3), "Alpha").findViewById(R.id.tracks_list_select_button).performClick();
        kit.idle();
        assertEquals(alpha, AudioMixState.karaokeFile);
        assertTrue(AudioMixState.active);
        kit.show("FRAGMENT_TAG_SA_RECORDER");
        assertEquals("alpha.wav", ((TextView) kit.screen.findViewById(R.id.file_title)).getText().toString());
        File karaoke = new File(kit.app.getCacheDir(), "karaoke.wav");
        // The decoded copy must reach a 44-byte header plus 3 s of 176400 bytes a second, which is
        // 529244 bytes, the length of alpha.
        AudioScreens.waitFor(() -> karaoke.length() >= 44 + 3 * 176400);
    }

    @Test
    public void singingOverTheTrackRecordsAndMixesTheVocalForTheEditor() throws Exception {
        pick("Beta");
        kit.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The backing player is the first media player made after start, so its index is the
        // list's size before the click.
        int players = kit.players.size();
        kit.click(R.id.start);
        assertEquals(1, LantazoUtils.getLantaZoSessionState());
        // Pause must stop this player and resume must start it again, which the asserts below
        // check.
        MediaPlayer backing = kit.players.get(players);
        assertTrue(backing.isPlaying());
        // Two rounds of 1500 ms are 4 buffers each, 3000 ms in all, so the mix must exceed the
        // header plus 3 s of stereo audio.
        kit.record(1500);
        kit.click(R.id.pause);
        assertEquals(2, LantazoUtils.getLantaZoSessionState());
        assertFalse(backing.isPlaying());
        kit.click(R.id.start);
        assertEquals(1, LantazoUtils.getLantaZoSessionState());
        assertTrue(backing.isPlaying());
        kit.record(1500);
        kit.click(R.id.release);
        File mix = new File(kit.app.getCacheDir(), "sa_mix.wav");
        // The mix file is the mixed track and rec_vocal.wav the recorded one, both in the cache
        // directory.
        assertTrue(mix.length() > 44 + 3 * 176400);
        assertEquals(mix, AudioMixState.mixedTrack);
        assertEquals(new File(kit.app.getCacheDir(), "rec_vocal.wav"), AudioMixState.recordedTrack);
        assertTrue(kit.shown("FRAGMENT_TAG_SA_EDITOR") instanceof LantaZoEditorFragment);

        // the editor's reset (AudioMixDialog) mixes the unedited vocal again, at the first levels
        AudioMixState.vocalVolume = 0.3f;
        AudioMixState.editedTrack = new File(kit.app.getCacheDir(), "edit.wav");
        // Deleting the mix shows that the reset writes it anew rather than leaving the old file.
        assertTrue(mix.delete());
        kit.show("FRAGMENT_TAG_SA_EDITOR");
        kit.click(R.id.cancel_button);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mix.length() > 44 + 3 * 176400);
        assertEquals(1.0f, AudioMixState.vocalVolume, 0);
        assertNull(AudioMixState.editedTrack);
    }

    /** A picked track, as the picker leaves it (its decoded copy in the cache). */
    private void picked() throws Exception {
        // Setting the karaoke file and copying it as karaoke.wav skips the picker and its
        // decoding.
        AudioMixState.karaokeFile = beta;
        AudioMixState.active = true;
        // beta is already a WAV, so copying it stands in for the decoded copy the recorder reads.
        Files.copy(beta.toPath(), new File(kit.app.getCacheDir(), "karaoke.wav").toPath());
    }

    @Test
    public void theSettingsAreStoredAndStopAtTheEndOfTheTrackEndsTheTake() throws Exception {
        picked();
        kit.click(R.id.restart);
        View settings = kit.shown("FRAGMENT_LANTAZO_SETTINGS").getView();
        for (int option : new int[] {R.id.mp3_button, R.id.low_quality, R.id.microphone_source, R.id.stop_on_end}) {
            settings.findViewById(option).performClick();
        }
        // The slider at 79 is asserted below as a background volume of 0.8.
        AudioScreens.slide(settings.findViewById(R.id.audio_volume_seek_bar), 79);
        SharedPreferences prefs = kit.app.getSharedPreferences("PREFERENCE", 0);
        assertEquals(2, prefs.getInt("FileFormat", 0));
        assertEquals(64000, prefs.getInt("key_audio_quality", 0));
        assertEquals(1, prefs.getInt("key_audio_source", 0));
        assertEquals(0.8f, AudioMixState.backgroundVolume, 0.001f);
        assertTrue(AudioMixState.stopOnKaraoke);
        settings.findViewById(R.id.show_main_menu).performClick();
        kit.show("FRAGMENT_TAG_SA_RECORDER");
        kit.click(R.id.start);
        // 2500 ms rounds up to 7 buffers of 375 ms; the test never releases the take with the
        // release button.
        kit.record(2500);
        // Running the looper past the 3000 ms length of beta lets stop at the end of the track end
        // the take and open the editor.
        kit.idleFor(3100);
        assertTrue(kit.shown("FRAGMENT_TAG_SA_EDITOR") instanceof LantaZoEditorFragment);
        assertEquals(new File(kit.app.getCacheDir(), "rec_vocal.wav"), AudioMixState.recordedTrack);
    }

    @Test
    public void aPausedTakeIsDeletedOnConfirmation() throws Exception {
        picked();
        kit.click(R.id.start);
        kit.record(1000);
        kit.click(R.id.pause);
        // The take is already paused, so this second press asks to delete it.
        kit.click(R.id.pause);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, LantazoUtils.getLantaZoSessionState());
        LantaZoService service = kit.service(LantaZoService.class);
        // Confirming releases the service's WavAudioRecorder and takes the service out of the
        // foreground.
        assertEquals(WavAudioRecorder.State.REC_RELEASED, service.getRecorderState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
