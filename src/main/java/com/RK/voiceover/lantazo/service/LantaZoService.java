/*
 * Drives one shared WavAudioRecorder and keeps a single ongoing media-style notification, posted
 * under id 100, in step with each recording or playback state. Clients bind, take the service from
 * the binder and register a LantaZoListener, either directly or through the older-listener
 * adapter, before recording starts. Notification buttons come back as broadcasts whose action
 * strings onStartCommand sends to the same pause, resume, stop, play and delete methods. A state
 * change reposts the notification with that state's actions and reports the change to the
 * listener. The recorder field is static, so it outlives any one service instance until a stop or
 * release sets it back to null.
 */
package com.RK.voiceover.lantazo.service;

import com.RK.voiceover.R;
import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioDataReceivedListener;
import com.RK.voiceover.broadcast.LantaZoBroadCastReceiver;

import app.voiceover.AppConstants;
import app.voiceover.AudioDataCallback;
import app.voiceover.AudioSessionState;
import com.RK.voiceover.WavAudioRecorder;

import mixer.AudioMixState;

import java.io.File;

/**
 * Runs the sing-along recorder and keeps a media-style notification in step with its state. The
 * notification buttons send broadcasts to LantaZoBroadCastReceiver using the same action strings
 * that onStartCommand handles.
 */
public class LantaZoService extends Service {

    /**
     * Static, so every instance of the service sees the same recorder; null means no take is in
     * progress, which getRecorderState reports as REC_RELEASED.
     */
    private static WavAudioRecorder recorder ;

    private NotificationManager notificationManager;
    private Notification notification;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Set only by startForegroundRecording; stopService acts only while it is true, so a second
     * call, or a call on a service that never went foreground, does nothing.
     */
    private boolean isForeground = false;
    private boolean isPaused = false;
    private boolean isStarted = false;

    /**
     * onBind hands out this binder, and getService on it returns this instance.
     */
    private LantaZoBinder binder = new LantaZoServiceBinder();
    /**
     * startRecording does nothing while this is null, and the other event paths expect it to be
     * set before they run.
     */
    private LantaZoListener listener = null;

    /** Notification actions */
    private static NotificationCompat.Action playAction;
    /**
     * Uses the pause icon with the Stop label; its broadcast is the one pausePlayback answers.
     */
    private static NotificationCompat.Action stopPlayAction;
    private static NotificationCompat.Action recordAction;
    private static NotificationCompat.Action pauseAction;
    private static NotificationCompat.Action stopAction;
    private static NotificationCompat.Action deleteAction;

    /**
     * Only tells the listener; nothing here touches the recorder or its file.
     */
    private void deleteRecording() {
        listener.onDeleted();
    }

    /**
     * Rebuilds the notification from scratch on each call, so the given actions replace the
     * previous set, and the first two passed are the ones shown in compact view.
     */
    private void showNotification(String contentText, NotificationCompat.Action... actions) {

        // Tapping the notification body opens AudioActivity.
        final Intent activityResumeIntent = new Intent(getApplicationContext(), AudioActivity.class);
        activityResumeIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        final PendingIntent pendingActivresumeIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        activityResumeIntent, PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce keeps the frequent reposts silent after the first, setOngoing keeps the
        // user from swiping it away, and priority 2 is PRIORITY_MAX.
        notificationBuilder =
                new NotificationCompat.Builder(this, "com.RK.voiceover.NotificationId")
                        .setSmallIcon(R.drawable.dr_mic)
                        .setContentTitle(contentText)
                        .setContentIntent(pendingActivresumeIntent)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setSound(null)
                        .setPriority(2)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 1));

        for(NotificationCompat.Action action : actions) {
            notificationBuilder.addAction(action);
        }

        notification = notificationBuilder.build();
        // startForeground uses the same id 100, so each repost replaces the foreground
        // notification instead of adding a second one.
        notificationManager.notify(100, notification);
    }

    private void startPlayback() {
        listener.onPlaybackStarted();
        // While a preview plays, Record and Stop sit in the compact view, and stopPlayAction ends
        // the preview.
        showNotification("Audio playing...", recordAction, stopAction, stopPlayAction, deleteAction);
    }

    private void startForegroundRecording() {
        showNotification("Recording...", pauseAction, stopAction);
        // startForeground needs the notification that showNotification has just built, so that
        // call must come first.
        startForeground(100, notification);
        isForeground = true;
    }

    /**
     * Full teardown: unlike stopRecording it also resets the recorder, reports onServiceStopped
     * and leaves the foreground. With no recorder it does nothing at all, not even a listener
     * call.
     */
    public void releaseRecorder() {
        if(recorder != null) {
            recorder.stop();
            recorder.flush();
            recorder.release();
            recorder.reset();
            recorder = null;
            listener.onServiceStopped();
            stopService();
        }
    }

    /**
     * Build an intent to fire broadcast
     *
     * @param action the intent action
     * @param requestId the request unique id
     *
     * @return the pending intent
     */
    protected PendingIntent createActionIntent(String action, int requestId) {
        final Intent intent = new Intent(getApplicationContext(), LantaZoBroadCastReceiver.class);
        intent.setAction(action);
        return PendingIntent.
                getBroadcast(getApplicationContext(), requestId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public WavAudioRecorder.State getRecorderState() {
        // A null recorder counts as released, so callers need no null check of their own.
        if(recorder == null) return WavAudioRecorder.State.REC_RELEASED;
        return recorder.getState();
    }

    /**
     * Returns null once stop, release or delete has cleared the recorder, so callers must read the
     * file before making those calls.
     */
    public File getRecordingFile() {
        if(recorder != null)
            return recorder.getOutputFile();
        return null;
    }

    public void pauseRecording() {
        if(recorder == null) return;
        // The paused set offers Record (resume), Stop, Play for the take so far, and Delete.
        showNotification("Recording paused...", recordAction, stopAction, playAction, deleteAction);
        recorder.pause();
        listener.onRecordingPaused();
    }

    public void resumeRecording() {
        if(recorder == null) return;
        showNotification("Recording...", pauseAction, stopAction);
        recorder.resume();
        listener.onRecordingResumed();
        // Also reports playback stopped, because the recording notification carries no playback
        // action.
        listener.onPlaybackStopped();
    }
    
    /**
     * Takes effect only after startRecording has created the recorder.
     */
    public void setRecorderConfig(AudioDataCallback config) {
        if(recorder == null)
            return;
        
        recorder.setRecordWaveformListener(config);
    }
    
    public void setListener(LantaZoListener listener) {
        this.listener = listener;
    }

    public void startRecording() {

        // Without a listener no result could be reported, so nothing starts.
        if(listener == null) return;

        // Reuses a recorder left over from an earlier instance, since the field is static.
        if(recorder == null) recorder = WavAudioRecorder.getInstance();

        // Only a recorder in REC_INITIALIZED may start; in any other state it reports -3 and
        // leaves the recorder as it is.
        if(WavAudioRecorder.State.REC_INITIALIZED != recorder.getState()) {
            listener.onError(-3);
            return;
        }

        // Every take writes to the same cache file, so a new recording overwrites the previous
        // one.
        File wavFile = new File(getApplication().getCacheDir() + File.separator+"rec_vocal.wav");

        // The audio source is the saved setting, or the platform's default source when none is
        // stored.
        int audioSource = getApplicationContext()
                .getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE)
                .getInt("key_audio_source", MediaRecorder.AudioSource.DEFAULT);

        AudioSessionState.getInstance().previewFile = wavFile;

        // Whether a background track goes into the mix is fixed from the headset flag at the
        // moment the take starts.
        AudioMixState.hasBackgroundTrack = AudioActivity.headsetConnected;

        recorder.setOutputFile(wavFile);


        // An error state is released and then falls through to prepare like the other two states.
        // prepare returns 0 on success, and any other value is passed to onError unchanged.
        switch (recorder.getState()) {

            case REC_ERROR:
                recorder.release();
            case REC_RELEASED:
            case REC_INITIALIZED:
                int setError = recorder.prepare(audioSource);

                if(setError == 0) {
                    // Mic gain is the saved setting, 10 when none is stored, applied after prepare
                    // and before start.
                    recorder.setMicGain(getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE).getInt("key_microphone_gain", 10));
                    recorder.start();
                    listener.onRecordingStarted();
                } else {
                    listener.onError(setError);
                }
                break;
        }
    }

    public void pausePlayback() {
        // Puts the notification back to the paused-recording set, where Play can be pressed again.
        listener.onPlaybackStopped();
        showNotification("Recording paused...", recordAction, stopAction, playAction, deleteAction);
    }

    /**
     * Ends and releases the take, then judges it by length. Either way the recorder is cleared, so
     * the next startRecording obtains one again. Unlike releaseRecorder it does not leave the
     * foreground.
     */
    public void stopRecording() {

        if(recorder == null) return;

        recorder.stop();
        recorder.flush();
        recorder.release();

        // Example: a take whose getDuration is 1500 gives onError(-4), while 2000 or more gives
        // onRecordingStopped.
        if(recorder.getDuration() < 2000L) {
                if(listener != null) listener.onError(-4);
                recorder = null;
        }
        else {
            recorder = null;
            if(listener != null) listener.onRecordingStopped();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be fetched before any showNotification call, which posts through it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Each action gets its own request code, 102 to 107, and its broadcast action is one of
        // the strings onStartCommand switches on.
        playAction = new NotificationCompat.Action(
                        R.drawable.dr_play,
                        "Play",
                        createActionIntent("ACTION_AUDIOPLAYER_PLAY", 106));

        stopPlayAction = new NotificationCompat.Action(
                R.drawable.dr_pause,
                "Stop",
                createActionIntent("ACTION_AUDIOPLAYER_STOP", 107));

        recordAction = new NotificationCompat.Action(
                        R.drawable.dr_record,
                        "Record",
                        createActionIntent("ACTION_RESUME_LANTAZO_SERVICE", 104));

        pauseAction = new NotificationCompat.Action(
                R.drawable.dr_pause,
                "Pause",
                createActionIntent("ACTION_PAUSE_LANTAZO_SERVICE", 103));

        stopAction = new NotificationCompat.Action(
                R.drawable.dr_stop,
                "Stop",
                createActionIntent("ACTION_STOP_LANTAZO_SERVICE", 102));


        deleteAction = new NotificationCompat.Action(
                R.drawable.dr_delete,
                "Delete",
                createActionIntent("ACTION_DELETE_LANTAZO", 105));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A service restarted by the system can receive a null intent, and then nothing is
        // dispatched.
        if(intent != null) {
            final String action = intent.getAction();

                Log.e("LantaZoService", "onStartCommand " + intent.getAction());

                if (action != null && !action.isEmpty())
                    switch (action) {
                        case "ACTION_PAUSE_LANTAZO_SERVICE":
                            pauseRecording();
                            break;
                        case "ACTION_RESUME_LANTAZO_SERVICE":
                            resumeRecording();
                            break;
                        case "ACTION_DELETE_LANTAZO":
                            deleteRecording();
                            break;
                        case "ACTION_STOP_LANTAZO_SERVICE":
                            stopRecording();
                            // The notification's Stop also leaves the foreground and stops the
                            // service, which a direct stopRecording call does not do.
                            stopService();
                            break;
                        case "ACTION_AUDIOPLAYER_PLAY" :
                            startPlayback();
                            break;
                        case "ACTION_AUDIOPLAYER_STOP" :
                            pausePlayback();
                            break;
                        case "ACTION_START_LANTAZO_SERVICE" :
                            // The notification goes up and the service enters the foreground
                            // before recording begins. A failed start reports through onError but
                            // leaves the foreground notification in place.
                            startForegroundRecording();
                            startRecording();
                            break;
                    }
        }

        // Returns the base class's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the take is stopped and the listener hears
        // onServiceStopped before the foreground is dropped.
        stopRecording();
        if(listener != null) listener.onServiceStopped();
        releaseRecorder();
        stopService();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * stopSelf is called only from here, and only while the service is in the foreground; the flag
     * is then cleared.
     */
    public void stopService() {
        if(isForeground) {
            stopForeground(true);
            stopSelf();
            isForeground = false;
        }
    }

    /**
     * onError receives -3 for a recorder not in REC_INITIALIZED, -4 for a recording under 2000, or
     * the nonzero code from prepare.
     */
    public interface LantaZoListener {

        public void onServiceStopped();
        public void onDeleted();
        public void onRecordingStarted();
        public void onRecordingStopped();
        public void onRecordingPaused();
        public void onRecordingResumed();

        public void onPlaybackStopped();
        public void onPlaybackStarted();

        public void onError(int type);

    }
    /**
     * Gives a bound client direct access to this service instance.
     */
    public class LantaZoBinder extends Binder {
        public LantaZoService getService() {
            return LantaZoService.this;
        }
    }

    /**
     * The binder under its older name; it is the one onBind returns.
     */
    public class LantaZoServiceBinder extends LantaZoBinder {
    }

    /**
     * The older view model's listener: the same events under their older names. onLantaZoError
     * receives the codes that onError does.
     */
    public interface ILantaZoListener {

        void onLantaZoStart();

        void onLantaZoStop();

        void onLantaZoReset();

        void onLantaZoPause();

        void onLantaZoResume();

        void onAudioPlayerStart();

        void onAudioPlayerStop();

        void onLantaZoDelete();

        void onLantaZoError(int error);

        void onDeleteConfirmation();
    }

    /**
     * Kept so the adapter below can forward to it; setLantaZoListener assigns both.
     */
    private ILantaZoListener olderListener = null;

    /**
     * Passes each event to the older listener under its older name: a released recorder is
     * onLantaZoReset, and the notification's delete is onLantaZoDelete, which asks to confirm it.
     */
    private final LantaZoListener olderListenerAdapter = new LantaZoListener() {
        @Override
        public void onServiceStopped() {
            olderListener.onLantaZoReset();
        }

        @Override
        public void onDeleted() {
            olderListener.onLantaZoDelete();
        }

        @Override
        public void onRecordingStarted() {
            olderListener.onLantaZoStart();
        }

        @Override
        public void onRecordingStopped() {
            olderListener.onLantaZoStop();
        }

        @Override
        public void onRecordingPaused() {
            olderListener.onLantaZoPause();
        }

        @Override
        public void onRecordingResumed() {
            olderListener.onLantaZoResume();
        }

        @Override
        public void onPlaybackStopped() {
            olderListener.onAudioPlayerStop();
        }

        @Override
        public void onPlaybackStarted() {
            olderListener.onAudioPlayerStart();
        }

        @Override
        public void onError(int type) {
            olderListener.onLantaZoError(type);
        }
    };

    /**
     * Sets the older view model's listener in place of any listener; null removes it.
     */
    public void setLantaZoListener(ILantaZoListener lantaZoListener) {
        this.olderListener = lantaZoListener;
        // A null argument clears the active listener as well, so events stop instead of reaching a
        // null older listener.
        setListener(lantaZoListener == null ? null : this.olderListenerAdapter);
    }

    /**
     * This method and the next two are older names for stopRecording, pauseRecording and
     * resumeRecording.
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

    /**
     * stopService under its older name.
     */
    public void stopForegroundService() {
        stopService();
    }

    /**
     * Discards the take in progress: the recorder is released (the listener hears the reset) and
     * its file is deleted. Nothing happens while no recorder exists.
     */
    public void deleteAudioRecording() {
        // Read before releasing, because releaseRecorder sets the recorder to null and
        // getRecordingFile would then return null.
        File take = getRecordingFile();
        releaseRecorder();
        if (take != null) {
            take.delete();
        }
    }

    /**
     * The recorder's samples go to the listener while it records; nothing while no recorder exists.
     */
    public void setAudioDataListener(AudioDataReceivedListener audioDataListener) {
        if (recorder == null) {
            return;
        }
        recorder.setRecordWaveformListener(audioDataListener);
    }
}
