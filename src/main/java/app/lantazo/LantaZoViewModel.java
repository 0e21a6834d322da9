/*
 * Connects the app to the bound recording service and turns the service's callbacks into LiveData
 * values for the UI. Once onServiceConnected sets service, its listener serviceCallback routes
 * start, pause, resume, stop and error events to private handlers. These handlers update a session
 * step in LantazoUtils, drive a karaoke MediaPlayer alongside the recording, and post status
 * codes. After a recording stops, the vocal file is stored in AudioMixState and, when a background
 * track is set, mixed with it. Playback of the recording uses a static MediaPlayer whose position
 * a handler loop posts, and several methods return early until the service is bound.
 */
package app.lantazo;

import static java.util.Objects.isNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.SPOperation;
import com.RK.voiceover.lantazo.service.LantaZoService;

import app.voiceover.AppConstants;
import app.voiceover.AudioDataCallback;
import app.voiceover.AudioSessionState;
import app.voiceover.AudioSession;

import mixer.AudioMixState;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.lantazo.utils.LantazoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;

public class LantaZoViewModel extends AndroidViewModel {
    /**
     * Static, so every instance of this view model shares one playback player; it is null before
     * the first playback and after stopPlayback releases it.
     */
    private static MediaPlayer sharedPlayer;
    /**
     * Status codes posted by the recording handlers: 1 on start, 2 on pause, 4 on resume, 3 after
     * stop, 5 from stopAll and 6 on delete.
     */
    public MutableLiveData<Integer> statusData = new MutableLiveData<>();
    /**
     * Receives the progress value from the service's error callback, and 1 from stopRecording.
     */
    public MutableLiveData<Integer> recordPosition = new MutableLiveData<>();
    public MutableLiveData<Integer> playbackPosition = new MutableLiveData<>();
    /**
     * Receives 1 when playback starts and 4 when stopPlayback releases the player.
     */
    public MutableLiveData<Integer> playbackState = new MutableLiveData<>();
    public MutableLiveData resultData = new MutableLiveData();
    public MutableLiveData<File> pendingData = new MutableLiveData<>();
    /**
     * Created without a looper argument, so it runs progressUpdater on the looper of the thread
     * that constructed the view model.
     */
    private final Handler handler = new Handler();
    /**
     * True only after bindService succeeded, so unbindLantaZoService never unbinds a connection
     * that was not made.
     */
    private boolean isBound;
    /**
     * Karaoke position saved by pauseKaraoke and restored by resumeKaraoke; starts at 0.
     */
    private int pausedPosition;
    private MediaPlayer karaokePlayer;
    private LantaZoService service;
    private boolean serviceConnected;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onBindingDied(ComponentName name) {
            serviceConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the service to hand back its own LantaZoBinder; registering
            // serviceCallback here routes every later recorder event to this view model.
            LantaZoService.LantaZoBinder binder1 = (LantaZoService.LantaZoBinder) binder;
            service = binder1.getService();
            service.setListener(serviceCallback);
            serviceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the listener so the service stops calling back here; service is cleared
            // even when it was already null.
            if (Objects.nonNull(service)) {
                service.setListener(null);
                serviceConnected = false;
            }
            service = null;
        }
    };

    public LantaZoViewModel(Application application) {
        super(application);
    }

    private void onPlaybackComplete(MediaPlayer player) {
        stopPlayback();
    }

    /**
     * MediaPlayer reports no completion while looping, so stopOnKaraoke only acts on a
     * non-looping karaoke track.
     */
    private void onKaraokeComplete(MediaPlayer player) {
        if (AudioMixState.stopOnKaraoke) {
            finishRecording();
            unbindLantaZoService();
        }
    }

    private void prepareKaraokePlayer() {
        if (isNull(AudioMixState.karaokeFile)) {
            return;
        }
        // A new player is made on each recording start, and releaseKaraokePlayer frees it when the
        // recording stops or the session ends.
        karaokePlayer = new MediaPlayer();
        try {
            FileInputStream fileInputStream = new FileInputStream(AudioMixState.karaokeFile);
            karaokePlayer.setDataSource(fileInputStream.getFD());
            karaokePlayer.prepare();
            // Looping when the karaoke is to be saved, so onKaraokeComplete never fires for that
            // track.
            karaokePlayer.setLooping(AudioMixState.saveOnKaraoke);
            karaokePlayer.start();
        } catch (IOException e) {
            Log.e("LantazoViewModel", "prepare() failed");
        }
        karaokePlayer.setOnCompletionListener(this::onKaraokeComplete);

    }

    private void updateProgress(int position) {
        playbackPosition.postValue(position);
    }

    // Reports the playback position every 10 ms while the recording is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself once the player is gone or not playing, so stopPlayback needs
            // no explicit cancel.
            if (Objects.nonNull(sharedPlayer) && sharedPlayer.isPlaying()) {
                int position = sharedPlayer.getCurrentPosition();
                updateProgress(position);
                handler.postDelayed(this, 10);
            } else {
                handler.removeCallbacks(this);
            }
        }
    };

    private final LantaZoService.LantaZoListener serviceCallback = new LantaZoService.LantaZoListener() {
        @Override
        public void onError(int progress) {
            // Error reports arrive as a progress value, which ends the session and stops the
            // service.
            onRecordingProgress(progress);
        }

        @Override
        public void onRecordingResumed() {
            onResumed();
        }

        @Override
        public void onRecordingStarted() {
            onRecordingStart();
        }

        @Override
        public void onRecordingStopped() {
            onStopped();
        }

        @Override
        public void onRecordingPaused() {
            onPaused();
        }

        @Override
        public void onPlaybackStarted() {
            // startPlayback toggles, so this may stop a running playback; the 1 below is posted in
            // either case.
            startPlayback();
            playbackState.postValue(1);

        }

        @Override
        public void onDeleted() {
            statusData.postValue(6);
        }

        @Override
        public void onPlaybackStopped() {
            stopPlayback();
            playbackState.postValue(4);
        }

        @Override
        public void onServiceStopped() {
            stopAll();
        }
    };


    private void onRecordingStart() {
        // Step 1 matches no case in startLantaZoService, so further start presses do nothing while
        // recording.
        LantazoUtils.setLantaZoSessionState(1);
        prepareKaraokePlayer();
        statusData.postValue(1);
    }

    private void onPaused() {
        LantazoUtils.setLantaZoSessionState(2);
        pauseKaraoke();
        statusData.postValue(2);
    }

    private void onResumed() {
        LantazoUtils.setLantaZoSessionState(1);
        resumeKaraoke();
        statusData.postValue(4);
    }

    private WavAudioRecorder.State getServiceState() {
        if (isNull(service)) {
            // Returned when not bound, so callers can compare states without a null check.
            return WavAudioRecorder.State.REC_ERROR;
        }
        return service.getRecorderState();
    }

    private void onRecordingProgress(int progress) {
        LantazoUtils.setLantaZoSessionState(0);
        service.stopService();
        recordPosition.postValue(progress);
    }

    public void onStopped() {
        try {
            // If any step here throws NullPointerException, for instance on a null vocal file in
            // the mixing branch, the rest is skipped, including releaseKaraokePlayer, but status 3
            // is still posted below.
            AudioMixState.vocalFile = AudioSessionState.getInstance().previewFile;
            if (AudioMixState.hasBackgroundTrack) {
                // Mix the vocal recording with the karaoke track into the cache directory.
                AudioMixState.mixedFile = new File(getApplication().getCacheDir(), "sa_mix.wav");
                // The karaoke path is reset to its cache copy, so the next prepareKaraokePlayer
                // reads that file.
                AudioMixState.karaokeFile = new File(getApplication().getCacheDir(), "karaoke.wav");
                SPOperation.AudioMixFull(AudioMixState.vocalFile.getAbsolutePath(),
                        AudioMixState.karaokeFile.getAbsolutePath(), AudioMixState.mixedFile.getAbsolutePath(),
                        getApplication().getCacheDir().getAbsolutePath(), AudioMixState.vocalVolume,
                        AudioMixState.backgroundVolume, AudioMixState.vocalOffset,
                        AudioMixState.backgroundOffset, false);
                AudioMixState.recordedTrack = AudioMixState.vocalFile;
                AudioMixState.mixedTrack = AudioMixState.mixedFile;
                // Only the new vocal and mixed tracks remain set after this recording.
                AudioMixState.editedTrack = null;
            } else {
                AudioMixState.recordedTrack = AudioMixState.vocalFile;
            }
            releaseKaraokePlayer();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        statusData.postValue(3);
    }


    /**
     * The pause button while recording: pauses the recording, unless it is paused already.
     */
    public void resumeRecording() {
        if (isNull(service)) {
            return;
        }
        if (Objects.equals(getServiceState(), WavAudioRecorder.State.REC_PAUSED)) {
            return;
        }
        service.pauseRecording();
    }

    public void pauseKaraoke() {
        if (Objects.nonNull(karaokePlayer) && karaokePlayer.isPlaying()) {
            karaokePlayer.pause();
            // The position is read after pausing, so resumeKaraoke continues where the track
            // stopped.
            pausedPosition = karaokePlayer.getCurrentPosition();
        }
    }

    public void stopRecording() {
        if (Objects.nonNull(service)) {
            service.releaseRecorder();
            service.stopService();
        }
        // Posted even when no service is bound.
        recordPosition.postValue(1);
    }

    public void resumeKaraoke() {
        if (Objects.nonNull(karaokePlayer)) {
            karaokePlayer.start();
            karaokePlayer.seekTo(pausedPosition);
            // The volume is computed but not applied to the player.
            float volume = 1 - (float) (Math.log(1.1f - AudioMixState.backgroundVolume)
                    / Math.log(1.1f));
        }
    }

    public void seekTo(int position) {
        if (isNull(sharedPlayer)) {
            return;
        }
        sharedPlayer.seekTo(position);
    }

    public void setRecordingConfig(AudioDataCallback wavCallback) {
        if (isNull(service)) {
            return;
        }
        service.setRecorderConfig(wavCallback);
    }

    public void startPlayback() {

        if (isNull(service)) {
            return;
        }

        // Acts as a toggle: a second call while playing stops playback instead of restarting it.
        if (Objects.nonNull(sharedPlayer) && sharedPlayer.isPlaying()) {
            stopPlayback();
        } else {

            // The file comes from the service, so playback needs a bound service even though the
            // player lives here.
            File recordingFile = service.getRecordingFile();
            if (Objects.isNull(recordingFile)) {
                return;
            }
            sharedPlayer = new MediaPlayer();
            try {
                FileInputStream fileInputStream = new FileInputStream(recordingFile);
                sharedPlayer.setDataSource(fileInputStream.getFD());
                sharedPlayer.prepare();
                sharedPlayer.start();
            } catch (IOException e) {
                Log.e("LantazoViewModel", "prepare() failed");
                // A failed prepare leaves no player behind, so stopPlayback and seekTo later see
                // null and do nothing.
                sharedPlayer.release();
                sharedPlayer = null;
                return;
            }

            int position = sharedPlayer.getCurrentPosition();

            playbackState.postValue(1);
            playbackPosition.postValue(position);

            sharedPlayer.setOnCompletionListener(this::onPlaybackComplete);
            // Removing first keeps a single polling loop alive when playback restarts before the
            // old loop ended.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 0);
        }
    }

    public void startLantaZoService() {
        // Step 2 is set while paused, step 0 while idle.
        switch (LantazoUtils.getLantaZoSessionState()) {
            // Paused: the same recorder continues instead of a new service being started.
            case 2: {

                if (isNull(service)) {
                    return;
                }
                service.resumeRecording();


                break;

            }

            case 0: {

                Intent intent = new Intent(getApplication(), LantaZoService.class);
                intent.setAction("ACTION_START_LANTAZO_SERVICE");
                // Started as a foreground service; the session step becomes 1 only when the
                // recording-started callback arrives.
                androidx.core.content.ContextCompat.startForegroundService(getApplication(), intent);
                break;
            }
        }
    }

    public void stopPlayback() {
        if (Objects.isNull(sharedPlayer)) {
            return;
        }
        sharedPlayer.stop();
        sharedPlayer.release();
        sharedPlayer = null;
        playbackState.postValue(4);
    }

    public void finishRecording() {
        if (isNull(service)) {
            return;
        }
        service.stopRecording();
        service.stopService();
        // This stores the vocal file in AudioSession, while onStopped stores it in AudioMixState.
        AudioSession.getInstance().vocalFile = AudioSessionState.getInstance().previewFile;
    }

    public void releaseKaraokePlayer() {
        if (Objects.nonNull(karaokePlayer)) {
            karaokePlayer.stop();
            karaokePlayer.release();
        }
        // Cleared in all cases, so getKaraokePosition returns 0 and pause or resume do nothing
        // afterwards.
        karaokePlayer = null;
    }

    public void unbindLantaZoService() {
        if (isBound) {
            getApplication().unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Back to a new session: playback and the karaoke player stop, and the step returns to 0.
     */
    public void reset() {
        stopPlayback();
        stopAll();
    }

    public void stopAll() {
        // Step 0 lets the next startLantaZoService start a fresh foreground service.
        LantazoUtils.setLantaZoSessionState(0);
        releaseKaraokePlayer();
        statusData.postValue(5);
    }

    public void bindLantaZoService() {


        Intent intent = new Intent(getApplication(), LantaZoService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; service itself is set only
        // later, in onServiceConnected.
        if (getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            isBound = true;
        }
    }

    public void stopService() {
        if (Objects.nonNull(service)) {
            // Frees the recorder and stops playback, but neither calls stopService nor unbinds.
            service.releaseRecorder();
            stopPlayback();

        }

    }

    public SharedPreferences getPreferences() {

        // Private mode, so only this app can read these preferences.
        return getApplication().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
    }

    public int getKaraokePosition() {
        if (Objects.nonNull(karaokePlayer)) {
            return karaokePlayer.getCurrentPosition();
        }
        // Returned when no karaoke player exists, for example when no karaoke file was set.
        return 0;
    }
}
