/*
 * Runs microphone recording as a foreground service, driven by start and stop actions in incoming
 * intents, and reports each outcome to one listener. A start action posts an ongoing notification
 * with a Stop button, enters the foreground, then prepares and starts the shared WavAudioRecorder
 * writing rec_vocal.wav in the cache directory. A stop action or removal of the task stops and
 * releases the recorder and leaves the foreground. Bound clients get the service through the
 * binder and must set a listener before a start, or the start is refused.
 */
package com.RK.voiceover.audioByte.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.broadcast.AudioByteRecorderReceiver;

import java.io.File;

import com.RK.voiceover.WavAudioRecorder;

import app.service.BaseRecorderService;
import app.voiceover.AppConstants;
import app.voiceover.AudioSessionState;

public class AudioByteService extends BaseRecorderService {
    private boolean isForeground = false;
    /**
     * Static and built in onCreate, which the framework runs before any onStartCommand, so
     * showNotification has it ready.
     */
    private static NotificationCompat.Action stopAction;
    private Callback listener;
    private NotificationManager notificationManager;
    NotificationCompat.Builder builder;
    private Notification notification;
    private WavAudioRecorder recorder;
    private LocalBinder binder = new AudioByteServiceBinder();


    public AudioByteService() {
        listener = null;
    }

    /**
     * Builds the notification anew on each call and posts it under id 100, the same id
     * startForeground uses. A tap opens AudioActivity, and each given action becomes a button.
     */
    private void showNotification(NotificationCompat.Action... action) {
        Intent intent = new Intent(getApplicationContext(), AudioActivity.class);
        intent.setFlags(16777216);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder = new NotificationCompat.Builder(this, "com.RK.voiceover.NotificationId")
                .setSmallIcon(R.drawable.ic_notifications_fcm)
                .setContentTitle("Recording...")
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true).setOngoing(true).setSound(null).setPriority(2);
        for (NotificationCompat.Action action1 : action) {
            builder.addAction(action1);
        }
        notification = builder.build();
        notificationManager.notify(100, notification);
    }

    private void startForegroundRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showNotification(stopAction);
            startForeground(100, notification);
        }
        // Set even below API M, where no notification is shown, so stopForegroundService still
        // reaches stopSelf there.
        isForeground = true;
    }

    protected PendingIntent createStopIntent() {
        Intent intent = new Intent(getApplicationContext(), AudioByteRecorderReceiver.class);
        // The same action string that onStartCommand treats as a stop, here delivered to
        // AudioByteRecorderReceiver.
        intent.setAction("ACTION_STOP_RECORDING_SERVICE");
        return PendingIntent.getBroadcast(getApplicationContext(), 102, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void setRecordingListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Returns -1 when no listener is set, or when the recorder is not in REC_INITIALIZED (also
     * reported as error -3). Returns 0 once prepare has been tried; a prepare failure reaches only
     * the listener, as its error code. Audio source and microphone gain come from app preferences,
     * defaulting to 0 and 10.
     */
    public int startRecording() {
        Log.e("TAG", "startAudioRecording listener" + listener);
        if (listener == null) {
            return -1;
        }

        int audioSource = 0;
        if (recorder == null) {
            recorder = WavAudioRecorder.getInstance();
        }

        if (WavAudioRecorder.State.REC_INITIALIZED == recorder.getState()) {
            File file = new File(getApplication().getCacheDir() + File.separator + "rec_vocal." + "wav");
            SharedPreferences audioPref = getApplicationContext().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
            audioSource = audioPref.getInt("key_audio_source", 0);
            // Records this take's file in AudioSessionState, where the older listener adapter
            // reads it on start.
            AudioSessionState.getInstance().previewFile = file;
            recorder.setOutputFile(file);
        } else {
            listener.onRecordingError(-3);
            return -1;
        }

        switch (recorder.getState()) {
            // No break: a recorder in error is released and control falls through to prepare it,
            // as for a released or initialized one.
            case REC_ERROR: {
                recorder.release();
            }
            case REC_RELEASED:
            case REC_INITIALIZED: {
                int errorCode = recorder.prepare(audioSource);
                if (errorCode == 0) {
                    recorder.setMicGain(getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE).getInt("key_microphone_gain", 10));
                    recorder.start();
                    listener.onRecordingStarted();
                } else {
                    listener.onRecordingError(errorCode);
                }
                return 0;
            }
        }
        return 0;
    }

    @Override
    public void stopRecording() {
        // Returns early when no take is open, including a second call after a stop, since the
        // recorder is cleared.
        if (recorder == null) return;

        recorder.stop();
        recorder.flush();
        recorder.release();
        // The duration is read after release; a take under 2000 is reported as error -4 instead of
        // being saved.
        if (recorder.getDuration() < 2000) {
            if (listener != null) {
                listener.onRecordingError(-4);
            }
            // recorder is cleared on both paths, so the next startRecording fetches
            // WavAudioRecorder.getInstance again.
            recorder = null;
        } else {
            recorder = null;
            if (listener != null) {
                listener.onRecordingSaved();
            }
        }
    }

    @Override
    public void stopForegroundService() {
        // The flag makes repeated stops, such as a stop action after onTaskRemoved, call stopSelf
        // only once per start.
        if (isForeground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stopForeground(true);
            }
            stopSelf();
            Log.e("TAG", "Service stop");
            isForeground = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        stopAction = new NotificationCompat.Action(R.drawable.ic_notification_stop, "Stop", createStopIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // An intent without an action goes straight to the base class and leaves the recorder
            // untouched.
            if (action == null || action.isEmpty())
                return super.onStartCommand(intent, flags, startId);

            if (action.equals("ACTION_STOP_RECORDING_SERVICE")) {
                stopRecording();
                stopForegroundService();
            } else if (action.equals("ACTION_START_RECORDING_SERVICE")) {
                // The service enters the foreground before the recorder starts, and a refused
                // start takes it straight back out.
                startForegroundRecording();
                if (startRecording() != 0) {
                    stopForegroundService();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The take is stopped first, so the listener can get a saved or error event and then a
        // cancelled event.
        stopRecording();
        if (listener != null) {
            listener.onRecordingCancelled();
        }
        stopForegroundService();
        super.onTaskRemoved(rootIntent);
    }

    public interface RecordingListener extends Callback {
        void onRecordingStarted();

        void onRecordingCancelled();

        void onRecordingSaved();

        void onRecordingError(int errorCode);
    }

    /**
     * getService gives bound clients this instance, so they can set listeners and call the
     * recording methods directly.
     */
    public class LocalBinder extends BaseRecorderService.LocalBinder {
        public AudioByteService getService() {
            return AudioByteService.this;
        }
    }

    /**
     * The binder under its older name; it is the one onBind returns.
     */
    public class AudioByteServiceBinder extends LocalBinder {
    }

    /**
     * The older view model's listener: the same events under their older names.
     */
    public interface IAudioByteRecorderListener {

        void onAudioRecorderStart();

        void onAudioRecorderStop();

        void onAudioRecorderReset();

        void onAudioRecorderError(int errorType);
    }

    /**
     * Passes each event to the older listener under its older name: a saved take is
     * onAudioRecorderStop, a cancelled one onAudioRecorderReset. The take's file is also the older
     * recorder output (AudioRecorderSettings), which the older view model imports into the editor.
     */
    private static class OlderListenerAdapter implements RecordingListener {
        private final IAudioByteRecorderListener olderListener;

        OlderListenerAdapter(IAudioByteRecorderListener olderListener) {
            this.olderListener = olderListener;
        }

        @Override
        public void onRecordingStarted() {
            // Read at start, right after startRecording has set previewFile to this take's file.
            AudioRecorderSettings.getInstance().mRecorderOutputFile = AudioSessionState.getInstance().previewFile;
            olderListener.onAudioRecorderStart();
        }

        @Override
        public void onRecordingCancelled() {
            olderListener.onAudioRecorderReset();
        }

        @Override
        public void onRecordingSaved() {
            olderListener.onAudioRecorderStop();
        }

        @Override
        public void onRecordingError(int errorCode) {
            olderListener.onAudioRecorderError(errorCode);
        }
    }

    /**
     * Sets the older view model's listener in place of any listener; null removes it.
     */
    public void setAudioByteRecorderListener(IAudioByteRecorderListener audioByteRecorderListener) {
        setRecordingListener(audioByteRecorderListener == null ? null : new OlderListenerAdapter(audioByteRecorderListener));
    }

    /**
     * stopRecording under its older name.
     */
    public void stopAudioRecording() {
        stopRecording();
    }

    /**
     * The recorder's state while a take is open; REC_RELEASED when no recorder exists (before a
     * start and after a stop).
     */
    public WavAudioRecorder.State getRecorderState() {
        if (recorder == null) {
            return WavAudioRecorder.State.REC_RELEASED;
        }
        return recorder.getState();
    }
}
