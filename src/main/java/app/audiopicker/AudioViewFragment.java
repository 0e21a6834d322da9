/*
 * Runs an editing screen that pairs a video player with an audio track, records a new take over
 * it, imports, mixes or replaces tracks, applies a filter and finally writes a movie file. Most
 * state travels through LiveData on an activity-scoped BraveVelViewModel. Observers registered in
 * onViewCreated redraw the waveform, prepare the video, react to recorder state and errors, start
 * imports and rebuild the option list. Heavy work (WAV decoding, filtering, muxing) is queued on
 * WorkManager, and each result is handled only when its output carries key_worker_status -1. The
 * chosen files live in the AudioSession singleton, and the static MovieSoundUtils.state records
 * which import action the close button should apply.
 */
package app.audiopicker;

import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

import app.dialog.InfoDialog;
import app.dialog.MessageDialog;
import app.dialog.PermissionDialog;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import listeners.MovieSoundListener;

import com.RK.voiceover.movieSound.utils.MovieSoundUtils;

import recording.BraveVelViewModel;

import org.apache.commons.io.FileUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads2.BannerAdManager;
import app.format.AppUtils;
import app.media.MediaStoreViewModel;
import app.voiceover.AppConstants;
import app.voiceover.PreviewState;
import app.voiceover.AudioSession;
import app.voiceover.StorageDirectories;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.worker.FilterProcessor;
import com.RK.voiceover.worker.MovieSoundWorker;
import com.RK.voiceover.worker.WAVDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.MediaItem;

/**
 * Keeps two players in step: an ExoPlayer for the video and a MediaPlayer for the audio preview.
 * Both are rewound and paused together by stopPlayback whenever the UI changes mode.
 */
public class AudioViewFragment extends Fragment {
    /**
     * Created and shown by addAudioToMovie, and dismissed by onMovieSaved once the movie worker
     * reports success.
     */
    private MessageDialog progressDialog;
    private ViewFlipper contentFlipper;
    private ImageButton recordButton;
    private ImageButton playButton;
    /**
     * Created anew on each togglePreview and released and nulled in stopPlayback. A non-null value
     * marks a preview in progress, and seekPreview and progressUpdater check for it.
     */
    private MediaPlayer previewPlayer;
    private WaveformSeekBar mainWaveform;
    private Chronometer timer;
    /**
     * Bound to the main looper in onCreateView, so progressUpdater touches the waveform on the UI
     * thread.
     */
    private Handler uiHandler;
    private BraveVelViewModel viewModel;
    public static String LOG_TAG = "MovieSoundAudioView";
    /**
     * Built in onCreateView and bound to the PlayerView without controls. It is released in
     * onDestroyView, and also in onGetMovieClicked before leaving the screen.
     */
    ExoPlayer player;
    private ImageButton previewButton;
    private MediaStoreViewModel showroomModel;
    private OptionAdapter optionAdapter;
    /**
     * Backs OptionAdapter. The load*Options methods clear and refill it in place, and
     * updateOptions then tells the adapter to rebind everything.
     */
    private final List<ActionOption> optionList = new ArrayList<>();
    long recordStart = 0L;
    /**
     * Offset added to elapsedRealtime when resumePlayback restarts the chronometer. resetTimer
     * sets it back to 0.
     */
    private long elapsedBase = 0L;
    private CardView importCard;
    private ConstraintLayout importPrompt;
    private WaveformSeekBar importWaveform;
    private ImageButton closeButton;
    private TextView statusText;
    TextView noticeText;
    private ViewFlipper trackFlipper;
    /**
     * Set by addAudioTrack and cleared in onCreateView. While true, showImportedAudio and
     * showLoadingHint keep trackFlipper on child 1 instead of hiding the track.
     */
    private boolean hasAddedTrack;
    /**
     * Waveform progress captured when recording starts, later passed to SPOperation.AudioMixAt as
     * the mix position.
     */
    private int selvodorStartMs;
    /**
     * Bottom sheet holding the restore button; option id 0 opens it and onRevertClicked closes it.
     */
    private com.google.android.material.bottomsheet.BottomSheetDialog optionsSheet;
    /**
     * The host activity, set in onAttach and cleared in onDetach. Calls made after detach would
     * find it null.
     */
    private MovieSoundListener navigationListener;

    /**
     * Polls the preview player and moves the main waveform to its position, rescheduling itself
     * every 10 ms. Once the player is null or stopped it removes itself, so each chain ends on its
     * own; togglePreview starts a new one.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (previewPlayer != null && previewPlayer.isPlaying()) {
                int currentPosition = previewPlayer.getCurrentPosition();
                mainWaveform.setProgress(currentPosition);
                // Around 100 updates per second of playback. These calls pass fromUser as false,
                // so the seek listener set in onCreateView does not seek the players back.
                uiHandler.postDelayed(this, 10); // Update every 10ms
            } else {
                uiHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Restores the original track, then closes the bottom sheet that holds the restore button.
     */
    private void onRevertClicked(View view) {
        revertToOriginal();
        optionsSheet.dismiss();
    }

    private void onPreviewClicked(View view) {
        togglePreview();
    }

    /**
     * Leaving for the movie picker. Session states 1 and 2 mean a recording may still be active,
     * so it is stopped, its cache cleared and the recorder service unbound first.
     */
    private void onGetMovieClicked(View view) {
        if (MovieSoundUtils.getMovieSoundSessionState() == 1 ||
                MovieSoundUtils.getMovieSoundSessionState() == 2) {

            viewModel.stopRecording();
            viewModel.clearCache();
            viewModel.unbindService3();
        }

        // State 0 is reset before navigating, so the next screen starts with no active recording
        // session.
        MovieSoundUtils.setMovieSoundSessionState(0);
        navigationListener.openFragment("movie_sound_get_movie");
        VoiceOverUtils.getInstance().clearCache(getContext());

        // Video playback stops and the ExoPlayer is released here, ahead of onDestroyView.
        player.stop();
        player.release();

    }

    private void onImportAudioClicked(View view) {
        navigationListener.openFragment("movie_sound_import_audio");
    }

    private void onExportThemeClicked(View view) {
        navigationListener.openFragment("movie_sound_export_theme");
    }


    private void onPlayClicked(View view) {

        togglePlayback();
    }


    /**
     * One shared listener for most editor buttons, so every tap it handles goes through
     * onControlClick.
     */
    private final View.OnClickListener clickListener =
            this::onControlClick;

    /* ================================================================
     *  Private helpers
     * ================================================================ */
    private void onControlClick(View v) {
        // Stopping both players first means no switch branch has to deal with audio or video still
        // playing.
        stopPlayback();

        switch (v.getId()) {

            // Both buttons put the import area back to its empty prompt: prompt visible, card and
            // close button hidden, title reset.
            case R.id.btn_replace_add:
            case R.id.btn_cancel_or_remove:
                importPrompt.setVisibility(View.VISIBLE);
                importCard.setVisibility(View.GONE);

                statusText.setText("IMPORT AUDIO");
                closeButton.setVisibility(View.GONE);

                contentFlipper.setDisplayedChild(0);

                break;

            case R.id.revertRecording:
                contentFlipper.setDisplayedChild(0);
                break;

            case R.id.removeRecord:

                // The recording is only torn down in session states 1 and 2. In other states the
                // button just returns to the first content page.
                if (MovieSoundUtils.getMovieSoundSessionState() == 1 ||
                        MovieSoundUtils.getMovieSoundSessionState() == 2) {
                    viewModel.stopRecording();
                    viewModel.clearCache();

                    recordButton.setBackgroundResource(R.drawable.record_vocal);
                    resetTimer();
                }
                contentFlipper.setDisplayedChild(0);
                break;

            // Applies the imported file according to MovieSoundUtils.state, which
            // OptionAdapter.onClick sets: 1 replaces the track, 2 mixes a segment in and 10 adds a
            // track. Any other state does nothing, and the import page stays open.
            case R.id.closeTrackView:

                if (MovieSoundUtils.state == 1){
                    replaceAudioTrack();
                } else if (MovieSoundUtils.state == 2){
                    mixSegmentToTrack();
                }
                else if(MovieSoundUtils.state == 10) {
                    addAudioTrack();
                }
                break;

            case R.id.closeOpition:
                contentFlipper.setDisplayedChild(0);
                break;

            case R.id.applyEffects:
                applyAudioEffect();
                break;

            case R.id.removeAudioTrack:
                removeAudioTrack();
                break;

            case R.id.applyBtn:
                showSaveDialog();
                break;

            // Clearing hasChanges lets showWaveform draw again the next time position is posted.
            case R.id.gotoGetMovie:
                MovieSoundUtils.setMovieSoundSessionState(0);
                navigationListener.openFragment("movie_sound_audio_view");
                AudioSession.getInstance().hasChanges = false;
                break;

            default:
                break;
        }

    }

    /**
     * Queues FilterProcessor with filter id 3 over the whole active file, from 0 to its measured
     * duration. The result goes to a fresh cache WAV and is handled in onMixCompleted.
     */
    private void applyAudioEffect() {

        // Without a context neither WorkManager nor the cache directory can be reached, so nothing
        // is queued.
        if (getContext() == null) return;

        WorkManager scheduler = WorkManager.getInstance(getContext());

        Constraints workConstraints = new Constraints.Builder().
                build();

        androidx.work.Data.Builder dataBuilder = new androidx.work.Data.Builder();

        File fileAddress = AudioSession.getActiveFile();

        // With no active file the method returns quietly, with no toast or dialog.
        if (fileAddress == null) return;
        long fileDuration = AppUtils.getMediaDuration(fileAddress);

        PreviewState.maxTracks = 0;

        // The millisecond timestamp gives each run its own file, e.g.
        // cache/<millis>_effect_temp_.wav, so an earlier result is never overwritten.
        File mixedFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        dataBuilder.putString(
                "key_output_path",
                mixedFile.getAbsolutePath());

        dataBuilder.putString(
                "key_in put_path",
                fileAddress.getAbsolutePath());

        dataBuilder.putInt(
                "key_filter_id",
                3);

        dataBuilder.putBoolean(
                "key_generate_preview",
                false);

        dataBuilder.putInt("key_segment_start", 0);
        // The segment end is the whole duration cast to int. A file measured at 45000 gives a
        // segment of 0..45000.
        dataBuilder.putInt("key_segment_end", (int) fileDuration);

        OneTimeWorkRequest processingRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(dataBuilder.build()).
                setConstraints(workConstraints).build();

        scheduler.enqueue(processingRequest);

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. It
        // may be called for several state changes, and onMixCompleted acts only on the one whose
        // output status is -1.
        scheduler.getWorkInfoByIdLiveData(processingRequest.getId()).
                observe(getViewLifecycleOwner(), paramWorkInfo ->

                        onMixCompleted(mixedFile, fileAddress, paramWorkInfo));
    }

    /**
     * Runs for each WorkInfo update. Only a status of -1 is treated as done; any other value,
     * including the default 0 when no status is present, leaves the UI unchanged.
     */
    private void onMixCompleted(File mixedFile, File originalFile, WorkInfo paramWorkInfo) {

        if (paramWorkInfo != null) {

            int status = paramWorkInfo.getOutputData().getInt(
                    "key_worker_status", 0);

            if (status == -1) {


                // A zero-length output falls back to the untouched input, so the session never
                // points at an empty WAV.
                if (mixedFile.length() == 0) mixedFile = originalFile;


                AudioSession recordingSession = AudioSession.getInstance();

                recordingSession.mixedFile = mixedFile;

                // Mode 3 makes updateOptions load the short Original/Add Audio list.
                viewModel.optionsMode.postValue(3);

                contentFlipper.setDisplayedChild(0);

                Toast.makeText(getContext(), "Audio track muted", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Called when the recorder reports state 3. Combines the latest take in the cache with the
     * current track and publishes the result as the session's mixed file.
     */
    private void selvodorRecording() {

        // Cleared before each mix; mixSegmentToTrack later reads frameCount as its segment offset.
        AudioSession.frameCount = 0;

        File currentFile = AudioSession.getActiveFile();
        // The take is read from this fixed cache name, so every selvodor uses the latest recording
        // left there.
        File recordingInput = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
        // Timestamped, e.g. cache/<millis>_selvodor.wav, so repeated takes each keep their own
        // result.
        File outputFile = new File(getActivity().getCacheDir() + "/" + System.currentTimeMillis() + "_selvodor.wav");

        // With no active file there is nothing to mix into, so the new take itself becomes the
        // output. Otherwise the take is mixed into the active file starting at selvodorStartMs.
        if (currentFile == null)
            SPOperation.RenameAudioFile(recordingInput.getAbsolutePath(), outputFile.getAbsolutePath());
        else
            SPOperation.AudioMixAt(currentFile.getAbsolutePath(), recordingInput.getAbsolutePath(),
                    outputFile.getAbsolutePath(), getActivity().getCacheDir().getAbsolutePath(), 0.5f, 1f, 0, 0, selvodorStartMs, false);

        AudioSession recordingSession = AudioSession.getInstance();

        recordingSession.mixedFile = outputFile;
        // currentAudio is observed in onViewCreated, so this also redraws the main waveform through
        // showWaveform.
        viewModel.position.postValue(outputFile);

        Toast.makeText(getActivity(), "Performed audio dubbing!", Toast.LENGTH_LONG).show();

    }

    /**
     * Shared by onResume (with viewModel.cacheFile) and the previewFile observer. A null file is
     * ignored and the player keeps its current item.
     */
    private void preparePlayer(File audioFile) {

        if (audioFile == null) return;

        MediaItem mediaItem =
                MediaItem.fromUri(
                        Uri.fromFile(audioFile));
        player.setMediaItem(mediaItem);
        player.prepare();
        // play() followed at once by setPlayWhenReady(false) leaves the prepared video paused at
        // its start until something requests playback.
        player.play();
        player.setPlayWhenReady(false);
    }

    /* ---------------- Playback ---------------- */
    private void togglePlayback() {
        if (player != null && player.isPlaying()) {
            player.setPlayWhenReady(false);
            playButton.setBackgroundResource(R.drawable.play);
        } else {

            if (player != null) {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            }

            playButton.setBackgroundResource(R.drawable.pause);
        }
    }

    /**
     * The session changes wait for the slide-out animation to end, so the track view disappears
     * before its data is cleared.
     */
    private void removeAudioTrack() {

        Animation down =
                AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);

        down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                trackFlipper.setDisplayedChild(0);

                AudioSession recordingSession = AudioSession.getInstance();
                recordingSession.mixedFile = null;

                // Posting null sends showWaveform into its early-return branch, which also posts
                // mode 3 and shows trackFlipper child 0.
                viewModel.position.postValue(null);

                viewModel.optionsMode.postValue(3);

                contentFlipper.setDisplayedChild(0);

                // With hasChanges true, later position updates skip drawing in showWaveform until
                // gotoGetMovie clears the flag.
                AudioSession.getInstance().hasChanges = true;
                Toast.makeText(getContext(), "Audio track removed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        trackFlipper.startAnimation(down);
    }

    /**
     * The decoded import that showImportedAudio stored in backgroundFile becomes the session's
     * mixed file. Posting it through position redraws the main waveform.
     */
    private void replaceAudioTrack() {

        AudioSession recordingSession = AudioSession.getInstance();

        recordingSession.mixedFile = viewModel.backgroundFile;
        viewModel.position.postValue(recordingSession.mixedFile);

        importCard.setVisibility(View.GONE);

        importPrompt.setVisibility(View.VISIBLE);

        statusText.setText("IMPORT AUDIO");
        closeButton.setVisibility(View.GONE);

        contentFlipper.setDisplayedChild(0);
        trackFlipper.setDisplayedChild(1);

        Toast.makeText(getContext(), "Audio track replaced", Toast.LENGTH_SHORT).show();

        // Mode 0 loads the full option list now that a track is in place.
        viewModel.optionsMode.postValue(0);

    }

    private void mixSegmentToTrack() {

        File vocalFileForRecording = AudioSession.getActiveFile();
        // The active file's duration becomes the segment end. A 12000 result mixes the span
        // 0..12000.
        long vocalDuration = AppUtils.getMediaDuration(vocalFileForRecording);

        // The segment from the active file is mixed onto the imported baseFile, starting at
        // AudioSession.frameCount.
        String vocalPath = viewModel.backgroundFile.getAbsolutePath();

        // Timestamped cache name, e.g. <millis>_music_temp.wav, so earlier mixes are left in
        // place.
        File mixedFile = new File(getActivity().getCacheDir() + "/" + System.currentTimeMillis() + "_music_temp.wav");

        SPOperation.AudioMixSegment(vocalFileForRecording.getAbsolutePath(), vocalPath, mixedFile.getAbsolutePath(),
                        getActivity().getCacheDir().getAbsolutePath(),
                        1f, 0.6f, 0, AudioSession.frameCount, 0, (int) vocalDuration, false);

        AudioSession recordingSession = AudioSession.getInstance();

        recordingSession.mixedFile = mixedFile;

        viewModel.position.postValue(recordingSession.mixedFile);

        importCard.setVisibility(View.GONE);
        importPrompt.setVisibility(View.VISIBLE);

        statusText.setText(R.string.app_name);
        closeButton.setVisibility(View.GONE);

        contentFlipper.setDisplayedChild(0);

        Toast.makeText(getContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses how to restore from viewModel.sourceAudio. If the source has audio, the view model's
     * voiceFile is shown again with full options. Otherwise the vocal is dropped and only the add
     * option remains. In both cases the mixed file is cleared.
     */
    private void revertToOriginal() {
        File sourceFile = viewModel.sourceAudio.getValue();
        boolean confirm;

        // A null source counts the same as a source without audio and takes the else branch.
        confirm = sourceFile != null && VoiceOverUtils.hasAudio(sourceFile.getAbsolutePath());
        if (confirm) {
            AudioSession recordingSession = AudioSession.getInstance();
            recordingSession.vocalFile = viewModel.voiceFile;
            viewModel.position.postValue(recordingSession.vocalFile);

            viewModel.optionsMode.postValue(0);

            trackFlipper.setDisplayedChild(1);

        } else {

            AudioSession recordingSession = AudioSession.getInstance();
            recordingSession.vocalFile = null;

            viewModel.optionsMode.postValue(1);

            trackFlipper.setDisplayedChild(0);
        }

        // Runs after either branch, so every revert discards the mixed result.
        AudioSession recordingSession = AudioSession.getInstance();
        recordingSession.mixedFile = null;

        Toast.makeText(getContext(), "Reverted to original", Toast.LENGTH_SHORT).show();
    }

    /* ================================================================
     *  Helper utilities
     * ================================================================ */

    private void stopPlayback() {
        if (player != null) {
            player.seekTo(0);
            player.setPlayWhenReady(false);
            playButton.setBackgroundResource(R.drawable.play);
        }

        if (previewPlayer == null) return;
        previewButton.setBackgroundResource(R.drawable.play_vocal);
        previewPlayer.stop();
        previewPlayer.release();
        // Nulling the field marks that no preview is active, which togglePreview, seekPreview and
        // progressUpdater check.
        previewPlayer = null;

        if (mainWaveform != null) {
            mainWaveform.setProgress(0); // reset to beginning
        }
    }

    /**
     * Seeks only while a preview exists, moving audio and video to the same position so they stay
     * aligned.
     */
    private void seekPreview(int progress) {
        if (previewPlayer == null) return;

        previewPlayer.seekTo(progress);

        player.seekTo(progress);
    }

    /**
     * Runs when the recorder reports state 1 or 4. Restarts the chronometer from elapsedRealtime
     * plus elapsedBase and starts the video from the waveform position.
     */
    private void resumePlayback() {
        timer.setBase(SystemClock.elapsedRealtime() + elapsedBase);
        timer.start();
        recordStart = SystemClock.elapsedRealtime();

        // The video picks up from the waveform position, keeping picture and recording in step
        // with the selvodor offset.
        long seekPositionTo = mainWaveform.getProgress();
        player.seekTo(seekPositionTo);

        player.setPlayWhenReady(true);
    }

    /**
     * Stops the chronometer, sets its base to now so it reads 0, clears the stored offset, and
     * rewinds and pauses the video.
     */
    private void resetTimer() {
        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        elapsedBase = 0L;

        player.seekTo(0);
        player.setPlayWhenReady(false);
    }

    /**
     * Same flow as replaceAudioTrack, except that it also sets hasAddedTrack, which keeps the
     * track view shown in later imports and source checks.
     */
    private void addAudioTrack() {
        AudioSession recordingSession = AudioSession.getInstance();

        recordingSession.mixedFile = viewModel.backgroundFile;

        viewModel.position.postValue(recordingSession.mixedFile);
        importCard.setVisibility(View.GONE);
        trackFlipper.setDisplayedChild(1);

        importPrompt.setVisibility(View.VISIBLE);
        statusText.setText("IMPORT AUDIO");
        closeButton.setVisibility(View.GONE);

        contentFlipper.setDisplayedChild(0);

        hasAddedTrack = true;

        Toast.makeText(getContext(), "Audio track added", Toast.LENGTH_SHORT).show();

        viewModel.optionsMode.postValue(0);
    }

    /**
     * Shows a progress dialog, then queues MovieSoundWorker with operation 4 to combine the given
     * audio with the movie. The output is <movies dir>/<movieName>.mp4 and is handled by
     * onMovieSaved.
     */
    private void addAudioToMovie(String audioFilePath, String movieName) {

        if (getActivity() == null) return;

        progressDialog = MessageDialog.newInstanceWithMessage("Processing ....");

        // If the dialog cannot be shown, for example after the state is saved, the method returns
        // before queuing any work.
        try {
            progressDialog.show(
                    getActivity().getSupportFragmentManager(),
                    "CustomProgressDialog");

        } catch (Exception e) {
            Log.e("AddAudioTrack", "Failed to show progress dialog: " + e.getMessage());
            return;
        }

        WorkManager workManager = WorkManager.getInstance(getActivity());

        Constraints constraints = new Constraints.Builder()
                .build();

        androidx.work.Data.Builder dataBuilder = new androidx.work.Data.Builder();

        try {


            File outputMovieDir = StorageDirectories.getInstance().resolveMoviesDir(getContext());
            // The name is used as entered. onSaveNameConfirmed has already checked it with
            // isValidFile against the same directory.
            File outputMovieFile = new File(outputMovieDir + File.separator + movieName + ".mp4");
            String outputMoviePath = outputMovieFile.getAbsolutePath();

            dataBuilder.putInt("key_movie_audio_ops", 4);
            dataBuilder.putString("key_audio_input", audioFilePath);

            dataBuilder.putString("key_movie_output", outputMoviePath);

            OneTimeWorkRequest movieWorker =
                    new OneTimeWorkRequest.Builder(MovieSoundWorker.class)
                            .setInputData(dataBuilder.build())
                            .setConstraints(constraints)
                            .build();

            workManager.enqueue(movieWorker);

            workManager.getWorkInfoByIdLiveData(movieWorker.getId())
                    .observe(getViewLifecycleOwner(),
                            workInfo -> onMovieSaved(outputMoviePath, workInfo));

        } catch (Exception e) {
            Log.e("AddAudioTrack", "Error preparing work request: " + e.getMessage());
            Toast.makeText(getContext(), "Error Adding Audio Track: ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Observer for sourceAudio. A null source, a source with audio, or an already added track
     * shows the track view with full options. Otherwise a hint appears with only the add option.
     */
    private void showLoadingHint(File audioAddress) {

        if (audioAddress == null ||
                VoiceOverUtils.hasAudio(audioAddress.getAbsolutePath()) ||
                hasAddedTrack) {

            trackFlipper.setDisplayedChild(1);

            viewModel.optionsMode.postValue(0);
        } else {

            noticeText.setVisibility(View.VISIBLE);
            // The hint stays for 15000 ms, then hideHint removes it.
            noticeText.postDelayed(() -> hideHint(), 15000L);

            viewModel.optionsMode.postValue(1);
        }
    }

    /**
     * Stops playback first so nothing plays behind the dialog. The default name comes from
     * AppUtils.getUniqueMovieName for the movies directory and is shown only as the field's hint.
     */
    private void showSaveDialog() {

        stopPlayback();

        File outputDirectory = StorageDirectories.getInstance().resolveMoviesDir(getContext());

        String defaultMovieName = AppUtils.getUniqueMovieName(outputDirectory, 5);

        View nameDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_save_name, null);

        LinearLayout bannerContainer = nameDialog.findViewById(R.id.nameBannerContainer);

        // Premium users do not see the banner area inside the dialog.
        if (VoiceOverUtils.isPremiumUser(getContext()))
            bannerContainer.setVisibility(View.GONE);

        AlertDialog.Builder renameBuilder = new AlertDialog.Builder(getActivity());
        renameBuilder.setView(nameDialog);
        EditText movieNameEditText = nameDialog.findViewById(R.id.edit_name);
        movieNameEditText.setHint(defaultMovieName);

        movieNameEditText.setSelectAllOnFocus(true);

        // Not cancelable, so the dialog closes only through Save or Cancel.
        renameBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.save), (dialog, id) ->
                        onSaveNameConfirmed(movieNameEditText, outputDirectory, dialog, id))

                .setNegativeButton(getString(R.string.cancel), (dialog, id) ->
                        onDialogCancelled(dialog, id));

        AlertDialog renameDialog = renameBuilder.create();
        renameDialog.show();
    }

    /**
     * An empty field falls back to the hint, so just tapping Save uses the suggested unique name.
     */
    private void onSaveNameConfirmed(EditText movieNameEditText, File outputDirectory, DialogInterface dialog, int which) {

        String newName = movieNameEditText.getText().toString();

        if(newName.isEmpty())
            newName = movieNameEditText.getHint().toString();

        // A true result is handled as a name clash: the dialog closes, an error is shown and
        // nothing is saved.
        boolean isTrue = viewModel.isValidFile(outputDirectory, newName);

        if (isTrue) {
            dialog.dismiss();
            showDuplicateNameError();
            return;
        }

        dialog.dismiss();

        saveMovie(newName);
    }

    /**
     * Shows the cover ad, then deletes the temporary recording in the movies directory.
     * deleteQuietly raises no error if the file is missing. Without an active file it stops after
     * the ad.
     */
    private void saveMovie(String movieName) {

        navigationListener.showCoverAd();

        File outputMovieDir = StorageDirectories.getInstance().resolveMoviesDir(getContext());
        FileUtils.deleteQuietly(new File(outputMovieDir, "temp_video_recording_321.mp4"));

        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null) return;
        addAudioToMovie(activeFile.getAbsolutePath(), movieName);
    }

    private static void onDialogCancelled(DialogInterface dialog, int id) {

        dialog.cancel();
    }

    /**
     * Shows the warning dialog only while attached to an activity. The toast is shown either way.
     */
    private void showDuplicateNameError() {

        if(getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            InfoDialog infoDialog = InfoDialog.newInstance("File name already exist!");
            infoDialog.show(fragmentManager, "voEditor Warning");
        }
        Toast.makeText(getContext(), getString(R.string.name_empty_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles codes posted on viewModel.progress. Each known negative code shows its own dialog
     * and stops recording; -4 also rebinds the recorder service. Other codes are ignored.
     */
    private void onRecorderError(Integer recorderError) {

        if (getActivity() == null)
            return;

        switch (recorderError) {
            case -4:

                InfoDialog infoDialog = InfoDialog.newInstance("Please record minimum 2 secs audio.");
                infoDialog.show(
                        getActivity().getSupportFragmentManager(),
                        "Invalid File");

                viewModel.stopRecording();
                viewModel.bindService3();
                break;

            case -2:

                InfoDialog infoDialog1 = InfoDialog.newInstance("It seem microphone is used by other app");
                infoDialog1.show(
                        getActivity().getSupportFragmentManager(),
                        "Recorder busy");

                viewModel.stopRecording();
                break;

            case -3:

                InfoDialog infoDialog2 = InfoDialog.newInstance("Audio recorder init failed.");
                infoDialog2.show(
                        getActivity().getSupportFragmentManager(),
                        "Recorder not initialized");

                viewModel.stopRecording();
                break;

            case -1:

                InfoDialog infoDialog3 = InfoDialog.newInstance("Audio recorder error.");
                infoDialog3.show(
                        getActivity().getSupportFragmentManager(),
                        "Recorder Error");

                viewModel.stopRecording();
                break;

            default:
                break;
        }
    }

    /**
     * Runs for each update of the decode job. On status -1 it closes the spinner if it is still up
     * and shows the decoded file. Any other status leaves the spinner showing.
     */
    private void onAudioImported(ProgressDialog importDialog, File importedFile, WorkInfo paramWorkInfo) {

        if (paramWorkInfo != null) {

            int status =
                    paramWorkInfo.getOutputData().getInt(
                            "key_worker_status", 0);
            if (status == -1) {

                if (importDialog.isShowing())
                    importDialog.dismiss();


                showImportedAudio(importedFile);

            }
        }
    }

    /**
     * On status -1 it records the new movie, adds it to the showroom model, sets session state 4
     * and opens the showroom.
     */
    private void onMovieSaved(String outputMoviePath, WorkInfo paramWorkInfo) {

        if (paramWorkInfo != null) {

            int status =
                    paramWorkInfo.getOutputData().getInt(
                            "key_worker_status", 0);
            if (status == -1) {

                // dismissAllowingStateLoss allows the result to arrive after the host has saved
                // its state without the dismiss throwing.
                if (progressDialog != null) progressDialog.dismissAllowingStateLoss();

                MovieSoundUtils.mVidMicMovie = new File(outputMoviePath);

                showroomModel.addVideo(outputMoviePath);

                MovieSoundUtils.setMovieSoundSessionState(4);
                navigationListener.openFragment("movie_sound_showroom");
            }
        }
    }

    /* ----------   Import flows ---------- */
    private void importAudioFile(File audioFile) {

        if (audioFile == null)
            return;

        File currentAudio = AudioSession.getInstance().vocalFile;

        Log.e(LOG_TAG, "CurrentAudio Input " + currentAudio);

        // The current vocal's duration limits the decode. For example, a vocal of 8000 decodes the
        // import until 8000. A zero duration passes -1 instead.
        long audioDuration = AppUtils.getMediaDuration(currentAudio);

        if (audioDuration == 0)
            decodeWav(audioFile, -1);
        else
            decodeWav(audioFile, audioDuration);
    }

    /**
     * Decodes the file in a background worker and shows it once done.
     */
    private void decodeWav(File audioFile, long decodeDuration) {

        Activity activity = getActivity();

        if (activity == null || audioFile == null) return;

        ProgressDialog pd = new ProgressDialog(activity);

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        pd.setMessage(getString(R.string.loading));

        pd.show();

        WorkManager workManager = WorkManager.getInstance(activity);

        Constraints workConstraints = new Constraints.Builder().
                build();

        androidx.work.Data.Builder dataBuilder = new androidx.work.Data.Builder();

        dataBuilder.putString(
                "key_in put_path",
                audioFile.getAbsolutePath());

        dataBuilder.putLong(
                "key_decode_till",
                decodeDuration);

        // The decoded output goes to a timestamped cache file, so each import has its own WAV.
        File decodedFile = new File(requireContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_imported_temp_.wav");
        dataBuilder.putString(
                "key_output_path", decodedFile.getAbsolutePath());

        dataBuilder.putInt(
                "key_audio_decoder_type", 1);

        OneTimeWorkRequest decoderRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(dataBuilder.build()).
                setConstraints(workConstraints).build();

        workManager.enqueue(decoderRequest);

        workManager.getWorkInfoByIdLiveData(decoderRequest.getId()).
                observe(getViewLifecycleOwner(), paramWorkInfo -> onAudioImported(pd, decodedFile, paramWorkInfo));

    }

    /**
     * Switches the editor to the imported-track card. The title follows MovieSoundUtils.state (2
     * mix, 1 replace, 10 add); other states keep the current title.
     */
    private void showImportedAudio(File importedFile) {

        if (importWaveform == null || importedFile == null)
            return;

        if (MovieSoundUtils.state == 2)
            statusText.setText(R.string.mix_audio);
        else if (MovieSoundUtils.state == 1)
            statusText.setText(R.string.replace_track);
        else if (MovieSoundUtils.state == 10)
            statusText.setText(R.string.add_track);

        closeButton.setVisibility(View.VISIBLE);

        contentFlipper.setDisplayedChild(1);

        if(hasAddedTrack) trackFlipper.setDisplayedChild(1);

        importPrompt.setVisibility(View.GONE);
        importCard.setVisibility(View.VISIBLE);

        long duration = AppUtils.getMediaDuration(importedFile);

        try {
            // Loading and scaling errors are only printed. In that case the card is shown without
            // a waveform, but the file is still stored below.
            importWaveform.setAudio(new FileInputStream(importedFile));
            importWaveform.setShowTimeLabels(false);
            importWaveform.setAudioDuration(duration);
            importWaveform.reset();

            // The waveform's max is the duration in the same unit as its progress. That progress
            // goes to MediaPlayer.seekTo and is saved as selvodorStartMs, so it is in milliseconds.
            importWaveform.setMax((int) duration);

        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }

        // replaceAudioTrack, mixSegmentToTrack and addAudioTrack all read the file stored here.
        viewModel.backgroundFile = importedFile;

        Toast.makeText(getContext(), "Audio imported", Toast.LENGTH_SHORT).show();
    }

    /**
     * Observer for position. A missing waveform, a null file or pending session changes show the
     * short option list and the empty track view instead of drawing.
     */
    private void showWaveform(File audioFile) {
        if (mainWaveform == null || audioFile == null || AudioSession.getInstance().hasChanges) {

            viewModel.optionsMode.postValue(3);

            trackFlipper.setDisplayedChild(0);

            return;
        }
        long duration = AppUtils.getMediaDuration(audioFile);

        try {
            mainWaveform.setAudio(new FileInputStream(audioFile));
            mainWaveform.setShowTimeLabels(false);
            mainWaveform.setAudioDuration(duration);
            mainWaveform.reset();

            // The max equals the duration, so the preview and video positions can be used directly
            // as progress values.
            mainWaveform.setMax((int) duration);

        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A tap during playback stops it. Otherwise a new MediaPlayer plays the active file while the
     * video restarts from 0, so audio and picture begin together.
     */
    private void togglePreview() {
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            stopPlayback();
            return;
        }
        File file = AudioSession.getActiveFile();
        if (file == null) return;

        previewPlayer = new MediaPlayer();
        try {

            FileInputStream fis = new FileInputStream(file);
            previewPlayer.setDataSource(fis.getFD());

            previewPlayer.prepare();

            previewPlayer.start();

            player.seekTo(0);
            player.setPlayWhenReady(true);

            previewButton.setBackgroundResource(R.drawable.pause_vocal);

        } catch (IOException e) {
            // A failed prepare is only logged. The completion listener and the progress updater
            // are still set afterwards.
            Log.e(LOG_TAG, "prepare() failed");
        }

        previewPlayer.setOnCompletionListener(mp -> onPreviewCompleted(mp));

        // Removing pending callbacks before posting keeps a single update chain, even when the
        // preview is toggled quickly.
        uiHandler.removeCallbacks(progressUpdater);
        uiHandler.postDelayed(progressUpdater, 10);
    }

    /**
     * Called when the preview reaches its end. Releases the preview, rewinds the video and tells
     * the view model to pause recording.
     */
    private void onPreviewCompleted(MediaPlayer mp) {
        stopPlayback();

        // Reset player + button
        player.seekTo(0);
        previewButton.setBackgroundResource(R.drawable.play_vocal);
        viewModel.pauseRecording();
    }

    /**
     * Observer for playbackState. States 1 and 4 start the timer and video. State 5 resets them.
     * State 3 resets them and then mixes the finished take. Other values are ignored.
     */
    private void onRecorderStateChanged(Integer recorderState) {

        switch (recorderState) {

            case 1:
            case 4:
                resumePlayback();

                recordButton.setBackgroundResource(R.drawable.recording_mode);
                break;
            case 5:
                recordButton.setBackgroundResource(R.drawable.record_vocal);
                resetTimer();
                break;

            case 3:

                recordButton.setBackgroundResource(R.drawable.record_vocal);
                resetTimer();

                // resetTimer runs first and rewinds the video to 0. The mix does not depend on
                // that position because it uses selvodorStartMs, captured when recording started.
                selvodorRecording();
                break;

            default:
                break;
        }
    }

    /**
     * The host activity must implement MovieSoundListener. Otherwise attaching throws, because
     * navigation and the ad and filter sheets all go through it.
     */
    @Override
    public void onAttach(Context paramContext) {
        super.onAttach(paramContext);

        if (paramContext instanceof MovieSoundListener)
            navigationListener = (MovieSoundListener) paramContext;
        else
            throw new RuntimeException(paramContext.toString()
                    + " must implement OnFragmentInteractionListener");
        super.onAttach(paramContext);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        navigationListener = null;
    }

    /**
     * Stops playback and signals the recorder to stop.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopPlayback();

        // State 5 reaches onRecorderStateChanged, which resets the timer and rewinds the video
        // when the value is delivered.
        viewModel.playbackState.postValue(5);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-prepares the video each time the fragment resumes. A null cacheFile is skipped by
        // preparePlayer.
        preparePlayer(viewModel.cacheFile);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the player built in onCreateView, so each new view builds its own.
        if (player != null) player.release();
    }



    /**
     * Full list for mode 0. The first argument is the option id that OptionAdapter.onClick
     * switches on, not the list position.
     */
    private void loadFullOptions() {
        optionList.clear();
        optionList.add(new ActionOption(0, getString(R.string.revert), R.drawable.revert));
        optionList.add(new ActionOption(1, getString(R.string.replace_track), R.drawable.replace_track));
        optionList.add(new ActionOption(2, getString(R.string.mix_audio), R.drawable.add_track));
        optionList.add(new ActionOption(3, getString(R.string.replace_audio), R.drawable.replace_audio));
        optionList.add(new ActionOption(4, getString(R.string.apply_effect), R.drawable.apply_effect));
        optionList.add(new ActionOption(5, getString(R.string.export), R.drawable.export));
        optionList.add(new ActionOption(6, getString(R.string.slice), R.drawable.slice));
        optionList.add(new ActionOption(7, getString(R.string.join), R.drawable.join));
        optionList.add(new ActionOption(8, getString(R.string.volume), R.drawable.volume));
        optionList.add(new ActionOption(9, getString(R.string.bpm), R.drawable.bpm));
    }

    /**
     * Mode 3 list: id 0 opens the restore sheet and id 10 starts adding audio.
     */
    private void loadOriginalOptions() {
        optionList.clear();
        optionList.add(new ActionOption(0, "Original", R.drawable.revert));
        optionList.add(new ActionOption(10, "Add Audio", R.drawable.add_track));
    }

    /**
     * Mode 1 list, holding only the add option.
     */
    private void loadAddOnlyOptions() {
        optionList.clear();
        optionList.add(new ActionOption(10, "Add Audio", R.drawable.add_track));
    }

    /**
     * One entry in the option strip: the id used in the click switch, the label text and the icon
     * drawable.
     */
    private class ActionOption {

        int optionId;
        String label;
        int iconRes;

        public ActionOption(int optionId, String label, int iconRes) {
            this.optionId = optionId;
            this.label = label;
            this.iconRes = iconRes;
        }
    }

    /**
     * Horizontal option strip with a single highlighted item tracked by selectedPosition. Each row
     * click is routed through this adapter's onClick.
     */
    public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder>
            implements View.OnClickListener {

        private int selectedPosition = RecyclerView.NO_POSITION;
        int boundPosition = 0;

        public void bindOption(OptionViewHolder holder, int position) {
            // Reads from getBindingAdapterPosition rather than the position argument.
            holder.labelText.setText(optionList.get(holder.getBindingAdapterPosition()).label);

            holder.iconButton.setBackgroundResource(optionList.get(holder.getBindingAdapterPosition()).iconRes);

            boundPosition = holder.getBindingAdapterPosition();

            // Only the row at selectedPosition is marked selected. NO_POSITION matches no row, so
            // nothing is highlighted before the first click.
            holder.itemView.setSelected(selectedPosition == holder.getBindingAdapterPosition());

        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.option_item, parent, false);
            OptionViewHolder optionViewHolder = new OptionViewHolder(view);
            optionViewHolder.rowLayout.setOnClickListener(this);
            // onClick reads the holder back from the clicked view's tag to find the tapped row.
            optionViewHolder.itemView.setTag(optionViewHolder);
            return optionViewHolder;
        }

        @Override
        public int getItemCount() {
            return optionList.size();
        }

        /**
         * Moves the highlight by repainting the old and new rows, stops playback, then acts on the
         * option's id. Example: in mode 3 the list is [0, 10], so tapping the second row takes
         * case 10.
         */
        @Override
        public void onClick(View paramView) {
            OptionAdapter.OptionViewHolder optionViewHolder = (OptionAdapter.OptionViewHolder) paramView.getTag();
            notifyItemChanged(selectedPosition);
            selectedPosition = optionViewHolder.getAdapterPosition();

            notifyItemChanged(selectedPosition);

            stopPlayback();

            switch (optionList.get(optionViewHolder.getAdapterPosition()).optionId) {

                // Ids 10, 2 and 1 open content page 1 and set MovieSoundUtils.state.
                // closeTrackView and showImportedAudio later read that state to choose add, mix or
                // replace.
                case 10:
                    contentFlipper.setDisplayedChild(1);
                    MovieSoundUtils.state = 10;

                    break;

                case 2:
                    contentFlipper.setDisplayedChild(1);
                    MovieSoundUtils.state = 2;
                    break;

                case 0:
                    optionsSheet.show();
                    break;

                // Ids 6, 7, 5 and 3 hand off to the host's filter sheet with 4, 3, 0 and 1
                // respectively. Ids 4, 8 and 9 flip to content pages 2, 6 and 7.
                case 6:
                    navigationListener.showFilterSheet(4);
                    break;

                case 4:
                    contentFlipper.setDisplayedChild(2);
                    break;

                case 7:
                    navigationListener.showFilterSheet(3);
                    break;

                case 8:
                    contentFlipper.setDisplayedChild(6);
                    break;

                case 9:
                    contentFlipper.setDisplayedChild(7);
                    break;

                case 1:
                    contentFlipper.setDisplayedChild(1);
                    MovieSoundUtils.state = 1;

                    break;

                case 5:
                    navigationListener.showFilterSheet(0);
                    break;

                case 3:
                    navigationListener.showFilterSheet(1);
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onBindViewHolder(@NonNull OptionAdapter.OptionViewHolder holder, int position) {
            bindOption(holder, position);
        }


        /**
         * Caches the row's label, icon and clickable layout, looked up once per inflated row.
         */
        class OptionViewHolder extends RecyclerView.ViewHolder {

            TextView labelText;

            ImageButton iconButton;

            ConstraintLayout rowLayout;

            OptionViewHolder(View optionView) {
                super(optionView);

                labelText = optionView.findViewById(R.id.label_text);
                iconButton = optionView.findViewById(R.id.image_view_icons);
                rowLayout = optionView.findViewById(R.id.rowLayout);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View inflateView = inflater.inflate(R.layout.voice_editor, container, false);

        // Activity scope lets other fragments of the same activity share this view model and its
        // LiveData. The showroom model below is scoped to this fragment.
        viewModel = new ViewModelProvider(requireActivity()).get(BraveVelViewModel.class);

        showroomModel = new ViewModelProvider(this).get(MediaStoreViewModel.class);

        noticeText = inflateView.findViewById(R.id.title);

        uiHandler = new Handler(getContext().getMainLooper());

        trackFlipper = inflateView.findViewById(R.id.trackFlipper);

        PlayerView videoPlayerView = inflateView.findViewById(R.id.videoPlayer);

        // A new player is built for each view and released in onDestroyView.
        player = new ExoPlayer.Builder(requireContext()).build();
        videoPlayerView.setPlayer(player);
        videoPlayerView.setUseController(false);

        optionsSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(requireContext());

        View revertLayout = inflater.inflate(R.layout.layout_restore, null);
        revertLayout.
                findViewById(R.id.btn_restore).setOnClickListener(this::onRevertClicked);

        optionsSheet.setContentView(revertLayout);

        // Cleared for each new view, so an added track from an earlier view does not keep the
        // track view open.
        hasAddedTrack = false;
        mainWaveform = inflateView.findViewById(R.id.seekBar1);

        previewButton = inflateView.findViewById(R.id.previewButton);

        statusText = inflateView.findViewById(R.id.text_trackSelected);

        importWaveform = inflateView.findViewById(R.id.waveform);

        importCard = inflateView.findViewById(R.id.import_card);

        importPrompt = inflateView.findViewById(R.id.importButton);

        closeButton = inflateView.findViewById(R.id.closeTrackView);
        closeButton.setOnClickListener(clickListener);

        View applyButton = inflateView.findViewById(R.id.applyBtn);
        applyButton.setOnClickListener(clickListener);


        View getMovieButton = inflateView.findViewById(R.id.gotoGetMovie);
        getMovieButton.setOnClickListener(clickListener);

        previewButton.setOnClickListener(clickListener);

        contentFlipper = inflateView.findViewById(R.id.play_flipper);

        final FrameLayout adViewContainer = inflateView.findViewById(R.id.bannerContainer);

        // A view holds one click listener, so this replaces the clickListener set on previewButton
        // above, and taps go to togglePreview.
        inflateView.
                findViewById(R.id.previewButton).setOnClickListener(this::onPreviewClicked);

        inflateView.
                findViewById(R.id.revertRecording).setOnClickListener(clickListener);

        inflateView.
                findViewById(R.id.btn_replace_add).setOnClickListener(clickListener);

        inflateView.
                findViewById(R.id.removeRecord).setOnClickListener(clickListener);

        inflateView.
                findViewById(R.id.closeOpition).setOnClickListener(clickListener);

        inflateView
                .findViewById(R.id.applyEffects).setOnClickListener(clickListener);

        inflateView
                .findViewById(R.id.removeAudioTrack).setOnClickListener(clickListener);

        inflateView
                .findViewById(R.id.btn_cancel_or_remove).setOnClickListener(clickListener);

        timer = inflateView.findViewById(R.id.timerTaker);

        final RecyclerView mRecyclerView = inflateView.findViewById(R.id.airButtons);
        mRecyclerView.setHasFixedSize(true);

        optionAdapter = new OptionAdapter();
        mRecyclerView.setAdapter(optionAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Session state 0 lets the next record tap start a fresh recording in onRecordClicked.
        MovieSoundUtils.setMovieSoundSessionState(0);

        // This replaces the clickListener set on the same button earlier, so taps run
        // onGetMovieClicked.
        inflateView.
                findViewById(R.id.gotoGetMovie).setOnClickListener(this::onGetMovieClicked);

        inflateView.
                findViewById(R.id.importAudio).setOnClickListener(this::onImportAudioClicked);

        inflateView.
                findViewById(R.id.btn_export_voice).setOnClickListener(this::onExportThemeClicked);

        // Keeps the screen on only when the ScreenOn preference is true; the default is false.
        boolean isScreenOn = viewModel.getPreferences().getBoolean("ScreenOn", false);

        inflateView.setKeepScreenOn(isScreenOn);

        // importAudioFile ignores the null value posted here.
        viewModel.selectedTrack.postValue(null);

        playButton = inflateView.findViewById(R.id.playPauseSourceButton);

        playButton.setOnClickListener(this::onPlayClicked);

        // Only user drags seek. Progress set by progressUpdater has fromUser false and does not
        // seek the players back.
        mainWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekPreview(progress);
                    player.seekTo(progress);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });


        // Banner ads are set up only for users who are not premium.
        if (!VoiceOverUtils.isPremiumUser(getContext())) {
            BannerAdManager.getInstance().initializeAds(getContext());
            BannerAdManager.getInstance().loadBottomBanner(getContext(), adViewContainer);
        }

        viewModel.bindService3();

        recordButton = inflateView.findViewById(R.id.recordVocal);
        recordButton.setOnClickListener(this::onRecordClicked);

        return inflateView;
    }


    /**
     * Observers use the view lifecycle, so they are removed with the view and added again for each
     * new one.
     */
    @Override
    public void onViewCreated(View view, Bundle paramBundle) {
        super.onViewCreated(view, paramBundle);

        viewModel.position.observe(getViewLifecycleOwner(), this::showWaveform);
        viewModel.previewFile.observe(getViewLifecycleOwner(), this::preparePlayer);
        viewModel.progress.observe(getViewLifecycleOwner(), this::onRecorderError);
        viewModel.playbackState.observe(getViewLifecycleOwner(), this::onRecorderStateChanged);
        viewModel.selectedTrack.observe(getViewLifecycleOwner(), this::importAudioFile);
        viewModel.optionsMode.observe(getViewLifecycleOwner(), this::updateOptions);
        viewModel.sourceAudio.observe(getViewLifecycleOwner(), this::showLoadingHint);

    }

    /**
     * With RECORD_AUDIO granted, session state 0 starts recording and state 1 pauses it; other
     * states do nothing. Without the permission it either explains why or requests it with request
     * code 1.
     */
    private void onRecordClicked(View v) {

        int result = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO);

        if(result == PackageManager.PERMISSION_GRANTED) {

            if (MovieSoundUtils.getMovieSoundSessionState() == 0) {

                viewModel.startRecording();

                // The waveform position at the moment recording starts becomes the selvodor offset.
                // selvodorRecording later mixes the new take in at this position, not at wherever
                // the waveform is when recording stops.
                selvodorStartMs = mainWaveform.getProgress();

            }
            else if (MovieSoundUtils.getMovieSoundSessionState() == 1) {

                recordButton.setBackgroundResource(R.drawable.record_vocal);
                viewModel.pauseRecording();
            }

        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.RECORD_AUDIO)) {

                String errorMessage = "Selvodor feature needs permission to record Audio. " +
                        "Feature is unavailable without permission";

                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                PermissionDialog mPermissionDialog =
                        PermissionDialog.newInstance(errorMessage, AppConstants.readAudioPermissions);
                mPermissionDialog.show(fragmentManager, "VoiceOver Permission");

            } else {

                ActivityCompat.requestPermissions
                        (requireActivity(), AppConstants.recordAudioPermission, 1);
            }
        }
    }

    /**
     * Observer for optionsMode. 1 loads the add-only list, 0 the full list and 3 the original
     * list. Any other value keeps the current list but still rebinds.
     */
    private void updateOptions(Integer newMode) {

        switch (newMode) {

            case 1:
                loadAddOnlyOptions();
                break;

            case 0:
                loadFullOptions();
                break;

            case 3:
                loadOriginalOptions();
                break;
        }


        // The adapter is created in onCreateView, so the null check covers values delivered before
        // it exists.
        if (optionAdapter != null)
            optionAdapter.notifyDataSetChanged();
    }

    /**
     * Run 15000 ms after showLoadingHint shows the hint.
     */
    private void hideHint() {
        noticeText.setVisibility(View.GONE);
    }
}
