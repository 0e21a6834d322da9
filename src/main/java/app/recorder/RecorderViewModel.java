/*
 * Drives a voice take for the GIF movie maker. toggleRecording starts AudioRecorderService through
 * an intent, while pause, resume, stop and cancel go through the service once bindRecorder has
 * connected to it. The service reports back to recorderListener, which moves the maker's shared
 * step in GIFMovieUtils and posts event codes to stateLiveData or error codes to
 * amplitudeLiveData. A saved or released take becomes AudioSession's vocal file and is posted to
 * filePathLiveData for the editor. The chosen GIF is copied into the cache for the encoder, and
 * the export path is kept for the showroom.
 */
package app.recorder;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.audioRecorder.AudioRecorderService;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import app.voiceover.AppConstants;
import app.voiceover.AudioSession;
import app.voiceover.AudioSessionState;
import validation.FileValidator;

/**
 * View model of the GIF movie maker: records the voice through AudioRecorderService, keeps the
 * chosen GIF where GIFMovieEncoder reads it, and hands the recording and each applied effect to
 * the editor. The maker's step lives in GIFMovieUtils (0 picking, 1 recording, 2 paused, 3 editing,
 * 4 exported).
 */
public class RecorderViewModel extends AndroidViewModel {

    /**
     * The chosen GIF's path or URL, shown while recording.
     */
    public MutableLiveData<String> recordingLiveData = new MutableLiveData<>();
    /**
     * Recorder errors: -1 error, -2 microphone busy, -3 init failed, -4 shorter than 2 s.
     */
    public MutableLiveData<Integer> amplitudeLiveData = new MutableLiveData<>();
    /**
     * Recorder events: 1 started, 2 paused, 3 stopped, 4 resumed, 5 released, 6 delete asked.
     */
    public MutableLiveData<Integer> stateLiveData = new MutableLiveData<>();
    /**
     * The audio being edited: the new recording, then each applied effect's output.
     */
    public MutableLiveData<File> filePathLiveData = new MutableLiveData<>();

    /**
     * Null until onServiceConnected and again after a disconnect, so the public methods guard
     * every call through it.
     */
    private AudioRecorderService recorderService;
    /**
     * True only between a successful bindService and the next unbindRecorder.
     */
    private boolean bound;

    /**
     * Each callback sets the shared step before posting, so a toggle call made after an event sees
     * the new step; postValue lets the service call from any thread.
     */
    private final AudioRecorderService.AudioRecorderListener recorderListener = new AudioRecorderService.AudioRecorderListener() {
        @Override
        public void onRecordingStarted() {
            GIFMovieUtils.setGIFMovieSessionState(1);
            stateLiveData.postValue(1);
        }

        @Override
        public void onClosed() {
            // A closed take returns the maker to step 0, so the next toggle starts a new take.
            GIFMovieUtils.setGIFMovieSessionState(0);
            stateLiveData.postValue(5);
        }

        @Override
        public void onReleased() {
            // A released take is handled the same way as a saved one.
            onRecordingStopped();
        }

        @Override
        public void onError(int code) {
            // An error resets the step to 0 and leaves the foreground state before the code is
            // reported.
            GIFMovieUtils.setGIFMovieSessionState(0);
            // The listener is attached only after recorderService is set and is detached before it
            // is cleared, so the field is set whenever this runs.
            recorderService.stopForegroundService();
            amplitudeLiveData.postValue(code);
        }

        @Override
        public void onRecordingPaused() {
            GIFMovieUtils.setGIFMovieSessionState(2);
            stateLiveData.postValue(2);
        }

        @Override
        public void onPlaybackStarted() { }

        @Override
        public void onDeleted() {
            stateLiveData.postValue(6);
        }

        @Override
        public void onPlaybackPaused() { }

        @Override
        public void onRecordingResumed() {
            GIFMovieUtils.setGIFMovieSessionState(1);
            stateLiveData.postValue(4);
        }

        @Override
        public void onRecordingSaved() {
            onRecordingStopped();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            recorderService = ((AudioRecorderService.AudioRecordingBinder) service).getService();
            recorderService.setListener(recorderListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (recorderService != null) {
                // Detaching the listener keeps late callbacks away from a view model whose service
                // is gone.
                recorderService.setListener(null);
            }
            recorderService = null;
        }
    };

    public RecorderViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The finished take becomes the session's vocal, replacing any earlier effect, and goes to
     * the editor.
     */
    private void onRecordingStopped() {
        GIFMovieUtils.setGIFMovieSessionState(3);
        // The service's preview file becomes the vocal file, and clearing mixedFile drops any mix
        // made from an earlier take.
        AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
        AudioSession.getInstance().mixedFile = null;
        filePathLiveData.postValue(AudioSession.getInstance().vocalFile);
        stateLiveData.postValue(3);
    }

    public void bindRecorder() {
        Intent intent = new Intent(getApplication(), AudioRecorderService.class);
        // bound follows the real binding, so unbindRecorder never unbinds an unbound connection.
        if (getApplication().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            bound = true;
        }
    }

    public void unbindRecorder() {
        if (bound) {
            getApplication().unbindService(connection);
            bound = false;
        }
    }

    /**
     * Starts a take when idle (the silence length goes to AudioSessionState.counter first) and
     * resumes a paused one; while recording it does nothing.
     */
    public void toggleRecording(int numSilenceMilliseconds) {
        // Steps 1, 3 and 4 match no case, so the call also does nothing while editing or after
        // export.
        switch (GIFMovieUtils.getGIFMovieSessionState()) {
            case 0:
                AudioSessionState.counter = numSilenceMilliseconds;
                Intent intent = new Intent(getApplication(), AudioRecorderService.class);
                intent.setAction("ACTION_START_RECORDING_SERVICE");
                // Starting as a foreground service needs no binding, so a take can begin before
                // bindRecorder has connected.
                ContextCompat.startForegroundService(getApplication(), intent);
                break;
            case 2:
                // Resuming needs the bound service, and without it the tap is dropped.
                if (recorderService != null) recorderService.resumeRecording();
                break;
        }
    }

    /**
     * Pauses a running take.
     */
    public void togglePause() {
        // Only a running take at step 1 is paused, and the service then reports step 2.
        if (recorderService != null && GIFMovieUtils.getGIFMovieSessionState() == 1) {
            recorderService.pauseRecording();
        }
    }

    /**
     * Drops the take without keeping it; the service reports it closed.
     */
    public void pauseRecording() {
        if (recorderService != null) {
            // Unlike in cancelRecording, the foreground service keeps running here.
            recorderService.releaseRecording();
        }
    }

    /**
     * Ends the take and keeps it; a take under 2 s is reported as error -4.
     */
    public void stopRecording() {
        if (recorderService == null) return;
        recorderService.stopRecording();
        recorderService.stopForegroundService();
    }

    public void cancelRecording() {
        if (recorderService != null) {
            recorderService.releaseRecording();
            recorderService.stopForegroundService();
        }
    }

    /**
     * True when dir already holds a movie of that name (name + ".mp4").
     */
    public boolean exportFile(File dir, String name) {
        return FileValidator.getInstance().validate(dir, name);
    }

    /**
     * Copies the GIF at the path or URL to cache/input_gif.gif, the file GIFMovieEncoder reads,
     * and keeps the path as the maker's preview.
     */
    public void loadGifIntoCache(String path) {
        // A null path leaves both the preview and the cached GIF as they were.
        if (path == null) return;
        GIFMovieUtils.previewPath = path;
        // The cache name is fixed, so each new GIF overwrites the previous one.
        File cached = new File(getApplication().getCacheDir(), "input_gif.gif");
        // Glide fetches the source asynchronously and the copy happens later in its callback, so
        // the cached file is not ready when this method returns.
        Glide.with(getApplication()).downloadOnly().load(path).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                try {
                    FileUtils.copyFile(resource, cached);
                } catch (IOException e) {
                    // A failed copy is only logged, and input_gif.gif keeps whatever it held
                    // before.
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * The movie being exported to moviePath is the one the showroom plays and shares.
     */
    public void onShareRequested(String moviePath) {
        // Only the path is recorded, and the file need not exist yet.
        GIFMovieUtils.mGIFMovie = new File(moviePath);
    }

    public SharedPreferences getPreferences() {
        // The preference file is private to the app and uses the name in
        // AppConstants.preferenceName.
        return getApplication().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
    }
}
