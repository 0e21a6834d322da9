/*
 * Records the microphone to an AAC .m4a file with MediaRecorder in a foreground service and
 * reports each step of a take to one listener. Commands arrive either as intent actions in
 * onStartCommand, which the notification buttons send through MediaRecorderReceiver, or as direct
 * calls from a client bound through the binder. A start must go through startForegroundRecording
 * before startRecording, since that posts notification 100 and sets the flag that
 * stopForegroundService checks. Every state change rebuilds notification 100 with the buttons for
 * the next step. The take's file is published in AudioSession.backupFile and
 * AudioSessionState.previewFile.
 */
package com.RK.voiceover.audioNarrator.service;

import androidx.core.app.NotificationCompat;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.broadcast.MediaRecorderReceiver;

import app.voiceover.StorageDirectories;
import app.voiceover.AppConstants;
import app.voiceover.AudioSessionState;
import app.voiceover.AudioSession;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.format.AppUtils;

public class MediaRecorderService extends Service {
    /**
     * Static, so all service instances share these actions; onCreate rebuilds all three each time
     * an instance is created.
     */
    private static NotificationCompat.Action resumeAction;
    private static NotificationCompat.Action pauseAction;
    private static NotificationCompat.Action stopAction;
    private NotificationManager notificationManager;
    /**
     * Replaced by each showNotification call; clockRunnable edits whichever builder is current at
     * the time it runs.
     */
    NotificationCompat.Builder notificationBuilder;
    private Handler handler;
    /**
     * When posted, rewrites the current notification's title to the HH:mm time, posts notification
     * 100 again and schedules itself on handler one second later.
     */
    final Runnable clockRunnable = new Thread(new Runnable() {
        @Override
        public void run() {
            @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
            notificationBuilder.setContentTitle(dateFormat.format(new Date())).setProgress(0, 0, false).setOnlyAlertOnce(false);
            notificationManager.notify(100, notificationBuilder.build());
            handler.postDelayed(MediaRecorderService.this.clockRunnable, 1000L);
        }
    });
    /**
     * Null whenever no take is held; stop, delete and a failed start each release it and set it
     * back to null.
     */
    private MediaRecorder recorder = null;
    private Notification notification;
    /**
     * Set only by startForegroundRecording and cleared by stopForegroundService, so the service
     * leaves the foreground and stops itself once per foreground start.
     */
    private boolean recording = false;
    /**
     * A MediaRecordServiceBinder, so a bound client may cast to either binder name.
     */
    private final RecordingBinder binder = new MediaRecordServiceBinder();

    /**
     * Single listener; setListener and setMediaRecorderListener each replace it.
     */
    private MediaRecorderListener listener = null;

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The string is the notification service name, which is why the result can be cast to
        // NotificationManager.
        this.notificationManager = (NotificationManager) getSystemService("notification");
        handler = new Handler();
        // Each action gets its own request code (104, 103, 102), so the three broadcast
        // PendingIntents stay distinct.
        resumeAction = new NotificationCompat.Action(R.drawable.dr_record, "Record", createActionIntent("ACTION_RESUME_RECORDING_SERVICE", 104));
        pauseAction = new NotificationCompat.Action(R.drawable.dr_pause, "Pause", createActionIntent("ACTION_PAUSE_RECORDING_SERVICE", 103));
        stopAction = new NotificationCompat.Action(R.drawable.dr_stop, "Stop", createActionIntent("ACTION_STOP_RECORDING_SERVICE", 102));

    }

    /**
     * Builds an immutable broadcast PendingIntent to MediaRecorderReceiver carrying the given
     * action string, used as a notification button.
     */
    protected PendingIntent createActionIntent(String action, int requestCode) {
        Intent intent = new Intent(getApplicationContext(), MediaRecorderReceiver.class);
        intent.setAction(action);
        intent.setFlags(67108864);
        return PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a missing, empty or unknown action, does nothing before the superclass
        // result is returned.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                switch (action) {
                    case "ACTION_STOP_RECORDING_SERVICE":
                        stopRecording();
                        stopForegroundService();
                        break;
                    case "ACTION_RESUME_RECORDING_SERVICE":
                        resumeRecording();
                        break;
                    // The foreground notification goes up before recording begins; if
                    // startRecording then fails, the service stays in the foreground until a stop.
                    case "ACTION_START_RECORDING_SERVICE":
                        startForegroundRecording();
                        startRecording();
                        break;
                    case "ACTION_PAUSE_RECORDING_SERVICE":
                        pauseRecording();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Discards the take: stops and releases the recorder, deletes the preview file, tells the
     * listener onClosed and leaves the foreground. It calls the listener unchecked, so one must be
     * set.
     */
    public void deleteRecording() {
        if (this.recorder == null) {
            Log.w("MediaRecorderService", "deleteAudioRecording called, but mMediaRecorder is null");
            return;
        }
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was captured, such as
            // right after start; the finally still releases the recorder.
            this.recorder.stop();
        } catch (RuntimeException e) {
            Log.e("MediaRecorderService", "Error stopping MediaRecorder", e);
        } finally {
            if (this.recorder != null) {
                this.recorder.release();
            }
            this.recorder = null;
        }
        // deleteQuietly returns without throwing when the file is null or the delete fails.
        FileUtils.deleteQuietly(AudioSessionState.getInstance().previewFile);
        this.listener.onClosed();
        stopForegroundService();
    }

    /**
     * The notification switches to Record and Stop before pause runs; onPaused is called
     * unchecked, so a listener must be set.
     */
    public void pauseRecording() {
        if (this.recorder == null) {
            return;
        }

        showNotification("Recording paused...", resumeAction, stopAction);
        this.recorder.pause();
        this.listener.onPaused();
    }

    /**
     * Builds a fresh ongoing notification whose tap opens AudioActivity and whose buttons are the
     * given actions in order; the compact view shows the first two, for example Pause and Stop. If
     * build throws, the notification field keeps its old value and nothing is posted.
     */
    private void showNotification(String titleContext, NotificationCompat.Action... notifyActionArr) {
        Intent intent = new Intent(getApplicationContext(), AudioActivity.class);
        intent.setFlags(16777216);
        PendingIntent action = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder = new NotificationCompat.Builder(this, "com.RK.voiceover.NotificationId").setSmallIcon(R.drawable.dr_mic).setContentTitle(titleContext).setContentIntent(action).setOngoing(true).setOnlyAlertOnce(true).setSound(null).setPriority(2);
        for (NotificationCompat.Action notifyAction : notifyActionArr) {
            notificationBuilder.addAction(notifyAction);
        }
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1));

        try {
            this.notification = this.notificationBuilder.build();
        } catch (Exception e) {
            return;
        }
        // Same id as startForeground uses, so this replaces the foreground notification in place.
        this.notificationManager.notify(100, this.notification);
    }

    /**
     * startForeground needs the notification field that showNotification has just set.
     */
    private void startForegroundRecording() {
        showNotification("Recording...", pauseAction, stopAction);
        startForeground(100, this.notification);
        this.recording = true;
    }

    /**
     * Does nothing unless the flag is set, so repeated stop, delete and task-removal paths leave
     * the foreground only once.
     */
    public void stopForegroundService() {
        if (this.recording) {
            stopForeground(true);
            stopSelf();
            this.recording = false;
        }
    }


    /**
     * Counterpart of pauseRecording: restores Pause and Stop, resumes, then calls onResumed
     * unchecked.
     */
    public void resumeRecording() {
        if (this.recorder == null) {
            return;
        }
        showNotification("Recording...", pauseAction, stopAction);
        this.recorder.resume();
        this.listener.onResumed();
    }

    public void setListener(MediaRecorderListener mediaRecorderListener) {
        this.listener = mediaRecorderListener;
    }

    /**
     * Builds and starts a new MediaRecorder for one take; without a listener it returns before
     * touching any state. The output path is the audio directory plus the name
     * AppUtils.getUniqueRecordingName gives for the prefix Audio_Narrator, plus .m4a.
     */
    public void startRecording() {
        String fileNameWithoutExtension;
        if (this.listener == null) {
            return;
        }
        File resolvedOutput = StorageDirectories.getInstance().resolveAudioDir(getApplicationContext());
        String format = "Audio_Narrator";
        File audio;
        String selection = resolvedOutput + File.separator + (fileNameWithoutExtension = AppUtils.getUniqueRecordingName(resolvedOutput, format)) + ".m4a";
        audio = new File(selection);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppConstants.preferenceName, 0);
        // The audio source comes from preferences and is 0 when unset.
        int audioSource = preferences.getInt("key_audio_source", 0);
        int audioQuality = preferences.getInt("key_audio_quality", 128000);
        // A stored bit rate of 0 or below, e.g. -1, falls back to 128000, the same value used when
        // unset.
        if (audioQuality <= 0) {
            audioQuality = 128000;
        }
        this.recorder = new MediaRecorder();
        this.recorder.setAudioSource(audioSource);
        // MediaRecorder needs the source set before the output format, and the format before the
        // encoder, all before prepare.
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        this.recorder.setOutputFile(audio.getAbsolutePath());
        this.recorder.setAudioChannels(2);
        this.recorder.setAudioSamplingRate(44100);
        this.recorder.setAudioEncodingBitRate(audioQuality);
        // backupFile is set before prepare(), but previewFile is set only after start has
        // succeeded.
        AudioSession.getInstance().backupFile = audio;
        try {
            this.recorder.prepare();
            this.recorder.start();

        } catch (IOException | RuntimeException e) {
            this.recorder.release();
            this.recorder = null;
            this.listener.onError(-1);
            return;
        }
        this.listener.onStarted();
        AudioSessionState.getInstance().previewFile = audio;
    }

    /**
     * Ends the take and keeps its file; the listener hears onStopped only if one is set, and the
     * foreground state is left to stopForegroundService.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e("MediaRecorderService", "Error stopping MediaRecorder", e);
        } finally {
            if (recorder != null) {
                recorder.release();
            }
            this.recorder = null;
        }
        if (listener != null) {
            listener.onStopped();
        }

    }

    /**
     * Returned to bound clients so they can call the service's methods directly.
     */
    public class RecordingBinder extends Binder {
        public MediaRecorderService getService() {
            return MediaRecorderService.this;
        }
    }

    /**
     * Events of one take: onStarted, onPaused and onResumed, onStopped when the take is kept,
     * onClosed when it is discarded, and onError with -1 for a failed start.
     */
    public interface MediaRecorderListener {
        void onClosed();
        void onStarted();
        void onStopped();
        void onResumed();
        void onPaused();
        void onError(int i);
    }

    /**
     * The binder under its older name; it is the one onBind returns.
     */
    public class MediaRecordServiceBinder extends RecordingBinder {
    }

    /**
     * The older view model's listener: the same events under their older names.
     */
    public interface IMediaRecorderListener {
        void onAudioRecorderStart();
        void onAudioRecorderStop();
        void onAudioRecorderReset();
        void onAudioRecorderPause();
        void onAudioRecorderResume();
        void onAudioRecorderError(int errorCode);
    }

    /**
     * Passes each event to the older listener under its older name: a closed take is
     * onAudioRecorderReset. The take's file is also the older recorder output
     * (AudioRecorderSettings), which the older view model hands to the editor.
     */
    private static class OlderListenerAdapter implements MediaRecorderListener {
        private final IMediaRecorderListener olderListener;

        OlderListenerAdapter(IMediaRecorderListener olderListener) {
            this.olderListener = olderListener;
        }

        @Override
        public void onClosed() {
            olderListener.onAudioRecorderReset();
        }

        @Override
        public void onStarted() {
            // startRecording reports the start before it sets previewFile; backupFile is the take.
            AudioRecorderSettings.getInstance().mRecorderOutputFile = AudioSession.getInstance().backupFile;
            olderListener.onAudioRecorderStart();
        }

        @Override
        public void onStopped() {
            olderListener.onAudioRecorderStop();
        }

        @Override
        public void onResumed() {
            olderListener.onAudioRecorderResume();
        }

        @Override
        public void onPaused() {
            olderListener.onAudioRecorderPause();
        }

        @Override
        public void onError(int i) {
            olderListener.onAudioRecorderError(i);
        }
    }

    /**
     * Sets the older view model's listener in place of any listener; null removes it.
     */
    public void setMediaRecorderListener(IMediaRecorderListener mediaRecorderListener) {
        setListener(mediaRecorderListener == null ? null : new OlderListenerAdapter(mediaRecorderListener));
    }

    /**
     * Older names for stop, pause, resume and delete; each only forwards.
     */
    public void stopAudioRecording() {
        stopRecording();
    }

    public void pauseAudioRecording() {
        pauseRecording();
    }

    public void resumeAudioRecording() {
        resumeRecording();
    }

    public void deleteAudioRecording() {
        deleteRecording();
    }

    /**
     * Runs when the app's task is removed; stopRecording keeps the take and sends onStopped, then
     * the listener hears onClosed.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        stopRecording();
        MediaRecorderListener mediaRecorderListener = this.listener;
        if (mediaRecorderListener != null) {
            mediaRecorderListener.onClosed();
        }
        // stopRecording has already cleared recorder, so deleteRecording here only logs its
        // warning and returns; the onClosed above is the close event the listener gets.
        deleteRecording();
        stopForegroundService();
        super.onTaskRemoved(intent);
    }
}
