package app.voiceover;

import androidx.core.content.ContextCompat;

import app.feature.FeatureViewModel;
import mixer.AudioMixState;
import app.moment.MomentRepository;
import app.recorder3.RecorderFragment;
import app.symphony.SymphonyRepository;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.SPOperation;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.audioRecorder.AudioRecorderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Binds to AudioRecorderService and mirrors its callbacks into VoiceOverUtils' record state and
 * the observable fields below.
 */
public class VoiceOverViewModel extends AndroidViewModel {
    private SymphonyRepository mixRepository;
    private androidx.lifecycle.LiveData mixLive;

    private FeatureViewModel trackRepository;
    private androidx.lifecycle.LiveData savedLive;

    private AudioRecorderService recorderService;
    private boolean isServiceBound;
    private MomentRepository audioRepository;
    private androidx.lifecycle.LiveData recordingsLive;

    public MutableLiveData<Integer> recordingStatus = new MutableLiveData<>();
    public MutableLiveData<Integer> recordingElapsed = new MutableLiveData<>();
    public MutableLiveData<Integer> playbackPosition = new MutableLiveData<>();
    public MutableLiveData<Integer> playbackState = new MutableLiveData<>();
    public MutableLiveData selectedFile = new MutableLiveData();

    /**
     * Static, so one player is shared by every instance of this view model.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Uses the main looper so progress callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(getApplication().getMainLooper());
    /**
     * Re-posts itself every 10 ms while the player is playing. The loop ends once the player is
     * null or paused.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int pos = mediaPlayer.getCurrentPosition();
                updatePlaybackPosition(pos);
                handler.postDelayed(this, 10);
            }else{
                handler.removeCallbacks(progressUpdater);
            }
        }
    };

    private final AudioRecorderService.AudioRecorderListener recorderListener = new AudioRecorderService.AudioRecorderListener() {
        @Override
        public void onRecordingStarted() {
            VoiceOverViewModel.this.onRecordingStarted();
        }

        @Override
        public void onRecordingResumed() {
            VoiceOverViewModel.this.onRecordingResumed();
        }

        @Override
        public void onRecordingPaused() {
            VoiceOverViewModel.this.onRecordingPaused();
        }

        @Override
        public void onRecordingSaved() {
            // Mixing finishes synchronously before recordingStatus is touched.
            mixAudioWithBackground();
            recordingStatus.postValue(7);
        }

        @Override
        public void onClosed() {
            onRecordingCancelled();
        }
        @Override
        public void onDeleted(){
            recordingStatus.postValue(6);
        }
        @Override
        public void onError(int code) {
            onRecordingStopped(code);
        }

        @Override
        public void onReleased() {
            onRecordingFinished();
        }

        @Override
        public void onPlaybackStarted() {
            // Goes through togglePlayback, which stops playback instead if something is already
            // playing.
            togglePlayback();
            playbackState.postValue(1);
        }
        @Override
        public void onPlaybackPaused() {
            stopPlayback();
            playbackState.postValue(4);
        }
    };
    /**
     * The error code is passed on through recordingElapsed.
     */
    private void onRecordingStopped(int remarks){
        VoiceOverUtils.setRecordState(0);
        recorderService.stopForegroundService();
        recordingElapsed.postValue(remarks);
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        stopPlayback();
    }

    private void updatePlaybackPosition(int progress) {
        playbackPosition.postValue(progress);
    }

    /**
     * recorderService is set only after binding completes. Until then it is null, and most public
     * methods return early.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioRecorderService.AudioRecordingBinder binder = (AudioRecorderService.AudioRecordingBinder) service;
            recorderService = binder.getService();
            recorderService.setListener(recorderListener);
            isRecorderConnected = true;
        }

        // Android calls this only when the service's process dies, not after unbindService.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if(recorderService != null) {
                recorderService.setListener(null);
                isRecorderConnected = false;
            }
            recorderService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            isRecorderConnected = false;
        }
    };
    private boolean isRecorderConnected;

    private void onRecordingPaused(){
        VoiceOverUtils.setRecordState(2);
        recordingStatus.postValue(2);
    }

    private void onRecordingResumed(){
        VoiceOverUtils.setRecordState(1);
        recordingStatus.postValue(4);
    }

    /**
     * previewFile becomes the vocal track. With mixing enabled, the mix is written to sa_mix.wav
     * in the cache directory, replacing any earlier mix. A NullPointerException is swallowed, and
     * by then vocalFile is already assigned.
     */
    private void mixAudioWithBackground(){
        try{
            AudioMixState.vocalFile = AudioSessionState.getInstance().previewFile;
            if (AudioMixState.hasBackgroundTrack) {
                AudioMixState.mixedFile = new File(getApplication().getCacheDir(), "sa_mix.wav");

                SPOperation.AudioMixFull(AudioMixState.vocalFile.getAbsolutePath(),AudioMixState.karaokeFile.getAbsolutePath(),AudioMixState.mixedFile.getAbsolutePath(),getApplication().getCacheDir().getAbsolutePath(),AudioMixState.vocalVolume,
                        AudioMixState.backgroundVolume,AudioMixState.vocalOffset,AudioMixState.backgroundOffset,false);
                AudioMixState.recordedTrack = AudioMixState.vocalFile;
                AudioMixState.mixedTrack = AudioMixState.mixedFile;
                AudioMixState.editedTrack = null;
            }else{
                AudioMixState.recordedTrack = AudioMixState.vocalFile;
            }
        }catch (NullPointerException e){e.printStackTrace();}
    }

    private void onRecordingStarted(){
        VoiceOverUtils.setRecordState(1);
        recordingStatus.postValue(1);
    }
    /**
     * The finished file is published to RecorderFragment.SharedFile and to AudioSession as both
     * the vocal file and the last recording.
     */
    private void onRecordingFinished() {
        VoiceOverUtils.setRecordState(3);
        recordingStatus.postValue(3);
        RecorderFragment.SharedFile.file = AudioSessionState.getInstance().previewFile;

        AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
        AudioSession.getInstance().lastRecording = AudioSession.getInstance().vocalFile;
    }

    public void onRecordingCancelled(){
        VoiceOverUtils.setRecordState(0);
        recordingStatus.postValue(5);
    }

    /**
     * With no bound service, REC_ERROR is reported.
     */
    private WavAudioRecorder.State getRecorderState(){
        if(recorderService == null){
            return WavAudioRecorder.State.REC_ERROR;
        } else return recorderService.getState();
    }

    public VoiceOverViewModel(Application application) {
        super(application);
        audioRepository = new MomentRepository(application);
        recordingsLive = audioRepository.getMoments();

        mixRepository = new SymphonyRepository(application);
        mixLive = mixRepository.getSymphonies();

        trackRepository  = new FeatureViewModel(application);
        savedLive = trackRepository.getFeatureList();
    }

    public void setRecorderCallback(AudioDataCallback callback){
        if(recorderService == null) return;
        recorderService.setEffect(callback);
    }

    public androidx.lifecycle.LiveData getRecordingsLive() {
        return recordingsLive;
    }

    public androidx.lifecycle.LiveData getMixLive() {
        return mixLive;
    }

    public androidx.lifecycle.LiveData<java.util.List<app.feature.Feature>> getTrackLive(int type){
        return trackRepository.getFeaturesByGroup(type);
    }

    public androidx.lifecycle.LiveData<java.util.List<app.feature.Feature>> getSavedRecordingsLive(){
        return savedLive;
    }

    public SharedPreferences getPreferences(){
        return getApplication().getSharedPreferences(AppConstants.preferenceName,Context.MODE_PRIVATE);
    }

    public void setSelectedFile(File file) {
        this.selectedFile.postValue(file);
    }

    /**
     * isServiceBound is set only when bindService accepts the request. unbindRecorderService
     * checks it because unbinding a connection that is not bound throws IllegalArgumentException.
     */
    public void bindRecorderService(){
        Intent serviceIntent = new Intent(getApplication(), AudioRecorderService.class);
        boolean bound = getApplication().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bound) {
            isServiceBound = true;
        }
    }

    public void unbindRecorderService() {
        if (isServiceBound) {
            getApplication().unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    /**
     * State 0 starts a new recording and state 2 resumes. States 1 and 3 do nothing. The format is
     * stored in AudioSessionState.counter before the service is started.
     */
    public void startRecording(final int format){
        switch(VoiceOverUtils.getRecordState()) {
            case 0:
                Intent intent = new Intent(getApplication(), AudioRecorderService.class);
                intent.setAction("ACTION_START_RECORDING_SERVICE");
                AudioSessionState.counter = format;
                ContextCompat.startForegroundService(getApplication(), intent);
                break;
            case 2:
                if( recorderService == null) return;
                recorderService.resumeRecording();
                break;
        }
    }

    public void setFavorite(boolean favorite, int type){
        trackRepository.updateFavorite(favorite,type);
    }

    public void resetSavedTracks(){
        trackRepository.clearFavorites();
    }

    public void finishRecording() {
        if(recorderService == null) return;
        recorderService.stopRecording();
        recorderService.stopForegroundService();

        AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
    }

    public void updateAudioSettings(boolean purgeCache,boolean autoCrop, int tapeEffect){
        audioRepository.setMomentFlags(purgeCache,autoCrop,tapeEffect);
    }

    public void updateMixSettings(boolean purgeCache,boolean autoCrop, int tapeEffect){
        mixRepository.updateDownloadAndLockAsync(purgeCache,autoCrop,tapeEffect);
    }

    /**
     * The FileFormat preference defaults to 1 (.wav); 2 means .mp3 and 0 means .m4a. Any other
     * value returns false.
     */
    public boolean hasExistingRecording(String name) {
        final File mediaStorageDir = StorageDirectories.getInstance().resolveAudioDir(getApplication().getApplicationContext());
        switch(getPreferences().getInt("FileFormat",1)) {
            case 2:
                File mp3 = new File(mediaStorageDir, name + ".mp3");
                if (mp3.exists()) {
                    return true;
                }
                break;
            case 1:
                File wav = new File(mediaStorageDir, name + ".wav");
                if (wav.exists()) {
                    return true;
                }
                break;
            case 0:
                File aac = new File(mediaStorageDir, name + ".m4a");
                if (aac.exists()) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Stops if already playing. Otherwise plays the service's recorded file from the start.
     */
    public void togglePlayback(){
        if(recorderService == null) return;
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            stopPlayback();
            return;
        }

        File f = recorderService.getRecordedFile();

        if(f == null) return;
        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream inputStream = new FileInputStream(f);
            mediaPlayer.setDataSource(inputStream.getFD());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Log.e("VoiceOverViewModel", "prepare() failed");
        }
        int progress = mediaPlayer.getCurrentPosition();
        playbackState.postValue(1);
        playbackPosition.postValue(progress);
        mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
        // Removing the updater first keeps a single progress loop running.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 0);
    }

    public void stopPlayback(){

        // The player is released and nulled, so later stop or seek calls do nothing.
        if(mediaPlayer == null) return;
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        playbackState.postValue(4);
    }

    public void seekPlayback(int position){
        if(mediaPlayer == null) return;
        mediaPlayer.seekTo(position);
    }

    /**
     * Only pauses. When already paused it returns, and resuming goes through startRecording.
     */
    public void toggleRecordingPause(){
        if(recorderService == null) return;
        if(getRecorderState() == WavAudioRecorder.State.REC_PAUSED)
        {
            return;
        }
        recorderService.pauseRecording();
    }

    public void stopRecording() {
        if(recorderService != null) {
            recorderService.releaseRecording();
            recorderService.stopForegroundService();
        }
        // This runs even when no service is bound.
        recordingElapsed.postValue(1);
    }

    /**
     * Playback is stopped only when a service is bound.
     */
    public void abortRecording() {
        if (recorderService != null) {
            recorderService.releaseRecording();
            stopPlayback();
        }
    }
}
