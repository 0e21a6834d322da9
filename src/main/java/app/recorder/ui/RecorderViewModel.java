/*
 * Binds to MediaRecorderService and, once connected, registers a listener whose callbacks each set
 * a number in NarratorUtils session state and post a code to LiveData. The public methods forward
 * user actions to the bound service and do nothing while recorderService is null. The one
 * exception is toggleRecording, which starts the service as a foreground service when the session
 * state is 0. bindRecorderService has to run, and the connection has to arrive, before the
 * forwarding methods have any effect.
 */
package app.recorder.ui;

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

import com.RK.voiceover.audioNarrator.service.MediaRecorderService;

import app.voiceover.AppConstants;
import app.voiceover.AudioSessionState;
import app.voiceover.AudioSession;

import com.RK.voiceover.audioNarrator.utils.NarratorUtils;

/**
 * Keeps the recorder UI in step with MediaRecorderService: service callbacks update the shared
 * NarratorUtils state and post codes to the v_2 fields.
 */
public class RecorderViewModel extends AndroidViewModel {

    /**
     * Codes posted here, by callback: onStarted 1, onPaused 2, onStopped 3, onResumed 4, onClosed
     * 5.
     */
    public MutableLiveData<Integer> recordingState = new MutableLiveData<>();
    /**
     * Receives the value passed to onError, and 1 from stopRecording.
     */
    public MutableLiveData<Integer> amplitude = new MutableLiveData<>();
    /**
     * Receives the vocalFile reference after onStopped.
     */
    public MutableLiveData elapsedTime = new MutableLiveData();
    public MutableLiveData timerText = new MutableLiveData();

    /**
     * Set only between onServiceConnected and onServiceDisconnected; null at any other time, which
     * is why each forwarding method checks it.
     */
    private MediaRecorderService recorderService;
    /**
     * True only after bindService returned true, so unbindRecorderService never unbinds a
     * connection that failed.
     */
    private boolean isBound;

    public RecorderViewModel(Application application) {
        super(application);
    }

    /**
     * Sets session state 0 so the next toggleRecording starts the service again. It also points
     * vocalFile and currentTrack at the preview file. postValue lets this run on the service's
     * callback thread.
     */
    private void onRecordingReady() {
        timerText.postValue("00:00");
        NarratorUtils.setNarratorSessionState(0);
        AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
        AudioSession.getInstance().currentTrack = AudioSessionState.getInstance().previewFile;
        elapsedTime.postValue(AudioSession.getInstance().vocalFile);
        recordingState.postValue(3);
    }

    /**
     * Reached from onError; it also stops the service's foreground mode before posting the value.
     */
    private void onProgress(int progress) {
        NarratorUtils.setNarratorSessionState(0);
        recorderService.stopForegroundService();
        amplitude.postValue(progress);
    }

    private void onRecordingStopped() {
        NarratorUtils.setNarratorSessionState(2);
        recordingState.postValue(2);
    }

    private void onRecordingPaused() {
        NarratorUtils.setNarratorSessionState(1);
        recordingState.postValue(4);
    }

    private void onRecordingStarted() {
        NarratorUtils.setNarratorSessionState(1);
        recordingState.postValue(1);
    }

    /**
     * Kept in a field so that the same instance is both registered on connect and cleared on
     * disconnect.
     */
    private final MediaRecorderService.MediaRecorderListener serviceCallback = new MediaRecorderService.MediaRecorderListener() {
        @Override
        public void onStarted() {
            RecorderViewModel.this.onRecordingStarted();
        }

        @Override
        public void onClosed() {
            RecorderViewModel.this.onRecordingFinished();
        }

        @Override
        public void onStopped() {
            RecorderViewModel.this.onRecordingReady();
        }

        @Override
        public void onError(int progress) {
            RecorderViewModel.this.onProgress(progress);
        }

        @Override
        public void onPaused() {
            RecorderViewModel.this.onRecordingStopped();
        }

        @Override
        public void onResumed() {
            RecorderViewModel.this.onRecordingPaused();
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service returns its RecordingBinder; any other binder would
            // throw ClassCastException.
            recorderService = ((MediaRecorderService.RecordingBinder) iBinder).getService();
            recorderService.setListener(serviceCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (recorderService != null) {
                // Clearing the listener stops the service from calling back into this view model
                // after the connection is gone.
                recorderService.setListener(null);
            }
            recorderService = null;
        }

        // Binding death changes neither recorderService nor isBound.
        @Override
        public void onBindingDied(ComponentName name) {

        }
    };

    public void bindRecorderService() {
        Intent service = new Intent(getApplication(), MediaRecorderService.class);
        // The connection arrives asynchronously through serviceConnection, so recorderService
        // stays null for a while after this returns true.
        if (getApplication().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE)) {
            isBound = true;
        }
    }

    /**
     * Forwards to the service's deleteRecording.
     */
    public void pauseRecording() {
        if (recorderService != null) {
            recorderService.deleteRecording();
        }
    }

    public SharedPreferences getPreferences() {
        return getApplication().getSharedPreferences(AppConstants.preferenceName, 0);
    }

    public void resumeRecording() {
        if (recorderService == null) {
            return;
        }
        // Forwards to the service's pauseRecording.
        recorderService.pauseRecording();
    }

    public void stopRecording() {
        if (recorderService != null) {
            recorderService.deleteRecording();
            recorderService.stopForegroundService();
        }
        // Posted even when no service is connected.
        amplitude.postValue(1);
    }

    /**
     * State 0 starts the foreground service with the start action, state 2 calls resumeRecording
     * on a connected service, and any other state, such as 1, does nothing.
     */
    public void toggleRecording() {
        int state = NarratorUtils.getNarratorSessionState();
        if (state != 0) {
            if (state == 2) {
                if (recorderService == null) {
                    return;
                }
                recorderService.resumeRecording();
            }
            return;
        }
        Intent intent = new Intent(getApplication(), MediaRecorderService.class);
        intent.setAction("ACTION_START_RECORDING_SERVICE");
        ContextCompat.startForegroundService(getApplication(), intent);
    }

    /**
     * Resets the session state and the file references but posts nothing to the LiveData fields.
     */
    public void discardRecording() {
        if (recorderService == null) {
            return;
        }
        recorderService.stopRecording();
        recorderService.stopForegroundService();
        AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
        AudioSession.getInstance().currentTrack = AudioSessionState.getInstance().previewFile;
        NarratorUtils.setNarratorSessionState(0);
    }

    public void unbindRecorderService() {
        if (isBound) {
            getApplication().unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Public, and also reached through the onClosed callback.
     */
    public void onRecordingFinished() {
        NarratorUtils.setNarratorSessionState(0);
        recordingState.postValue(5);
        timerText.postValue("00:00");
    }
}
