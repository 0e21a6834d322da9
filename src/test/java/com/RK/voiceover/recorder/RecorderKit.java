package com.RK.voiceover.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.TestSetup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * What the recorder tests share: the services bound as the framework binds them, start commands
 * handed to the bound instance as the framework hands them, a microphone that hears a 440 Hz
 * tone as the test lets it, and AudioActivity started as the launcher starts it.
 */
final class RecorderKit {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final java.util.concurrent.Semaphore granted = new java.util.concurrent.Semaphore(0);
    private final java.util.concurrent.Semaphore read = new java.util.concurrent.Semaphore(0);

    @SafeVarargs
    RecorderKit(Class<? extends Service>... bound) {
        TestSetup.initWorkManager(app);
        try {
            // ViewModelProviders.of keeps the first Application it meets in a static factory;
            // each test has an Application of its own, so the factory starts over.
            java.lang.reflect.Field factory =
                    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TestSetup.loadNativeLibraries();
        TestSetup.bindRealServices(app, bound);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (Class<? extends Service> cls : bound) {
            app.bindService(new Intent(app, cls), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    try {
                        services.put(name.getClassName(),
                                (Service) binder.getClass().getMethod("getService").invoke(binder));
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, 0);
        }
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        idle();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long frame;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                try {
                    granted.acquire();
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset; i + 3 < offset + length; i += 4, frame++) {
                    short s = (short) (Math.sin(2 * Math.PI * 440 * frame / 44100) * 8000);
                    buffer[i] = buffer[i + 2] = (byte) s;
                    buffer[i + 1] = buffer[i + 3] = (byte) (s >> 8);
                }
                read.release();
                return length;
            }
        });
    }

    /**
     * Ends a take that a failed test left running: the services keep their recorder in a field
     * (a static one, for some), which the next test would find busy.
     */
    void release() throws ReflectiveOperationException {
        for (Service service : services.values()) {
            for (java.lang.reflect.Field field : service.getClass().getDeclaredFields()) {
                if (field.getType() == com.RK.voiceover.WavAudioRecorder.class) {
                    field.setAccessible(true);
                    com.RK.voiceover.WavAudioRecorder recorder =
                            (com.RK.voiceover.WavAudioRecorder) field.get(service);
                    if (recorder != null) {
                        recorder.stop();
                        recorder.release();
                        field.set(service, null);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls.getName());
    }

    /**
     * Runs the main looper for one frame's time (frames come only as the clock moves, so that a
     * looping animation cannot keep the looper busy), handing each started service its command
     * as the framework would.
     */
    void idle() {
        Intent command;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            command = shadowOf(app).getNextStartedService();
            if (command != null) {
                services.get(command.getComponent().getClassName()).onStartCommand(command, 0, 1);
            }
        } while (command != null);
    }

    /** Lets time pass on the main looper (timers, countdowns, players), a frame at a time. */
    void idleFor(long millis) {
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
        int buffers = (int) ((audioMillis + 374) / 375);
        granted.release(buffers);
        if (!read.tryAcquire(buffers, 10, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("the recorder read no audio");
        }
    }

    /** AudioActivity as LauncherActivity.openTool starts it. */
    AudioActivity start(int audioOps) {
        Intent intent = new Intent(app, AudioActivity.class).putExtra("key_audio_ops", audioOps);
        AudioActivity activity = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    Fragment shown(AudioActivity activity, String tag) {
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the given button of the dialog shown last. */
    void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }
}
