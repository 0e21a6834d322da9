/*
 * A bindable and startable service that records the microphone to rec_vocal.wav in the cache
 * directory through the WavAudioRecorder singleton, while holding a foreground "Recording..."
 * notification with a Stop action. A client binds through LocalBinder, sets a RecordingListener,
 * and then starts the service with ACTION_START_RECORDING_SERVICE. ACTION_STOP_RECORDING_SERVICE,
 * or removing the task, stops and releases the recorder and leaves the foreground. Results reach
 * the client only through the listener, so it must be set before starting, or startRecording
 * returns -1 and the service stops.
 */
package com.RK.voiceover.movieSound.service;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.broadcast.SelvodorReceiver;

import app.voiceover.AppConstants;
import app.voiceover.AudioSessionState;
import com.RK.voiceover.WavAudioRecorder;

import java.io.File;

public class OverDubbingService extends Service {
    private WavAudioRecorder recorder;
    /**
     * stopAction is rebuilt in every onCreate, and its Stop button broadcasts to SelvodorReceiver.
     */
    private static NotificationCompat.Action stopAction;
    /**
     * This flag records that startForeground was called, so stopService acts only while the
     * service is in the foreground.
     */
    private boolean foreground = false;
    NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    private NotificationManager notificationManager;
    private RecordingListener listener = null;
    private LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OverDubbingService getService() {
            return OverDubbingService.this;
        }
    }

    private void showNotification(NotificationCompat.Action... args) {
        Intent intent = new Intent(getApplicationContext(), AudioActivity.class);
        intent.setFlags(16777216);

        PendingIntent pi = PendingIntent.getActivity(
                getApplicationContext(),
                0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // Notification id 100 is reused by startForeground, so both calls show the same single
        // notification.
        notificationBuilder = new NotificationCompat.Builder(this, "com.RK.voiceover.NotificationId")
                .setSmallIcon(R.drawable.ic_noti_mic)
                .setContentTitle("Recording...")
                .setContentIntent(pi)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSound(null)
                .setPriority(2);

        for (NotificationCompat.Action action : args) {
            notificationBuilder.addAction(action);
        }

        notification = notificationBuilder.build();
        notificationManager.notify(100, notification);
    }

    /**
     * showNotification must run first because startForeground needs the notification it builds.
     */
    private void startRecordingForeground() {
        showNotification(stopAction);
        startForeground(100, notification);
        foreground = true;
    }

    protected PendingIntent createStopIntent() {
        Context ctx = getApplicationContext();
        Intent intent = new Intent(ctx, SelvodorReceiver.class);
        intent.setAction("ACTION_STOP_RECORDING_SERVICE");
        // The broadcast carries ACTION_STOP_RECORDING_SERVICE, which matches the stop branch in
        // onStartCommand.
        PendingIntent stopIntent = PendingIntent.getBroadcast(ctx, 102, intent, PendingIntent.FLAG_IMMUTABLE);
        return stopIntent;
    }

    public interface RecordingListener {
        void onStarted();
        void onSaved();
        void onError(int error);
        void onCancelled();
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * Returns -1 when there is no listener or the recorder is not in REC_INITIALIZED, and 0
     * otherwise. It still returns 0 when prepare fails: that error goes only to the listener, so
     * the caller keeps the foreground notification.
     */
    public int startRecording() {
        if (listener == null) {
            return -1;
        }

        if (recorder == null) {
            recorder = WavAudioRecorder.getInstance();
        }

        if (WavAudioRecorder.State.REC_INITIALIZED != recorder.getState()) {
            // Error -3 means the recorder was in some state other than REC_INITIALIZED.
            listener.onError(-3);

            return -1;
        }

        File destPath = new File(getApplicationContext().getCacheDir(), "rec_vocal.wav");

        // The audio source comes from preferences, with 6 used when it is unset.
        int audioSource = getApplicationContext().getSharedPreferences(AppConstants.preferenceName,Context.MODE_PRIVATE)
                .getInt("key_audio_source", 6);

        // Publishing the path in shared session state lets other code find the recording
        // afterwards.
        AudioSessionState.getInstance().previewFile = destPath;

        recorder.setOutputFile(destPath);
        switch (recorder.getState()) {
            case REC_ERROR:
                // release the failed recorder, then initialise it again below
                recorder.release();
            // REC_ERROR falls through to here after its release, so all three states end up in
            // prepare.
            case REC_RELEASED:
            case REC_INITIALIZED: {
                int result = recorder.prepare(audioSource);
                if (result == 0) {
                    // The microphone gain is read from preferences, with 10 used when it is unset.
                    recorder.setMicGain(getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE).getInt("key_microphone_gain", 10));
                    recorder.start();

                    listener.onStarted();
                } else {
                    listener.onError(result);
                }

                break;
            }
        }

        return 0;
    }

    /**
     * Does nothing if no recorder exists. The recorder is set to null in both branches, so the
     * next start fetches the singleton again.
     */
    public void stopRecording() {
        if (recorder == null) return;

        recorder.stop();

        recorder.flush();
        recorder.release();

        // recordings shorter than two seconds are reported as an error
        long duration = recorder.getDuration();
        // Example: a getDuration of 1500 gives onError(-4), while 2000 or more gives onSaved.
        if (duration < 2000L) {
            listener.onError(-4);
            recorder = null;
        } else {
            recorder = null;
            listener.onSaved();
        }
    }

    public void stopService() {
        if (foreground) {
            // Passing true also removes the notification.
            stopForeground(true);
            stopSelf();
            foreground = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        stopAction = new NotificationCompat.Action(
                R.drawable.ic_noti_stop_rec,
                "Stop",
                createStopIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, an empty action or an unknown action does nothing beyond the superclass
        // call.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                if (action.equals("ACTION_STOP_RECORDING_SERVICE")) {
                    stopRecording();
                    stopService();
                } else if (action.equals("ACTION_START_RECORDING_SERVICE")) {
                    // The service enters the foreground before recording starts. A non-zero result
                    // means the start was refused, so the foreground is dropped straight away.
                    startRecordingForeground();
                    int result = startRecording();
                    if (result != 0) {
                        stopService();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task stops any recording, tells the listener it was cancelled, and leaves
        // the foreground.
        stopRecording();
        if (listener != null) listener.onCancelled();
        stopService();
        super.onTaskRemoved(rootIntent);
    }
}
