/*
 * Holds the LiveData shared by the cover-movie screens and drives the bound AudioRecorderService.
 * bindRecordingService binds asynchronously, and onServiceConnected stores the service and
 * registers a listener. The listener's callbacks write the shared session state in CoverMovieUtils
 * (0 initial, 1 recording, 2 paused, 3 stopped) and post numeric codes to mAudioRecorderStatus.
 * Pause, resume, stop and delete return early until the service is connected. Covers are
 * downloaded through Glide into the app cache, and old .wav files are removed from the cache
 * before a fresh recording.
 */
package com.RK.voiceover.coverMovie.viewmodels;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.audioRecorder.AudioRecorderService;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FilenameUtils;

public class CoverMovieViewModel extends AndroidViewModel {

    private static final String TAG = "CoverMovieViewModel";
    public MutableLiveData<String> mCoverURL = new MutableLiveData<>();
    public MutableLiveData<String> mCoverCameraInput = new MutableLiveData<>();
    public MutableLiveData<String> mCoverMediaInput = new MutableLiveData<>();
    public MutableLiveData<String> mCoverMovie = new MutableLiveData<>();
    /**
     * Codes posted by the listener: 1 start, 2 pause, 3 stop, 4 resume, 5 reset, 6 delete or
     * delete confirmation.
     */
    public MutableLiveData<Integer> mAudioRecorderStatus = new MutableLiveData<>();
    /**
     * Carries the error code from the service, or 1 when resetRecordingService is called.
     */
    public MutableLiveData<Integer> mAudioRecorderError = new MutableLiveData<>();
    public MutableLiveData<File> mCoverMovieFile = new MutableLiveData<>();

    /*Editor*/
    public MutableLiveData<String> mEditorAudioImported = new MutableLiveData<>();
    public MutableLiveData<File> mEditorAudioInput = new MutableLiveData<>();
    public MutableLiveData<File> mEditorCoverInput = new MutableLiveData<>();

    /**
     * Null until onServiceConnected runs and again after a disconnect.
     */
    private AudioRecorderService mAudioRecorderService;
    /**
     * True only after a successful bindService, so unbindService is never called on an unbound
     * connection.
     */
    private boolean mShouldUnbind;

    public CoverMovieViewModel(@NonNull Application application) {
        super(application);
    }

    public void createCoverMovie(String pathToSave){
    }

    /*Audio Recorder*/
    private WavAudioRecorder.State getRecorderState() {
        // An unbound service reports REC_ERROR, which makes the pause check below never match.
        if (mAudioRecorderService == null) {
            return WavAudioRecorder.State.REC_ERROR;
        }
        return mAudioRecorderService.getRecorderState();
    }

    /**
     * In states 1 (recording) and 3 (stopped) this method does nothing.
     */
    public void startAudioRecording(int type) {
        // session states: 0 initial, 2 paused
        switch (CoverMovieUtils.getCoverMovieSessionState()) {
            case 0:
                // Removes earlier .wav files from the cache before a new recording starts.
                clearCachedAudio();// clear initial audio
                Intent recorderIntent = new Intent(getApplication(), AudioRecorderService.class);
                // Stored in a static setting for the service to read when it starts.
                AudioRecorderSettings.WAV_RECORDER_TYPE = type;
                recorderIntent.setAction("ACTION_START_RECORDING_SERVICE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // ContextCompat uses startForegroundService on API 26 and above and plain
                    // startService below that.
                    ContextCompat.startForegroundService(getApplication(), recorderIntent);
                } else {
                    getApplication().startService(recorderIntent);
                }
                break;
            case 2:
                if (mAudioRecorderService == null) return;
                mAudioRecorderService.resumeAudioRecording();
                break;
        }
    }

    public void stopAudioRecording() {
        if (mAudioRecorderService == null) return;
        mAudioRecorderService.stopAudioRecording();
        mAudioRecorderService.stopForegroundService();
        /*Set the mEditorInput to the Editor Settings */
        EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
    }

    public void deleteAudioRecording() {
        if (mAudioRecorderService == null) {
            return;
        }
        mAudioRecorderService.deleteAudioRecording();
    }

    public void resetRecordingService() {
        if (mAudioRecorderService != null) {
            mAudioRecorderService.deleteAudioRecording();
            mAudioRecorderService.stopForegroundService();
        }
        // Posted even when no service is bound, so observers always see the reset.
        mAudioRecorderError.postValue(1);
    }

    public void bindRecordingService() {
        Intent intent = new Intent(getApplication(), AudioRecorderService.class);
        // The connection is asynchronous, so mAudioRecorderService stays null until
        // onServiceConnected fires.
        if (getApplication().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mShouldUnbind = true;
        }
    }

    public void unBindRecordingService() {
        if (mShouldUnbind && getApplication() != null) {
            getApplication().unbindService(mServiceConnection);
            mShouldUnbind = false;
        }
    }

    public void pauseAudioRecording() {
        if (mAudioRecorderService == null) return;
        // Avoids sending a second pause to a recorder that is already paused.
        if (getRecorderState() == WavAudioRecorder.State.REC_PAUSED) return;
        mAudioRecorderService.pauseAudioRecording();
    }

    private void handleAudioRecordingError(int error) {
        CoverMovieUtils.setCoverMovieSessionState(0);
        // Uses the service without a null check; this runs only from the listener, which is
        // registered only after the service has connected.
        mAudioRecorderService.stopForegroundService();
        mAudioRecorderError.postValue(error);
    }

    private void updateRecorderStateOnStart() {
        CoverMovieUtils.setCoverMovieSessionState(1);
        mAudioRecorderStatus.postValue(1);
    }

    private void updateRecorderStateOnPause() {
        CoverMovieUtils.setCoverMovieSessionState(2);
        mAudioRecorderStatus.postValue(2);
    }

    private void updateRecorderStateOnResume() {
        CoverMovieUtils.setCoverMovieSessionState(1);
        mAudioRecorderStatus.postValue(4);
    }

    public void updateRecorderStateOnReset() {
        CoverMovieUtils.setCoverMovieSessionState(0);
        mAudioRecorderStatus.postValue(5);
    }

    private void updateRecorderStateOnStop() {
        CoverMovieUtils.setCoverMovieSessionState(3);
        mAudioRecorderStatus.postValue(3);
        /*Set the mEditorInput to the Editor Settings */
        EditorSettings.getInstance().mEditorInput = AudioRecorderSettings.getInstance().mRecorderOutputFile;
        // postValue is used because these callbacks may arrive off the main thread.
        mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorInput);
    }

    /*Service configuration*/
    private final AudioRecorderService.IAudioRecorderListener
            mAudioRecorderListener = new AudioRecorderService.IAudioRecorderListener() {
        @Override
        public void onAudioRecorderStart() {
            updateRecorderStateOnStart();
        }

        @Override
        public void onAudioRecorderStop() {
            updateRecorderStateOnStop();
        }

        @Override
        public void onAudioPlayerStart() {

        }

        @Override
        public void onAudioPlayerStop() {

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
        public void onAudioRecordingDelete() {
            mAudioRecorderStatus.postValue(6);
        }

        @Override
        public void onAudioRecorderError(int error) {
            handleAudioRecordingError(error);
        }

        @Override
        public void onDeleteConfirmation() {
            mAudioRecorderStatus.postValue(6);
        }

        @Override
        public void onLantaZoRecorderStop() {
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works because the service runs in the same process and returns its
            // local binder.
            mAudioRecorderService = ((AudioRecorderService.AudioRecordServiceBinder)service).getService();
            mAudioRecorderService.setAudioRecorderListener(mAudioRecorderListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unregisters the listener so the service no longer calls into this view model.
            if (mAudioRecorderService != null) mAudioRecorderService.setAudioRecorderListener(null);
            mAudioRecorderService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) {

        }
    };

    public SharedPreferences getSharedPreferences() {
        return getApplication().getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    // Use Glide to download cover
    public void downloadCover(String url){
        // Takes the text after the last dot in the URL's final segment, e.g. "png" for
        // ".../pic.png", and uses it as the suffix of the cached copy.
        String fileExtension = FilenameUtils.getExtension(url);
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop();
        // downloadOnly hands back Glide's cached file; the callback copies it to input_cover.<ext>
        // in the app cache and points CoverMovieUtils.mCover at that copy.
        Glide.with(getApplication()).downloadOnly().load(url).apply(requestOptions).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                try {
                    CoverMovieUtils.mCover = new File(getApplication().getCacheDir(), "input_cover." + fileExtension);
                    FileInputStream src = new FileInputStream(resource);
                    FileOutputStream dst = new FileOutputStream(CoverMovieUtils.mCover);
                    // Transfer bytes from in to out
                    FileChannel inChannel = src.getChannel();
                    FileChannel outChannel = dst.getChannel();
                    // Copies the whole file in one channel transfer, from offset 0 to the source
                    // size.
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                    src.close();
                    dst.close();
                } catch (IOException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    public void downloadBitmap(String imageURL) {
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop();
        // No target is given to submit(), so the bitmap is delivered only through the listener,
        // which stores it in the static CoverMovieUtils.mImageBitmap; returning false keeps
        // Glide's default handling.
        Glide.with(getApplication()).asBitmap().load(imageURL).apply(requestOptions)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        CoverMovieUtils.mImageBitmap = resource;
                        return false;
                    }
                }).submit();
    }

    public boolean checkMovieFileExist(File file, String outputType) {
        return CoverMovieUtils.getInstance().checkMovieFileExist(file, outputType);
    }

    private void clearCachedAudio() {
        // Acts on the app's whole cache directory, not a recording subfolder.
        File dir = getApplication().getCacheDir();
        if (dir!= null && dir.isDirectory())
        {
            deleteDir(dir);
        }
    }

    // Deletes the .wav entries of the directory, then tries to delete the directory itself
    private boolean deleteDir(File dir) {
        // Each .wav child goes through this same method; being a plain file, it skips the loop and
        // is removed by the delete below. The first failure stops the loop.
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (String child : children) {
                if (child.endsWith(".wav")) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        // For the cache directory itself this fails while non-.wav files remain, and
        // clearCachedAudio ignores the result.
        return dir != null && dir.delete();
    }
}
