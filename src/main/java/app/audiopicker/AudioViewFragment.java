package app.audiopicker;

import contextcompat.ForegroundServiceStarter;

import activitycompat.ActivityPermissions;

import app.dialog.InfoDialog;
import app.dialog.MessageDialog;
import app.dialog.PermissionDialog;

import work.OneTimeWorkRequest;
import work.WorkConstraints;
import work.WorkResult;
import work.WorkScheduler;

import listeners.MovieSoundListener;

import recorder.RecordingState;

import viewmodel.AudioEditorViewModel;

import fileutils.FileDeleter;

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
import androidx.fragment.app.i_2;
import androidx.fragment.app.q_2;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads2.BannerAdManager;
import app.format.AppUtils;
import app.media.MediaStoreViewModel;
import app.voiceover.AppConstants;
import app.voiceover.AudioConstants;
import app.voiceover.RecordingSession;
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

import mediaitem.MediaItemFactory;

public class AudioViewFragment extends i_2 {
    private MessageDialog progressDialog;
    private ViewFlipper contentFlipper;
    private ImageButton recordButton;
    private ImageButton playButton;
    private MediaPlayer previewPlayer;
    private WaveformSeekBar mainWaveform;
    private Chronometer timer;
    private Handler uiHandler;
    private AudioEditorViewModel viewModel;
    public static String LOG_TAG = "MovieSoundAudioView";
    ExoPlayer player;
    private ImageButton previewButton;
    private MediaStoreViewModel showroomModel;
    private OptionAdapter optionAdapter;
    private final List<ActionOption> optionList = new ArrayList<>();
    long recordStart = 0L;
    private long elapsedBase = 0L;
    private CardView importCard;
    private ConstraintLayout importPrompt;
    private WaveformSeekBar importWaveform;
    private ImageButton closeButton;
    private TextView statusText;
    TextView noticeText;
    private ViewFlipper trackFlipper;
    private boolean hasAddedTrack;
    private int selvodorStartMs;
    private com.google.android.material.bottomsheet.a_2 optionsSheet;
    private MovieSoundListener navigationListener;

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (previewPlayer != null && previewPlayer.isPlaying()) {
                int currentPosition = previewPlayer.getCurrentPosition();
                mainWaveform.setProgress(currentPosition);
                // The runnable re-posts itself only while the preview is playing, and it ends the
                // loop itself once playback stops or the player is released.
                uiHandler.postDelayed(this, 10); // Update every 10ms
            } else {
                uiHandler.removeCallbacks(this);
            }
        }
    };

    private void onRevertClicked(View view) {
        revertToOriginal();
        optionsSheet.dismiss();
    }

    private void onPreviewClicked(View view) {
        togglePreview();
    }

    private void onGetMovieClicked(View view) {
        if (RecordingState.getState() == 1 ||
                RecordingState.getState() == 2) {

            viewModel.cancel();
            viewModel.clear();
            viewModel.release();
        }

        RecordingState.setState(0);
        navigationListener.navigate("movie_sound_get_movie");
        VoiceOverUtils.getInstance().clearCache(W());

        player.stop();
        player.release();

    }

    private void onImportAudioClicked(View view) {
        navigationListener.navigate("movie_sound_import_audio");
    }

    private void onExportThemeClicked(View view) {
        navigationListener.navigate("movie_sound_export_theme");
    }


    private void onPlayClicked(View view) {

        togglePlayback();
    }


    private final View.OnClickListener clickListener =
            this::onControlClick;

    /* ================================================================
     *  Private helpers
     * ================================================================ */
    private void onControlClick(View v) {
        // Every control stops both the video and the preview first, so nothing keeps playing while
        // the flippers switch pages.
        stopPlayback();

        switch (v.getId()) {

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

                // Recorder teardown only happens in the recording states 1 and 2; in other states
                // only the page is switched back.
                if (RecordingState.getState() == 1 ||
                        RecordingState.getState() == 2) {
                    viewModel.cancel();
                    viewModel.clear();

                    recordButton.setBackgroundResource(R.drawable.record_vocal);
                    resetTimer();
                }
                contentFlipper.setDisplayedChild(0);
                break;

            case R.id.closeTrackView:

                // RecordingState.state was set by the option that opened this page: 1 replaces the
                // track, 2 mixes, 10 adds. Any other state makes this button do nothing.
                if (RecordingState.state == 1){
                    replaceAudioTrack();
                } else if (RecordingState.state == 2){
                    mixSegmentToTrack();
                }
                else if(RecordingState.state == 10) {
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

            case R.id.gotoGetMovie:
                RecordingState.setState(0);
                navigationListener.navigate("movie_sound_audio_view");
                RecordingSession.getInstance().hasChanges = false;
                break;

            default:
                break;
        }

    }

    private void applyAudioEffect() {

        if (W() == null) return;

        WorkScheduler scheduler = WorkScheduler.getInstance(W());

        WorkConstraints workConstraints = new WorkConstraints.WorkConstraintsBuilder().
                build();

        androidx.work.b_2.a_2 dataBuilder = new androidx.work.b_2.a_2();

        File fileAddress = RecordingSession.getActiveFile();

        if (fileAddress == null) return;
        long fileDuration = AppUtils.getMediaDuration(fileAddress);

        AudioConstants.maxTracks = 0;

        // The millisecond timestamp in the name keeps successive runs from writing over each
        // other's output.
        File mixedFile = new File(W().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        dataBuilder.i(
                "key_output_path",
                mixedFile.getAbsolutePath());

        dataBuilder.i(
                "key_in put_path",
                fileAddress.getAbsolutePath());

        dataBuilder.g(
                "key_filter_id",
                3);

        dataBuilder.e(
                "key_generate_preview",
                false);

        dataBuilder.g("key_segment_start", 0);
        // The segment covers the whole file. The int cast holds up to 2^31 - 1 ms, about 24.8 days
        // of audio.
        dataBuilder.g("key_segment_end", (int) fileDuration);

        OneTimeWorkRequest processingRequest = new OneTimeWorkRequest.OneTimeWorkRequestBuilder(FilterProcessor.class)
                .setInputData(dataBuilder.a()).
                setConstraints(workConstraints).build();

        scheduler.enqueue(processingRequest);

        scheduler.getWorkInfoLiveData(processingRequest.getId()).
                i(H0(), paramWorkInfo ->

                        onMixCompleted(mixedFile, fileAddress, paramWorkInfo));
    }

    private void onMixCompleted(File mixedFile, File originalFile, WorkResult paramWorkInfo) {

        if (paramWorkInfo != null) {

            int status = paramWorkInfo.getOutputData().d(
                    "key_worker_status", 0);

            // Only status -1 goes on. Any other value, including the default 0, leaves the session
            // and the UI as they were.
            if (status == -1) {


                // File.length() is 0 both for an empty output and for one that was never written.
                // In either case the session keeps pointing at the unfiltered input rather than at
                // an empty file.
                if (mixedFile.length() == 0) mixedFile = originalFile;


                RecordingSession recordingSession = RecordingSession.getInstance();

                recordingSession.mixedFile = mixedFile;

                viewModel.optionsMode.m(3);

                contentFlipper.setDisplayedChild(0);

                Toast.makeText(W(), "Audio track muted", Toast.LENGTH_SHORT).show();

            }
        }
    }

    private void selvodorRecording() {

        RecordingSession.frameCount = 0;

        File currentFile = RecordingSession.getActiveFile();
        // The take is read from this fixed cache name, so every selvodor uses the latest recording
        // left there.
        File recordingInput = new File(P().getCacheDir() + File.separator + "rec_vocal.wav");
        File outputFile = new File(P().getCacheDir() + "/" + System.currentTimeMillis() + "_selvodor.wav");

        // With no active file there is nothing to mix into, so the new take itself becomes the
        // output. Otherwise the take is mixed into the active file starting at selvodorStartMs.
        if (currentFile == null)
            SPOperation.RenameAudioFile(recordingInput.getAbsolutePath(), outputFile.getAbsolutePath());
        else
            SPOperation.AudioMixAt(currentFile.getAbsolutePath(), recordingInput.getAbsolutePath(),
                    outputFile.getAbsolutePath(), P().getCacheDir().getAbsolutePath(), 0.5f, 1f, 0, 0, selvodorStartMs, false);

        RecordingSession recordingSession = RecordingSession.getInstance();

        recordingSession.mixedFile = outputFile;
        // currentAudio is observed in D1, so this also redraws the main waveform through
        // showWaveform.
        viewModel.currentAudio.m(outputFile);

        Toast.makeText(P(), "Performed audio dubbing!", Toast.LENGTH_LONG).show();

    }

    private void preparePlayer(File audioFile) {

        if (audioFile == null) return;

        MediaItemFactory mediaItem =
                MediaItemFactory.create(
                        Uri.fromFile(audioFile));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
        // play() followed by setPlayWhenReady(false) leaves the video loaded and paused.
        // togglePlayback starts it later.
        player.setPlayWhenReady(false);
    }

    /* ---------------- Playback ---------------- */
    private void togglePlayback() {
        // Resuming always restarts from 0, never from where it was paused.
        if (player != null && player.isPlaying()) {
            player.setPlayWhenReady(false);
            playButton.setBackgroundResource(R.drawable.play);
        } else {

            // The button shows pause even when there is no player.
            if (player != null) {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            }

            playButton.setBackgroundResource(R.drawable.pause);
        }
    }

    private void removeAudioTrack() {

        Animation down =
                AnimationUtils.loadAnimation(W(), R.anim.slide_out_up);

        // The session is changed only after the slide-out animation ends, so the track view is
        // swapped once it has left the screen.
        down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                trackFlipper.setDisplayedChild(0);

                RecordingSession recordingSession = RecordingSession.getInstance();
                recordingSession.mixedFile = null;

                // A null currentAudio also reaches showWaveform, which takes its early-return
                // branch.
                viewModel.currentAudio.m(null);

                viewModel.optionsMode.m(3);

                contentFlipper.setDisplayedChild(0);

                // hasChanges makes showWaveform skip loading any file and show the original
                // options with an empty track view.
                RecordingSession.getInstance().hasChanges = true;
                Toast.makeText(W(), "Audio track removed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        trackFlipper.startAnimation(down);
    }

    private void replaceAudioTrack() {

        RecordingSession recordingSession = RecordingSession.getInstance();

        // baseFile is the file last decoded by showImportedAudio, so the imported audio becomes
        // the session's mixed track.
        recordingSession.mixedFile = viewModel.baseFile;
        viewModel.currentAudio.m(recordingSession.mixedFile);

        importCard.setVisibility(View.GONE);

        importPrompt.setVisibility(View.VISIBLE);

        statusText.setText("IMPORT AUDIO");
        closeButton.setVisibility(View.GONE);

        contentFlipper.setDisplayedChild(0);
        trackFlipper.setDisplayedChild(1);

        Toast.makeText(W(), "Audio track replaced", Toast.LENGTH_SHORT).show();

        // Mode 0 loads the full option list, since a track is now present.
        viewModel.optionsMode.m(0);

    }

    private void mixSegmentToTrack() {

        File vocalFileForRecording = RecordingSession.getActiveFile();
        long vocalDuration = AppUtils.getMediaDuration(vocalFileForRecording);

        // The segment from the active file is mixed onto the imported baseFile, starting at
        // RecordingSession.frameCount.
        String vocalPath = viewModel.baseFile.getAbsolutePath();

        File mixedFile = new File(P().getCacheDir() + "/" + System.currentTimeMillis() + "_music_temp.wav");

        SPOperation.AudioMixSegment(vocalFileForRecording.getAbsolutePath(), vocalPath, mixedFile.getAbsolutePath(),
                        P().getCacheDir().getAbsolutePath(),
                        1f, 0.6f, 0, RecordingSession.frameCount, 0, (int) vocalDuration, false);

        RecordingSession recordingSession = RecordingSession.getInstance();

        recordingSession.mixedFile = mixedFile;

        viewModel.currentAudio.m(recordingSession.mixedFile);

        importCard.setVisibility(View.GONE);
        importPrompt.setVisibility(View.VISIBLE);

        statusText.setText(R.string.app_name);
        closeButton.setVisibility(View.GONE);

        contentFlipper.setDisplayedChild(0);

        Toast.makeText(W(), A0(R.string.saved), Toast.LENGTH_SHORT).show();
    }

    private void revertToOriginal() {
        // Whether the source holds audio decides between restoring the original vocal with full
        // options and clearing it with add-only options.
        String originalVocal = viewModel.sourceAudio.f().getAbsolutePath();
        boolean confirm;

        confirm = VoiceOverUtils.hasAudio(originalVocal);
        if (confirm) {
            RecordingSession recordingSession = RecordingSession.getInstance();
            recordingSession.vocalFile = viewModel.originalVocal;
            viewModel.currentAudio.m(recordingSession.vocalFile);

            viewModel.optionsMode.m(0);

            trackFlipper.setDisplayedChild(1);

        } else {

            RecordingSession recordingSession = RecordingSession.getInstance();
            recordingSession.vocalFile = null;

            viewModel.optionsMode.m(1);

            trackFlipper.setDisplayedChild(0);
        }

        // In both branches the mixed track is cleared, so the session falls back to the vocal
        // chosen above.
        RecordingSession recordingSession = RecordingSession.getInstance();
        recordingSession.mixedFile = null;

        Toast.makeText(W(), "Reverted to original", Toast.LENGTH_SHORT).show();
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

        // Everything after this runs only when a preview exists, so the waveform is rewound only
        // when a preview was active.
        if (previewPlayer == null) return;
        previewButton.setBackgroundResource(R.drawable.play_vocal);
        previewPlayer.stop();
        previewPlayer.release();
        // Nulling the field stops progressUpdater's loop and makes togglePreview build a fresh
        // MediaPlayer next time.
        previewPlayer = null;

        if (mainWaveform != null) {
            mainWaveform.setProgress(0); // reset to beginning
        }
    }

    private void seekPreview(int progress) {
        // Without a preview this does nothing. The seek listener still moves the video on its own.
        if (previewPlayer == null) return;

        previewPlayer.seekTo(progress);

        player.seekTo(progress);
    }

    private void resumePlayback() {
        // The chronometer shows elapsedRealtime() minus base. With elapsedBase at 0, which is the
        // only value it is given here, the count starts at 00:00.
        timer.setBase(SystemClock.elapsedRealtime() + elapsedBase);
        timer.start();
        recordStart = SystemClock.elapsedRealtime();

        // The video picks up from the waveform position, keeping picture and recording in step
        // with the selvodor offset.
        long seekPositionTo = mainWaveform.getProgress();
        player.seekTo(seekPositionTo);

        player.setPlayWhenReady(true);
    }

    private void resetTimer() {
        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        elapsedBase = 0L;

        player.seekTo(0);
        player.setPlayWhenReady(false);
    }

    private void addAudioTrack() {
        RecordingSession recordingSession = RecordingSession.getInstance();

        recordingSession.mixedFile = viewModel.baseFile;

        viewModel.currentAudio.m(recordingSession.mixedFile);
        importCard.setVisibility(View.GONE);
        trackFlipper.setDisplayedChild(1);

        importPrompt.setVisibility(View.VISIBLE);
        statusText.setText("IMPORT AUDIO");
        closeButton.setVisibility(View.GONE);

        contentFlipper.setDisplayedChild(0);

        // Once set, showLoadingHint and showImportedAudio keep the track view visible even when
        // the source has no audio.
        hasAddedTrack = true;

        Toast.makeText(W(), "Audio track added", Toast.LENGTH_SHORT).show();

        viewModel.optionsMode.m(0);
    }

    private void addAudioToMovie(String audioFilePath, String movieName) {

        if (P() == null) return;

        progressDialog = MessageDialog.newInstanceWithMessage("Processing ....");

        // If the dialog cannot be shown, no work is queued and nothing is saved.
        try {
            progressDialog.S2(
                    P().J0(),
                    "CustomProgressDialog");

        } catch (Exception e) {
            Log.e("AddAudioTrack", "Failed to show progress dialog: " + e.getMessage());
            return;
        }

        WorkScheduler workManager = WorkScheduler.getInstance(P());

        WorkConstraints constraints = new WorkConstraints.WorkConstraintsBuilder()
                .build();

        androidx.work.b_2.a_2 dataBuilder = new androidx.work.b_2.a_2();

        try {


            File outputMovieDir = StorageDirectories.getInstance().resolveMoviesDir(W());
            // The movie is written to the movies folder as <movieName>.mp4, for example "Take1"
            // becomes Take1.mp4.
            File outputMovieFile = new File(outputMovieDir + File.separator + movieName + ".mp4");
            String outputMoviePath = outputMovieFile.getAbsolutePath();

            dataBuilder.g("key_movie_audio_ops", 4);
            dataBuilder.i("key_audio_input", audioFilePath);

            dataBuilder.i("key_movie_output", outputMoviePath);

            OneTimeWorkRequest movieWorker =
                    new OneTimeWorkRequest.OneTimeWorkRequestBuilder(MovieSoundWorker.class)
                            .setInputData(dataBuilder.a())
                            .setConstraints(constraints)
                            .build();

            workManager.enqueue(movieWorker);

            workManager.getWorkInfoLiveData(movieWorker.getId())
                    .i(H0(),
                            workInfo -> onMovieSaved(outputMoviePath, workInfo));

        } catch (Exception e) {
            Log.e("AddAudioTrack", "Error preparing work request: " + e.getMessage());
            Toast.makeText(W(), "Error Adding Audio Track: ", Toast.LENGTH_LONG).show();
        }
    }

    private void showLoadingHint(File audioAddress) {

        // A null source counts the same as one with audio: the track view and full options are
        // shown. The hint only appears for a source without audio when no track has been added.
        if (audioAddress == null ||
                VoiceOverUtils.hasAudio(audioAddress.getAbsolutePath()) ||
                hasAddedTrack) {

            trackFlipper.setDisplayedChild(1);

            viewModel.optionsMode.m(0);
        } else {

            noticeText.setVisibility(View.VISIBLE);
            // The hint hides itself after 15000 ms, that is 15 seconds.
            noticeText.postDelayed(() -> hideHint(), 15000L);

            viewModel.optionsMode.m(1);
        }
    }

    private void showSaveDialog() {

        stopPlayback();

        File outputDirectory = StorageDirectories.getInstance().resolveMoviesDir(W());

        // The suggested name goes in as a hint, not as text, so an untouched field saves under it.
        String defaultMovieName = AppUtils.getUniqueMovieName(outputDirectory, 5);

        View nameDialog = LayoutInflater.from(P()).inflate(R.layout.dialog_save_name, null);

        LinearLayout bannerContainer = nameDialog.findViewById(R.id.nameBannerContainer);

        if (VoiceOverUtils.isPremiumUser(W()))
            bannerContainer.setVisibility(View.GONE);

        AlertDialog.Builder renameBuilder = new AlertDialog.Builder(P());
        renameBuilder.setView(nameDialog);
        EditText movieNameEditText = nameDialog.findViewById(R.id.edit_name);
        movieNameEditText.setHint(defaultMovieName);

        movieNameEditText.setSelectAllOnFocus(true);

        // setCancelable(false) means only the two buttons can close the dialog.
        renameBuilder
                .setCancelable(false)
                .setPositiveButton(A0(R.string.save), (dialog, id) ->
                        onSaveNameConfirmed(movieNameEditText, outputDirectory, dialog, id))

                .setNegativeButton(A0(R.string.cancel), (dialog, id) ->
                        onDialogCancelled(dialog, id));

        AlertDialog renameDialog = renameBuilder.create();
        renameDialog.show();
    }

    private void onSaveNameConfirmed(EditText movieNameEditText, File outputDirectory, DialogInterface dialog, int which) {

        String newName = movieNameEditText.getText().toString();

        // An empty field falls back to the suggested name shown as the hint.
        if(newName.isEmpty())
            newName = movieNameEditText.getHint().toString();

        boolean isTrue = viewModel.isDuplicateName(outputDirectory, newName);

        // A name that already exists in the movies folder closes the dialog and shows an error;
        // nothing is saved.
        if (isTrue) {
            dialog.dismiss();
            showDuplicateNameError();
            return;
        }

        dialog.dismiss();

        saveMovie(newName);
    }

    private void saveMovie(String movieName) {

        navigationListener.onSaveRequested();

        File outputMovieDir = StorageDirectories.getInstance().resolveMoviesDir(W());
        // Any leftover temp_video_recording_321.mp4 in the movies folder is deleted before the new
        // movie is exported.
        FileDeleter.delete(new File(outputMovieDir, "temp_video_recording_321.mp4"));

        addAudioToMovie(RecordingSession.getActiveFile().getAbsolutePath(), movieName);
    }

    private static void onDialogCancelled(DialogInterface dialog, int id) {

        dialog.cancel();
    }

    private void showDuplicateNameError() {

        if(P() != null) {
            q_2 fragmentManager = P().J0();
            InfoDialog infoDialog = InfoDialog.newInstance("File name already exist!");
            infoDialog.S2(fragmentManager, "voEditor Warning");
        }
        Toast.makeText(W(), A0(R.string.name_empty_error), Toast.LENGTH_LONG).show();
    }

    private void onRecorderError(Integer recorderError) {

        if (P() == null)
            return;

        // Only -4, the recording that is too short, also resets the view model. The other known
        // codes only cancel, and unknown codes are ignored.
        switch (recorderError) {
            case -4:

                InfoDialog infoDialog = InfoDialog.newInstance("Please record minimum 2 secs audio.");
                infoDialog.S2(
                        P().J0(),
                        "Invalid File");

                viewModel.cancel();
                viewModel.reset();
                break;

            case -2:

                InfoDialog infoDialog1 = InfoDialog.newInstance("It seem microphone is used by other app");
                infoDialog1.S2(
                        P().J0(),
                        "Recorder busy");

                viewModel.cancel();
                break;

            case -3:

                InfoDialog infoDialog2 = InfoDialog.newInstance("Audio recorder init failed.");
                infoDialog2.S2(
                        P().J0(),
                        "Recorder not initialized");

                viewModel.cancel();
                break;

            case -1:

                InfoDialog infoDialog3 = InfoDialog.newInstance("Audio recorder error.");
                infoDialog3.S2(
                        P().J0(),
                        "Recorder Error");

                viewModel.cancel();
                break;

            default:
                break;
        }
    }

    private void onAudioImported(ProgressDialog importDialog, File importedFile, WorkResult paramWorkInfo) {

        if (paramWorkInfo != null) {

            int status =
                    paramWorkInfo.getOutputData().d(
                            "key_worker_status", 0);
            // The loading dialog is dismissed and the file shown only on status -1.
            if (status == -1) {

                if (importDialog.isShowing())
                    importDialog.dismiss();


                showImportedAudio(importedFile);

            }
        }
    }

    private void onMovieSaved(String outputMoviePath, WorkResult paramWorkInfo) {

        if (paramWorkInfo != null) {

            int status =
                    paramWorkInfo.getOutputData().d(
                            "key_worker_status", 0);
            // On success the new movie is recorded as the output, added to the showroom, and the
            // state moves to 4 before navigating.
            if (status == -1) {

                if (progressDialog != null) progressDialog.F2();

                RecordingState.outputFile = new File(outputMoviePath);

                showroomModel.addVideo(outputMoviePath);

                RecordingState.setState(4);
                navigationListener.navigate("movie_sound_showroom");
            }
        }
    }

    /* ----------   Import flows ---------- */
    private void importAudioFile(File audioFile) {

        if (audioFile == null)
            return;

        File currentAudio = RecordingSession.getInstance().vocalFile;

        Log.e(LOG_TAG, "CurrentAudio Input " + currentAudio);

        // Decoding is limited to the current vocal's duration. When that duration is 0, -1 is
        // passed in its place.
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

        Activity activity = P();

        if (activity == null || audioFile == null) return;

        ProgressDialog pd = new ProgressDialog(activity);

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        pd.setMessage(A0(R.string.loading));

        pd.show();

        WorkScheduler workManager = WorkScheduler.getInstance(activity);

        WorkConstraints workConstraints = new WorkConstraints.WorkConstraintsBuilder().
                build();

        androidx.work.b_2.a_2 dataBuilder = new androidx.work.b_2.a_2();

        dataBuilder.i(
                "key_in put_path",
                audioFile.getAbsolutePath());

        dataBuilder.h(
                "key_decode_till",
                decodeDuration);

        // The decoded copy gets a timestamped cache name, and showImportedAudio stores it as
        // baseFile.
        File decodedFile = new File(h2().getCacheDir() + File.separator + System.currentTimeMillis() + "_imported_temp_.wav");
        dataBuilder.i(
                "key_output_path", decodedFile.getAbsolutePath());

        dataBuilder.g(
                "key_audio_decoder_type", 1);

        OneTimeWorkRequest decoderRequest = new OneTimeWorkRequest.OneTimeWorkRequestBuilder(WAVDecoder.class)
                .setInputData(dataBuilder.a()).
                setConstraints(workConstraints).build();

        workManager.enqueue(decoderRequest);

        workManager.getWorkInfoLiveData(decoderRequest.getId()).
                i(H0(), paramWorkInfo -> onAudioImported(pd, decodedFile, paramWorkInfo));

    }

    private void showImportedAudio(File importedFile) {

        if (importWaveform == null || importedFile == null)
            return;

        // The page title follows the option that opened it: 2 mix, 1 replace, 10 add.
        if (RecordingState.state == 2)
            statusText.setText(R.string.mix_audio);
        else if (RecordingState.state == 1)
            statusText.setText(R.string.replace_track);
        else if (RecordingState.state == 10)
            statusText.setText(R.string.add_track);

        closeButton.setVisibility(View.VISIBLE);

        contentFlipper.setDisplayedChild(1);

        if(hasAddedTrack) trackFlipper.setDisplayedChild(1);

        importPrompt.setVisibility(View.GONE);
        importCard.setVisibility(View.VISIBLE);

        long duration = AppUtils.getMediaDuration(importedFile);

        try {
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

        // baseFile is set even if the waveform failed to load, so replace, mix and add still use
        // this file.
        viewModel.baseFile = importedFile;

        Toast.makeText(W(), "Audio imported", Toast.LENGTH_SHORT).show();
    }

    private void showWaveform(File audioFile) {
        // With pending changes, no waveform is loaded and the original options are shown instead.
        if (mainWaveform == null || audioFile == null || RecordingSession.getInstance().hasChanges) {

            viewModel.optionsMode.m(3);

            trackFlipper.setDisplayedChild(0);

            return;
        }
        long duration = AppUtils.getMediaDuration(audioFile);

        try {
            mainWaveform.setAudio(new FileInputStream(audioFile));
            mainWaveform.setShowTimeLabels(false);
            mainWaveform.setAudioDuration(duration);
            mainWaveform.reset();

            mainWaveform.setMax((int) duration);

        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void togglePreview() {
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            stopPlayback();
            return;
        }
        File file = RecordingSession.getActiveFile();
        if (file == null) return;

        previewPlayer = new MediaPlayer();
        try {

            FileInputStream fis = new FileInputStream(file);
            previewPlayer.setDataSource(fis.getFD());

            previewPlayer.prepare();

            previewPlayer.start();

            // The video restarts from 0 with the preview, so the two play side by side from the
            // start.
            player.seekTo(0);
            player.setPlayWhenReady(true);

            previewButton.setBackgroundResource(R.drawable.pause_vocal);

        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }

        // The listener is set even when prepare() failed, so it is attached to every player built
        // here.
        previewPlayer.setOnCompletionListener(mp -> onPreviewCompleted(mp));

        // Removing any pending run before posting keeps only one update loop alive when the
        // preview is restarted.
        uiHandler.removeCallbacks(progressUpdater);
        uiHandler.postDelayed(progressUpdater, 10);
    }

    private void onPreviewCompleted(MediaPlayer mp) {
        // stopPlayback has already released and nulled previewPlayer, so only the other player and
        // the view model are touched after it.
        stopPlayback();

        // Reset player + button
        player.seekTo(0);
        previewButton.setBackgroundResource(R.drawable.play_vocal);
        viewModel.stop();
    }

    private void onRecorderStateChanged(Integer recorderState) {

        switch (recorderState) {

            // States 1 and 4 start the video and the timer from the waveform position.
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

    @Override
    public void b1(Context paramContext) {
        super.b1(paramContext);

        // The host must implement MovieSoundListener, since navigation and saving go through it.
        // Any other host fails with a RuntimeException.
        if (paramContext instanceof MovieSoundListener)
            navigationListener = (MovieSoundListener) paramContext;
        else
            throw new RuntimeException(paramContext.toString()
                    + " must implement OnFragmentInteractionListener");
        super.b1(paramContext);
    }

    @Override
    public void m1() {
        super.m1();

        // The listener is dropped here, so navigation calls after this point would have no target.
        navigationListener = null;
    }

    /**
     * Stops playback and signals the recorder to stop.
     */
    @Override
    public void u1() {
        super.u1();

        stopPlayback();

        // Posting 5 goes through onRecorderStateChanged, which resets the record button and the
        // timer.
        viewModel.recorderState.m(5);

    }

    @Override
    public void z1() {
        super.z1();

        // preparePlayer ignores a null playbackFile.
        preparePlayer(viewModel.playbackFile);
    }



    private void loadFullOptions() {
        optionList.clear();
        optionList.add(new ActionOption(0, A0(R.string.revert), R.drawable.revert));
        optionList.add(new ActionOption(1, A0(R.string.replace_track), R.drawable.replace_track));
        optionList.add(new ActionOption(2, A0(R.string.mix_audio), R.drawable.add_track));
        optionList.add(new ActionOption(3, A0(R.string.replace_audio), R.drawable.replace_audio));
        optionList.add(new ActionOption(4, A0(R.string.apply_effect), R.drawable.apply_effect));
        optionList.add(new ActionOption(5, A0(R.string.export), R.drawable.export));
        optionList.add(new ActionOption(6, A0(R.string.slice), R.drawable.slice));
        optionList.add(new ActionOption(7, A0(R.string.join), R.drawable.join));
        optionList.add(new ActionOption(8, A0(R.string.volume), R.drawable.volume));
        optionList.add(new ActionOption(9, A0(R.string.bpm), R.drawable.bpm));
    }

    /**
     * These are the options shown while the original or pending changes are on screen: revert and
     * add only.
     */
    private void loadOriginalOptions() {
        optionList.clear();
        optionList.add(new ActionOption(0, "Original", R.drawable.revert));
        optionList.add(new ActionOption(10, "Add Audio", R.drawable.add_track));
    }

    private void loadAddOnlyOptions() {
        optionList.clear();
        optionList.add(new ActionOption(10, "Add Audio", R.drawable.add_track));
    }

    /**
     * optionId stays the same for an option across all three lists, and the adapter's click
     * handler switches on it.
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

    public class OptionAdapter extends RecyclerView.h_2<OptionAdapter.OptionViewHolder>
            implements View.OnClickListener {

        /**
         * No row starts selected. bindOption marks the row whose position matches this one.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;
        int boundPosition = 0;

        public void bindOption(OptionViewHolder holder, int position) {
            holder.labelText.setText(optionList.get(holder.m()).label);

            holder.iconButton.setBackgroundResource(optionList.get(holder.m()).iconRes);

            boundPosition = holder.m();

            holder.a.setSelected(selectedPosition == holder.m());

        }

        @NonNull
        @Override
        public OptionViewHolder z(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.option_item, parent, false);
            OptionViewHolder optionViewHolder = new OptionViewHolder(view);
            optionViewHolder.rowLayout.setOnClickListener(this);
            optionViewHolder.a.setTag(optionViewHolder);
            return optionViewHolder;
        }

        @Override
        public int k() {
            return optionList.size();
        }

        @Override
        public void onClick(View paramView) {
            OptionAdapter.OptionViewHolder optionViewHolder = (OptionAdapter.OptionViewHolder) paramView.getTag();
            q(selectedPosition);
            selectedPosition = optionViewHolder.l();

            q(selectedPosition);

            stopPlayback();

            // Dispatch uses optionId rather than position, because the three option lists put
            // different options at the same positions.
            switch (optionList.get(optionViewHolder.l()).optionId) {

                // Ids 10, 2 and 1 open the import page and set the state that closeTrackView and
                // showImportedAudio read later.
                case 10:
                    contentFlipper.setDisplayedChild(1);
                    RecordingState.state = 10;

                    break;

                case 2:
                    contentFlipper.setDisplayedChild(1);
                    RecordingState.state = 2;
                    break;

                case 0:
                    optionsSheet.show();
                    break;

                case 6:
                    navigationListener.navigateToMode(4);
                    break;

                case 4:
                    contentFlipper.setDisplayedChild(2);
                    break;

                case 7:
                    navigationListener.navigateToMode(3);
                    break;

                case 8:
                    contentFlipper.setDisplayedChild(6);
                    break;

                case 9:
                    contentFlipper.setDisplayedChild(7);
                    break;

                case 1:
                    contentFlipper.setDisplayedChild(1);
                    RecordingState.state = 1;

                    break;

                case 5:
                    navigationListener.navigateToMode(0);
                    break;

                case 3:
                    navigationListener.navigateToMode(1);
                    break;

                default:
                    break;
            }

        }

        @Override
        public void x(@NonNull OptionAdapter.OptionViewHolder holder, int position) {
            bindOption(holder, position);
        }


        class OptionViewHolder extends RecyclerView.G_2 {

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
    public View i1(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        super.e1(savedInstanceState);
        View inflateView = inflater.inflate(R.layout.voice_editor, container, false);

        // showroomModel below is scoped to this fragment, while viewModel comes from a different
        // owner.
        viewModel = new ViewModelProvider(g2()).get(AudioEditorViewModel.class);

        showroomModel = new ViewModelProvider(this).get(MediaStoreViewModel.class);

        noticeText = inflateView.findViewById(R.id.title);

        uiHandler = new Handler(W().getMainLooper());

        trackFlipper = inflateView.findViewById(R.id.trackFlipper);

        PlayerView videoPlayerView = inflateView.findViewById(R.id.videoPlayer);

        player = new ExoPlayer.b_2(h2()).e();
        videoPlayerView.setPlayer(player);
        videoPlayerView.setUseController(false);

        optionsSheet = new com.google.android.material.bottomsheet.a_2(h2());

        View revertLayout = inflater.inflate(R.layout.layout_restore, null);
        revertLayout.
                findViewById(R.id.btn_restore).setOnClickListener(this::onRevertClicked);

        optionsSheet.setContentView(revertLayout);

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

        // This replaces the clickListener given to previewButton a few lines up, so presses go to
        // onPreviewClicked and togglePreview.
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
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(P());
        linearLayoutManager.J2(LinearLayoutManager.HORIZONTAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Each new view starts in state 0, so the record button first starts a recording.
        RecordingState.setState(0);

        // A view keeps only its last click listener, so this replaces the clickListener set on
        // gotoGetMovie earlier. Presses on this button go to onGetMovieClicked.
        inflateView.
                findViewById(R.id.gotoGetMovie).setOnClickListener(this::onGetMovieClicked);

        inflateView.
                findViewById(R.id.importAudio).setOnClickListener(this::onImportAudioClicked);

        inflateView.
                findViewById(R.id.btn_export_voice).setOnClickListener(this::onExportThemeClicked);

        boolean isScreenOn = viewModel.preferences().getBoolean("ScreenOn", false);

        inflateView.setKeepScreenOn(isScreenOn);

        viewModel.importRequest.m(null);

        playButton = inflateView.findViewById(R.id.playPauseSourceButton);

        playButton.setOnClickListener(this::onPlayClicked);

        mainWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touches by the user seek. progressUpdater calls setProgress every 10 ms
                // during preview, and seeking on those calls would keep jumping both players.
                if (fromUser) {
                    seekPreview(progress);
                    player.seekTo(progress);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });


        // Banner ads are loaded only for users who are not premium.
        if (!VoiceOverUtils.isPremiumUser(W())) {
            BannerAdManager.getInstance().initializeAds(W());
            BannerAdManager.getInstance().loadBottomBanner(W(), adViewContainer);
        }

        viewModel.reset();

        recordButton = inflateView.findViewById(R.id.recordVocal);
        recordButton.setOnClickListener(this::onRecordClicked);

        return inflateView;
    }


    @Override
    public void D1(View view, Bundle paramBundle) {
        super.D1(view, paramBundle);

        viewModel.currentAudio.i(H0(), this::showWaveform);
        viewModel.previewFile.i(H0(), this::preparePlayer);
        viewModel.recorderError.i(H0(), this::onRecorderError);
        viewModel.recorderState.i(H0(), this::onRecorderStateChanged);
        viewModel.importRequest.i(H0(), this::importAudioFile);
        viewModel.optionsMode.i(H0(), this::updateOptions);
        viewModel.sourceAudio.i(H0(), this::showLoadingHint);

    }

    private void onRecordClicked(View v) {

        int result = ForegroundServiceStarter.checkSelfPermission(h2(), Manifest.permission.RECORD_AUDIO);

        if(result == PackageManager.PERMISSION_GRANTED) {

            // Only state 0 starts recording and only state 1 stops it. Presses in any other state
            // are ignored.
            if (RecordingState.getState() == 0) {

                viewModel.start();

                // The waveform position at the moment recording starts becomes the selvodor offset.
                // selvodorRecording later mixes the new take in at this position, not at wherever
                // the waveform is when recording stops.
                selvodorStartMs = mainWaveform.getProgress();

            }
            else if (RecordingState.getState() == 1) {

                recordButton.setBackgroundResource(R.drawable.record_vocal);
                viewModel.stop();
            }

        } else {

            // The explanation dialog is shown when a rationale is due; otherwise permission is
            // requested directly with request code 1.
            if (ActivityPermissions.shouldShowRationale(g2(), Manifest.permission.RECORD_AUDIO)) {

                String errorMessage = "Selvodor feature needs permission to record Audio. " +
                        "Feature is unavailable without permission";

                q_2 fragmentManager = g2().J0();
                PermissionDialog mPermissionDialog =
                        PermissionDialog.newInstance(errorMessage, AppConstants.readAudioPermissions);
                mPermissionDialog.S2(fragmentManager, "VoiceOver Permission");

            } else {

                ActivityPermissions.requestPermissions
                        (g2(), AppConstants.recordAudioPermission, 1);
            }
        }
    }

    /**
     * Modes 1, 0 and 3 choose the list. Any other value keeps the current list but still refreshes
     * the adapter.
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


        if (optionAdapter != null)
            optionAdapter.p();
    }

    private void hideHint() {
        noticeText.setVisibility(View.GONE);
    }
}
