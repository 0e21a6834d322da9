/*
 * Connects the UI to a bound recording service and reports its events through LiveData.
 * startAudioRecording launches the service, and bindRecordingService attaches mServiceConnection.
 * Once connected, the service gets a listener whose callbacks set the session flag in
 * SymphonyUtils and post status codes (1 start, 3 stop, 5 reset), error codes or the recorded
 * file. The service reference is null until onServiceConnected and again after
 * onServiceDisconnected, so stopAudioRecording only acts after a bind has connected. postValue
 * lets the callbacks publish from any thread.
 */
package com.RK.voiceover.symphony.viewmodels;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.symphony.service.SymphonyService;
import com.RK.voiceover.symphony.utils.SymphonyUtils;

import java.io.File;

public class SymphonyViewModel extends AndroidViewModel {

    private final static String TAG = "SymphonyViewModel";
    /**
     * Receives 1 on start, 3 on stop and 5 on reset from the listener callbacks.
     */
    public MutableLiveData<Integer> mAudioRecorderStatus;
    /**
     * Receives the service's error code, or 1 from resetRecordingService.
     */
    public MutableLiveData<Integer> mAudioRecorderError;
    /**
     * Receives the recorder's output file after each stop, the same file stored as the editor
     * input.
     */
    public MutableLiveData<File> mAudioInput;
    public MutableLiveData<File> mAudioImportDone;
    /**
     * Receives null from stopAudioRecording as an end marker.
     */
    public MutableLiveData<File> mSelvodorDone;
    /**
     * Set only when bindService returned true, so unbindService is never called for a connection
     * that was not registered, which would throw IllegalArgumentException.
     */
    private boolean mShouldUnbind;
    private SymphonyService mSymphonyService;
    /**
     * Written by the connection callbacks: true on connect, false when the binding dies or
     * disconnects.
     */
    private boolean mIsServiceConnect;

    public SymphonyViewModel(Application application) {
        super(application);

        mAudioRecorderStatus = new MutableLiveData<>();
        mAudioRecorderError = new MutableLiveData<>();
        mAudioInput = new MutableLiveData<>();
        mAudioImportDone = new MutableLiveData<>();
        mSelvodorDone = new MutableLiveData<>();
    }

    /**
     * Returns REC_ERROR while no service is bound instead of dereferencing null.
     */
    private WavAudioRecorder.State getRecorderState() {
        if (mSymphonyService == null) {
            return WavAudioRecorder.State.REC_ERROR;
        }
        return mSymphonyService.getRecorderState();
    }

    /**
     * Starts only when the selvodor session flag is 0, so repeated calls during a session do
     * nothing. In this class the flag becomes 1 only through onAudioRecorderStart.
     */
    public void startAudioRecording() {
        if (SymphonyUtils.getSymphonySelvodorSessionState() == 0) {
            Intent recordingServiceIntent = new Intent(getApplication(), SymphonyService.class);
            recordingServiceIntent.setAction("ACTION_START_RECORDING_SERVICE");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ContextCompat.startForegroundService(getApplication(), recordingServiceIntent);
            } else {
                getApplication().startService(recordingServiceIntent);
            }
        }
    }

    /**
     * Does nothing until the service is connected. Posting null to mSelvodorDone tells observers
     * the selvodor ended. The flag is cleared last, which allows startAudioRecording again.
     */
    public void stopAudioRecording() {
        if (mSymphonyService == null) {
            return;
        }

        mSymphonyService.stopAudioRecording();
        mSymphonyService.stopForegroundService();
        mSelvodorDone.postValue(null);
        SymphonyUtils.setSymphonySelvodorSessionState(0);
    }

    /**
     * Clears the session flag and posts error 1 even when no service is bound, so observers always
     * see the reset.
     */
    public void resetRecordingService() {
        if (mSymphonyService != null) {
            mSymphonyService.stopForegroundService();
        }
        SymphonyUtils.setSymphonySelvodorSessionState(0);
        mAudioRecorderError.postValue(1);
    }

    public void bindRecordingService() {
        Intent intent = new Intent(getApplication(), SymphonyService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        if (getApplication().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mShouldUnbind = true;
        }
    }

    public void unBindRecordingService() {
        if (mShouldUnbind) {
            getApplication().unbindService(mServiceConnection);
            mShouldUnbind = false;
        }
    }

    /**
     * Clears the session flag before stopping, so a later startAudioRecording is not blocked by
     * the failed session.
     */
    private void handleAudioRecordingError(int errorCode) {
        SymphonyUtils.setSymphonySelvodorSessionState(0);
        mSymphonyService.stopForegroundService();
        mAudioRecorderError.postValue(errorCode);
    }

    /**
     * Setting the flag to 1 makes later startAudioRecording calls skip until a stop, reset or
     * error clears it.
     */
    private void updateRecorderStateOnStart() {
        SymphonyUtils.setSymphonySelvodorSessionState(1);
        mAudioRecorderStatus.postValue(1);
    }

    private void updateRecorderStateOnReset() {
        SymphonyUtils.setSymphonySelvodorSessionState(0);
        mAudioRecorderStatus.postValue(5);
    }

    private void updateRecorderStateOnStop() {
        SymphonyUtils.setSymphonySelvodorSessionState(0);
        mAudioRecorderStatus.postValue(3);
        // Copies the recorder's output file into the editor settings, then posts that same file
        // for observers.
        EditorSettings.getInstance().mEditorInput =  AudioRecorderSettings.getInstance().mRecorderOutputFile;
        mAudioInput.postValue(EditorSettings.getInstance().mEditorInput);
    }

    /**
     * Registered on the service in onServiceConnected; each callback delegates to one of the
     * update methods above.
     */
    private final SymphonyService.ISymphonyRecorderListener mSymphonySelvodorListener = new SymphonyService.ISymphonyRecorderListener() {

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
        public void onAudioRecorderError(int errorCode) {
            handleAudioRecordingError(errorCode);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            mIsServiceConnect = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is cast to the service's own binder type to reach the service object
            // directly, and the listener is attached right away so that no callback is missed.
            mSymphonyService = ((SymphonyService.SymphonyServiceBinder) service).getService();
            mSymphonyService.setSymphonyRecorderListener(mSymphonySelvodorListener);
            mIsServiceConnect = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            if (mSymphonyService != null) {
                mIsServiceConnect = false;
            }
            // Dropping the reference turns stopAudioRecording into a no-op until the service
            // connects again.
            mSymphonyService = null;
        }
    };

    public SharedPreferences getSharedPreferences() {
        return getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

}
