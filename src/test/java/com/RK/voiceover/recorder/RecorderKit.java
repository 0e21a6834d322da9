/*
 * Sets up what the recorder tests share and steps time for them. The constructor prepares the
 * screens, binds the given services under their class names and grants the audio permissions. It
 * also pauses the choreographer and installs a microphone that only yields a buffer of 440 Hz tone
 * when record releases a permit. The tests then drive the app with open, show, click and
 * clickDialogButton, each ending in idle. idle advances the main looper 20 ms at a time and hands
 * each pending start command to its bound service. end must run after every test, because it stops
 * any WavAudioRecorder left running and resets the static state the screens share.
 */
package com.RK.voiceover.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioScreens;
import com.RK.voiceover.TestSetup;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.audioNarrator.utils.NarratorUtils;

import app.state2.SharedValue;
import mixer.AudioMixState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * What the recorder tests share: the test's phone (AudioScreens.prepare) with the recorder
 * services bound, their start commands handed to them as the framework hands them, a microphone
 * that hears a 440 Hz tone as far as the test lets it, and a main looper that runs a frame at a
 * time (a looping animation cannot keep it busy).
 */
final class RecorderKit {
    final Application app = RuntimeEnvironment.getApplication();
    /** The media players the screens made, in order. */
    final List<MediaPlayer> players = new ArrayList<>();
    AudioActivity activity;
    View screen;
    /**
     * Keyed by class name, which is what a start command's component carries, so idle can find the
     * service a command targets.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * One permit per buffer the microphone may deliver; record releases them and each read takes
     * one.
     */
    private final Semaphore granted = new Semaphore(0);
    /**
     * One permit per buffer read, so record can wait until the recorder has consumed all it was
     * granted.
     */
    private final Semaphore read = new Semaphore(0);

    @SafeVarargs
    RecorderKit(Class<? extends Service>... bound) throws ReflectiveOperationException {
        AudioScreens.prepare(app, players);
        for (Service service : TestSetup.bindRealServices(app, bound)) {
            services.put(service.getClass().getName(), service);
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);
        // With the choreographer paused, frames only run when the looper's clock is advanced, so
        // an endless animation cannot keep idle from returning.
        ShadowChoreographer.setPaused(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts stereo frames across all reads, so the tone's phase runs on across buffers
            // and takes.
            private long frame;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                try {
                    // Blocks the recorder's reading thread until the test grants a buffer; an
                    // interrupt returns 0 bytes read.
                    granted.acquire();
                } catch (InterruptedException e) {
                    return 0;
                }
                // Each frame is 4 bytes, two 16-bit channels, so only whole frames are written; at
                // 44100 frames a second that is 176400 bytes of audio a second.
                for (int i = offset; i + 3 < offset + length; i += 4, frame++) {
                    short s = (short) (Math.sin(2 * Math.PI * 440 * frame / 44100) * 8000);
                    // The same sample goes to both channels, low byte first, with a peak of 8000.
                    buffer[i] = buffer[i + 2] = (byte) s;
                    buffer[i + 1] = buffer[i + 3] = (byte) (s >> 8);
                }
                // Signals one buffer read; this release and the acquire above pair each read with
                // one permit.
                read.release();
                return length;
            }
        });
    }

    /**
     * Ends the test's session as closing the app would: a take that a failed test left running is
     * stopped (the services keep their recorder in a field, a static one for some), and the
     * statics of the recorders are cleared.
     */
    void end() throws ReflectiveOperationException {
        for (Service service : services.values()) {
            // Every field of WavAudioRecorder type is checked; field.get ignores the service for a
            // static field, so static and instance recorders are both stopped.
            for (Field field : service.getClass().getDeclaredFields()) {
                if (field.getType() == WavAudioRecorder.class) {
                    field.setAccessible(true);
                    WavAudioRecorder recorder = (WavAudioRecorder) field.get(service);
                    if (recorder != null) {
                        recorder.stop();
                        recorder.release();
                        field.set(service, null);
                    }
                }
            }
        }
        // The recorders are stopped first, then the session and the statics below are put back to
        // the values a fresh session starts with, so no test sees another's state.
        AudioScreens.endSession();
        AudioActivity.headsetConnected = false;
        NarratorUtils.setNarratorSessionState(0);
        SharedValue.setValue(0);
        AudioMixState.stopOnKaraoke = AudioMixState.saveOnKaraoke = false;
        AudioMixState.continueOnKaraoke = true;
        AudioMixState.vocalVolume = 1.0f;
        AudioMixState.backgroundVolume = 0.5f;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls.getName());
    }

    /** Runs the main looper for a frame's time, handing each started service its command. */
    void idle() {
        Intent command;
        do {
            // Each pass runs 20 ms of looper time, about one frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Robolectric only queues started-service intents, so the kit delivers each one with
            // onStartCommand as the framework would; every service started must have been passed
            // to the constructor, or the lookup gives null.
            command = shadowOf(app).getNextStartedService();
            if (command != null) {
                // A delivered command can post more work or start another service, so the loop
                // runs another frame until no command is pending.
                services.get(command.getComponent().getClassName()).onStartCommand(command, 0, 1);
            }
        } while (command != null);
    }

    /** Lets time pass on the main looper (timers, countdowns, players), a frame at a time. */
    void idleFor(long millis) {
        // Rounds up to whole 20 ms frames: 3100 ms runs 155 idles; frames that deliver commands
        // add more time, so at least millis passes.
        for (long t = 0; t < millis; t += 20) {
            idle();
        }
    }

    /**
     * Lets the microphone deliver the buffers (a recorder buffer holds 375 ms) that cover the
     * given time, and waits until the recorder has read them. The recorder writes its buffer once
     * more when it is paused or stopped.
     */
    void record(long audioMillis) throws InterruptedException {
        // Rounds up to whole 375 ms buffers: 1500 ms gives 4, 2500 ms gives 7, 800 ms gives 3.
        int buffers = (int) ((audioMillis + 374) / 375);
        granted.release(buffers);
        // Waits up to 10 seconds for all granted buffers to be read; fewer means the recorder
        // never started reading.
        if (!read.tryAcquire(buffers, 10, TimeUnit.SECONDS)) {
            throw new AssertionError("the recorder read no audio");
        }
    }

    /** AudioActivity as LauncherActivity.openTool starts it, showing the screen under tag. */
    AudioActivity open(int audioOps, String tag) {
        activity = AudioScreens.start(app, audioOps);
        show(tag);
        return activity;
    }

    /** The screen under tag becomes the one that click acts on. */
    View show(String tag) {
        screen = shown(tag).getView();
        return screen;
    }

    Fragment shown(String tag) {
        // Idling first commits pending fragment transactions, so a screen that was just requested
        // can be found by its tag.
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the view of the current screen, and runs the main looper. */
    void click(int id) {
        // The id is looked up only in the current screen, so show must be called after a
        // navigation before clicking on the new screen.
        screen.findViewById(id).performClick();
        idle();
    }

    /** Clicks the given button of the dialog shown last. */
    void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }
}
