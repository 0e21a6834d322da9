/*
 * Connects the UI to a bound LantaZoService that records a vocal track while a backing file plays,
 * and reports recorder and player state through LiveData fields. Callers bind with
 * bindRecordingService, and once onServiceConnected runs, the service sends start, pause, resume,
 * stop, reset, delete and error events to mAudioRecorderListener. Each event updates a session
 * state kept in LantazoUtils, drives a second MediaPlayer for the LantaZoSettings backing file and
 * posts an integer status code. startAudioRecording reads that session state to decide whether to
 * start the service or resume it. A separate MediaPlayer plays back the recording, and a Handler
 * loop publishes its position.
 */
package com.RK.voiceover.lantazo.viewmodels;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.AudioDataReceivedListener;
import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.lantazo.service.LantaZoService;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.lantazo.utils.LantazoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LantazoViewModel extends AndroidViewModel {
    /**
     * Handler() attaches to the looper of the thread that builds the view model, so
     * updateSeekBarTime runs on that thread.
     */
    private final Handler mPlayerProgressHandler = new Handler();
    public static final String TAG = "LantazoViewModel";
    /**
     * Codes posted by the listener: 1 started, 2 paused, 3 stopped, 4 resumed, 5 reset and 6
     * deleted or delete confirmed.
     */
    public MutableLiveData<Integer> mAudioRecorderStatus = new MutableLiveData<>();
    /**
     * Carries error codes passed through onLantaZoError, and 1 from resetRecordingService.
     */
    public MutableLiveData<Integer> mAudioRecorderError = new MutableLiveData<>();
    public MutableLiveData<Integer> mAudioPlayerProgress = new MutableLiveData<>();
    /**
     * 1 means recording playback started and 4 means it stopped and the player was released.
     */
    public MutableLiveData<Integer> mAudioPlayerStatus = new MutableLiveData<>();
    public MutableLiveData<File> mVoiceOverFile = new MutableLiveData<>();
    public MutableLiveData<File> mFileSelectionDone = new MutableLiveData<>();
    public File mLantaZoFile;
    private LantaZoService mLantaZoService;
    /**
     * Static, so one playback player is shared by every instance of this view model.
     */
    private static MediaPlayer mAudioPlayer;
    /**
     * Plays the LantaZoSettings backing file alongside recording. It is created in
     * startLantaZoPlayer and released and nulled in stopLantaZoPlayer.
     */
    private MediaPlayer mLantaZoPlayer;
    /**
     * Set only when bindService accepted the request and cleared on unbind, so unbindService,
     * which throws for a connection that is not bound, is called at most once per bind.
     */
    private boolean mShouldUnbind;
    /**
     * Backing-track position in milliseconds, saved by pauseLantaZoPlayer and restored by
     * resumeLantaZoPlayer.
     */
    private int mResumeFrom;
    private boolean mIsServiceConnect;

    /*
     * Publishes the audio player's position every 10 ms while it is playing.
     * */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            // Reposts itself every 10 ms while playback runs, for example posting 2500 at 2.5 s.
            // Once the player is null or stopped, it drops any pending copy and the loop ends.
            if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                int mCurrentPosition = mAudioPlayer.getCurrentPosition();
                updateAudioPlayerProgress(mCurrentPosition);
                mPlayerProgressHandler.postDelayed(this, 10); // 10 ms
            } else
                mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
        }
    };

    /**
     * Service Connection to the LantaZoService is initialized or terminated.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            mIsServiceConnect = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Casting the binder reaches the service instance directly, and registering the
            // listener is what routes all later service events into this view model.
            mLantaZoService = ((LantaZoService.LantaZoServiceBinder) binder).getService();
            mLantaZoService.setLantaZoListener(mAudioRecorderListener);
            mIsServiceConnect = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is cleared before the reference is dropped, so the service holds no
            // callback into this view model.
            if (mLantaZoService != null) {
                mLantaZoService.setLantaZoListener(null);
                mIsServiceConnect = false;
            }
            mLantaZoService = null;
        }
    };

    /**
     * Is responsible for receiving service updates like recording state changes from the service.
     */
    private final LantaZoService.ILantaZoListener mAudioRecorderListener =
            new LantaZoService.ILantaZoListener() {
                @Override
                public void onLantaZoStart() {
                    updateOnLantazoStart();
                }


                @Override
                public void onLantaZoStop() {
                    updateOnLantazoStop();
                }

                @Override
                public void onLantaZoReset() {
                    updateRecorderStateOnReset();
                }

                @Override
                public void onLantaZoPause() {
                    updateRecorderStateOnPause();
                }

                @Override
                public void onLantaZoResume() {
                    updateRecorderStateOnResume();
                }

                @Override
                public void onAudioPlayerStart() {
                    // startAudioPlayer toggles: if playback is already running, it stops it
                    // instead of restarting.
                    startAudioPlayer();
                    mAudioPlayerStatus.postValue(1);
                }

                @Override
                public void onAudioPlayerStop() {
                    stopAudioPlayer();
                    mAudioPlayerStatus.postValue(4);
                }

                @Override
                public void onLantaZoDelete() {
                    // Stops any playback of the recording and reports 6, the same code
                    // onDeleteConfirmation posts.
                    stopAudioPlayer();
                    mAudioRecorderStatus.postValue(6);
                }

                @Override
                public void onLantaZoError(int error) {
                    handleAudioRecordingError(error);
                }

                @Override
                public void onDeleteConfirmation() {
                    mAudioRecorderStatus.postValue(6);
                }
            };

    public LantazoViewModel(Application application) {
        super(application);
    }

    void setVoiceOverFile(File voiceOverFile) {
        mVoiceOverFile.postValue(voiceOverFile);
    }

    /**
     * Reports REC_ERROR when no service is bound, so callers get a state even before
     * onServiceConnected.
     */
    private WavAudioRecorder.State getRecorderState() {
        if (mLantaZoService == null) {
            return WavAudioRecorder.State.REC_ERROR;
        } else {
            return mLantaZoService.getRecorderState();
        }
    }

    public void setAudioDataListener(AudioDataReceivedListener listener) {
        if (mLantaZoService == null)  return;

        mLantaZoService.setAudioDataListener(listener);
    }

    public void startAudioRecording() {
        // Session state 0 (idle) starts the service with ACTION_START_LANTAZO_SERVICE, and 2
        // (paused) resumes through the bound service. State 1, recording, matches no case and does
        // nothing.
        switch (LantazoUtils.getLantaZoSessionState()) {
            case 0: {
                Intent startIntent = new Intent(getApplication(), LantaZoService.class);
                startIntent.setAction("ACTION_START_LANTAZO_SERVICE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // ContextCompat.startForegroundService uses startForegroundService on
                    // platforms that require it and startService otherwise.
                    ContextCompat.startForegroundService(getApplication(), startIntent);
                } else {
                    getApplication().startService(startIntent);
                }
                break;
            }
            case 2: {
                if (mLantaZoService == null) return;
                mLantaZoService.resumeAudioRecording();
                break;
            }

        }
    }

    public void stopAudioRecording() {
        if (mLantaZoService == null) return;
        mLantaZoService.stopAudioRecording();
        mLantaZoService.stopForegroundService();
        // After stopping, the finished recording becomes the editor's input.
        EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
    }

    public void deleteAudioRecording() {
        if (mLantaZoService != null) {
            mLantaZoService.deleteAudioRecording();
            stopAudioPlayer();
        }
    }

    public void disconnectRecordingService() {
        if (mLantaZoService != null) {
            // Stops recording and leaves the foreground before unbinding. The flag check makes a
            // second call skip unbindService.
            mLantaZoService.stopAudioRecording();
            mLantaZoService.stopForegroundService();
        }

        if (mShouldUnbind) {
            getApplication().unbindService(mServiceConnection);
            mShouldUnbind = false;
        }
    }

    public void resetRecordingService() {
        if (mLantaZoService != null) {
            mLantaZoService.deleteAudioRecording();
            mLantaZoService.stopForegroundService();
        }

        // Error 1 is posted even when no service is bound.
        mAudioRecorderError.postValue(1);
    }

    public void bindRecordingService() {
        Intent intent = new Intent(getApplication(), LantaZoService.class);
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

    public void pauseAudioRecording() {
        if (mLantaZoService == null) return;
        // A second pause request while already paused is ignored.
        if (getRecorderState() == WavAudioRecorder.State.REC_PAUSED) return;

        mLantaZoService.pauseAudioRecording();
    }

    public void startAudioPlayer() {
        if (mLantaZoService == null) return;
        if ((mAudioPlayer != null) && (mAudioPlayer.isPlaying())) {
            stopAudioPlayer();
            return;
        }
        // Playback uses whatever file the service currently reports. Without one, nothing starts.
        File recordingFile = mLantaZoService.getRecordingFile();
        if (recordingFile == null) return;

        // A fresh player is built on each start, and stopAudioPlayer releases the previous one.
        mAudioPlayer = new MediaPlayer();
        try {
            FileInputStream fileStream = new FileInputStream(recordingFile);
            mAudioPlayer.setDataSource(fileStream.getFD());
            mAudioPlayer.prepare();
            mAudioPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }

        // The position read right after start is posted as the first progress value, normally at
        // or near 0.
        int mCurrentPosition = mAudioPlayer.getCurrentPosition();
        mAudioPlayerStatus.postValue(1);
        mAudioPlayerProgress.postValue(mCurrentPosition);

        // On natural completion the player is released and 4 is posted. The progress loop then
        // sees null and stops.
        mAudioPlayer.setOnCompletionListener(mp -> {
            stopAudioPlayer();
        });
        // Removing first ensures only one progress loop is ever pending. A delay of 0 runs the
        // first tick on the next message-queue pass.
        mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
        mPlayerProgressHandler.postDelayed(updateSeekBarTime, 0);
    }

    public void stopAudioPlayer() {
        if (mAudioPlayer == null) return;

        // Stop, then release, then null, so native resources are freed and any later call returns
        // early on the null check.
        mAudioPlayer.stop();
        mAudioPlayer.release();
        mAudioPlayer = null;
        mAudioPlayerStatus.postValue(4);
    }

    public void seekAudioPlayer(int progress) {
        // The position is in milliseconds and is ignored when nothing is playing.
        if (mAudioPlayer == null) return;
        mAudioPlayer.seekTo(progress);
    }

    private void handleAudioRecordingError(int error) {
        // Resetting to state 0 makes the next startAudioRecording start the service again rather
        // than resume it.
        LantazoUtils.setLantaZoSessionState(0);
        mLantaZoService.stopForegroundService();
        mAudioRecorderError.postValue(error);
    }

    private void updateAudioPlayerProgress(int progress) {
        mAudioPlayerProgress.postValue(progress);
    }

    private void updateOnLantazoStart() {
        // Marks the session as recording and starts the backing track together with the recording.
        LantazoUtils.setLantaZoSessionState(1);
        startLantaZoPlayer();
        mAudioRecorderStatus.postValue(1);
    }

    private void updateRecorderStateOnPause() {
        // pauseLantaZoPlayer also saves the backing-track position for the later resume.
        LantazoUtils.setLantaZoSessionState(2);
        pauseLantaZoPlayer();
        mAudioRecorderStatus.postValue(2);
    }

    private void updateRecorderStateOnResume() {
        // Back to state 1, with the backing track restarted from its saved position.
        LantazoUtils.setLantaZoSessionState(1);
        resumeLantaZoPlayer();
        mAudioRecorderStatus.postValue(4);
    }

    public void updateRecorderStateOnReset() {
        // State 0, with the backing player released, matching the post-error state.
        LantazoUtils.setLantaZoSessionState(0);
        stopLantaZoPlayer();
        mAudioRecorderStatus.postValue(5);
    }

    private void updateOnLantazoStop() {
        try {
            // The recorder's output file is taken as the vocal take.
            LantaZoSettings.mVocalRecordingFile = AudioRecorderSettings.getInstance().mRecorderOutputFile;
            // With a headset, vocal and backing are mixed into sa_mix.wav in the cache directory
            // using the stored volumes and sync factors. The vocal stays the editor input, the mix
            // becomes the mixed output and any old editor output is cleared.
            if (LantaZoSettings.mLantaZoWithHeadset) {
                LantaZoSettings.mLantaZoBaseMixFile = new File(getApplication().getCacheDir()
                        + File.separator + "sa_mix.wav");
                SPOperation.AudioMixFull(LantaZoSettings.mVocalRecordingFile.getAbsolutePath(),
                        LantaZoSettings.mLantaZoFile.getAbsolutePath(),
                        LantaZoSettings.mLantaZoBaseMixFile.getAbsolutePath(),
                        getApplication().getCacheDir().getAbsolutePath(),
                        LantaZoSettings.mVocalVolume,
                        LantaZoSettings.mLantaZoVolume,
                        LantaZoSettings.mMasterSyncFactor, LantaZoSettings.mSyncFactor, false);
                // for the background.
                LantaZoSettings.mLantaZoEditorInput = LantaZoSettings.mVocalRecordingFile;
                LantaZoSettings.mLantaZoMixedOutputFile = LantaZoSettings.mLantaZoBaseMixFile;
                LantaZoSettings.mLantaZoEditorOutput = null;
            } else {
                LantaZoSettings.mLantaZoEditorInput = LantaZoSettings.mVocalRecordingFile;
            }

            // The backing track is released before the recovery settings are saved.
            stopLantaZoPlayer();
            //Save the recovery settings here
            SharedPreferences.Editor recoveryEditor = getSharedPreferences().edit();
            recoveryEditor.putString("recovery_sa_editor_base_input",
                    AudioRecorderSettings.getInstance().mRecorderOutputFile.getAbsolutePath());
            // The background path is stored only when a backing file was chosen.
            if (LantaZoSettings.mLantaZoFile != null) {
                recoveryEditor.putString("recovery_sa_editor_background",
                        LantaZoSettings.mLantaZoFile.getAbsolutePath());
            }

            //set the headset flag
            recoveryEditor.putBoolean("background_record_Headset", true);
            // apply() writes asynchronously and does not block this thread.
            recoveryEditor.apply();

            // the recording becomes the editor input
            EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
            EditorSettings.getInstance().mEditorFirstInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;

            // This entry is put after the first apply, so the second apply below is what commits
            // it.
            recoveryEditor.putString("recovery_editor_base_input",
                    EditorSettings.getInstance().mEditorFirstInput.getAbsolutePath());
            recoveryEditor.apply();

        } catch (NullPointerException e) {
            // A null anywhere in the block skips the remaining steps, but status 3 is still posted
            // below.
            e.printStackTrace();
        }
        mAudioRecorderStatus.postValue(3);
    }

    /**
     * The shared preferences hold both the recovery paths and the FileFormat setting.
     */
    public SharedPreferences getSharedPreferences() {

        return getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
    }

    public boolean checkGivenFileExist(String name) {
        boolean isFileExist = false;
        File dirsPath = VoiceOverUtils.getVOStorageDir(getApplication().getApplicationContext());

        // FileFormat defaults to 1. Index 0 checks .m4a, 1 checks .wav and 2 checks .mp3. For
        // example, name "take1" with index 1 looks for take1.wav in the storage directory. Any
        // other index returns false.
        int fileTypeIndex = getSharedPreferences().getInt("FileFormat", 1);

        switch (fileTypeIndex) {
            case 0:
                if(new File(dirsPath, name + ".m4a").exists()) {
                    isFileExist = true;
                }
                break;
            case 1:
                if(new File(dirsPath, name + ".wav").exists()) {
                    isFileExist = true;
                }
                break;
            case 2:
                if(new File(dirsPath, name + ".mp3").exists()) {
                    isFileExist = true;
                }
                break;
        }

        return isFileExist;
    }

    //Media Player for LantaZo
    private void startLantaZoPlayer() {
        // Without a backing file no player is created, and recording goes ahead silently.
        if (LantaZoSettings.mLantaZoFile == null) {
            return;
        }

        mLantaZoPlayer = new MediaPlayer();
        try {
            FileInputStream fileStream = new FileInputStream(LantaZoSettings.mLantaZoFile);
            mLantaZoPlayer.setDataSource(fileStream.getFD());
            mLantaZoPlayer.prepare();
            // Looping is applied after prepare and before start. A looping MediaPlayer does not
            // fire completion, so the listener below only acts on a non-looping track.
            mLantaZoPlayer.setLooping(LantaZoSettings.mLantaZoLoop);
            mLantaZoPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }

        mLantaZoPlayer.setOnCompletionListener(mp -> {
            // When the track should end the session, reaching its end stops recording and unbinds,
            // just as a manual stop would.
            if (LantaZoSettings.mLantaZoStopOnCompletion) {
                stopAudioRecording();
                unBindRecordingService();
            }
        });
    }

    public void pauseLantaZoPlayer() {
        if (mLantaZoPlayer != null && mLantaZoPlayer.isPlaying()) {
            mLantaZoPlayer.pause();

            // The position is read after pausing, so it is the exact point playback halted.
            mResumeFrom = mLantaZoPlayer.getCurrentPosition();
        }
    }

    public void resumeLantaZoPlayer() {
        if (mLantaZoPlayer != null) {
            // Playback restarts, then jumps to the position saved in pauseLantaZoPlayer.
            mLantaZoPlayer.start();

            mLantaZoPlayer.seekTo(mResumeFrom);
            //set the compensation log(1.1-VOL)/log(1.1)
            double l = Math.log(1.1F - LantaZoSettings.mLantaZoVolume);
            double m = Math.log(1.1F);
        }
    }

    public void stopLantaZoPlayer() {
        // The field is nulled outside the check, so a repeated call is harmless and pause and
        // resume then do nothing.
        if (mLantaZoPlayer != null) {
            mLantaZoPlayer.stop();
            mLantaZoPlayer.release();
        }
        mLantaZoPlayer = null;
    }

    public int getLantaZoPlayerProgress() {
        // Returns the backing track's position in milliseconds, or 0 when no backing player
        // exists.
        int duration = 0;
        if (null != mLantaZoPlayer) {
            duration = mLantaZoPlayer.getCurrentPosition();
        }

        return duration;
    }
}
