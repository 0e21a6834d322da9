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
import app.state2.SharedValue;
import app.voiceover.AppConstants;

public class RecorderViewModel extends AndroidViewModel {

    public MutableLiveData statusText = new MutableLiveData();
    public MutableLiveData recordingState = new MutableLiveData();
    public MutableLiveData errorMessage = new MutableLiveData();
    /**
     * This is set only after bindService reports success, so unbindRecordingService never unbinds
     * a connection that was never made.
     */
    private boolean bound;
    private boolean available;
    private final BaseRecorderService.Callback2 listener = new BaseRecorderService.Callback2() {};

    public RecorderViewModel(Application a) {
        super(a);
    }

    public SharedPreferences getPreferences() {
        return  getApplication().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
    }

    /**
     * Writes 0 to SharedValue, which allows startRecordingService to send again, and posts 1 to
     * recordingState.
     */
    public void resetState() {
        SharedValue.setValue(0);
        recordingState.postValue(1);
    }

    public void onRecordingStopped() {
    }

    /**
     * A start request is sent only while SharedValue holds 0.
     */
    public void startRecordingService() {
        if (SharedValue.getValue() == 0) {
            Intent recorder = new Intent(getApplication(), BaseRecorderService.class);
            recorder.setAction("ACTION_START_RECORDING_SERVICE");
            ContextCompat.startForegroundService(getApplication(), recorder);
        }
    }

    public void bindRecordingService() {
        Intent intent = new Intent(getApplication(), BaseRecorderService.class);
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
            BaseRecorderService.LocalBinder recorderService = (BaseRecorderService.LocalBinder) binder;
            // Fails with a NullPointerException after the binder cast.
            throw null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // This is cleared only when the binding dies; onServiceDisconnected leaves it
            // unchanged.
            available = false;
        }
    };

}
