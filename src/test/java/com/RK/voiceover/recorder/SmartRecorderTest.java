package com.RK.voiceover.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.audioRecorder.AudioRecorderService;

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
    private AudioActivity activity;
    private View screen;

    @Before
    public void setUp() {
        VoiceOverUtils.setRecordState(0);
        AudioMixState.reset();
        AudioMixState.active = false;
        AudioActivity.headsetConnected = false;
        AudioSession.resetFiles();
        kit = new RecorderKit(AudioRecorderService.class);
    }

    @After
    public void tearDown() throws Exception {
        kit.release();
    }

    private void open() {
        activity = kit.start(0);
        screen = kit.shown(activity, "FRAGMENT_TAG_RECORDER").getView();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        kit.idle();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) kit.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);
    }

    private static String actions(Notification n) {
        StringBuilder s = new StringBuilder();
        for (Notification.Action a : n.actions) {
            s.append(a.title).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void countdownThenRecordPauseResumeAndStopWritesTheTakeAndOpensTheEditor() throws Exception {
        kit.app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("Countdown", true).apply();
        open();
        click(R.id.btn_record_start);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imageCountdown).getVisibility());
        assertEquals(0, VoiceOverUtils.getRecordState());
        kit.idleFor(4000);
        assertEquals(1, VoiceOverUtils.getRecordState());
        assertEquals("Recording...", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause Stop", actions(notification()));
        kit.record(1500);
        click(R.id.delete);
        assertEquals(2, VoiceOverUtils.getRecordState());
        assertEquals("Record Stop Play Delete", actions(notification()));
        click(R.id.btn_record_start);
        assertEquals(1, VoiceOverUtils.getRecordState());
        kit.record(1500);
        click(R.id.btn_record_stop);

        File take = new File(kit.app.getCacheDir(), "rec_vocal.wav");
        try (RandomAccessFile wav = new RandomAccessFile(take, "r")) {
            byte[] riff = new byte[4];
            wav.readFully(riff);
            assertEquals("RIFF", new String(riff, "US-ASCII"));
            wav.seek(40);
            int data = Integer.reverseBytes(wav.readInt());
            assertEquals(take.length() - 44, data);
            assertTrue(data >= 3 * 176400 * 9 / 10);
            wav.seek(44 + 4 * 100);
            assertTrue(wav.readShort() != 0);
        }
        assertEquals(take, AudioSession.getInstance().vocalFile);
        assertTrue(shadowOf(kit.service(AudioRecorderService.class)).isForegroundStopped());
        assertEquals(3, VoiceOverUtils.getRecordState());
        assertNotNull(kit.shown(activity, "FRAGMENT_TAG_EDITOR"));
    }

    @Test
    public void aPausedTakePlaysBackAndIsDeletedOnConfirmation() throws Exception {
        open();
        click(R.id.btn_record_start);
        kit.record(2500);
        click(R.id.delete);
        click(R.id.btn_seek_pause);
        VoiceOverViewModel player = new ViewModelProvider(
                kit.shown(activity, "FRAGMENT_TAG_RECORDER")).get(VoiceOverViewModel.class);
        assertEquals(1, (int) player.playbackState.getValue());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timeText).getVisibility());
        kit.idleFor(3100);
        assertEquals(3000, (int) player.playbackPosition.getValue());
        assertEquals(4, (int) player.playbackState.getValue());
        click(R.id.delete);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, VoiceOverUtils.getRecordState());
        assertEquals(WavAudioRecorder.State.REC_RELEASED,
                kit.service(AudioRecorderService.class).getState());
        assertTrue(screen.findViewById(R.id.quality).isEnabled());
        assertNotNull(kit.shown(activity, "FRAGMENT_TAG_RECORDER"));
    }

    @Test
    public void aTakeUnderTwoSecondsIsRefused() throws Exception {
        open();
        click(R.id.btn_record_start);
        kit.record(800);
        click(R.id.btn_record_stop);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Invalid File"));
        assertEquals(0, VoiceOverUtils.getRecordState());
        assertEquals(null, kit.shown(activity, "FRAGMENT_TAG_EDITOR"));
    }

    @Test
    public void withoutTheMicrophonePermissionRecordAsksForIt() {
        shadowOf(kit.app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        open();
        click(R.id.btn_record_start);
        assertEquals(0, VoiceOverUtils.getRecordState());
        assertTrue(kit.shown(activity, "FRAGMENT_TAG_AUDIO_RECORD_PERMISSION")
                instanceof app.permission.AudioPermissionFragment);
    }

    /** Taps a chip and returns the view of the sheet it opens. */
    private View sheet(int chip, String tag) {
        click(chip);
        Fragment sheet = kit.shown(activity, "FRAGMENT_TAG_RECORDER").getChildFragmentManager().findFragmentByTag(tag);
        return sheet.getView();
    }

    private String chip(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theSheetsStoreQualityFormatAndGainAndTheChipsShowThem() {
        open();
        SharedPreferences prefs = kit.app.getSharedPreferences("PREFERENCE", 0);
        ((RadioButton) sheet(R.id.quality, "FILTER_AUDIO_QUALITY").findViewById(R.id.bitrate_64)).performClick();
        kit.idle();
        assertEquals(64000, prefs.getInt("key_audio_quality", 0));
        assertEquals(kit.app.getString(R.string.quality_64), chip(R.id.quality));
        pressBack();
        ((RadioButton) sheet(R.id.format, "FILTER_AUDIO_QUALITY").findViewById(R.id.amr_format)).performClick();
        kit.idle();
        assertEquals(2, prefs.getInt("FileFormat", 0));
        assertEquals(kit.app.getString(R.string.format_label_wav), chip(R.id.format));
        pressBack();
        SeekBar gain = sheet(R.id.gain, "FILTER_AUDIO_GAIN").findViewById(R.id.volume_seekbar);
        gain.setProgress(15);
        shadowOf(gain).getOnSeekBarChangeListener().onStopTrackingTouch(gain);
        kit.idle();
        assertEquals(15, prefs.getInt("key_microphone_gain", 0));
        assertEquals("5", chip(R.id.gain));
    }

    private void pressBack() {
        ((DialogFragment) kit.shown(activity, "FRAGMENT_TAG_RECORDER")
                .getChildFragmentManager().getFragments().get(0)).dismiss();
        kit.idle();
    }

    @Test
    public void theAutoStopTimerEndsTheTake() throws Exception {
        open();
        click(R.id.autoStop);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.minute_picker)).setValue(6);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6000, kit.app.getSharedPreferences("PREFERENCE", 0).getInt("key_autostop_time", 0));
        assertEquals("00:06", chip(R.id.timerText));
        click(R.id.btn_record_start);
        kit.record(3000);
        assertEquals(1, VoiceOverUtils.getRecordState());
        kit.idleFor(6500);
        assertEquals(3, VoiceOverUtils.getRecordState());
        assertNotNull(kit.shown(activity, "FRAGMENT_TAG_EDITOR"));
    }

    @Test
    public void theSettingsScreenStoresFormatQualityAndSourceAndGoesBack() {
        open();
        click(R.id.settings);
        View settings = kit.shown(activity, "FRAGMENT_AUDIO_SETTINGS").getView();
        SharedPreferences prefs = kit.app.getSharedPreferences("PREFERENCE", 0);
        ((RadioButton) settings.findViewById(R.id.wav_format)).setChecked(true);
        ((RadioButton) settings.findViewById(R.id.audioQuality320)).setChecked(true);
        ((RadioButton) settings.findViewById(R.id.inputSource_2)).setChecked(true);
        assertEquals(2, prefs.getInt("FileFormat", -1));
        assertEquals(256000, prefs.getInt("key_audio_quality", -1));
        assertEquals(5, prefs.getInt("key_audio_source", -1));
        settings.findViewById(R.id.backButton).performClick();
        kit.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.audio_activity_container) instanceof RecorderFragment);
    }

    @Test
    public void withABackingTrackAndAHeadsetTheTakeIsMixedForTheSingAlongEditor() throws Exception {
        File track = TestSetup.writeTone(new File(kit.app.getFilesDir(), "track.wav"), 5000, 2, 220);
        AudioMixState.karaokeFile = track;
        AudioMixState.active = true;
        open();
        kit.app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        kit.idle();
        assertTrue(AudioActivity.headsetConnected);
        click(R.id.btn_record_start);
        kit.record(3000);
        click(R.id.btn_record_stop);
        File mix = new File(kit.app.getCacheDir(), "sa_mix.wav");
        assertTrue(mix.length() > 44);
        assertEquals(mix, AudioMixState.mixedTrack);
        assertNotNull(kit.shown(activity, "FRAGMENT_TAG_SA_EDITOR"));
    }

    @Test
    public void theNotificationPausesResumesAndStopsTheTake() throws Exception {
        open();
        click(R.id.btn_record_start);
        kit.record(1500);
        notification().actions[0].actionIntent.send();
        kit.idle();
        assertEquals(2, VoiceOverUtils.getRecordState());
        notification().actions[0].actionIntent.send();
        kit.idle();
        assertEquals(1, VoiceOverUtils.getRecordState());
        kit.record(1500);
        notification().actions[1].actionIntent.send();
        kit.idle();
        assertEquals(3, VoiceOverUtils.getRecordState());
        assertNotNull(kit.shown(activity, "FRAGMENT_TAG_EDITOR"));
    }

    @Test
    public void backWhileEditingAsksAndReturnsToTheRecorder() throws Exception {
        open();
        click(R.id.btn_record_start);
        kit.record(2500);
        click(R.id.btn_record_stop);
        activity.onBackPressed();
        kit.idle();
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, VoiceOverUtils.getRecordState());
        assertEquals(null, AudioSession.getInstance().vocalFile);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.audio_activity_container) instanceof RecorderFragment);
    }
}
