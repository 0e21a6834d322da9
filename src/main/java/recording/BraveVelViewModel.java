/*
 * Connects a movie dubbing screen to OverDubbingService. It binds to the service, starts recording
 * by sending a foreground-service intent, and turns service callbacks into LiveData values for the
 * UI. Each transition also sets MovieSoundUtils' session state: 1 after recording starts, and 0
 * after a stop, cancel, save or error. loadMovie records the demuxed video and audio files here
 * and on the shared AudioSession. The stop and pause calls reach the service only after
 * bindService3 has connected, because the service field is set only in onServiceConnected.
 */
package recording;

import androidx.core.content.ContextCompat;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.movieSound.service.OverDubbingService;

import app.voiceover.AppConstants;
import app.voiceover.AudioSession;
import com.RK.voiceover.movieSound.utils.MovieSoundUtils;
import validation.FileValidator;

import java.io.File;

public class BraveVelViewModel extends AndroidViewModel {


    public MutableLiveData recordingStatus = new MutableLiveData();
    public MutableLiveData<Integer> playbackState = new MutableLiveData<>();
    public MutableLiveData<Integer> progress = new MutableLiveData<>();
    public File voiceFile, backgroundFile, cacheFile;
    public MutableLiveData errorMessage = new MutableLiveData();
    public MutableLiveData waveform = new MutableLiveData();
    public MutableLiveData duration = new MutableLiveData();
    public MutableLiveData<File> position = new MutableLiveData<>();
    public MutableLiveData<File> selectedTrack = new MutableLiveData<>();
    public MutableLiveData volume = new MutableLiveData();
    public MutableLiveData exportStatus = new MutableLiveData();
    public MutableLiveData saveResult = new MutableLiveData();
    /**
     * The movie's video track, played muted beside the audio in the editor.
     */
    public MutableLiveData<File> previewFile = new MutableLiveData<>();
    /**
     * The movie's own audio track, as demuxed.
     */
    public MutableLiveData<File> sourceAudio = new MutableLiveData<>();
    /**
     * Which editing options the audio view lists: 0 all, 1 add only, 3 original and add.
     */
    public MutableLiveData<Integer> optionsMode = new MutableLiveData<>();

    private OverDubbingService service;
    private boolean bound;

    /**
     * Maps service events onto playbackState codes: started posts 1, saved posts 3 and cancelled
     * posts 5. An error instead stops the service and posts its code to progress.
     */
    private final OverDubbingService.RecordingListener recordingListener = new OverDubbingService.RecordingListener() {

        @Override
        public void onStarted() {
            BraveVelViewModel.this.onRecordingStarted();
        }

        @Override
        public void onCancelled() {
            BraveVelViewModel.this.onPlaybackStopped();
        }

        @Override
        public void onSaved() {
            BraveVelViewModel.this.onRecordingStopped();
        }

        @Override
        public void onError(int error) {

            BraveVelViewModel.this.onRecordingProgress(error);
        }
    };
    public BraveVelViewModel(Application application) {
        super(application);
    }
    private void onRecordingProgress(int error) {
        MovieSoundUtils.setMovieSoundSessionState(0);
        service.stopService();
        this.progress.postValue(error);
    }

    private void onPlaybackStopped() {
        MovieSoundUtils.setMovieSoundSessionState(0);
        playbackState.postValue(5);
    }

    private void onRecordingStarted() {
        MovieSoundUtils.setMovieSoundSessionState(1);
        playbackState.postValue(1);
    }

    private void onRecordingStopped() {
        MovieSoundUtils.setMovieSoundSessionState(0);
        playbackState.postValue(3);
    }

    /**
     * Hands a demuxed movie to the editor: its video goes to the preview, and its audio becomes
     * the original and the current track of the session.
     */
    public void loadMovie(File video, File audio) {
        // mixedFile is cleared so that the session starts from the new audio with no mixed result.
        cacheFile = video;
        voiceFile = audio;
        AudioSession.getInstance().vocalFile = audio;
        AudioSession.getInstance().mixedFile = null;
        // postValue allows the call from a background thread; position also receives the audio, so
        // the current track starts as the original.
        previewFile.postValue(video);
        sourceAudio.postValue(audio);
        position.postValue(audio);
    }

    public void bindService3(){
        Intent intent = new Intent(getApplication(), OverDubbingService.class);
        // bound is set only when bindService reports success, so unbindService3 unbinds only a
        // connection that was actually requested.
        if (getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            bound = true;
        }
    }

    public boolean isValidFile(File newVoiceFile, String newBackgroundFileName) {
        return FileValidator.getInstance().validate(newVoiceFile,newBackgroundFileName);
    }

    public void clearCache() {
        getApplication().getCacheDir().delete();
    }

    public SharedPreferences getPreferences() {
        return getApplication().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
    }

    public void stopRecording() {
        // service stays null until onServiceConnected, so without a binding only the session state
        // and progress are updated.
        if (service != null) {
            service.stopService();
        }
        MovieSoundUtils.setMovieSoundSessionState(0);
        // progress receives 1 here; it is the same LiveData the error callback posts error codes
        // to.
        progress.postValue(1);
    }

    public void startRecording() {
        Intent intent = new Intent(getApplication(), OverDubbingService.class);
        intent.setAction("ACTION_START_RECORDING_SERVICE");
        // Starts the service through its action string; listener callbacks arrive only if the
        // service is also bound, because setListener is called on connection.
        ContextCompat.startForegroundService(getApplication(), intent);
    }

    public void pauseRecording() {
        // Without a connected service nothing happens, not even the session state reset that
        // stopRecording performs.
        if (service == null) return;
        service.stopRecording();
        this.service.stopService();
        MovieSoundUtils.setMovieSoundSessionState(0);
    }

    public void unbindService3(){
        if (bound) {
            getApplication().unbindService(serviceConnection);
            bound = false;
        }
    }


        private final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast expects the binder to be OverDubbingService.LocalBinder, as returned by
                // an in-process service.
                BraveVelViewModel.this.service = ((OverDubbingService.LocalBinder) service).getService();
                BraveVelViewModel.this.service.setListener(recordingListener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the reference so stopRecording and pauseRecording take their null paths;
                // bound stays true, so unbindService3 still unbinds.
                BraveVelViewModel.this.service = null;
            }
            @Override public void onBindingDied(ComponentName name) {}

        };
}
