/*
 * Keeps a voice recording session and its playback in step with the screens that observe this view
 * model. Commands go to a bound AudioRecorderService; its listener callbacks set a global session
 * state and post integer codes to the status LiveData fields. Most recorder calls need
 * bindRecordingService to have connected first, otherwise they return silently; starting from idle
 * only sends an intent. Playback uses one static MediaPlayer on the recording file, with a handler
 * loop posting progress. The class also passes moment and symphony updates to their repositories,
 * checks for saved files and sizes the banner ad.
 */
package com.RK.voiceover;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.audioRecorder.AudioRecorder;
import com.RK.voiceover.audioRecorder.AudioRecorderService;
import com.RK.voiceover.moment.Moment;
import app.moment.MomentRepository;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.symphony.Symphony;
import com.RK.voiceover.symphony.SymphonyRepository;
import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class VoiceOverViewModel extends AndroidViewModel {
    public static final String TAG = "VoiceOverViewModel";

    /**
     * Codes posted here are 1 start, 2 pause, 3 stop, 4 resume, 5 reset, 6 delete and 7
     * background-track stop; postValue may be called from any thread, and values posted before the
     * main thread dispatches collapse into the last one.
     */
    public MutableLiveData<Integer> mAudioRecorderStatus = new MutableLiveData<>();
    /**
     * Gets the status passed to onAudioRecorderError, or 1 from resetRecordingService.
     */
    public MutableLiveData<Integer> mAudioRecorderError = new MutableLiveData<>();
    /**
     * Playback position in milliseconds, as read from MediaPlayer.getCurrentPosition.
     */
    public MutableLiveData<Integer> mAudioPlayerProgress = new MutableLiveData<>();
    /**
     * Playback codes: 1 when playback starts, 4 when it stops.
     */
    public MutableLiveData<Integer> mAudioPlayerStatus = new MutableLiveData<>();
    public MutableLiveData<Integer> mMomentDownloadProgress = new MutableLiveData<>();
    public MutableLiveData<File> mVoiceOverFile = new MutableLiveData<>();
    public MutableLiveData<Boolean> mHeadSetPluggedStatus = new MutableLiveData<>();
    public File mLantaZoFile;
    private MomentRepository mMomentRepository;
    private LiveData<List<Moment>> mMomentList;
    private boolean mShouldUnbind;
    /**
     * Set true on connect and false on disconnect or binding death; nothing in this class reads
     * it.
     */
    private boolean mIsServiceConnect;
    private AudioRecorderService mAudioRecorderService;
    /**
     * Static, so the player is shared by every instance of this view model and outlives any one of
     * them.
     */
    private static MediaPlayer mAudioPlayer = null;
    /**
     * A no-argument Handler is tied to the looper of the thread that built the view model, so the
     * progress loop runs there.
     */
    private final Handler mPlayerProgressHandler = new Handler();
    private LiveData<List<Symphony>> mSymphonyThemeList;
    private SymphonyRepository mSymphonyThemeRepository;

    public VoiceOverViewModel(Application application) {
        super(application);

        mMomentRepository = new MomentRepository(application);
        mMomentList = mMomentRepository.getMomentList();

        mSymphonyThemeRepository = new SymphonyRepository(application);
    }

    void setVoiceOverFile(File file) {
        mVoiceOverFile.postValue(file);
    }

    public void updateMoment(Moment testWord) {
        mMomentRepository.update(testWord);
    }

    public void updateMoment(boolean enabled, int momentId) {
        mMomentRepository.update(enabled, momentId);
    }

    public void updateMoment(boolean storage, boolean enabled, int id) {
        mMomentRepository.update(storage, enabled, id);
    }

    public LiveData<List<Moment>> getMomentList() {
        return mMomentList;
    }

    public LiveData<List<Symphony>> getSymphonyThemeList() {
        // Asks the repository again on each call and replaces the cached field.
        mSymphonyThemeList = mSymphonyThemeRepository.getSymphonyList();
        return mSymphonyThemeList;
    }

    public void updateSymphony(boolean storage, boolean enabled, int id) {
        mSymphonyThemeRepository.update(storage, enabled, id);
    }

    public List<Symphony> getSymphonyThemeListByBucket(String bucket) {
        return mSymphonyThemeRepository.getSymphonyListByBucket(bucket);
    }

    /**
     * Reports REC_ERROR while no service is bound, so callers never see a null state.
     */
    private WavAudioRecorder.State getRecorderState() {
        if (mAudioRecorderService == null)
            return WavAudioRecorder.State.REC_ERROR;
        return mAudioRecorderService.getRecorderState();
    }

    /**
     * The listener is dropped, not stored, if called before the service connects.
     */
    public void setAudioDataListener(AudioDataReceivedListener audioDataListener) {
        if (mAudioRecorderService == null)
            return;
        mAudioRecorderService.setAudioDataListener(audioDataListener);
    }

    /**
     * Listener handed to the service on connect; it turns service events into session state and
     * status codes.
     */
    final private AudioRecorderService.IAudioRecorderListener mAudioRecorderListener = new AudioRecorderService.IAudioRecorderListener() {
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
        public void onAudioRecorderPause() {
            updateRecorderStateOnPause();
        }

        @Override
        public void onAudioRecorderResume() {
            updateRecorderStateOnResume();
        }

        @Override
        public void onAudioPlayerStart() {
            startAudioPlayer();
            mAudioPlayerStatus.postValue(1);
        }

        @Override
        public void onAudioPlayerStop() {
            // stopAudioPlayer posts 4 only when a player exists, so posting here again makes sure
            // observers see 4 even if nothing was playing.
            stopAudioPlayer();
            mAudioPlayerStatus.postValue(4);
        }

        @Override
        public void onLantaZoRecorderStop() {
            updateRecorderStateOnLantaZoStop();
            mAudioRecorderStatus.postValue(7);
        }

        @Override
        public void onAudioRecordingDelete() {
            stopAudioPlayer();
            mAudioRecorderStatus.postValue(6);
        }

        @Override
        public void onAudioRecorderError(int status) {
            handleAudioRecordingError(status);
        }

        @Override
        public void onDeleteConfirmation() {
            mAudioRecorderStatus.postValue(6);
        }
    };

    /**
     * Polls the player every 10 ms while it plays. It stops rescheduling itself once the player is
     * released or paused, so a stopped player ends the loop within one tick.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            if (mAudioPlayer == null || !mAudioPlayer.isPlaying()) {
                mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
                return;
            }
            int currentPosition = mAudioPlayer.getCurrentPosition();
            updateAudioPlayerProgress(currentPosition);
            mPlayerProgressHandler.postDelayed(this, 10);
        }
    };

    public void startAudioRecording(int type) {
        // A stored state of 3, set when a recording stops, matches no case, so this call then does
        // nothing.
        int mSessionState = VoiceOverUtils.getVOSessionState();

        // Session states: 0 = idle, 1 = recording, 2 = paused
        switch (mSessionState) {
            case 0:
                Intent intent = new Intent(getApplication(), AudioRecorderService.class);
                intent.setAction("ACTION_START_RECORDING_SERVICE");
                // The recorder type is kept in a static setting before the service starts, so the
                // service can read it when it handles the action.
                AudioRecorderSettings.WAV_RECORDER_TYPE = type;
                // API 23 and later start it as a foreground service; the service has to go to the
                // foreground itself soon after.
                if (Build.VERSION.SDK_INT >= 23) {
                    ContextCompat.startForegroundService(this.getApplication(), intent);
                } else {
                    getApplication().startService(intent);
                }
                break;
            case 2:
                // Resuming needs the bound service; starting from idle needs only the intent.
                if (mAudioRecorderService == null)
                    return;
                mAudioRecorderService.resumeAudioRecording();
                break;
            case 1:
                break;
        }
    }

    public void stopAudioRecording() {
        if (mAudioRecorderService == null)
            return;

        mAudioRecorderService.stopAudioRecording();
        mAudioRecorderService.stopForegroundService();
        // The editor takes the recorder output file as its input once recording ends.
        EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
    }

    public void deleteAudioRecording() {
        if (mAudioRecorderService != null) {
            mAudioRecorderService.deleteAudioRecording();
            stopAudioPlayer();
        }
    }

    /**
     * Ends the session fully: stops recording and the foreground service, then unbinds if a bind
     * succeeded.
     */
    public void disconnectRecordingService() {
        if(mAudioRecorderService != null) {
            mAudioRecorderService.stopAudioRecording();
            mAudioRecorderService.stopForegroundService();
        }

        // mShouldUnbind pairs each unbind with a successful bind, so a second call does not unbind
        // again.
        if (mShouldUnbind) {
            getApplication().unbindService(mServiceConnection);
            mShouldUnbind = false;
        }
    }

    /**
     * Deletes the current take and leaves the foreground. Error code 1 is posted even when no
     * service is bound.
     */
    public void resetRecordingService() {
        if(mAudioRecorderService != null) {
             mAudioRecorderService.deleteAudioRecording();
            mAudioRecorderService.stopForegroundService();
        }
        mAudioRecorderError.postValue(1);
    }

    public void bindRecordingService() {
        Intent intent = new Intent(getApplication(), AudioRecorderService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the service reference arrives
        // later in onServiceConnected, not here.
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
        if (mAudioRecorderService == null)
            return;

        // Pausing an already paused recorder is skipped.
        if (getRecorderState() == WavAudioRecorder.State.REC_PAUSED)
            return;

        mAudioRecorderService.pauseAudioRecording();
    }

    public void startAudioPlayer() {
        if (mAudioRecorderService == null)
            return;

        // Works as a toggle: a call while audio plays stops it and returns instead of starting
        // again.
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                stopAudioPlayer();
                return;
            }
        }

        File file = mAudioRecorderService.getRecordingFile();
        if(file == null)
            return;
        mAudioPlayer = new MediaPlayer();
        try {
            // Plays the file through its descriptor. A new MediaPlayer is made for each playback
            // because stopAudioPlayer releases the old one.
            FileInputStream fileInputStream = new FileInputStream(file);
            mAudioPlayer.setDataSource(fileInputStream.getFD());
            mAudioPlayer.prepare();
            mAudioPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        int audioPlayerCurrentPosition = mAudioPlayer.getCurrentPosition();
        mAudioPlayerStatus.postValue(1);
        mAudioPlayerProgress.postValue(audioPlayerCurrentPosition);

        // When the file ends, the player is stopped and released, and the progress loop ends on
        // its next tick.
        mAudioPlayer.setOnCompletionListener(mediaPlayer -> {
            stopAudioPlayer();
        });

        // Removing pending callbacks first keeps a single loop running when playback restarts.
        mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
        mPlayerProgressHandler.postDelayed(updateSeekBarTime, 0);
    }

    public void stopAudioPlayer() {
        if (mAudioPlayer == null)
            return;

        // Release frees the native player; setting the field to null is what tells the guarded
        // methods that nothing is playing.
        mAudioPlayer.stop();
        mAudioPlayer.release();
        mAudioPlayer = null;

        mAudioPlayerStatus.postValue(4);
    }

    /**
     * seekTime is a position in milliseconds, the same unit posted as progress.
     */
    public void seekAudioPlayer(int seekTime) {
        if (mAudioPlayer == null)
            return;

        mAudioPlayer.seekTo(seekTime);
    }

    private void handleAudioRecordingError(int status) {
        // Returns the session to idle so the next startAudioRecording starts a new service instead
        // of resuming.
        VoiceOverUtils.setVOSessionState(0);
        mAudioRecorderService.stopForegroundService();
        mAudioRecorderError.postValue(status);
    }

    private void updateAudioPlayerProgress(int audioPlayerCurrentPosition) {
        mAudioPlayerProgress.postValue(audioPlayerCurrentPosition);
    }

    private void updateRecorderStateOnStart() {
        VoiceOverUtils.setVOSessionState(1);
        mAudioRecorderStatus.postValue(1);
    }

    private void updateRecorderStateOnPause() {
        VoiceOverUtils.setVOSessionState(2);
        mAudioRecorderStatus.postValue(2);
    }

    private void updateRecorderStateOnResume() {
        VoiceOverUtils.setVOSessionState(1);
        mAudioRecorderStatus.postValue(4);
    }

    public void updateRecorderStateOnReset() {
        VoiceOverUtils.setVOSessionState(0);
        mAudioRecorderStatus.postValue(5);
    }

    private void updateRecorderStateOnStop() {
        // State 3 marks a finished take; startAudioRecording ignores it until a reset sets 0.
        VoiceOverUtils.setVOSessionState(3);
        mAudioRecorderStatus.postValue(3);

        AudioRecorder.RecorderOutputProperty.mRecorderOutputFile = AudioRecorderSettings.getInstance().mRecorderOutputFile;

        EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
        EditorSettings.getInstance().mEditorFirstInput = EditorSettings.getInstance().mEditorInput;
        // Saves the take's absolute path under recovery_editor_base_input so the editor input can
        // be found again later; the output file must not be null here.
        SharedPreferences sharedPreferences = getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor myEdit = sharedPreferences.edit();
        myEdit.putString("recovery_editor_base_input", EditorSettings.getInstance().mEditorFirstInput.getAbsolutePath());
        myEdit.apply();
    }

    /**
     * Handles a take recorded against a background track. Any null file among the settings throws
     * NullPointerException, which is caught and printed, so the steps after the failing line are
     * skipped.
     */
    private void updateRecorderStateOnLantaZoStop() {
        try {
            LantaZoSettings.mVocalRecordingFile = AudioRecorderSettings.getInstance().mRecorderOutputFile;

            if (LantaZoSettings.mLantaZoWithHeadset) {
                // With a headset, the vocal take and the background file are mixed into sa_mix.wav
                // in the cache directory. That mix becomes the mixed output, and the old editor
                // output is cleared.
                LantaZoSettings.mLantaZoBaseMixFile = new File(getApplication().getCacheDir() + File.separator + "sa_mix.wav");
                SPOperation.AudioMixFull(LantaZoSettings.mVocalRecordingFile.getAbsolutePath(), LantaZoSettings.mLantaZoFile.getAbsolutePath(), LantaZoSettings.mLantaZoBaseMixFile.getAbsolutePath(),
                        getApplication().getCacheDir().getAbsolutePath(), LantaZoSettings.mVocalVolume, LantaZoSettings.mLantaZoVolume, LantaZoSettings.mMasterSyncFactor,
                        LantaZoSettings.mSyncFactor, false);

                LantaZoSettings.mLantaZoEditorInput = LantaZoSettings.mVocalRecordingFile;
                LantaZoSettings.mLantaZoMixedOutputFile = LantaZoSettings.mLantaZoBaseMixFile;
                LantaZoSettings.mLantaZoEditorOutput = null;
            } else {
                LantaZoSettings.mLantaZoEditorInput = LantaZoSettings.mVocalRecordingFile;
            }

            // These keys go to the preferences file named PREFERENCE, a name written directly
            // rather than VoiceOverConstants.SHARED_PREF_NAME.
            SharedPreferences mSharedPreferences = getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            SharedPreferences.Editor myEdit = mSharedPreferences.edit();
            myEdit.putString("recovery_sa_editor_base_input", AudioRecorderSettings.getInstance().mRecorderOutputFile.getAbsolutePath());
            myEdit.putString("recovery_sa_editor_background", LantaZoSettings.mLantaZoFile.getAbsolutePath());
            myEdit.putBoolean("background_record_Headset", true);
            myEdit.apply();

            EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
            EditorSettings.getInstance().mEditorFirstInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
            // The same editor is reused after apply, so this second apply writes
            // recovery_editor_base_input into the PREFERENCE file too.
            myEdit.putString("recovery_editor_base_input", EditorSettings.getInstance().mEditorFirstInput.getAbsolutePath());
            myEdit.apply();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast works only for the service's own local binder, which means the service runs
            // in this process.
            AudioRecorderService.AudioRecordServiceBinder mAudioRecordServiceBinder = (AudioRecorderService.AudioRecordServiceBinder) iBinder;
            mAudioRecorderService = mAudioRecordServiceBinder.getService();
            // Registering the listener here means status codes flow only while a connection
            // exists.
            mAudioRecorderService.setAudioRecorderListener(mAudioRecorderListener);
            mIsServiceConnect = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaching the listener stops callbacks into this view model; nulling the reference
            // makes the guarded methods return early.
            if (mAudioRecorderService != null) {
                mAudioRecorderService.setAudioRecorderListener(null);
                mIsServiceConnect = false;
            }
            mAudioRecorderService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Only the flag is cleared here; the service reference is left as it is.
            mIsServiceConnect = false;
        }
    };

    public void deleteAudioImage(long id) {
        try {
            Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            getApplication().getContentResolver().delete(audioUri, null, null);
        } catch (SecurityException e) {
            // From Android Q on, the failure is ignored
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw e;
            }
        }
    }

    public SharedPreferences getSharedPreferences() {
        return getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean checkGivenFileExist(String fileName) {
        // The extension comes from the FileFormat preference, which defaults to 1 (WAV). For
        // example, "take1" with format 2 checks take1.mp3 in the storage directory; an unknown
        // format returns false.
        File mAppDirectory = VoiceOverUtils.getVOStorageDir(this.getApplication().getApplicationContext());
        // File formats: 0 = AAC, 1 = WAV, 2 = MP3
        switch (getSharedPreferences().getInt("FileFormat", 1)) {
            case 0:
                File fileAAC = new File(mAppDirectory, fileName + ".m4a");
                if (fileAAC.exists())
                    return true;
                break;
            case 1:
                File fileWAV = new File(mAppDirectory, fileName + ".wav");
                if (fileWAV.exists())
                    return true;
                break;
            case 2:
                File fileMP3 = new File(mAppDirectory, fileName + ".mp3");
                if (fileMP3.exists())
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Works out the screen width in density-independent pixels for an adaptive anchored banner:
     * 1080 px at density 2.625 gives 411.4, which is cast down to 411.
     */
    public AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
