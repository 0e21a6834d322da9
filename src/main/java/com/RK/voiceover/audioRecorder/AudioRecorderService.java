/*
 * Captures the microphone into a WAV file in the cache directory through the shared
 * WavAudioRecorder, and reports recording, playback and delete events to one listener. Commands
 * come as intent actions in onStartCommand, which notification buttons send through
 * VoiceOverBroadCastReceiver, or as direct calls from a client bound through the binder. Each
 * change rebuilds notification 100, and AudioSessionState.counter picks both its buttons and
 * whether the compact media style applies. Play, stop-playback and the notification's delete only
 * update the notification and notify the listener, which does the playing and confirms deletion.
 */
package com.RK.voiceover.audioRecorder;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.AudioDataReceivedListener;
import com.RK.voiceover.R;
import com.RK.voiceover.broadcast.VoiceOverBroadCastReceiver;

import app.voiceover.AudioDataCallback;
import app.voiceover.AppConstants;
import com.RK.voiceover.WavAudioRecorder;
import app.voiceover.AudioSessionState;
import mixer.AudioMixState;

import java.io.File;

/**
 * Foreground service around WavAudioRecorder whose notification actions depend on
 * AudioSessionState.counter.
 */
public class AudioRecorderService extends Service {
 private static NotificationCompat.Action playAction;
 private static NotificationCompat.Action stopPlayAction;
 private static NotificationCompat.Action resumeAction;
 private static NotificationCompat.Action pauseAction;
 private static NotificationCompat.Action stopAction;
 private static NotificationCompat.Action deleteAction;
 private NotificationManager notificationManager;
 NotificationCompat.Builder notificationBuilder;
 /**
  * Static and taken from WavAudioRecorder.getInstance, so it outlives any one service instance;
  * null means no capture is held.
  */
 private static WavAudioRecorder recorder;
 private Notification notification;
 /**
  * Set by startRecordingForeground and cleared by stopForegroundService, so the service stops
  * itself once per foreground start.
  */
 private boolean recording = false;
 private final AudioRecordingBinder binder = new AudioRecordServiceBinder();

 private AudioRecorderListener listener = null;

 @Override
 public IBinder onBind(Intent intent) {
  return this.binder;
 }

 @Override
 public void onCreate() {
  super.onCreate();
  this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  new Handler();
  // Request codes 102 to 107 give each of the six broadcast PendingIntents its own code.
  playAction = new NotificationCompat.Action(R.drawable.play, "Play", createActionIntent("ACTION_AUDIOPLAYER_PLAY", 106));
  stopPlayAction = new NotificationCompat.Action(R.drawable.dr_pause, "Stop", createActionIntent("ACTION_AUDIOPLAYER_STOP", 107));
  resumeAction = new NotificationCompat.Action(R.drawable.dr_record, "Record", createActionIntent("ACTION_RESUME_RECORDING_SERVICE", 104));
  pauseAction = new NotificationCompat.Action(R.drawable.dr_pause, "Pause", createActionIntent("ACTION_PAUSE_RECORDING_SERVICE", 103));
  stopAction = new NotificationCompat.Action(R.drawable.dr_stop, "Stop", createActionIntent("ACTION_STOP_RECORDING_SERVICE", 102));
  deleteAction = new NotificationCompat.Action(R.drawable.dr_delete, "Delete", createActionIntent("ACTION_DELETE_RECORDING", 105));
 }

 protected PendingIntent createActionIntent(String action, int requestCode) {
  Intent intent = new Intent(getApplicationContext(), VoiceOverBroadCastReceiver.class);
  intent.setAction(action);
  return PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
  // A null intent, or a missing, empty or unknown action, has no effect.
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
     case "ACTION_START_RECORDING_SERVICE":
      startRecordingForeground();
      startRecording();
      break;
     // Delete from the notification only asks the listener to confirm; deleteAudioRecording does
     // the actual discard.
     case "ACTION_DELETE_RECORDING":
      deleteRecording();
      break;
     case "ACTION_PAUSE_RECORDING_SERVICE":
      pauseRecording();
      break;
     case "ACTION_AUDIOPLAYER_PLAY":
      playAudio();
      break;
     case "ACTION_AUDIOPLAYER_STOP":
      stopPlayback();
      break;
    }
   }
  }
  return super.onStartCommand(intent, flags, startId);
 }

 private void deleteRecording() {
  AudioRecorderListener audioRecorderListener = this.listener;
  if (audioRecorderListener != null) {
   audioRecorderListener.onDeleted();
  }
 }

 /**
  * Counter 0 or 1 offers Record, Stop, Play and Delete; 2 offers only Record and Stop; 3 and 5 to
  * 8 offer Record, Stop and Delete. Any other value, e.g. 4, leaves the notification as it was,
  * but the capture still pauses.
  */
 public void pauseRecording() {
  if (recorder == null) {
   return;
  }
  switch (AudioSessionState.counter) {
   case 0:
   case 1:
    showNotification("Recording paused...", resumeAction, stopAction, playAction, deleteAction);
    break;

   case 2:
    showNotification("Recording paused...", resumeAction, stopAction);
    break;
   case 3:
   case 5:
   case 6:
   case 7:
   case 8:
    showNotification("Recording paused...", resumeAction, stopAction, deleteAction);
    break;
  }
  recorder.pause();
  if (this.listener != null) {
   this.listener.onRecordingPaused();
  }
 }

 /**
  * Rebuilds the ongoing notification, whose tap opens AudioActivity, with the given buttons in
  * order. For counter 2, 4 or any unlisted value no MediaStyle is set, so the compact view does
  * not single out the first two buttons.
  */
 private void showNotification(String titleContext, NotificationCompat.Action... notifyActionArr) {
  Intent intent = new Intent(getApplicationContext(), AudioActivity.class);
  intent.setFlags(16777216);
  PendingIntent action = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
  notificationBuilder = new NotificationCompat.Builder(this, "com.RK.voiceover.NotificationId").setSmallIcon(R.drawable.dr_mic).setContentTitle(titleContext).setContentIntent(action).setOngoing(true).setOnlyAlertOnce(true).setSound(null).setPriority(2);
  int i = AudioSessionState.counter;
  // the compact media style is only applied in these modes
  switch (i) {
   case 0:
   case 1:
   case 3:
   case 5:
   case 6:
   case 7:
   case 8:
    notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1));
    break;
  }

  for (NotificationCompat.Action notifyAction : notifyActionArr) {
   notificationBuilder.addAction(notifyAction);
  }
  this.notification = this.notificationBuilder.build();
  // Same id as startForeground, so this replaces the foreground notification in place.
  this.notificationManager.notify(100, this.notification);
 }

 /**
  * The listener starts playback; the notification then offers Record, Stop, Stop playback and
  * Delete.
  */
 private void playAudio() {
  if (listener != null) {
   listener.onPlaybackStarted();
  }
  showNotification("Audio playing...", resumeAction, stopAction, stopPlayAction, deleteAction);
 }

 /**
  * Counter 2 or 4 offers only Stop, with no pause; the other listed values offer Pause and Stop.
  * startForeground then uses whichever notification showNotification last stored.
  */
 private void startRecordingForeground() {
  switch (AudioSessionState.counter) {

   case 0:
   case 1:
   case 3:
   case 5:
   case 6:
   case 7:
   case 8:
    showNotification("Recording...", pauseAction, stopAction);
    break;
   case 2:
   case 4:
    showNotification("Recording...", stopAction);
    break;
  }

  startForeground(100, this.notification);
  this.recording = true;
 }

 /**
  * With a recorder held, tears the capture down and drops it, calls onClosed unchecked (so a
  * listener must be set) and leaves the foreground; with none it does nothing.
  */
 public void releaseRecording() {
  if (recorder != null) {
   recorder.stop();
   recorder.flush();
   recorder.release();
   recorder.reset();
   recorder = null;
   listener.onClosed();
   stopForegroundService();
  }
 }

 public void stopForegroundService() {
  if (this.recording) {
   stopForeground(true);
   stopSelf();
   this.recording = false;
  }
 }

 /**
  * Reports REC_RELEASED while no recorder is held.
  */
 public WavAudioRecorder.State getState() {
  if (recorder == null) {
   return WavAudioRecorder.State.REC_RELEASED;
  }
  return recorder.getState();
 }

 /**
  * Null when no recorder is held, e.g. after stopRecording or releaseRecording.
  */
 public File getRecordedFile() {
  if (recorder != null) {
   return recorder.getOutputFile();
  }
  return null;
 }

 /**
  * The listener also hears onPlaybackPaused, so any playback of the take counts as stopped once
  * recording resumes.
  */
 public void resumeRecording() {
  if (recorder == null) {
   return;
  }
  showNotification("Recording...", pauseAction, stopAction);
  recorder.resume();
  if (this.listener != null) {
   this.listener.onRecordingResumed();
   this.listener.onPlaybackPaused();
  }
 }

 /**
  * Hands an AudioDataCallback to the recorder's waveform listener; a call made while no recorder
  * is held is ignored.
  */
 public void setEffect(AudioDataCallback audioDataCallback) {
  if (recorder == null) {
   return;
  }
  recorder.setRecordWaveformListener(audioDataCallback);
 }

 public void setListener(AudioRecorderListener audioRecorderListener) {
  this.listener = audioRecorderListener;
 }

 /**
  * Returns the notification to the paused set, with Play offered again.
  */
 public void stopPlayback() {
  if (this.listener != null) {
   this.listener.onPlaybackPaused();
  }
  showNotification("Recording paused...", resumeAction, stopAction, playAction, deleteAction);
 }

 /**
  * Starts a take into the fixed cache file rec_vocal.wav, so each take overwrites the last. It
  * needs a listener, and the recorder must be in REC_INITIALIZED or the listener gets -3.
  */
 public void startRecording() {
  if (this.listener == null) {
   return;
  }
  if (recorder == null) {
   recorder = WavAudioRecorder.getInstance();
  }
  if (WavAudioRecorder.State.REC_INITIALIZED != recorder.getState()) {
   this.listener.onError(-3);
   return;
  }
  SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppConstants.preferenceName, 0);
  File vocal = new File(getApplication().getCacheDir() + File.separator + "rec_vocal.wav");
  int audioSource = preferences.getInt("key_audio_source", 0);
  // previewFile and the background-track flag are set before prepare, so they change even if
  // prepare then fails.
  AudioSessionState.getInstance().previewFile = vocal;
  // hasBackgroundTrack copies whether a headset was connected when the take started.
  AudioMixState.hasBackgroundTrack = AudioActivity.headsetConnected;
  recorder.setOutputFile(vocal);
  switch (recorder.getState()) {
   default:
    break;
   case REC_ERROR:
    recorder.release();
    // falls through to re-initialize after closing
   case REC_RELEASED:
   case REC_INITIALIZED:
    // prepare returns 0 on success; any other code goes to onError unchanged. Mic gain is 10 when
    // unset.
    int result = recorder.prepare(audioSource);
    if (result == 0) {
     recorder.setMicGain(preferences.getInt("key_microphone_gain", 10));
     recorder.start();
     this.listener.onRecordingStarted();
    } else {
     this.listener.onError(result);
    }
    break;
  }
 }

 /**
  * Ends the take and drops the recorder on every path; the outcome reaches the listener only when
  * one is set.
  */
 public void stopRecording() {
  if (recorder == null) {
   return;
  }
  recorder.stop();
  recorder.flush();
  recorder.release();
  // A capture whose duration is under 2000 is reported as error -4 and dropped without checking
  // active.
  if (recorder.getDuration() < 2000) {
   // A duration of 1500 yields only onError(-4); 2000 or more goes on to the save check.
   if (this.listener != null) {
    this.listener.onError(-4);
   }
   recorder = null;
   return;
  }
  // Cleared before the listener check, so even with no listener the service no longer holds the
  // capture.
  recorder = null;
  // A session over a backing track (active) hears onRecordingSaved, any other onReleased.
  boolean saveFile = AudioMixState.active;
  if (this.listener == null) {
   return;
  }
  if (saveFile) {
   this.listener.onRecordingSaved();
  } else {
   this.listener.onReleased();
  }
 }

 /**
  * Returned to bound clients so they can call the service's methods directly.
  */
 public class AudioRecordingBinder extends Binder {
  public AudioRecorderService getService() {
   return AudioRecorderService.this;
  }
 }

 /**
  * Capture, playback and delete events; onError carries -3 when the recorder was not ready, -4 for
  * a too-short take, or the nonzero code prepare returned.
  */
 public interface AudioRecorderListener {

  void onRecordingStarted();

  void onClosed();

  void onReleased();

  void onError(int i);

  void onRecordingPaused();

  void onPlaybackStarted();

  void onDeleted();

  void onPlaybackPaused();

  void onRecordingResumed();

  void onRecordingSaved();
 }

 /**
  * The binder under its older name; it is the one onBind returns.
  */
 public class AudioRecordServiceBinder extends AudioRecordingBinder {
 }

 /**
  * The older view models' listener: the same events under their older names, and the delete
  * that deleteAudioRecording reports.
  */
 public interface IAudioRecorderListener {

  void onAudioRecorderStart();

  void onAudioRecorderStop();

  void onAudioRecorderReset();

  void onAudioRecorderPause();

  void onAudioRecorderResume();

  void onAudioPlayerStart();

  void onAudioPlayerStop();

  void onLantaZoRecorderStop();

  void onAudioRecordingDelete();

  void onAudioRecorderError(int status);

  void onDeleteConfirmation();
 }

 /**
  * Held apart from listener because deleteAudioRecording calls it directly and the adapter
  * forwards to whatever it holds at the time of each event.
  */
 private IAudioRecorderListener olderListener = null;

 /**
  * Passes each event to the older listener under its older name: a take saved over a backing
  * track is onLantaZoRecorderStop, any other onAudioRecorderStop; the notification's delete asks
  * for onDeleteConfirmation.
  */
 private final AudioRecorderListener olderListenerAdapter = new AudioRecorderListener() {
  @Override
  public void onRecordingStarted() {
   olderListener.onAudioRecorderStart();
  }

  @Override
  public void onClosed() {
   olderListener.onAudioRecorderReset();
  }

  @Override
  public void onReleased() {
   olderListener.onAudioRecorderStop();
  }

  @Override
  public void onError(int i) {
   olderListener.onAudioRecorderError(i);
  }

  @Override
  public void onRecordingPaused() {
   olderListener.onAudioRecorderPause();
  }

  @Override
  public void onPlaybackStarted() {
   olderListener.onAudioPlayerStart();
  }

  @Override
  public void onDeleted() {
   olderListener.onDeleteConfirmation();
  }

  @Override
  public void onPlaybackPaused() {
   olderListener.onAudioPlayerStop();
  }

  @Override
  public void onRecordingResumed() {
   olderListener.onAudioRecorderResume();
  }

  @Override
  public void onRecordingSaved() {
   olderListener.onLantaZoRecorderStop();
  }
 };

 /**
  * Sets the older view models' listener in place of any listener; null removes it.
  */
 public void setAudioRecorderListener(IAudioRecorderListener audioRecorderListener) {
  // One adapter instance is reused for every older listener; only this field changes between
  // calls.
  this.olderListener = audioRecorderListener;
  setListener(audioRecorderListener == null ? null : this.olderListenerAdapter);
 }

 /**
  * getState under its older name.
  */
 public WavAudioRecorder.State getRecorderState() {
  return getState();
 }

 /**
  * getRecordedFile under its older name.
  */
 public File getRecordingFile() {
  return getRecordedFile();
 }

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
  * Discards the take in progress: the capture is released (the listener hears the reset), its
  * file is deleted, and the older listener hears onAudioRecordingDelete.
  */
 public void deleteAudioRecording() {
  // Read before releaseRecording, which clears recorder and would make getRecordedFile return
  // null.
  File take = getRecordedFile();
  releaseRecording();
  // Null when no recorder was held; then only the delete event is sent.
  if (take != null) {
   take.delete();
  }
  if (this.olderListener != null) {
   this.olderListener.onAudioRecordingDelete();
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

 /**
  * Runs when the app's task is removed: stopRecording drops the recorder, so releaseRecording
  * below finds none and does nothing, and the explicit onClosed is the listener's close event.
  */
 @Override
 public void onTaskRemoved(Intent intent) {
  stopRecording();
  AudioRecorderListener audioRecorderListener = this.listener;
  if (audioRecorderListener != null) {
   audioRecorderListener.onClosed();
  }
  releaseRecording();
  stopForegroundService();
  super.onTaskRemoved(intent);
 }

}
