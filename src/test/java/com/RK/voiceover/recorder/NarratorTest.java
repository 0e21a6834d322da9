/*
 * Drives the narrator screen through its record, pause, resume, stop, discard, close and settings
 * paths, clicking real views and reading back session state, the recorder's settings and the files
 * left behind. RecorderKit binds MediaRecorderService and opens the activity before each test, and
 * clears the session after it. The service records through a framework MediaRecorder, which the
 * test reaches by reflection to check its settings and output path. Robolectric's recorder writes
 * no audio, so each take's file is written by the test itself.
 */
package com.RK.voiceover.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.RadioButton;

import com.RK.voiceover.R;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.audioNarrator.service.MediaRecorderService;
import com.RK.voiceover.audioNarrator.utils.NarratorUtils;

import app.voiceover.AudioSession;
import app.voiceover.TrackEditorFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

/** The narrator (key_audio_ops 5): recorder.ui.RecorderFragment over MediaRecorderService. */
@RunWith(RobolectricTestRunner.class)
public class NarratorTest {
    private RecorderKit kit;

    @Before
    public void setUp() throws Exception {
        // Only MediaRecorderService is bound, so any start command the narrator sends is handed to
        // that service in RecorderKit.idle.
        kit = new RecorderKit(MediaRecorderService.class);
        // Audio ops 5 selects the narrator, and its screen becomes the one that kit.click acts on.
        kit.open(5, "FRAGMENT_AUDIO_NARRATOR");
    }

    @After
    public void tearDown() throws Exception {
        kit.end();
    }


    /** The service's MediaRecorder, as the framework sees it. */
    private ShadowMediaRecorder recorder() throws ReflectiveOperationException {
        // The service keeps its recorder in a private field named recorder, so reflection is the
        // only way to read the settings it was given.
        java.lang.reflect.Field field = MediaRecorderService.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(kit.service(MediaRecorderService.class));
        // A null field means the service has released its recorder, which the stop, discard and
        // close tests assert.
        return recorder == null ? null : shadowOf(recorder);
    }

    /** Starts a take; MediaRecorder would create its file, so the test writes it there. */
    private File startTake() throws Exception {
        kit.click(R.id.btn_record);
        assertEquals(1, NarratorUtils.getNarratorSessionState());
        // The output path is only known once the take has started, so it is read after the record
        // click has moved the state to 1.
        File take = new File(recorder().getOutputPath());
        // Writing the tone makes the file exist, so the later exists checks show that discard and
        // close delete it.
        return TestSetup.writeTone(take, 1000, 2, 440);
    }

    @Test
    public void recordPauseResumeAndStopAnM4aThenTheTagEditorOpens() throws Exception {
        File take = startTake();
        assertTrue(take.getName().startsWith("Audio_Narrator") && take.getName().endsWith(".m4a"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder().getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder().getAudioEncoder());
        assertEquals(128000, recorder().getAudioEncodingBitRate());
        // While recording, the discard button only pauses (state 2); a second press is needed
        // before it asks to discard.
        kit.click(R.id.btn_discard);
        assertEquals(2, NarratorUtils.getNarratorSessionState());
        kit.click(R.id.btn_record);
        assertEquals(1, NarratorUtils.getNarratorSessionState());
        kit.click(R.id.btn_stop);
        // Stopping releases the MediaRecorder and clears the field, and the finished take becomes
        // the session's current track.
        assertNull(recorder());
        assertEquals(0, NarratorUtils.getNarratorSessionState());
        assertEquals(take, AudioSession.getInstance().currentTrack);
        assertTrue(kit.shown("FRAGMENT_TAG_ID3EDITOR") instanceof TrackEditorFragment);
    }

    @Test
    public void aPausedTakeIsDiscardedOnConfirmation() throws Exception {
        File take = startTake();
        kit.click(R.id.btn_discard);
        // The take is already paused, so this second press opens the confirmation dialog.
        kit.click(R.id.btn_discard);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, NarratorUtils.getNarratorSessionState());
        assertNull(recorder());
        assertFalse(take.exists());
        assertTrue(shadowOf(kit.service(MediaRecorderService.class)).isForegroundStopped());
        assertNotNull(kit.shown("FRAGMENT_AUDIO_NARRATOR"));
    }

    @Test
    public void theSettingsAreStoredAndTheNextTakeUsesThem() throws Exception {
        kit.click(R.id.btn_narrator_settings);
        View settings = kit.shown("FRAGMENT_TAG_NARRATOR_SETTING").getView();
        ((RadioButton) settings.findViewById(R.id.low)).performClick();
        ((RadioButton) settings.findViewById(R.id.voice_recognition)).performClick();
        ((RadioButton) settings.findViewById(R.id.ogg)).performClick();
        // Choosing ogg is stored as format code 2 as soon as it is clicked, before the settings
        // screen is left.
        assertEquals(2, kit.app.getSharedPreferences("PREFERENCE", 0).getInt("FileFormat", 0));
        settings.findViewById(R.id.narration_txt).performClick();
        kit.idle();
        // The settings screen replaced the narrator's, so the narrator must become kit's screen
        // again before record can be clicked.
        kit.show("FRAGMENT_AUDIO_NARRATOR");
        startTake();
        assertEquals(64000, recorder().getAudioEncodingBitRate());
        // The low option gives 64000 bps, and the source option gives the CAMCORDER source on the
        // next take's recorder.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder().getAudioSource());
        // RecorderKit.end stops only WavAudioRecorder fields, so this take's MediaRecorder has to
        // be stopped here.
        kit.click(R.id.btn_stop);
    }

    @Test
    public void closingWhileRecordingDeletesTheTakeOnConfirmation() throws Exception {
        File take = startTake();
        // Closing while recording asks first; confirming deletes the take, releases the recorder
        // and finishes the activity.
        kit.click(R.id.btn_close);
        kit.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(take.exists());
        assertNull(recorder());
        assertEquals(0, NarratorUtils.getNarratorSessionState());
        assertTrue(kit.activity.isFinishing());
    }
}
