/*
 * Drives a karaoke-style recording screen: it wires buttons to a shared LantaZoViewModel, reacts
 * to that view model's LiveData streams, and switches three ViewFlippers between idle, recording,
 * playback and editor layouts. A session state integer kept in LantazoUtils is shared beyond this
 * class and decides what start, pause, back and resume do. When the view model reports a pending
 * recording, WorkManager decodes the file to a cached WAV, which is then loaded into the karaoke
 * waveform seek bar; a handler polls that bar every 100 ms while recording. onCreateView must run
 * before onViewCreated because it creates the view model the observers use, and it binds the
 * service that onDestroy unbinds.
 */
package app.ui;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import app.dialog.PermissionDialog;
import app.dialog.InfoDialog;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.RK.voiceover.R;
import com.RK.voiceover.RecorderChronometer;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.WaveformView;
import com.RK.voiceover.worker.WAVDecoder;

import org.apache.commons.io.FilenameUtils;

import app.voiceover.AppConstants;
import app.voiceover.AudioSessionState;

import app.dialog.ConfirmDeleteDialog;

import mixer.AudioMixState;
import com.RK.voiceover.lantazo.utils.LantazoUtils;

import app.lantazo.LantaZoViewModel;

import logging.Logger;

import app.theme2.ThemeViewModel;

import app.format.AppUtils;

import app.callbacks.RecorderListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Needs a host that implements RecorderListener; it asks the host to open the import, settings and
 * editor screens by passing fragment tag strings to setTitle.
 */
public class LantazoFragment extends Fragment {

    /**
     * One handler runs the playback polling loop, so removeCallbacks(progressRunnable) on it
     * cancels every pending poll; it is created on the thread that builds the fragment, normally
     * the main thread, so posted work may touch views.
     */
    private final Handler handler = new Handler();
    long timeOffset = 0;
    private WaveformSeekBar seekBar;
    private WaveformSeekBar playbackSeekBar;
    private TextView timeText;
    private ImageButton playButton, recordButton, toggleButton, restartButton;
    private ImageButton stopButton;
    private ImageView countdownImage;
    private ImageView albumArt;
    private TextView titleText;
    private WaveformView waveformView;
    private ConstraintLayout rootLayout;
    private ConstraintLayout playerLayout;
    private Animation blinkAnimation = null;
    private Button applyButton;
    private LantaZoViewModel recorderViewModel;
    private ThemeViewModel sharedViewModel;
    private RecorderListener callbacks;
    private ViewFlipper mainFlipper;
    private ViewFlipper controlFlipper;
    private ViewFlipper recorderFlipper;
    /**
     * Read from the "Countdown" preference in onCreateView; when true, start runs the three-step
     * countdown before the service starts, but only while the session state is 0.
     */
    private boolean countdownEnabled;
    /**
     * Polls the karaoke playback position for the seek bar
     */
    private final Runnable progressRunnable = this::updateSeekProgress;
    private RecorderChronometer chronometer;
    /**
     * Motivational messages; startCountdown shows one, picked at random, as a long toast.
     */
    private String[] tips = {"Unleash Artist within you. Be Awesome!",
            "Let's create the melody!",
            "Close your eyes, and just Sing",
            "Feel the magic of music",
            "Sing your heart out",
            "Aspire ! Sing ! Sing ! Sing ! Success !",
            "Be yourself and keep singing",
            "Imagination creates reality",
            "The only thing better than singing is more singing",
            "The greatest respect an artist can pay to music is to give it life",
            "Without music, life would be a mistake",
            "If I cannot fly, let me sing"
    };
    /**
     * Shared click handler for the start, pause, done and release buttons, dispatching on view id;
     * each click first begins a delayed transition on rootLayout so the flipper and visibility
     * changes that follow animate.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TransitionManager.beginDelayedTransition(rootLayout);
            switch (view.getId()) {
                case R.id.start:
                    // Recording needs RECORD_AUDIO; without it this click shows a rationale dialog
                    // or the system prompt and starts nothing.
                    int selfPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO);
                    if (selfPermission == PackageManager.PERMISSION_GRANTED) {
                        // The countdown runs only from session state 0; a start in any other state
                        // goes straight to the recorder view and the service.
                        if (countdownEnabled && LantazoUtils.getLantaZoSessionState() == 0)
                            startCountdown();
                        else {
                            recorderFlipper.setDisplayedChild(1);
                            recorderViewModel.startLantaZoService();
                        }
                    } else {
                        // When the system reports that a rationale is due, the explanatory dialog
                        // is shown instead of the request; otherwise the permission is requested
                        // directly with request code 1.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.RECORD_AUDIO)) {
                            FragmentManager fm = requireActivity().getSupportFragmentManager();
                            PermissionDialog.newInstance(
                                    "Lantazo feature needs permission to record Audio. Feature is unavailable without permission",
                                    AppConstants.readAudioPermissions).show(fm, "VoiceOver Permission");

                        } else
                            ActivityCompat.requestPermissions(requireActivity(), AppConstants.recordAudioPermission, 1);
                    }
                    break;
                case R.id.pause:
                    // In session state 2 the pause button acts as delete and opens the
                    // confirmation; in every other state it resumes recording.
                    if (LantazoUtils.getLantaZoSessionState() == 2)
                        showDeleteDialog();
                    else
                        recorderViewModel.resumeRecording();
                    break;

                case R.id.done:
                    recorderViewModel.startPlayback();
                    break;

                case R.id.release:
                    // The finish call comes before the unbind so the service still receives it;
                    // the service then stays unbound until bindLantaZoService runs again, for
                    // example after error -4 or when a new view is created.
                    recorderViewModel.finishRecording();
                    recorderViewModel.unbindLantaZoService();
                    break;

            }
        }
    };

    /**
     * Non-cancelable dialog used by back while recording or playing: the positive button tears the
     * session down through onDiscardConfirmed and closes the activity, and the negative one only
     * cancels the dialog.
     */
    private void showConfirmDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirmation, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setCancelable(false)
                .setPositiveButton(R.string.discard, (dialogInterface, i) -> {
                    onDiscardConfirmed(dialogInterface, i);
                })
                .setNegativeButton(getString(R.string.cancel), LantazoFragment::dismissDialog);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Swaps the toggle icon in two stages: scaleX shrinks from 1 to 0, the image is replaced in
     * onAnimationEnd while the button has no width, then a second animator expands it back to 1,
     * so the swap itself is never visible.
     */
    private void animateIconChange(final int res) {
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(toggleButton, "scaleX", 1F, 0F);
        final ObjectAnimator buttonAnimatorRevert = ObjectAnimator.ofFloat(toggleButton, "scaleX", 0F, 1F);

        buttonAnimator.setInterpolator(new DecelerateInterpolator());
        buttonAnimatorRevert.setInterpolator(new AccelerateDecelerateInterpolator());

        buttonAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                //noinspection ResourceType
                toggleButton.setImageResource(res);
                buttonAnimatorRevert.start();
            }
        });
        buttonAnimator.start();
    }

    /**
     * Receives values from the recordPosition LiveData and treats -1 to -4 as recorder errors,
     * ignoring any other value. Each case shows an InfoDialog, stops recording and resets the UI;
     * the early return covers a detached fragment, since the dialogs need the activity's fragment
     * manager.
     */
    private void handleRecorderError(Integer error) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (error) {
            case -1:
                InfoDialog.newInstance(getString(R.string.err_msg))
                        .show(activity.getSupportFragmentManager(), "Recorder Error");
                recorderViewModel.stopRecording();
                resetRecordingState();
                break;
            case -2:
                InfoDialog.newInstance(getString(R.string.recorder_busy))
                        .show(activity.getSupportFragmentManager(), "Recorder busy");
                recorderViewModel.stopRecording();
                resetRecordingState();
                break;
            case -3:
                InfoDialog.newInstance(getString(R.string.err_recorder_not_initialized)).show(activity.getSupportFragmentManager(), "Recorder not initialized");
                recorderViewModel.stopRecording();
                resetRecordingState();
                break;
            case -4:
                InfoDialog.newInstance(getString(R.string.recorder_invalid_operation)).show(activity.getSupportFragmentManager(), "Invalid File");
                recorderViewModel.stopRecording();
                resetRecordingState();
                // Only this case rebinds the service after the reset, so the next start has a
                // bound service to use.
                recorderViewModel.bindLantaZoService();
                break;


        }

    }

    /**
     * Clears the shared AudioMixState first, then releases the karaoke player and stops and
     * unbinds the recorder before closing the host activity.
     */
    private void onDiscardConfirmed(DialogInterface dialogInterface, int i) {
        AudioMixState.reset();
        AudioMixState.active = false;
        recorderViewModel.releaseKaraokePlayer();
        recorderViewModel.onStopped();
        recorderViewModel.stopRecording();
        recorderViewModel.unbindLantaZoService();
        getActivity().finish();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /*
     * Event propagation to the host activity*/
    private void onImportClick(View v) {
        // Import opens the read-permission screen first when audio read access is missing, and the
        // import screen directly when it is granted.
        int selfPermission = ContextCompat.checkSelfPermission(requireContext(), AppConstants.getAudioReadPermission());
        if (selfPermission != PackageManager.PERMISSION_GRANTED)
            callbacks.setTitle("FRAGMENT_TAG_AUDIO_READ_PERMISSION");
        else
            callbacks.setTitle("FRAGMENT_TAG_SA_IMPORT");
    }

    private void onSaImportClick(View v) {
        callbacks.setTitle("FRAGMENT_TAG_SA_IMPORT");
    }

    private void onSettingsClick(View v) {
        callbacks.setTitle("FRAGMENT_LANTAZO_SETTINGS");
    }

    private void onBackClick(View v) {
        // ask before leaving while recording (1) or in playback (2)
        if (LantazoUtils.getLantaZoSessionState() != 1 && LantazoUtils.getLantaZoSessionState() != 2)
            requireActivity().finish();
        else
            showConfirmDialog();
    }

    /**
     * Called with each batch of live samples once subscribeToSamples has registered it; the
     * waveform view replaces its samples with the new batch.
     */
    private void updateWaveform(short[] data) {
        waveformView.setSamples(data);
    }

    /**
     * Called for every WorkInfo update of the decode request; the status defaults to 0 until the
     * worker sets "key_worker_status", and only status -1 loads the decoded WAV into the karaoke
     * seek bar. Null updates are skipped.
     */
    private void onDecodeResult(File file, WorkInfo result) {

        if (result != null) {
            int status = result.getOutputData().getInt("key_worker_status", 0);
            if (status == -1) {
                loadPlaybackAudio(file);
            }
        }
    }

    /**
     * Loads the recording into the upper seek bar and sets its max to the duration, so
     * updateProgress and seekTo work on the same scale. A missing file or a null source is caught
     * and printed, and the remaining setup steps are skipped.
     */
    private void setupSeekBarAudio(File source, long duration) {
        if (seekBar == null)
            return;
        try {
            seekBar.setAudio(new FileInputStream(source));
            seekBar.setAudioDuration(duration);
            seekBar.reset();
            seekBar.setMax((int) duration);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }

    }

    private void subscribeToSamples() {
        // subscribe to live audio samples
        recorderViewModel.setRecordingConfig(this::updateWaveform);
    }

    private void showDeleteDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ConfirmDeleteDialog dialog = ConfirmDeleteDialog.newInstance();
        // Delete reports back through onActivityResult with request code 1.
        dialog.setTargetFragment(this, 1);
        dialog.show(activity.getSupportFragmentManager(), "Delete");
    }

    /**
     * Shows a random tip, then runs the countdown on a local handler: i starts at 3, and each run
     * shows one image, decrements i and reposts after 1000 ms. Trace: i=3 shows the one drawable,
     * i=2 shows two, and i=1 shows three. At i=0 no case matches and getAndDecrement returns 0, so
     * the image hides, the recorder view appears and the service starts about 3 seconds after the
     * click.
     */
    private void startCountdown() {
        final Handler handler = new Handler();

        // show a randomly picked tip
        Random rand = new Random();
        int n = rand.nextInt(tips.length);
        if (n >= tips.length || n < 0) {
            n = 0;
        }
        Toast.makeText(getActivity(), tips[n], Toast.LENGTH_LONG).show();
        countdownImage.setVisibility(View.VISIBLE);
        final AtomicInteger i = new AtomicInteger(3);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    switch (i.get()) {
                        case 3:
                            countdownImage.setBackgroundResource(R.drawable.one);
                            countdownImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale_text));
                            break;
                        case 2:
                            countdownImage.setBackgroundResource(R.drawable.two);
                            countdownImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale_text));
                            break;
                        case 1:
                            countdownImage.setBackgroundResource(R.drawable.three);
                            countdownImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale_text));
                            break;
                    }
                    if (i.getAndDecrement() >= 1)
                        handler.postDelayed(this, 1000);
                    else {
                        countdownImage.setVisibility(View.GONE);
                        recorderFlipper.setDisplayedChild(1);
                        recorderViewModel.startLantaZoService();
                    }
                } catch (NullPointerException e) {
                    countdownImage.setVisibility(View.GONE);
                    Logger.log("NullPointerException %s", e.getMessage());

                }
            }
        };
        // A delay of 0 runs the first step on the next loop pass, so the first image appears right
        // after the tip.
        handler.postDelayed(runnable, 0);
    }

    /**
     * Show timer
     */
    private void showTimer() {
        timeText.setVisibility(View.VISIBLE);
        playButton.setBackgroundResource(R.drawable.ic_stop);
    }

    /**
     * hide recording timer
     */
    private void hideTimer() {
        timeText.setVisibility(View.GONE);
        playButton.setBackgroundResource(R.drawable.ic_playback);
    }

    /**
     * Copies the playback position into the upper seek bar and shows it as minutes with
     * zero-padded seconds; 75000 ms gives 1 minute and 75 - 60 = 15 seconds, so the text reads
     * "1:15".
     */
    private void updateProgress(int progress) {
        seekBar.setProgress(progress);
        String time = String.format(Locale.US, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(progress),
                TimeUnit.MILLISECONDS.toSeconds(progress) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))
        );
        timeText.setText(time);
    }

    /**
     * Driven by the playbackState LiveData: 1 shows the timer and the stop icon, and 4 hides it
     * and restores the playback icon; other values change nothing.
     */
    private void updateTimerVisibility(int state) {

        switch (state) {
            case 4:
                hideTimer();
                break;
            case 1:
                showTimer();
                break;
        }
    }


    /**
     * Maps each statusData value to a chronometer action and a layout: 1 starts recording, 2
     * pauses into playback, 3 opens the editor, 4 resumes recording, 5 resets to idle and 6 asks
     * for deletion; other values are ignored.
     */
    private void onRecorderStateChanged(Integer state) {

        switch (state) {
            case 1:
                subscribeToSamples();
                chronometer.start();
                showRecordingState();
                break;
            case 2:
                chronometer.pause();
                showPlaybackState();
                break;
            case 3:
                chronometer.reset();
                showEditor();
                break;

            case 4:
                chronometer.resume();
                // The toggle returns to the pause icon because showPlaybackState set it to the
                // record icon.
                animateIconChange(R.drawable.ic_pause);
                showRecordingState();

                break;
            case 5:
                chronometer.reset();
                resetRecordingState();
                break;
            case 6:
                chronometer.reset();
                showDeleteDialog();
                break;
        }
    }

    /**
     * Load the decoded audio into the karaoke seek bar
     *
     * @param file the audio
     */
    private void loadPlaybackAudio(File file) {
        // Fills the karaoke seek bar, with time labels hidden, from the decoded WAV; the duration
        // from AppUtils.getMediaDuration sets both the audio length and the max. Returns early
        // when the view or the file is missing.
        if (playbackSeekBar == null || file == null)
            return;
        long duration = AppUtils.getMediaDuration(file);
        try {
            playbackSeekBar.setAudio(new FileInputStream(file));
            playbackSeekBar.setShowTimeLabels(false);
            playbackSeekBar.setAudioDuration(duration);
            playbackSeekBar.reset();
            playbackSeekBar.setMax((int) duration);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /*
     * Polls the karaoke playback position every 100 ms
     * */
    private void updateSeekProgress() {
        int pos = recorderViewModel.getKaraokePosition();
        playbackSeekBar.setProgress(pos);
        handler.postDelayed(progressRunnable, 100);
    }

    /**
     * Schedule decoding of the file into a cached WAV
     *
     * @param file location of File to decode
     */
    private void startDecodeWork(File file) {
        // Returns without scheduling work when there is no file or the fragment is detached.
        Context context = getActivity();
        if (file == null || context == null)
            return;

        final WorkManager manager = WorkManager.getInstance(context);
        // Built with no constraints, so the work may run as soon as WorkManager schedules it.
        final Constraints constraints = new Constraints.Builder()
                .build();

        final androidx.work.Data.Builder data = new androidx.work.Data.Builder();
        data.putString("key_in put_path", file.getAbsolutePath());
        // Every decode targets the same karaoke.wav path in the cache directory, and
        // onDecodeResult receives this destination, not the source file.
        File dest = new File(context.getCacheDir() + File.separator + "karaoke.wav");
        data.putString("key_output_path", dest.getAbsolutePath());
        data.putInt("key_audio_decoder_type", 0);

        final WorkRequest workRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(data.build())
                .setConstraints(constraints)
                .build();

        manager.enqueue(workRequest);
        // Observing with the view lifecycle owner stops updates when the view is destroyed, so
        // onDecodeResult does not run against a dead view.
        manager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(),
                workStatus -> onDecodeResult(dest, (WorkInfo) workStatus));
    }

    /**
     * Shows the karaoke file named in AudioMixState, using the metadata title or else the file
     * name, and the embedded picture as art. Any exception in the first block, including one
     * raised when the file has no embedded picture, goes to the catch, which uses the file name
     * and the default art over a randomly chosen background from the album_arts array.
     */
    private void loadTrackInfo() {
        // display selected audio
        File file = AudioMixState.karaokeFile;
        if (file == null)
            return;
        String fn = file.getAbsolutePath();
        playerLayout.setVisibility(View.VISIBLE);
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

        try {
            metadataRetriever.setDataSource(fn);
            byte[] pic = metadataRetriever.getEmbeddedPicture();
            Bitmap bitmap = BitmapFactory.decodeByteArray(pic, 0, pic.length);
            albumArt.setBackgroundResource(android.R.color.transparent);
            albumArt.setImageBitmap(bitmap);
            String title = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // if metadata has no title -> use filename
            if (title == null)
                title = FilenameUtils.getName(fn);
            titleText.setText(title);
            titleText.setHorizontallyScrolling(true);
            titleText.setSelected(true);
        } catch (Exception e) {
            String title = FilenameUtils.getName(fn);
            titleText.setText(title);
            titleText.setHorizontallyScrolling(true);
            titleText.setSelected(true);

            Random rand = new Random();
            TypedArray albumArtIds = getResources().obtainTypedArray(R.array.album_arts);
            int n = rand.nextInt(albumArtIds.length() - 1);
            if (n >= albumArtIds.length() - 1 || n < 0) {
                n = 0;
            }

            albumArt.setImageResource(R.drawable.default_album_art);
            albumArt.setBackgroundResource(albumArtIds.getResourceId(n, 0));
            // A TypedArray must be recycled after use; the resource id is read just before this
            // call.
            albumArtIds.recycle();
        }

        // The retriever is released on both paths, in its own try because release can throw
        // IOException.
        try {
            metadataRetriever.release();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Handles pendingData: moves both flippers to their second child, shows the recorder flipper
     * and starts decoding the saved file to a WAV for the karaoke seek bar.
     */
    private void onRecordingSaved(File file) {
        mainFlipper.setDisplayedChild(1);
        controlFlipper.setDisplayedChild(1);
        recorderFlipper.setVisibility(View.VISIBLE);
        startDecodeWork(file);

    }

    /**
     * Stops the recording animations, sets the record icon and shows the playback controls, then
     * loads the preview file into the upper seek bar and shows its total length. Both fields are
     * zero-padded here, unlike updateProgress, so 75000 ms reads "01:15".
     */
    private void showPlaybackState() {
        recordButton.clearAnimation();
        applyButton.clearAnimation();
        animateIconChange(R.drawable.ic_record); // restore state
        controlFlipper.setDisplayedChild(2);

        AudioSessionState session = AudioSessionState.getInstance();
        long duration = AppUtils.getMediaDuration(session.previewFile);

        setupSeekBarAudio(session.previewFile, duration);
        String time = String.format(Locale.US, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
        timeText.setText(time);
    }

    /**
     * Starts the blinking apply button and the scaling record button and hides restart; the direct
     * call to updateSeekProgress begins the 100 ms poll of the karaoke position.
     */
    private void showRecordingState() {
        TransitionManager.beginDelayedTransition(rootLayout);
        applyButton.startAnimation(blinkAnimation);
        Animation scaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_btn);
        recordButton.startAnimation(scaleAnimation);
        controlFlipper.setDisplayedChild(1);
        restartButton.setVisibility(View.GONE);
        updateSeekProgress();
    }

    /**
     * Returns the UI and shared state to idle: clears the animations, stops polling and the
     * service, marks AudioMixState inactive and sets session state 0, so the next start may run
     * the countdown.
     */
    private void resetRecordingState() {
        recordButton.clearAnimation();
        applyButton.clearAnimation();
        animateIconChange(R.drawable.ic_pause);
        countdownImage.setBackgroundResource(R.drawable.one);
        controlFlipper.setDisplayedChild(1);
        handler.removeCallbacks(progressRunnable);
        countdownImage.setVisibility(View.GONE);
        AudioMixState.active = false;
        recorderViewModel.stopService();
        restartButton.setVisibility(View.VISIBLE);
        LantazoUtils.setLantaZoSessionState(0);
    }

    /**
     * The guard makes repeated state-3 events harmless: the first one sets session state 3 and
     * asks the host for the editor, and later ones return before navigating again.
     */
    private void showEditor() {
        if (LantazoUtils.getLantaZoSessionState() == 3)
            return;
        recordButton.clearAnimation();
        applyButton.clearAnimation();
        handler.removeCallbacks(progressRunnable);
        LantazoUtils.setLantaZoSessionState(3);
        callbacks.setTitle("FRAGMENT_TAG_SA_EDITOR");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These observers are tied to the view lifecycle, so they detach when the view is
        // destroyed and are registered again with each new view; recordPosition carries the error
        // codes that handleRecorderError interprets.
        recorderViewModel.recordPosition.observe(getViewLifecycleOwner(), this::handleRecorderError);
        recorderViewModel.statusData.observe(getViewLifecycleOwner(), this::onRecorderStateChanged);
        recorderViewModel.playbackPosition.observe(getViewLifecycleOwner(), this::updateProgress);
        recorderViewModel.playbackState.observe(getViewLifecycleOwner(), this::updateTimerVisibility);
        recorderViewModel.pendingData.observe(getViewLifecycleOwner(), this::onRecordingSaved);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a confirmed delete, these steps mirror resetRecordingState with a chronometer
        // reset added, but they do not clear the button animations.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            chronometer.reset();
            animateIconChange(R.drawable.ic_pause);
            countdownImage.setBackgroundResource(R.drawable.one);
            controlFlipper.setDisplayedChild(1);
            handler.removeCallbacks(progressRunnable);
            countdownImage.setVisibility(View.GONE);
            AudioMixState.active = false;
            recorderViewModel.stopService();
            restartButton.setVisibility(View.VISIBLE);
            LantazoUtils.setLantaZoSessionState(0);

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement RecorderListener; any other host causes a
        // RuntimeException at attach, before any view exists.
        if (context instanceof RecorderListener) {
            callbacks = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lantazo,
                container, false);

        // Both view models come from the activity's store, so their state outlives this fragment's
        // view and is shared with other fragments of the same activity.
        recorderViewModel = new ViewModelProvider(requireActivity()).get(LantaZoViewModel.class);
        sharedViewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);

        rootLayout = view.findViewById(R.id.root_layout);
        recordButton = view.findViewById(R.id.start);
        stopButton = view.findViewById(R.id.release);
        playButton = view.findViewById(R.id.done);
        toggleButton = view.findViewById(R.id.pause);
        applyButton = view.findViewById(R.id.custom_btn);
        seekBar = view.findViewById(R.id.seek_bar);
        timeText = view.findViewById(R.id.time_text);
        playerLayout = view.findViewById(R.id.player_layout);
        albumArt = view.findViewById(R.id.album_art);
        titleText = view.findViewById(R.id.file_title);
        countdownImage = view.findViewById(R.id.countdown);
        chronometer = view.findViewById(R.id.chronometer);
        restartButton = view.findViewById(R.id.restart);
        mainFlipper = view.findViewById(R.id.mainFlipper1);
        controlFlipper = view.findViewById(R.id.control_flipper);
        recorderFlipper = view.findViewById(R.id.recorder_flipper);
        playbackSeekBar = view.findViewById(R.id.karaoke_seek);

        recordButton.setOnClickListener(buttonClickListener);
        stopButton.setOnClickListener(buttonClickListener);
        playButton.setOnClickListener(buttonClickListener);
        toggleButton.setOnClickListener(buttonClickListener);
        view.findViewById(R.id.import_btn).setOnClickListener(this::onImportClick);
        view.findViewById(R.id.sa_import).setOnClickListener(this::onSaImportClick);
        restartButton.setOnClickListener(this::onSettingsClick);
        view.findViewById(R.id.arrow_back).setOnClickListener(this::onBackClick);

        // "ScreenOn" decides whether the screen stays on while this view is shown; "Countdown" is
        // read only here, so a change takes effect the next time the view is created.
        SharedPreferences prefs = recorderViewModel.getPreferences();
        boolean showCountdown = prefs.getBoolean("ScreenOn", false);
        countdownEnabled = prefs.getBoolean("Countdown", false);
        view.setKeepScreenOn(showCountdown);

        waveformView = view.findViewById(R.id.waveform_graph);
        // Alpha from 0 to 1 over 500 ms, reversed and repeated forever, makes the apply button
        // blink with a cycle of about one second while recording.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded to seekTo; progress set by updateProgress arrives
                // with fromUser false, so it does not feed back into the player.
                if (fromUser) {
                    recorderViewModel.seekTo(progress);

                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Disabled for touch: the karaoke bar only reflects the position that updateSeekProgress
        // sets.
        playbackSeekBar.setEnabled(false);

        // Bound for each new view; onDestroy unbinds, and the release button and discard also
        // unbind earlier.
        recorderViewModel.bindLantaZoService();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recorderViewModel.unbindLantaZoService();
    }

    @Override
    public void onPause() {
        // Playback is stopped here; the service stays bound until unbindLantaZoService runs.
        super.onPause();
        // stop playback
        recorderViewModel.stopPlayback();

    }


    @Override
    public void onResume() {
        // Restores the layout from the shared session state on return: 1 shows recording and 2
        // shows playback, while other states keep the current layout. The track info is then
        // reloaded on every resume, so a newly chosen karaoke file is displayed.
        super.onResume();
        switch (LantazoUtils.getLantaZoSessionState()) {

            case 1:
                showRecordingState();
                break;

            case 2:
                showPlaybackState();
                break;

        }
        // load track info
        loadTrackInfo();
    }

}
