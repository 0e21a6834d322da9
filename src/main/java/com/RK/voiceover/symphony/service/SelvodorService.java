/*
 * Runs one WAV take at a time for a bound client. A start intent puts the service in the
 * foreground with a notification and then opens a recorder on the next free file. A stop intent,
 * from the notification's Stop action, or onTaskRemoved ends the take and shuts the service down.
 * The fields recorder, take and foreground hold the shared state: recorder and take are set
 * together only after a recorder has started, and discard clears them together. stop can end the
 * service only once recorder is null, so discard has to run before it.
 */
package com.RK.voiceover.symphony.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.WavAudioRecorder;

import org.apache.commons.io.FileUtils;

import java.io.File;

import app.voiceover.AppConstants;
import app.voiceover.AudioSessionState;

/**
 * Started and bound service that records overdub takes ("Selvodor") as WAV files into the
 * VO_OverDubs folder of the app's external files, in the foreground while it records. The
 * action "ACTION_START_RECORDING_SERVICE" starts a take; "ACTION_STOP_RECORDING_SERVICE", from
 * the notification, ends it. The bound client is told through a StateListener.
 */
public class SelvodorService extends Service {

    /**
     * Outcomes reported to the bound client. onProgress carries the recorder's error codes: -1
     * recorder error, -2 microphone busy, -3 recorder not initialised, -4 a take under 2 s.
     */
    public interface StateListener {
        void onRecordingStarted();

        void onStopped();

        void onExportFinished();

        void onProgress(int value);
    }

    public class ServiceBinder extends Binder {
        public SelvodorService getService() {
            return SelvodorService.this;
        }
    }

    /**
     * The same binder goes to every client, and getService hands the client this instance so it
     * can register a listener.
     */
    private final ServiceBinder binder = new ServiceBinder();
    /**
     * This is the only client callback. It may stay null, and every call site checks for that, so
     * events with no listener are dropped.
     */
    private StateListener listener;
    /**
     * Non-null exactly while a take is recording. startRecording treats a non-null recorder as
     * already running and returns 0.
     */
    private WavAudioRecorder recorder;
    private File take;
    /**
     * Records whether startForeground was called, so that stop leaves the foreground only once.
     */
    private boolean foreground;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither branch.
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_START_RECORDING_SERVICE".equals(action)) {
            // The foreground comes first, so the notification is up before the microphone opens.
            // On a failed start, stop takes it down again and, with no recorder set, stops the
            // service.
            startForegroundRecording();
            if (startRecording() != 0) {
                stop();
            }
        } else if ("ACTION_STOP_RECORDING_SERVICE".equals(action)) {
            // discard runs before stop because it clears recorder, and stop calls stopSelf only
            // when recorder is null.
            discard();
            stop();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // resume a take.
        return START_NOT_STICKY;
    }

    private void startForegroundRecording() {
        Intent openIntent = new Intent(getApplicationContext(), AudioActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                openIntent, PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(getApplicationContext(), SelvodorService.class);
        stopIntent.setAction("ACTION_STOP_RECORDING_SERVICE");
        // Tapping Stop sends ACTION_STOP_RECORDING_SERVICE back to this service's onStartCommand.
        PendingIntent stopPending = PendingIntent.getService(getApplicationContext(), 102,
                stopIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "com.RK.voiceover.NotificationId")
                .setSmallIcon(R.drawable.ic_mic_playing)
                .setContentTitle("Recording Selvodor...")
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSound(null)
                .addAction(new NotificationCompat.Action(R.drawable.ic_play, "Stop", stopPending))
                .build();
        startForeground(100, notification);
        foreground = true;
    }

    /**
     * Starts a take in the next free "SelvoDor_N.wav" with the audio source chosen in the
     * recorder settings. It returns 0 once recording runs, else the error code it reported.
     */
    private int startRecording() {
        if (recorder != null) {
            return 0;
        }
        File folder = getExternalFilesDir("VO_OverDubs");
        if (folder == null) {
            return report(-1);
        }
        folder.mkdirs();
        int number = 1;
        File output;
        // number++ uses the value before incrementing. With SelvoDor_1.wav and SelvoDor_2.wav
        // present, the loop checks 1 and 2, then settles on SelvoDor_3.wav.
        do {
            output = new File(folder, "SelvoDor_" + number++ + ".wav");
        } while (output.exists());

        SharedPreferences preferences =
                getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
        // Defaults to 0 when the setting was never saved.
        int audioSource = preferences.getInt("key_audio_source", 0);

        WavAudioRecorder newRecorder = WavAudioRecorder.getInstance();
        newRecorder.setOutputFile(output);
        int result = newRecorder.prepare(audioSource);
        // A failed prepare releases the recorder, deletes any file it may have created, and passes
        // its code to both the listener and the caller.
        if (result != 0) {
            newRecorder.release();
            FileUtils.deleteQuietly(output);
            return report(result);
        }
        newRecorder.start();
        // State is set only after start, so a failed start leaves recorder and take null.
        recorder = newRecorder;
        take = output;
        if (listener != null) {
            listener.onRecordingStarted();
        }
        return 0;
    }

    /**
     * Returns the code unchanged so a caller can report and return in one statement.
     */
    private int report(int error) {
        if (listener != null) {
            listener.onProgress(error);
        }
        return error;
    }

    /**
     * Ends the running take, if any. A take of 2 s or more is kept as the session's preview file
     * and reported with onStopped; a shorter one is deleted and reported as error -4.
     */
    public void discard() {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        recorder.release();
        long duration = recorder.getDuration();
        // Cleared before the length check, so every path out leaves no running take and a later
        // stop can end the service.
        recorder = null;
        // For example, a 1500 ms take is deleted and reported as -4, while a 2000 ms take is kept.
        if (duration < 2000L) {
            FileUtils.deleteQuietly(take);
            take = null;
            report(-4);
            return;
        }
        AudioSessionState.getInstance().previewFile = take;
        take = null;
        if (listener != null) {
            listener.onStopped();
        }
    }

    /**
     * Leaves the foreground and stops the service. A take still running keeps recording until
     * discard ends it.
     */
    public void stop() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        if (recorder == null) {
            stopSelf();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away from recent tasks ends any take the same way the Stop action does.
        discard();
        stop();
        super.onTaskRemoved(rootIntent);
    }
}
