/*
 * Runs audio recording as a service that is both bound and started. Clients bind to reach the
 * service, register a RecordingListener directly or through the older-listener adapter, and
 * receive start, stop, abort and error events. Intents carrying the start or stop action drive
 * recording and the foreground notification, whose Stop button broadcasts the stop action to a
 * receiver. startRecording writes a uniquely named WAV file under the app's VO_OverDubs directory
 * and publishes it as the session's preview file. Teardown runs stopRecording, then
 * stopForegroundService, and the foreground flag makes repeated stopForegroundService calls do
 * nothing.
 */
package com.RK.voiceover.symphony.service;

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

import androidx.core.app.NotificationCompat;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.R;
import app.voiceover.AudioSessionState;
import com.RK.voiceover.broadcast.SymphonySelvodorReceiver;
import app.format.AppUtils;
import app.voiceover.AppConstants;
import com.RK.voiceover.WavAudioRecorder;

import java.io.File;

public class SymphonyService extends Service {
    /**
     * Set by startRecordingForeground even below Android M, where no notification is shown, so
     * stopForegroundService still calls stopSelf there.
     */
    private boolean isForeground = false;
    private NotificationManager notificationManager;
    private Notification notification;
    NotificationCompat.Builder notificationBuilder;
    private static NotificationCompat.Action stopAction;
    private WavAudioRecorder recorder;

    /**
     * The field holds the subclass, so onBind hands out a SymphonyServiceBinder; getService
     * returns the enclosing instance so clients can call it directly.
     */
    private SymphonyBinder binder = new SymphonyServiceBinder();

    private RecordingListener listener = null;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The stop action is built once per service instance and attached to each notification
        // posted by startRecordingForeground.
        stopAction = new NotificationCompat.Action(
                R.drawable.ic_notification_stop,
                "Stop",
                createStopIntent()
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class SymphonyBinder extends Binder {
        public SymphonyService getService() {
            return SymphonyService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a missing action or an unknown action falls through to the default return
        // without touching recording.
        if (intent != null && intent.getAction() != null && !intent.getAction().isEmpty())
            switch (intent.getAction()) {
                case "ACTION_START_RECORDING_SERVICE":
                    startRecordingForeground();
                    // Foreground is entered before recording starts; a -1 result, from a missing
                    // listener or from a recorder not in REC_INITIALIZED, undoes it right away.
                    int result = startRecording();
                    if (result != 0) {
                        stopForegroundService();
                    }
                    break;
                case "ACTION_STOP_RECORDING_SERVICE": {
                    stopRecording();
                    stopForegroundService();
                    break;
                }
            }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(NotificationCompat.Action... actions) {

        Intent nIntent = new Intent(getApplicationContext(), AudioActivity.class);
        nIntent.setFlags(16777216);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, nIntent, PendingIntent.FLAG_IMMUTABLE);

        // Id 100 is the same id passed to startForeground, so the foreground notification and this
        // one are the same entry.
        notificationBuilder = new NotificationCompat.Builder(this, "com.RK.voiceover.NotificationId");
        notificationBuilder.setSmallIcon(R.drawable.ic_notifications_fcm);
        notificationBuilder.setContentTitle("Recording...");
        notificationBuilder.setContentIntent(contentIntent);
        // Only-alert-once and a null sound keep re-posts of this ongoing notification from
        // alerting again.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSound(null);
        notificationBuilder.setPriority(2);

        for (NotificationCompat.Action action : actions) {
            notificationBuilder.addAction(action);
        }

        notification = notificationBuilder.build();
        notificationManager.notify(100, notification);
    }

    private void startRecordingForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showNotification(stopAction);
            startForeground(100, notification);
        }
        isForeground = true;
    }

    protected PendingIntent createStopIntent() {
        Intent intent = new Intent(getApplicationContext(), SymphonySelvodorReceiver.class);
        intent.setAction("ACTION_STOP_RECORDING_SERVICE");
        // Request code 102 keeps this PendingIntent apart from the content intent, which uses 0.
        return PendingIntent.getBroadcast(getApplicationContext(), 102, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task: recording stops first, which may already emit
        // onError or onStop, and onAbort follows before the service leaves the foreground.
        stopRecording();
        if (listener != null) {
            listener.onAbort();
        }
        stopForegroundService();
        super.onTaskRemoved(rootIntent);
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public int startRecording() {
        if (listener == null) return -1;

        // The recorder is fetched lazily because stopRecording clears the reference after every
        // stop.
        if (recorder == null) {
            recorder = WavAudioRecorder.getInstance();
        }

        if (WavAudioRecorder.State.REC_INITIALIZED != recorder.getState()) {
            listener.onError(-3);
            return -1;
        }

        File appDir = getApplication().getExternalFilesDir("VO_OverDubs");
        String fileName = AppUtils.getUniqueRecordingName(appDir, "SelvoDor");
        File output = new File(appDir + File.separator + fileName + ".wav");

        SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
        // Source and gain come from the app preferences, defaulting to 0 and 10 when unset.
        int audioSource = preferences.getInt("key_audio_source", 0);
        AudioSessionState.getInstance().previewFile = output;

        recorder.setOutputFile(output);

        // A failed prepare is reported through onError, but the method still returns 0, so
        // onStartCommand keeps the service in the foreground.
        switch (recorder.getState()) {
            case REC_ERROR:
                recorder.reset();
                // falls through: initialise again after the reset
            case REC_INITIALIZED:
            case REC_RELEASED:
            int result = recorder.prepare(audioSource);
            if (result == 0) {
                recorder.setMicGain(preferences.getInt("key_microphone_gain", 10));
                recorder.start();
                listener.onStart();
            } else {
                listener.onError(result);
            }
                break;
            default:
                break;
        }

        return 0;
    }

    public void stopRecording() {
        if (recorder == null) return;
        recorder.stop();
        recorder.release();
        recorder.reset();
        // Recordings shorter than two seconds are reported as having no input.
        if (recorder.getDuration() < 2000L) {
            // A 1500 ms take gives onError(-4) and a 2500 ms take gives onStop.
            if (listener != null) listener.onError(-4);
            recorder = null;
        } else {
            recorder = null;
            if (listener != null) listener.onStop();
        }
    }

    public void stopForegroundService() {
        // Stop foreground service and remove the notification.
        if (isForeground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stopForeground(true);
            }
            // Stop the foreground service.
            stopSelf();
            isForeground = false;
        }
    }

    /**
     * Callbacks for one recording; the error codes passed here are the recorder's prepare result,
     * -3 when the recorder was not ready, and -4 for a take under two seconds.
     */
    public interface RecordingListener {
        void onStart();
        void onAbort();
        void onStop();
        void onError(int error);
    }

    /**
     * The binder under its older name; it is the one onBind returns.
     */
    public class SymphonyServiceBinder extends SymphonyBinder {
    }

    /**
     * The older view model's listener: the same events under their older names.
     */
    public interface ISymphonyRecorderListener {
        void onAudioRecorderStart();
        void onAudioRecorderStop();
        void onAudioRecorderReset();
        void onAudioRecorderError(int errorCode);
    }

    /**
     * Passes each event to the older listener under its older name; an aborted recording is
     * onAudioRecorderReset.
     */
    public void setSymphonyRecorderListener(final ISymphonyRecorderListener olderListener) {
        // A null listener clears the current one, after which startRecording returns -1 without
        // recording.
        if (olderListener == null) {
            setListener(null);
            return;
        }
        setListener(new RecordingListener() {
            @Override
            public void onStart() {
                olderListener.onAudioRecorderStart();
            }

            @Override
            public void onAbort() {
                olderListener.onAudioRecorderReset();
            }

            @Override
            public void onStop() {
                olderListener.onAudioRecorderStop();
            }

            @Override
            public void onError(int error) {
                olderListener.onAudioRecorderError(error);
            }
        });
    }

    /**
     * stopRecording under its older name.
     */
    public void stopAudioRecording() {
        stopRecording();
    }

    /**
     * The recorder's state; a missing recorder is reported as released.
     */
    public WavAudioRecorder.State getRecorderState() {
        // Because stopRecording clears the recorder, this reads REC_RELEASED after every stop
        // until the next startRecording.
        if (recorder == null) return WavAudioRecorder.State.REC_RELEASED;
        return recorder.getState();
    }
}
