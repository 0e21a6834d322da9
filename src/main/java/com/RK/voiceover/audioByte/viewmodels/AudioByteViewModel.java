/*
 * Bridges the UI and AudioByteService: startAudioRecording launches the service by intent, and
 * bindRecordingService connects a ServiceConnection that stores the service instance and registers
 * a recorder listener on it. The service's listener callbacks update the shared session state
 * through AudioByteUtils. They also post status codes, error codes and the recorded file into the
 * public LiveData fields that views observe. stopAudioRecording does nothing until a binding has
 * delivered the service, so binding must come first, and unBindRecordingService undoes a
 * successful bind once.
 */
package com.RK.voiceover.audioByte.viewmodels;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.audioByte.service.AudioByteService;
import com.RK.voiceover.audioByte.utils.AudioByteUtils;

import java.io.File;

public class AudioByteViewModel extends AndroidViewModel {

    private static final String TAG = "AudioByte";

    //ServiceBooleans
    private boolean mIsServiceConnect;
    /**
     * Set only when bindService returned true, so unbinding happens at most once per successful
     * bind and never after a failed one.
     */
    private boolean mShouldUnbind;

    //Services
    private AudioByteService mAudioByteService;

    //Audio states
    public MutableLiveData<Integer> mAudioRecorderStatus = new MutableLiveData<>();
    /**
     * Receives error types forwarded from the service, and the value 1 from resetRecordingService.
     */
    public MutableLiveData<Integer> mAudioRecorderError = new MutableLiveData<>();
    /**
     * Carries the recorder output file after a stop; it is the same file assigned as editor input.
     */
    public MutableLiveData<File> mAudioInput = new MutableLiveData<>();

    public AudioByteViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Handed to the service in onServiceConnected; each callback delegates to a private method
     * that sets the session state and then posts with postValue, which may be called from a
     * background thread and delivers on the main thread.
     */
    private final AudioByteService.IAudioByteRecorderListener mAudioByteRecorderListener = new AudioByteService.IAudioByteRecorderListener() {

        @Override
        public void onAudioRecorderStart() {
            updateRecorderStateOnStart();
        }

        @Override
        public void onAudioRecorderStop() {
            updateRecorderStateOnStop();
        }

        @Override
        public void onAudioRecorderReset() {
            updateRecorderStateOnReset();
        }

        @Override
        public void onAudioRecorderError(int errorType) {
            handleAudioRecordingError(errorType);
        }
    };

    /**
     * Reports REC_ERROR while no service is bound, otherwise asks the service.
     */
    private WavAudioRecorder.State getRecorderState() {
        if (mAudioByteService == null)
            return WavAudioRecorder.State.REC_ERROR;
        else
            return mAudioByteService.getRecorderState();
    }

    public void startAudioRecording() {
        // Starts only when the session state is 0, the value that every stop, reset and error path
        // restores; otherwise the call does nothing.
        if (AudioByteUtils.getAudioByteSessionState() == 0) {
            Intent startRecording = new Intent(getApplication(), AudioByteService.class);
            startRecording.setAction("ACTION_START_RECORDING_SERVICE");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ContextCompat.startForegroundService(getApplication(), startRecording); //startForegroundService was introduced in API level 26; but ContextCompat starts a background service if used in API level < 26
            else
                getApplication().startService(startRecording);
        }
    }

    /**
     * Stops recording, then the foreground service, then restores session state 0 so a later
     * startAudioRecording is accepted.
     */
    public void stopAudioRecording() {
        if (mAudioByteService == null)
            return;
        mAudioByteService.stopAudioRecording();
        //Immediately close foreground service
        mAudioByteService.stopForegroundService();
        AudioByteUtils.setAudioByteSessionState(0);
    }

    /**
     * Restores session state 0 even when no service is bound, and posts 1 to the error LiveData
     * for observers.
     */
    public void resetRecordingService() {
        if (mAudioByteService != null)
            mAudioByteService.stopForegroundService();
        AudioByteUtils.setAudioByteSessionState(0);
        mAudioRecorderError.postValue(1);
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //we've bound to AudioByteService, cast the IBinder and get the service instance
            AudioByteService.AudioByteServiceBinder binder = (AudioByteService.AudioByteServiceBinder) service;
            // The cast holds only for the binder that AudioByteService returns; the listener is
            // registered right away so recorder callbacks reach this view model.
            mAudioByteService = binder.getService();
            mAudioByteService.setAudioByteRecorderListener(mAudioByteRecorderListener);
            mIsServiceConnect = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if(mAudioByteService != null)
                mIsServiceConnect = false;
            // Clearing the reference sends getRecorderState and stopAudioRecording down their null
            // paths until a new connection arrives.
            mAudioByteService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            mIsServiceConnect = false;
        }
    };

    public void bindRecordingService() {
        //bind listener to the Service
        Intent intent = new Intent(getApplication(), AudioByteService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later, so
        // mAudioByteService stays null until then.
        if (getApplication().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE))
            mShouldUnbind = true;
    }

    public void unBindRecordingService() {
        if (mShouldUnbind) {
            // Release information about the Service's state.
            getApplication().unbindService(mServiceConnection);
            mShouldUnbind = false;
        }
    }

    private void handleAudioRecordingError(int errorType) {
        //restore audio-byte service state
        AudioByteUtils.setAudioByteSessionState(0);
        // Every error type is forwarded unchanged to mAudioRecorderError, since the switch has
        // only a default branch.
        mAudioByteService.stopForegroundService();
        switch (errorType) {
            default:
                mAudioRecorderError.postValue(errorType);
                break;
        }
    }

    private void updateRecorderStateOnStart() {
        //mark audio-byte session busy
        AudioByteUtils.setAudioByteSessionState(1);
        mAudioRecorderStatus.postValue(1);
    }

    private void updateRecorderStateOnReset() {
        //restore audio-byte session state
        AudioByteUtils.setAudioByteSessionState(0);
        mAudioRecorderStatus.postValue(5);
    }

    private void updateRecorderStateOnStop() {
        //reset audio-byte session state
        AudioByteUtils.setAudioByteSessionState(0);
        // After status 3 is posted, the recorder output file from AudioRecorderSettings becomes
        // the editor input and is posted to mAudioInput.
        mAudioRecorderStatus.postValue(3);

        //import audio file into the editor
        EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
        mAudioInput.postValue(EditorSettings.getInstance().mEditorInput);
    }

    public SharedPreferences getSharedPreferences(){
        // Private preferences file named by VoiceOverConstants.SHARED_PREF_NAME.
        return getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

}
