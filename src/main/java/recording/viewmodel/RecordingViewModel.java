/*
 * Connects the recording screen to a bound AudioRecorderService and turns its callbacks into
 * LiveData values. bindRecorderService binds the service, and once connected, the service gets a
 * listener whose callbacks set the shared session state in CoverMovieUtils and post a code to
 * state. toggleRecording reads that shared session state to decide whether to start the foreground
 * service or resume through the binding. Most control methods do nothing while recorderService is
 * null, so binding must complete before they act. Cover images are downloaded with Glide, copied
 * into the cache directory, stored in CoverMovieUtils.mCover and posted to coverFile.
 */
package recording.viewmodel;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.audioRecorder.AudioRecorderService;
import com.bumptech.glide.Glide;

import app.voiceover.AppConstants;
import app.voiceover.AudioSessionState;
import com.RK.voiceover.WavAudioRecorder;
import app.voiceover.AudioSession;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;

import org.apache.commons.io.FilenameUtils;

public class RecordingViewModel extends AndroidViewModel {

    public MutableLiveData<String> cover = new MutableLiveData<>();
    public MutableLiveData<String> duration = new MutableLiveData<>();
    public MutableLiveData<String> format = new MutableLiveData<>();
    public MutableLiveData<Integer> progress = new MutableLiveData<>();
    /**
     * Codes posted here by the listener: 1 started, 2 paused, 3 released, 4 resumed, 5 closed, 6
     * deleted.
     */
    public MutableLiveData<Integer> state = new MutableLiveData<>();
    public MutableLiveData<Integer> level = new MutableLiveData<>();
    public MutableLiveData<Integer> elapsed = new MutableLiveData<>();
    public MutableLiveData<Integer> error = new MutableLiveData<>();
    public MutableLiveData<File> selectedFile = new MutableLiveData<>();
    public MutableLiveData<String> status = new MutableLiveData<>();
    /**
     * Path of the audio file chosen for import; cleared when the recording screen shows.
     */
    public MutableLiveData<String> outputFile = new MutableLiveData<>();
    /**
     * The cover image, posted each time a cover is kept.
     */
    public MutableLiveData<File> coverFile = new MutableLiveData<>();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, which is why the public
     * methods check it before calling through.
     */
    private AudioRecorderService recorderService;
    /**
     * Set only when bindService returns true, so unbindRecorderService never calls unbindService
     * for a connection that was not registered, which Android rejects with an exception.
     */
    private boolean bound;
    private final AudioRecorderService.AudioRecorderListener recorderListener = new AudioRecorderService.AudioRecorderListener() {
        @Override
        public void onRecordingStarted() {
            // The qualified call is needed because an unqualified onRecordingStarted here would
            // call this listener method itself and recurse.
            RecordingViewModel.this.onRecordingStarted();
        }

        @Override
        public void onClosed() {
            // A closed recording maps to onRecordingFinished, which resets the session state so
            // the next toggle starts a new recording.
            onRecordingFinished();
        }

        @Override
        public void onReleased() {
            onRecordingStopped();
        }

        @Override
        public void onError(int errorCode) {
            onErrorCode(errorCode);
        }

        @Override
        public void onRecordingPaused() {
            RecordingViewModel.this.onRecordingPaused();
        }

        @Override
        public void onPlaybackStarted() { }

        @Override
        public void onDeleted() {
            // Only posts code 6 and leaves the CoverMovieUtils session state unchanged.
            state.postValue(6);
        }

        @Override
        public void onRecordingSaved() {

        }

        @Override
        public void onRecordingResumed() {
            RecordingViewModel.this.onRecordingResumed();
        }

        @Override
        public void onPlaybackPaused() { }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works when the service returns its AudioRecordingBinder in the same
            // process.
            recorderService = ((AudioRecorderService.AudioRecordingBinder) service).getService();
            recorderService.setListener(recorderListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is cleared before the reference is dropped, so a disconnected service
            // holds no callback into this view model.
            if (recorderService != null) {
                recorderService.setListener(null);
            }
            recorderService = null;
        }

        @Override
        public void onBindingDied(ComponentName name) { }
    };


    public RecordingViewModel(Application application) {
        super(application);
    }

    private void onRecordingPaused() {
        CoverMovieUtils.setCoverMovieSessionState(2);
        state.postValue(2);
    }

    private void onRecordingResumed() {
        CoverMovieUtils.setCoverMovieSessionState(1);
        state.postValue(4);
    }

    private void onRecordingStarted() {
        CoverMovieUtils.setCoverMovieSessionState(1);
        state.postValue(1);
    }

    /**
     * After release, the preview file becomes the session's vocal file and is also posted to
     * selectedFile for observers.
     */
    private void onRecordingStopped() {
        CoverMovieUtils.setCoverMovieSessionState(3);
        state.postValue(3);
        AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
        selectedFile.postValue(AudioSession.getInstance().vocalFile);
    }

    /**
     * Called before each new recording in toggleRecording, so old .wav files from the cache
     * directory do not carry over.
     */
    private void clearCache() {
        File file = getApplication().getCacheDir();
        if (file != null && file.isDirectory()) {
            deleteWavFiles(file);
        }
    }

    /**
     * Recurses only into entries whose names end in .wav, stopping at the first failed deletion,
     * then deletes path itself; a plain file just gets deleted, while the cache directory is
     * removed only if nothing else is left in it.
     */
    private boolean deleteWavFiles(File path) {
        if (path != null && path.isDirectory()) {
            for (String string : path.list()) {
                if (string.endsWith(".wav")) {
                    boolean success = deleteWavFiles(new File(path, string));
                    if (!success)
                        return false;
                }
            }
        }
        return path != null && path.delete();
    }

    private WavAudioRecorder.State getRecordingState() {
        // With no bound service the state reads as REC_ERROR instead of failing.
        if (recorderService == null) return WavAudioRecorder.State.REC_ERROR;
        return recorderService.getState();
    }

    private void onErrorCode(int error) {
        // Resetting the session state to 0 means the next toggleRecording starts a fresh service.
        CoverMovieUtils.setCoverMovieSessionState(0);
        recorderService.stopForegroundService();
        // The error code is posted to error, which the recording screen observes.
        this.error.postValue(error);
    }

    public void resetRecorder() {
        if (recorderService == null) return;
        recorderService.stopRecording();
        recorderService.stopForegroundService();
        // Points the session's vocal file back at the preview file, as onRecordingStopped does.
        AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
    }

    public void unbindRecorderService() {
        if (bound && getApplication() != null) {
            getApplication().unbindService(connection);
            bound = false;
        }
    }

    public void onRecordingFinished() {
        CoverMovieUtils.setCoverMovieSessionState(0);
        state.postValue(5);
    }

    public void bindRecorderService() {
        Intent intent = new Intent(getApplication(), AudioRecorderService.class);
        // BIND_AUTO_CREATE creates the service if it is not yet running.
        if (getApplication().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            bound = true;
        }
    }

    public boolean convertFile(File file, String outputExt) {
        return CoverMovieUtils.getInstance().checkMovieFileExist(file, outputExt);
    }

    public void onCoverChanged(String path) { }

    /**
     * Keeps the shown cover image, found on the web, as the session's cover, which the movie is
     * later made from: loadCoverImage downloads it to the cache. A null path leaves the cover as it
     * was.
     */
    public void setCoverPath(String path) {
        if (path != null) {
            loadCoverImage(path);
        }
    }

    public void pauseRecording() {
        if (recorderService != null) {
            recorderService.releaseRecording();
        }
    }

    public void loadCoverImage(final String source) {
        // The extension comes from the source string because the downloaded file is named by
        // Glide's cache; for a source ending in covers/a.png the copy becomes input_cover.png.
        String extension = FilenameUtils.getExtension(source);
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop();

        Glide.with(getApplication())
                .downloadOnly()
                .load(source)
                .apply(options)
                .into(new CustomTarget() {
                    @Override
                    public void onResourceReady(Object object, Transition transition) {
                        final File f = (File) object;
                        copyCover(f, transition);
                    }

                    // Copies the downloaded cover into the cache directory
                    public void copyCover(File f, Transition transition) {
                        try {
                            // A fixed base name means each new cover with the same extension
                            // overwrites the last copy in the cache.
                            CoverMovieUtils.mCover = new File(getApplication().getCacheDir(), "input_cover." + extension);
                            FileInputStream in = new FileInputStream(f);
                            FileOutputStream out = new FileOutputStream(CoverMovieUtils.mCover);
                            FileChannel inChannel = in.getChannel();
                            FileChannel outChannel = out.getChannel();
                            // Copies the whole downloaded file, from offset 0 through its size, in
                            // one channel transfer.
                            inChannel.transferTo(0, inChannel.size(), outChannel);
                            in.close();
                            out.close();
                            // Posted only after both streams close; an IOException skips the post
                            // and is just printed.
                            coverFile.postValue(CoverMovieUtils.mCover);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable drawable) {
                    }
                });
    }

    public SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        return getApplication().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
    }

    public void resumeRecording() {
        if (recorderService == null) return;
        // Returns early when the recorder is already REC_PAUSED and otherwise forwards to the
        // service's pauseRecording.
        if (getRecordingState() == WavAudioRecorder.State.REC_PAUSED) return;
        recorderService.pauseRecording();
    }

    public void cancelRecording() {
        if (recorderService != null) {
            recorderService.releaseRecording();
            recorderService.stopForegroundService();
        }
        // level is posted as 1 even when no service is bound.
        level.postValue(1);
    }

    public void toggleRecording(int numSilenceMilliseconds) {
        // Dispatches on the shared session state set by the listener callbacks; states without a
        // case, such as 3, fall through with no action.
        switch (CoverMovieUtils.getCoverMovieSessionState()) {
            case 0:
                clearCache();
                Intent intent = new Intent(getApplication(), AudioRecorderService.class);
                // The silence length is passed through the static AudioSessionState.counter, not
                // as an intent extra, so it must be set before the service starts.
                AudioSessionState.counter = numSilenceMilliseconds;
                intent.setAction("ACTION_START_RECORDING_SERVICE");
                // ContextCompat calls startForegroundService on Android 8.0 and later and
                // startService before that.
                androidx.core.content.ContextCompat.startForegroundService(getApplication(), intent);
                break;
            case 1:
                break;
            case 2:
                // Resuming needs a bound service; state 2 comes from the paused callback, so the
                // binding normally exists by then.
                if (recorderService == null) return;
                recorderService.resumeRecording();
                break;
        }
    }

}
