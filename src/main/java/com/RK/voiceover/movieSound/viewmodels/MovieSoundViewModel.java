/*
 * Drives a bound audio recorder service for a movie-sound screen and turns its callbacks into
 * LiveData values the UI observes. The UI binds with bindRecordingService, whose connection stores
 * the service and registers the listener. The start, pause, stop and delete calls then forward to
 * that service, and most of them do nothing until it is bound. Service callbacks update a session
 * state held by MovieSoundUtils and post integer status or error codes. startAudioRecording reads
 * that same session state to choose between resuming and launching the service, so the two stay in
 * step only while callbacks keep arriving.
 */
package com.RK.voiceover.movieSound.viewmodels;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.audioRecorder.AudioRecorderService;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import com.RK.voiceover.movieSound.utils.MovieSoundUtils;

import java.io.File;

public class MovieSoundViewModel extends AndroidViewModel {

    private static final String TAG = "MovieSoundViewModel";

    public MutableLiveData<String> mCoverURL = new MutableLiveData<>();
    public MutableLiveData<String> mCoverCameraInput = new MutableLiveData<>();

    /**
     * Status codes posted by the listener: 1 after start, 2 after pause, 3 after stop, 4 after
     * resume, 5 after reset and 6 after a delete or delete confirmation.
     */
    public MutableLiveData<Integer> mAudioRecorderStatus = new MutableLiveData<>();
    /**
     * Carries the error code passed by the service, or 1 when resetRecordingService runs.
     */
    public MutableLiveData<Integer> mAudioRecorderError = new MutableLiveData<>();

    public MutableLiveData<String> mEditorAudioImported = new MutableLiveData<>();
    /**
     * Posted with the recorder's output file when the stop callback arrives, after it has been
     * copied into EditorSettings.
     */
    public MutableLiveData<File> mEditorAudioInput = new MutableLiveData<>();
    public MutableLiveData<File> mEditorVideoInput = new MutableLiveData<>();
    public MutableLiveData<File> mVidMicMovieReady = new MutableLiveData<>();
    public MutableLiveData<File> mMovieInput = new MutableLiveData<>();


    public MutableLiveData<Integer> mBraveVelOperation = new MutableLiveData<>();

    /**
     * Set only by the service connection and cleared on disconnect, so null means not yet bound or
     * bound no longer; the public methods check it before forwarding.
     */
    private AudioRecorderService mAudioRecorderService;
    /**
     * True only while a bindService call has succeeded and not been undone, so
     * unBindRecordingService never unbinds a connection that was not made.
     */
    private boolean mShouldUnbind;


    public MovieSoundViewModel(Application application) {
        super(application);



    }


    /**
     * Reports REC_ERROR when no service is bound, so callers always get a state value.
     */
    private WavAudioRecorder.State getRecorderState(){
        if (mAudioRecorderService == null){
            return WavAudioRecorder.State.REC_ERROR;
        }
        return mAudioRecorderService.getRecorderState();
    }

    /**
     * Branches on the session state, not on the service: state 2 (set on pause) resumes the bound
     * service, state 0 (set on reset or error) starts the service with an intent, and any other
     * state, such as 1 while recording or 3 after a stop, does nothing. For example, pausing sets
     * state 2, so the next call resumes instead of starting anew.
     */
    public void startAudioRecording(int RECORDER_TYPE){

        int state = MovieSoundUtils.getMovieSoundSessionState();

        switch(state){
            case 2:

                if (mAudioRecorderService == null){
                    return;
                }
                Log.e(TAG, "ViewModel resumeAudioRecording");
                mAudioRecorderService.resumeAudioRecording();
                break;

            case 0:

                Log.e(TAG, "ViewModel startRecording");
                Intent intent = new Intent(getApplication(), AudioRecorderService.class);
                // The recorder type is passed through a static setting rather than as an intent
                // extra.
                AudioRecorderSettings.WAV_RECORDER_TYPE = RECORDER_TYPE;
                intent.setAction("ACTION_START_RECORDING_SERVICE");
                // ContextCompat.startForegroundService falls back to startService before API 26,
                // so below Oreo both branches start the service the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ContextCompat.startForegroundService(getApplication(), intent);
                }else{
                    getApplication().startService(intent);
                }
                break;
        }
    }

    public void stopAudioRecording(){

        if (mAudioRecorderService == null){
            return;
        }

        // The output file is copied into the editor settings right away here; the stop callback
        // copies it again and also posts it.
        mAudioRecorderService.stopAudioRecording();
        mAudioRecorderService.stopForegroundService();
        EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;

    }

    public void deleteAudioRecording(){
        if (mAudioRecorderService != null) {
            mAudioRecorderService.deleteAudioRecording();
        }
    }

    public void resetRecordingService(){

        if (mAudioRecorderService != null) {
            mAudioRecorderService.deleteAudioRecording();
            mAudioRecorderService.stopForegroundService();
        }
        // Posted even when no service is bound, so observers hear of every reset.
        mAudioRecorderError.postValue(1);
    }


    public void bindRecordingService(){
        Intent intent = new Intent(getApplication(), AudioRecorderService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the instance arrives later in
        // onServiceConnected, so the service field stays null until then.
        if (getApplication().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mShouldUnbind = true;
        }
    }



    public void unBindRecordingService() {

        // Clearing the flag after unbinding makes a second call do nothing, since unbinding an
        // unregistered connection throws IllegalArgumentException.
        if (mShouldUnbind && getApplication() != null) {
            getApplication().unbindService(mServiceConnection);
            mShouldUnbind = false;
        }
    }


    public void pauseAudioRecording(){

        if (mAudioRecorderService == null){
            return;
        }

        // An already paused recorder is not asked to pause again.
        if (getRecorderState() == WavAudioRecorder.State.REC_PAUSED){
            return;
        }
        mAudioRecorderService.pauseAudioRecording();

    }


    /**
     * postValue is accepted from any thread, so these callbacks do not depend on which thread the
     * service calls them on.
     */
    private final AudioRecorderService.IAudioRecorderListener mAudioRecorderListener =
            new AudioRecorderService.IAudioRecorderListener() {
                @Override
                public void onAudioRecorderStart() {

                    Log.e(TAG, "onAudioRecorderStart");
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
                public void onAudioRecorderPause() {

                    updateRecorderStateOnPause();
                }

                @Override
                public void onAudioRecorderResume() {

                    updateRecorderStateOnResume();
                }

                // Deletes and delete confirmations both post status 6, so observers cannot tell
                // them apart.
                @Override
                public void onAudioRecordingDelete() {
                    mAudioRecorderStatus.postValue(6);
                }

                @Override
                public void onAudioRecorderError(int errorCode) {

                    handleAudioRecordingError(errorCode);

                }

                @Override
                public void onDeleteConfirmation() {
                        mAudioRecorderStatus.postValue(6);
                }


                @Override
                public void onAudioPlayerStart() {

                }

                @Override
                public void onAudioPlayerStop() {

                }

                @Override
                public void onLantaZoRecorderStop() {

                }


            };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The listener is registered right after the cast, so callbacks reach this view model
            // as soon as the service is known.
            AudioRecorderService.AudioRecordServiceBinder binder =
                    (AudioRecorderService.AudioRecordServiceBinder) service;
            mAudioRecorderService = binder.getService();

            mAudioRecorderService.setAudioRecorderListener(mAudioRecorderListener);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // The listener is detached before the reference is dropped, so the service keeps no
            // link back to this view model.
            if (mAudioRecorderService != null) {
                mAudioRecorderService.setAudioRecorderListener(null);
            }
            mAudioRecorderService = null;

        }

        @Override
        public void onBindingDied(ComponentName name) {
        }
    };


    /**
     * Resetting the session state to 0 makes the next startAudioRecording launch the service
     * again; foreground status is then dropped and the code forwarded.
     */
    private void handleAudioRecordingError(int errorCode){

        MovieSoundUtils.setMovieSoundSessionState(0);
        mAudioRecorderService.stopForegroundService();
        mAudioRecorderError.postValue(errorCode);
    }

    private void updateRecorderStateOnStart(){

        MovieSoundUtils.setMovieSoundSessionState(1);
        mAudioRecorderStatus.postValue(1);
    }

    private void updateRecorderStateOnPause(){

        MovieSoundUtils.setMovieSoundSessionState(2);
        mAudioRecorderStatus.postValue(2);
    }

    private void updateRecorderStateOnResume(){

        MovieSoundUtils.setMovieSoundSessionState(1);
        mAudioRecorderStatus.postValue(4);
    }

    public void updateRecorderStateOnReset(){

        MovieSoundUtils.setMovieSoundSessionState(0);
        mAudioRecorderStatus.postValue(5);
    }

    private void updateRecorderStateOnStop(){

        // State 3 makes startAudioRecording ignore further calls until a reset or an error returns
        // the state to 0.
        MovieSoundUtils.setMovieSoundSessionState(3);
        mAudioRecorderStatus.postValue(3);
        EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
        mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorInput);
    }


    public SharedPreferences getSharedPreferences(){
        return getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean checkMovieFileExist(File fileName , String date){
        return CoverMovieUtils.getInstance().checkMovieFileExist(fileName, date);
    }

    private void clearCachedAudio(){
        // The whole app cache directory is handed to deleteDir.
        File cacheDir = getApplication().getCacheDir();
        if (cacheDir != null && cacheDir.isDirectory()) {
            deleteDir(cacheDir);
        }
    }

    // Deletes the .wav entries of dir, then tries to delete dir itself.
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                // Only names ending in .wav are passed to the recursive call, which deletes a
                // plain file outright; the first failure stops the walk and returns false.
                if (child.endsWith(".wav")) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        // File.delete fails on a non-empty directory, so a directory still holding other files
        // stays in place and false is returned.
        if (dir != null) {
            return dir.delete();
        }
        return false;
    }


}
