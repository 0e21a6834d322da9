/*
 * Connects the UI to the AudioByteService recorder. startRecordingService launches it as a
 * foreground service when SharedValue reads 0, and bindRecordingService binds to it. Once the
 * connection is up, the service's start, save, cancel and error events reach listener. listener
 * keeps SharedValue in step with whether a recording runs and posts numeric codes into statusText
 * and recordingState for observers. onRecordingStopped does nothing until the connection has
 * supplied service, so binding has to come first, and unbindRecordingService undoes only a bind
 * that succeeded.
 */
package app.recorder2;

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

import app.service.BaseRecorderService;
import com.RK.voiceover.audioByte.service.AudioByteService;
import app.state2.SharedValue;
import app.voiceover.AppConstants;

public class RecorderViewModel extends AndroidViewModel {

    /**
     * Carries numeric event codes rather than text, so observers map each code to what they show.
     */
    public MutableLiveData<Integer> statusText = new MutableLiveData<>();
    public MutableLiveData<Integer> recordingState = new MutableLiveData<>();
    public MutableLiveData errorMessage = new MutableLiveData();
    /**
     * True only between a bindService call that returned true and the matching unbind, so
     * unbindRecordingService never unbinds a connection that was not made.
     */
    private boolean bound;
    private boolean available;
    /**
     * The bound Audio Bytes recorder, null until onServiceConnected.
     */
    private BaseRecorderService service;
    /**
     * statusText: 1 started, 3 saved, 5 cancelled; recordingState: the error codes -1 to -4.
     * SharedValue is 1 while a recording runs.
     */
    private final BaseRecorderService.Callback listener = new BaseRecorderService.Callback() {
        @Override
        public void onRecordingStarted() {
            // postValue hands the update to the main thread, so these callbacks work whichever
            // thread the service calls them on.
            SharedValue.setValue(1);
            statusText.postValue(1);
        }

        @Override
        public void onRecordingCancelled() {
            SharedValue.setValue(0);
            statusText.postValue(5);
        }

        @Override
        public void onRecordingSaved() {
            SharedValue.setValue(0);
            statusText.postValue(3);
        }

        @Override
        public void onRecordingError(int errorCode) {
            SharedValue.setValue(0);
            // service is non-null here, because listener is registered on the service only after
            // service has been assigned in onServiceConnected.
            service.stopForegroundService();
            recordingState.postValue(errorCode);
        }
    };

    public RecorderViewModel(Application a) {
        super(a);
    }

    public SharedPreferences getPreferences() {
        // Private-mode preferences under the shared name from AppConstants, so every caller of
        // this method reads and writes the same store.
        return  getApplication().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Clears the running flag so that startRecordingService can start the service again, and
     * overwrites any error code in recordingState with 1.
     */
    public void resetState() {
        SharedValue.setValue(0);
        recordingState.postValue(1);
    }

    /**
     * Stops the recording; the service reports it saved, or too short, through listener.
     */
    public void onRecordingStopped() {
        if (service != null) {
            service.stopRecording();
            service.stopForegroundService();
        }
    }

    public void startRecordingService() {
        // A value of 1 means a recording is already running, and in that case no second start
        // intent is sent.
        if (SharedValue.getValue() == 0) {
            Intent recorder = new Intent(getApplication(), AudioByteService.class);
            recorder.setAction("ACTION_START_RECORDING_SERVICE");
            // ContextCompat uses startForegroundService on newer Android versions and startService
            // on older ones.
            ContextCompat.startForegroundService(getApplication(), recorder);
        }
    }

    public void bindRecordingService() {
        Intent intent = new Intent(getApplication(), AudioByteService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. When bindService returns
        // false, bound stays false and no callbacks will arrive.
        if (getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            bound = true;
        }
    }

    public void unbindRecordingService() {
        if (bound) {
            getApplication().unbindService(serviceConnection);
            bound = false;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only while the service hands back its in-process LocalBinder; any
            // other binder throws ClassCastException.
            BaseRecorderService.LocalBinder recorderService = (BaseRecorderService.LocalBinder) binder;
            // From here on the service reports its recording events to listener.
            service = recorderService.getService();
            service.setRecordingListener(listener);
            available = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Only the availability flag is cleared; the service reference and its listener
            // registration are left as they were.
            available = false;
        }
    };

}
