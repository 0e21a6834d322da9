/*
 * Drives the voice recorder screen (audio ops 0) over AudioRecorderService through countdown,
 * recording, pausing, playback, deleting, the length check, permissions, the settings sheets and
 * screen, auto-stop, backing-track mixing and notification actions. The record state is asserted
 * as 0 idle, 1 recording, 2 paused and 3 stopped with the editor open. Takes land in rec_vocal.wav
 * in the cache, whose WAV header and samples are read back to check length and gain. setUp does
 * not open the screen, so each test can set preferences or permissions before calling open.
 */
package com.RK.voiceover.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.audioRecorder.AudioRecorderService;
import com.RK.voiceover.worker.AudioWorkersTest;

import app.permission.AudioPermissionFragment;
import app.recorder3.RecorderFragment;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;
import mixer.AudioMixState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

/** The voice recorder (key_audio_ops 0): app.recorder3.RecorderFragment over AudioRecorderService. */
@RunWith(RobolectricTestRunner.class)
public class SmartRecorderTest {
    private RecorderKit kit;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        kit = new RecorderKit(AudioRecorderService.class);
        // The same preferences file the screens write their settings to, read back to check each
        // option stored.
        prefs = kit.app.getSharedPreferences("PREFERENCE", 0);
    }

    @After
    public void tearDown() throws Exception {
        kit.end();
    }

    /**
     * Opening is left to each test, since the countdown and permission tests must change state
     * before the screen reads it.
     */
    private void open() {
        kit.open(0, "FRAGMENT_TAG_RECORDER");
    }


    /** Opens the recorder and records for millis; the record state is then 1. */
    private void recording(long millis) throws InterruptedException {
        open();
        kit.click(R.id.btn_record_start);
        // The record state is asserted only after record, because the first buffers must have been
        // read by then.
        kit.record(millis);
        assertEquals(1, VoiceOverUtils.getRecordState());
    }

    private Notification notification() {
        // The service posts its recording notification under id 100.
        return shadowOf(kit.app.getSystemService(NotificationManager.class)).getNotification(100);
    }

    private String actions() {
        StringBuilder titles = new StringBuilder();
        // Joining the action titles makes the set of buttons in each state one string to compare.
        for (Notification.Action action : notification().actions) {
            titles.append(action.title).append(' ');
        }
        return titles.toString().trim();
    }

    private String text(int id) {
        return ((TextView) kit.screen.findViewById(id)).getText().toString();
    }

    private void assertEditor(String tag) {
        assertNotNull(kit.shown(tag));
    }

    @Test
    public void countdownThenRecordPauseResumeAndStopWritesTheTakeAndOpensTheEditor() throws Exception {
        // Countdown must be on before open so that the record click starts the countdown rather
        // than the take.
        prefs.edit().putBoolean("Countdown", true).apply();
        open();
        kit.click(R.id.btn_record_start);
        // During the countdown the image shows and the state stays 0 until it ends.
        assertEquals(View.VISIBLE, kit.screen.findViewById(R.id.imageCountdown).getVisibility());
        assertEquals(0, VoiceOverUtils.getRecordState());
        // 4000 ms of looper time outlasts the countdown, after which the take is recording and the
        // notification shows.
        kit.idleFor(4000);
        assertEquals(1, VoiceOverUtils.getRecordState());
        assertEquals("Recording...", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause Stop", actions());
        kit.record(1500);
        // While recording, the delete button pauses the take and the notification offers the
        // paused actions.
        kit.click(R.id.delete);
        assertEquals(2, VoiceOverUtils.getRecordState());
        assertEquals("Record Stop Play Delete", actions());
        kit.click(R.id.btn_record_start);
        assertEquals(1, VoiceOverUtils.getRecordState());
        kit.record(1500);
        // 4 buffers before the pause and 4 after are the eight reads the size check below counts
        // on.
        kit.click(R.id.btn_record_stop);

        File take = new File(kit.app.getCacheDir(), "rec_vocal.wav");
        try (RandomAccessFile wav = new RandomAccessFile(take, "r")) {
            assertEquals(0x52494646, wav.readInt()); // "RIFF"
            wav.seek(40);
            // WAV sizes are little-endian and the data size sits at byte 40, so the bytes are
            // reversed after readInt.
            int data = Integer.reverseBytes(wav.readInt());
            assertEquals(take.length() - 44, data);
            // eight reads of whole stereo frames, each 2 bytes short of the 375 ms buffer
            assertTrue(data >= 3 * 176400 - 8 * 2);
            // The sample at frame 100 is nonzero, which shows the tone, not silence, was written
            // after the 44-byte header.
            wav.seek(44 + 4 * 100);
            assertTrue(wav.readShort() != 0);
        }
        // The stopped take becomes the session's vocal file and the service leaves the foreground.
        assertEquals(take, AudioSession.getInstance().vocalFile);
        assertTrue(shadowOf(kit.service(AudioRecorderService.class)).isForegroundStopped());
        assertEquals(3, VoiceOverUtils.getRecordState());
        assertEditor("FRAGMENT_TAG_EDITOR");
    }

    @Test
    public void aPausedTakePlaysBackAndIsDeletedOnConfirmation() throws Exception {
        recording(2500);
        kit.click(R.id.delete);
        kit.click(R.id.btn_seek_pause);
        // Taking the view model from the recorder fragment yields the same instance the fragment
        // uses.
        VoiceOverViewModel player = new ViewModelProvider(
                kit.shown("FRAGMENT_TAG_RECORDER")).get(VoiceOverViewModel.class);
        assertEquals(1, (int) player.playbackState.getValue());
        assertEquals(View.VISIBLE, kit.screen.findViewById(R.id.timeText).getVisibility());
        // 3100 ms of looper time outlasts the take, so playback ends.
        kit.idleFor(3100);
        // Seven buffers read, plus the one the recorder writes again when paused, make 8 × 375 =
        // 3000 ms, the position where playback stops (state 4).
        assertEquals(3000, (int) player.playbackPosition.getValue());
        assertEquals(4, (int) player.playbackState.getValue());
        kit.click(R.id.delete);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, VoiceOverUtils.getRecordState());
        // Once the delete is confirmed, the recorder is released and the quality chip can be used
        // again.
        assertEquals(WavAudioRecorder.State.REC_RELEASED, kit.service(AudioRecorderService.class).getState());
        assertTrue(kit.screen.findViewById(R.id.quality).isEnabled());
    }

    @Test
    public void aTakeUnderTwoSecondsIsRefused() throws Exception {
        // 800 ms rounds up to 3 buffers, 1125 ms of audio, which is below the two seconds a take
        // must last.
        recording(800);
        kit.click(R.id.btn_record_stop);
        // A short take shows the Invalid File dialog, resets the state to 0 and opens no editor.
        assertNotNull(kit.activity.getSupportFragmentManager().findFragmentByTag("Invalid File"));
        assertEquals(0, VoiceOverUtils.getRecordState());
        assertNull(kit.shown("FRAGMENT_TAG_EDITOR"));
    }

    @Test
    public void backWhileRecordingAsksAndDiscardsTheTake() throws Exception {
        recording(1500);
        kit.click(R.id.back);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, VoiceOverUtils.getRecordState());
        assertEquals(WavAudioRecorder.State.REC_RELEASED, kit.service(AudioRecorderService.class).getState());
        assertTrue(shadowOf(kit.service(AudioRecorderService.class)).isForegroundStopped());
        assertTrue(kit.activity.isFinishing());
    }

    @Test
    public void withoutTheMicrophonePermissionRecordAsksForIt() {
        // Denied before open, so the record click finds no permission and shows the permission
        // fragment instead of recording.
        shadowOf(kit.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        kit.click(R.id.btn_record_start);
        assertEquals(0, VoiceOverUtils.getRecordState());
        assertTrue(kit.shown("FRAGMENT_TAG_AUDIO_RECORD_PERMISSION") instanceof AudioPermissionFragment);
    }

    /** Taps a chip and returns the sheet it opens. */
    private View sheet(int chip, String tag) {
        kit.click(chip);
        // Sheets are children of the recorder fragment, so they are looked up in its child
        // fragment manager.
        return kit.shown("FRAGMENT_TAG_RECORDER").getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The button of the radio group that reads label, as the user finds it. */
    private static RadioButton labelled(View screen, int group, String label) {
        ViewGroup buttons = screen.findViewById(group);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Matching the text the user sees finds the button without relying on its id.
            if (label.contentEquals(((RadioButton) buttons.getChildAt(i)).getText())) {
                return (RadioButton) buttons.getChildAt(i);
            }
        }
        // A label no button shows fails the test at once.
        throw new AssertionError("no button reads " + label);
    }

    private void closeSheet() {
        // The open sheet is taken as the first child fragment of the recorder, so only one sheet
        // may be open at a time.
        FragmentManager sheets = kit.shown("FRAGMENT_TAG_RECORDER").getChildFragmentManager();
        ((DialogFragment) sheets.getFragments().get(0)).dismiss();
        kit.idle();
    }

    @Test
    public void theSheetsStoreQualityFormatAndGainAndTheChipsShowThem() throws Exception {
        open();
        ((RadioButton) sheet(R.id.quality, "FILTER_AUDIO_QUALITY").findViewById(R.id.bitrate_64)).performClick();
        kit.idle();
        assertEquals(64000, prefs.getInt("key_audio_quality", 0));
        assertEquals(kit.app.getString(R.string.quality_64), text(R.id.quality));
        closeSheet();
        // The format sheet is found under the same FILTER_AUDIO_QUALITY tag as the quality sheet.
        labelled(sheet(R.id.format, "FILTER_AUDIO_QUALITY"), R.id.rg_audio_file_format, "WAV").performClick();
        kit.idle();
        assertEquals("WAV", text(R.id.format));
        closeSheet();
        SeekBar gain = sheet(R.id.gain, "FILTER_AUDIO_GAIN").findViewById(R.id.volume_seekbar);
        // The slider stores 15 under key_microphone_gain, and the chip shows 5 for it.
        AudioScreens.slide(gain, 15);
        kit.idle();
        assertEquals(15, prefs.getInt("key_microphone_gain", 0));
        assertEquals("5", text(R.id.gain));
        // the microphone hears its tone at 8000; the take has it at 15 / 10 of that
        closeSheet();
        kit.click(R.id.btn_record_start);
        kit.record(2500);
        kit.click(R.id.btn_record_stop);
        // Within 10, the take's peak must be 15 / 10 of the 8000 the microphone hears.
        assertEquals(12000, AudioWorkersTest.Wav.read(new File(kit.app.getCacheDir(), "rec_vocal.wav")).peak(0, 2), 10);
        // the editor saves the take in the format picked
        kit.show("FRAGMENT_TAG_EDITOR");
        kit.click(R.id.save_button);
        // Saving asks for a name in a dialog, and the name entered becomes the file's name.
        AlertDialog named = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.dialog_input_title)).setText("loud");
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The save runs off the main thread, so this polls up to 250 × 20 ms for the result
        // screen; shown idles the looper each time.
        for (int i = 0; i < 250 && kit.shown("FRAGMENT_TAG_RESULT") == null; i++) {
            Thread.sleep(20);
        }
        File saved = AudioSession.getInstance().currentTrack;
        // WAV as format gives loud.wav holding 16-bit little-endian PCM.
        assertEquals("loud.wav", saved.getName());
        assertEquals("pcm_s16le", AudioWorkersTest.probe(saved, "codec_name"));
    }

    @Test
    public void theAutoStopTimerEndsTheTake() throws Exception {
        open();
        kit.click(R.id.autoStop);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.minute_picker)).setValue(6);
        // Six on the minute picker is stored as 6000 ms and shown as 00:06.
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6000, prefs.getInt("key_autostop_time", 0));
        assertEquals("00:06", text(R.id.timerText));
        kit.click(R.id.btn_record_start);
        // 3000 ms is 8 buffers; the take keeps recording until the auto-stop timer runs out.
        kit.record(3000);
        assertEquals(1, VoiceOverUtils.getRecordState());
        // 6500 ms of looper time passes the 6000 ms limit, so the take stops and the editor opens.
        kit.idleFor(6500);
        assertEquals(3, VoiceOverUtils.getRecordState());
        assertEditor("FRAGMENT_TAG_EDITOR");
    }

    @Test
    public void theSettingsScreenStoresFormatQualityAndSourceAndGoesBack() throws Exception {
        open();
        kit.click(R.id.settings);
        View settings = kit.shown("FRAGMENT_AUDIO_SETTINGS").getView();
        // These options are stored as 256000 bps and source 5, as asserted below.
        for (int option : new int[] {R.id.audioQuality320, R.id.inputSource_2}) {
            settings.findViewById(option).performClick();
        }
        labelled(settings, R.id.fileFormat_radiogroup, "WAV").performClick();
        assertEquals("WAV", ((TextView) settings.findViewById(R.id.fileFormat)).getText().toString());
        // the code that the saves write as .wav
        assertEquals(1, prefs.getInt("FileFormat", -1));
        assertEquals(256000, prefs.getInt("key_audio_quality", -1));
        assertEquals(5, prefs.getInt("key_audio_source", -1));
        // The gain slider on this screen stores 5 directly.
        AudioScreens.slide(settings.findViewById(R.id.gain), 5);
        assertEquals(5, prefs.getInt("key_microphone_gain", -1));
        settings.findViewById(R.id.backButton).performClick();
        kit.idle();
        // The back button returns to the recorder fragment in the activity's container.
        assertTrue(kit.activity.getSupportFragmentManager().findFragmentById(R.id.audio_activity_container)
                instanceof RecorderFragment);
        // the gain set here is the take's: the microphone's 8000 at 5 / 10
        kit.click(R.id.btn_record_start);
        kit.record(2500);
        kit.click(R.id.btn_record_stop);
        // Within 10, the peak is 5 / 10 of the microphone's 8000.
        assertEquals(4000, AudioWorkersTest.Wav.read(new File(kit.app.getCacheDir(), "rec_vocal.wav")).peak(0, 2), 10);
    }

    @Test
    public void withABackingTrackAndAHeadsetTheTakeIsMixedForTheSingAlongEditor() throws Exception {
        // the track as the sing-along's track picker leaves it
        AudioMixState.karaokeFile = TestSetup.writeTone(new File(kit.app.getFilesDir(), "track.wav"), 5000, 2, 220);
        // The karaoke file is 5000 ms long, longer than the 3000 ms take, so the mix is at least
        // as long as the take.
        AudioMixState.active = true;
        open();
        // The sticky headset broadcast is picked up by the activity, which is what sends the take
        // to the sing-along mix.
        kit.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        kit.idle();
        assertTrue(AudioActivity.headsetConnected);
        kit.click(R.id.btn_record_start);
        kit.record(3000);
        kit.click(R.id.btn_record_stop);
        File mix = new File(kit.app.getCacheDir(), "sa_mix.wav");
        // 8 buffers are 3000 ms, so the mix must exceed the 44-byte header plus 3 × 176400 bytes.
        assertTrue(mix.length() > 44 + 3 * 176400);
        assertEquals(mix, AudioMixState.mixedTrack);
        assertEditor("FRAGMENT_TAG_SA_EDITOR");
    }

    @Test
    public void theNotificationPausesResumesAndStopsTheTake() throws Exception {
        recording(1500);
        // While recording, the first action is Pause; while paused it is Record, so the same index
        // pauses and then resumes.
        notification().actions[0].actionIntent.send();
        kit.idle();
        assertEquals(2, VoiceOverUtils.getRecordState());
        notification().actions[0].actionIntent.send();
        kit.idle();
        assertEquals(1, VoiceOverUtils.getRecordState());
        kit.record(1500);
        // The second action is Stop in both states, so it ends the take and opens the editor.
        notification().actions[1].actionIntent.send();
        kit.idle();
        assertEquals(3, VoiceOverUtils.getRecordState());
        assertEditor("FRAGMENT_TAG_EDITOR");
    }

    @Test
    public void backWhileEditingAsksAndReturnsToTheRecorder() throws Exception {
        recording(2500);
        kit.click(R.id.btn_record_stop);
        // Back from the editor asks first; confirming clears the vocal file and returns to the
        // recorder with state 0.
        kit.activity.onBackPressed();
        kit.idle();
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, VoiceOverUtils.getRecordState());
        assertNull(AudioSession.getInstance().vocalFile);
        assertTrue(kit.activity.getSupportFragmentManager().findFragmentById(R.id.audio_activity_container)
                instanceof RecorderFragment);
    }
}
