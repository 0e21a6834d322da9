/*
 * Runs the recording screen: button and label clicks go to a fragment-scoped VoiceOverViewModel,
 * and its LiveData (recording status, error codes, playback position and playback state) are
 * observed and turned into layout states such as recording, paused, playback and editor. A
 * process-wide record state read from VoiceOverUtils decides which branch the buttons, the back
 * button and onResume take. Starting a take can go through an optional 3-2-1 lead-in and an
 * optional auto-stop CountDownTimer; timerRunning, timerPaused and remainingMillis let a paused
 * take resume with the time it had left, and AudioSessionState.enabled switches the display
 * between the chronometer and the countdown text. Option labels come from the "PREFERENCE" shared
 * preferences and from an activity-scoped SettingsViewModel, and the delete and auto-stop dialogs
 * report back through onActivityResult with request codes 1 and 14.
 */
package app.recorder3;

import androidx.core.content.ContextCompat;

import app.dialog.AutostopTimerDialog;
import app.dialog.ConfirmDeleteDialog;
import app.dialog.InfoDialog;
import app.settings.AudioQualityDialog;
import app.settings.FileFormatDialog;
import app.settings.MicGainDialog;
import app.callbacks.RecorderListener;
import app.format.AppUtils;
import app.voiceover.AudioSessionState;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;
import mixer.AudioMixState;
import logging.Logger;
import app.viewmodel.SettingsViewModel;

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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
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
import androidx.transition.TransitionManager;

import com.RK.voiceover.R;
import com.RK.voiceover.RecorderChronometer;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.WaveformView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RecorderFragment extends Fragment {



    /**
     * Host activity callback, set in onAttach and cleared in onDetach; it is used to switch
     * screens by passing a tag string to setTitle.
     */
    private RecorderListener listener;
    private ConstraintLayout recordingLayout, editorLayout, rootLayout;
    private ImageButton recordButton, pauseButton, stopButton, deleteButton, settingsButton;
    private Button startButton;
    private TextView qualityText;
    private TextView formatText;
    private TextView gainText, countdownText;
    private TextView autoStopText;
    private WaveformSeekBar seekBar;
    private WaveformView waveformView;
    private TextView timeText;
    private ImageView countdownImage;
    private ViewFlipper viewFlipper;
    private RecorderChronometer chronometer;

    /**
     * Endless fade in and out built in onViewCreated; showIdle applies it to the start button.
     */
    private Animation blinkAnimation = null;
    private long baseTime = 0;
    /**
     * Auto-stop timer flags: timerRunning stops a second timer from starting, and timerPaused
     * makes startRecording resume from remainingMillis instead of the full auto-stop duration.
     */
    private Boolean timerRunning = false, timerPaused = false;

    /**
     * Read from the "Countdown" preference; when true, a fresh take is preceded by the 3-2-1 image
     * countdown.
     */
    private boolean countdownEnabled;
    /**
     * Milliseconds left on the auto-stop timer, updated on every tick so resumeCountdown can
     * restart from that point.
     */
    private long remainingMillis;
    private CountDownTimer countDownTimer;
    private SettingsViewModel sharedViewModel;
    private VoiceOverViewModel viewModel;

    public RecorderFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views must be looked up before loadPreferences and the observers below run, because
        // those calls write straight into qualityText, formatText, gainText and autoStopText.
        super.onViewCreated(view, savedInstanceState);

        rootLayout = view.findViewById(R.id.editor_container_layout);
        recordButton = view.findViewById(R.id.btn_record_start);
        pauseButton = view.findViewById(R.id.btn_seek_pause);
        stopButton = view.findViewById(R.id.btn_record_stop);
        deleteButton = view.findViewById(R.id.delete);
        startButton = view.findViewById(R.id.startBtn);


        recordingLayout = view.findViewById(R.id.audio_recovering_layout);
        editorLayout = view.findViewById(R.id.audio_editor_layout);
        seekBar = view.findViewById(R.id.seek_bar);
        timeText = view.findViewById(R.id.timeText);
        countdownImage = view.findViewById(R.id.imageCountdown);
        chronometer = view.findViewById(R.id.chronoMeter);
        settingsButton = view.findViewById(R.id.settings);
        viewFlipper = view.findViewById(R.id.viewFlipper);
        autoStopText = view.findViewById(R.id.autoStop);
        countdownText = view.findViewById(R.id.timerText);


        recordButton.setOnClickListener(buttonClickListener);
        pauseButton.setOnClickListener(buttonClickListener);
        stopButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);

        qualityText = view.findViewById(R.id.quality);
        formatText = view.findViewById(R.id.format);
        gainText = view.findViewById(R.id.gain);
        formatText.setOnClickListener(textClickListener);
        qualityText.setOnClickListener(textClickListener);
        gainText.setOnClickListener(textClickListener);
        autoStopText.setOnClickListener(textClickListener);
        View volumeText = view.findViewById(R.id.textVolume);
        volumeText.setOnClickListener(textClickListener);
        settingsButton.setOnClickListener(this::onSettingsClick);
        view.findViewById(R.id.back).setOnClickListener(this::onBackClick);

        // Mode 0 is Context.MODE_PRIVATE; the same "PREFERENCE" file is read again in
        // loadPreferences.
        SharedPreferences settings = requireActivity().getSharedPreferences("PREFERENCE", 0);
        boolean screenOn = settings.getBoolean("ScreenOn", false);
        countdownEnabled = settings.getBoolean("Countdown", false);


        // The option labels start out enabled; showIdle disables them while a take is running, and
        // showEditor or a confirmed delete enables them again.
        setOptionsEnabled(true);

        view.setKeepScreenOn(screenOn);

        waveformView = view.findViewById(R.id.waveformView);
        // Fades alpha from 0 to 1 over 500 ms and then back, repeating without end, which makes a
        // blink of about one second.
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player; progress set from code in updateProgress
                // also fires this callback, and without this check it would seek back into the
                // player.
                if (fromUser) {
                    viewModel.seekPlayback(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }


        });


        // The recorder ViewModel is scoped to this fragment, while the settings ViewModel is
        // scoped to the activity so the settings dialogs and this screen share the same gain,
        // format and quality values.
        viewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        loadPreferences();
        viewModel.bindRecorderService();
        // Observers are tied to the view lifecycle, so they stop when the view is destroyed even
        // if the fragment itself stays.
        viewModel.recordingElapsed.observe(getViewLifecycleOwner(), this::onRecorderError);
        viewModel.recordingStatus.observe(getViewLifecycleOwner(), this::onRecorderState);
        viewModel.playbackPosition.observe(getViewLifecycleOwner(), this::updateProgress);
        viewModel.playbackState.observe(getViewLifecycleOwner(), this::updatePauseVisibility);


        sharedViewModel.gain.observe(getViewLifecycleOwner(), this::updateGainText);
        sharedViewModel.fileFormat.observe(getViewLifecycleOwner(), this::updateFormatText);
        sharedViewModel.audioQuality.observe(getViewLifecycleOwner(), this::updateQualityText);
    }

    /**
     * Maps the shared format index 0, 1 or 2 to a label; any other value leaves the current text
     * as it is.
     */
    private void updateFormatText(Integer integer) {
        switch (integer) {
            case 0:
                formatText.setText(R.string.format_label_m4a);
                break;
            case 1:
                formatText.setText(R.string.format_label_wav);
                break;
            case 2:
                formatText.setText(R.string.format_label_mp3);
                break;
        }
    }


    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Animates whatever layout changes the chosen action causes in the root layout.
            TransitionManager.beginDelayedTransition(rootLayout);


            switch (v.getId()) {

                case R.id.btn_record_start:

                    // Without the RECORD_AUDIO grant the host is asked to show the permission
                    // screen, and nothing is recorded.
                    int hasPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO);
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        listener.setTitle("FRAGMENT_TAG_AUDIO_RECORD_PERMISSION");
                        break;
                    }

                    // The lead-in runs only when the record state is 0, so resuming an existing
                    // take starts recording at once.
                    if (countdownEnabled && VoiceOverUtils.getRecordState() == 0) {
                        startBlinkCountdown();
                    } else {
                        startRecording();
                    }
                    break;

                case R.id.delete:

                    // In state 2 (playback of a finished take) this button deletes, through a
                    // confirmation dialog that returns request code 1; in any other state it
                    // pauses or resumes the take and stops the auto-stop timer so its remaining
                    // time is kept.
                    if (VoiceOverUtils.getRecordState() == 2) {
                        showDeleteDialog();
                        break;
                    }
                    cancelCountdown();
                    viewModel.toggleRecordingPause();
                    break;

                case R.id.btn_seek_pause:
                    viewModel.togglePlayback();
                    break;
                // Finishes the take, unbinds the recorder service and clears all auto-stop state,
                // so the next take starts without a timer.
                case R.id.btn_record_stop:
                    viewModel.finishRecording();
                    viewModel.unbindRecorderService();
                    resetCountdown();
                    break;
            }
        }
    };

    /**
     * Returns the stored auto-stop duration in milliseconds, or -1 when none has been saved.
     */
    private long getAutoStopTime() {
        SharedPreferences p = viewModel.getPreferences();

        int durationInMillis = p.getInt("key_autostop_time", -1);

        return durationInMillis;

    }

    /**
     * Acts only when auto-stop is enabled and a timer exists; marking it paused makes the next
     * startRecording resume it instead of starting a new one.
     */
    private void cancelCountdown() {
        if (AudioSessionState.getInstance().enabled){
            if (countDownTimer != null) {
                countDownTimer.cancel();
                timerRunning = false;
                timerPaused = true;
            }
    }
    }

    private void resumeCountdown() {
        startCountdown(remainingMillis);
    }

    /**
     * The quality, gain and format dialogs use the child fragment manager, while the auto-stop
     * dialog is shown on the activity's manager with this fragment as target and request code 14,
     * so its result comes back to onActivityResult.
     */
    private final View.OnClickListener textClickListener = v -> {
        FragmentManager fm = getChildFragmentManager();

        switch (v.getId()) {
            case R.id.quality:
                AudioQualityDialog.newInstance().show(fm, "FILTER_AUDIO_QUALITY");
                break;

            case R.id.gain:
                MicGainDialog.newInstance().show(fm, "FILTER_AUDIO_GAIN");
                break;


            case R.id.format:
                FileFormatDialog.newInstance().show(fm, "FILTER_AUDIO_QUALITY");
                break;


            case R.id.autoStop:
                AutostopTimerDialog dialogs = AutostopTimerDialog.newInstance();
                dialogs.setTargetFragment(this, 14);
                dialogs.show(requireActivity().getSupportFragmentManager(), "Timer");
                break;

        }
    };

    /**
     * Receives sample buffers from the recorder callback and hands them to the waveform view for
     * drawing.
     */
    private void onWaveformSamples(short[] samples) {
        waveformView.setSamples(samples);
    }

    private void registerSamplesListener() {
        viewModel.setRecorderCallback(this::onWaveformSamples);
    }

    /**
     * Uses request code 1, so a confirmed delete is handled in onActivityResult; it does nothing
     * if the fragment is not attached.
     */
    private void showDeleteDialog() {
        if (getActivity() == null) return;
        ConfirmDeleteDialog dialog = ConfirmDeleteDialog.newInstance();
        dialog.setTargetFragment(this, 1);
        dialog.show(getParentFragmentManager(), "DeleteRecording");
    }

    /**
     * Centers the snackbar message when the Material text view can be found; otherwise the default
     * alignment stays.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT);
        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (textView != null) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        snackbar.show();
    }

    /**
     * Fills the option labels from stored preferences; a stored value that matches no case leaves
     * that label unchanged.
     */
    private void loadPreferences() {
        SharedPreferences settings = requireActivity().getSharedPreferences("PREFERENCE", 0);
        // Quality is stored as a bit rate with a default of 128000.
        int channel = settings.getInt("key_audio_quality", 128000);
        switch (channel) {

            case 64000:
                qualityText.setText(R.string.quality_64);
                break;
            case 128000:
                qualityText.setText(R.string.quality_128);
                break;
            case 256000:
                qualityText.setText(R.string.quality_256);
                break;
        }

        int format = settings.getInt("FileFormat", 0);
        switch (format) {
            case 0:
                formatText.setText(R.string.m4a_format);
                break;
            case 1:
                formatText.setText(R.string.ogg_format);
                break;
            case 2:
                formatText.setText(R.string.wav_format);
                break;
        }

        // Gain is stored with an offset of 10, so a stored 10 shows "0 dB " and a stored 15 shows
        // "5 dB ".
        int gainValue = settings.getInt("key_microphone_gain", 10);
        gainText.setText(String.format("%s dB ", gainValue - 10));

        // The auto-stop label reflects the shared session flag, not the stored duration.
        if (AudioSessionState.getInstance().enabled) {
            autoStopText.setText(R.string.autostop_on);
        } else {
            autoStopText.setText(R.string.autostop_off);

        }


    }

    /**
     * Shows the shared gain value exactly as it arrives, without a unit.
     */
    private void updateGainText(Integer integer) {
        gainText.setText(String.valueOf(integer));

    }

    /**
     * Same bit-rate to label mapping as in loadPreferences, driven by the shared ViewModel.
     */
    private void updateQualityText(Integer integer) {
        switch (integer) {

            case 64000:
                qualityText.setText(R.string.quality_64);
                break;
            case 128000:
                qualityText.setText(R.string.quality_128);
                break;
            case 256000:
                qualityText.setText(R.string.quality_256);
                break;
        }
    }

    /**
     * Turns the quality, format, gain and auto-stop labels on or off together.
     */
    private void setOptionsEnabled(Boolean aBoolean) {
        qualityText.setEnabled(aBoolean);
        formatText.setEnabled(aBoolean);
        gainText.setEnabled(aBoolean);
        autoStopText.setEnabled(aBoolean);
    }

    /**
     * The position is in milliseconds; for 125000 the minutes are 2 and the seconds are 125 - 120
     * = 5, so the text is "2:05".
     */
    private void updateProgress(int position) {
        seekBar.setProgress(position);
        timeText.setText(String.format(Locale.US, "%d:%02d", TimeUnit.MILLISECONDS.toMinutes(position), TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))));
    }

    /**
     * With auto-stop enabled this either resumes the paused timer or starts it with the stored
     * duration; after that the lead-in image is hidden and the ViewModel starts recording.
     */
    private void startRecording() {
        if (AudioSessionState.getInstance().enabled) {
            if (timerPaused) {
                resumeCountdown();
            } else {
                startCountdown(getAutoStopTime());
            }
        }
        countdownImage.setVisibility(View.GONE);
        viewModel.startRecording(0);
    }

    /**
     * Posts itself on the main looper every second and counts blink down from 3.
     */
    private void startBlinkCountdown() {
        Handler handler = new Handler(requireActivity().getMainLooper());
        countdownImage.setVisibility(View.VISIBLE);
        AtomicInteger blink = new AtomicInteger(3);
        // Shows 3, 2, 1 one second apart, then starts recording
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    // Each pass shows the image for the current count with a scale animation; at 0
                    // no image case matches.
                    switch (blink.get()) {
                        case 1:
                            countdownImage.setBackgroundResource(R.drawable.countdown_1);
                            countdownImage.startAnimation(AnimationUtils.loadAnimation(RecorderFragment.this.getActivity(), R.anim.scale_text));
                            break;
                        case 2:
                            countdownImage.setBackgroundResource(R.drawable.countdown_2);
                            countdownImage.startAnimation(AnimationUtils.loadAnimation(RecorderFragment.this.getActivity(), R.anim.scale_text));
                            break;
                        case 3:
                            countdownImage.setBackgroundResource(R.drawable.countdown_3);
                            countdownImage.startAnimation(AnimationUtils.loadAnimation(RecorderFragment.this.getActivity(), R.anim.scale_text));
                            break;
                        default:
                            break;
                    }


                    // Check if the countdown has finished
                    if (blink.getAndDecrement() < 1) {
                        startRecording();
                        return; // End the loop
                    }

                    handler.postDelayed(this, 1000);
                } catch (NullPointerException e) {
                    countdownImage.setVisibility(View.GONE);
                    Logger.error("NullPointerException %s", e.getMessage());
                }
            }
        }, 0);

    }


    /**
     * Maps recording status codes to the UI: 1 starts a take (the waveform feed is attached and
     * the chronometer started), 5 is paused, 2 is a finished take ready for playback, 3 and 7 open
     * the two editor screens, 4 resumes (chronometer resumes and the delete icon comes back), and
     * 6 asks to delete.
     */
    private void onRecorderState(Integer integer) {
        switch (integer) {
            case 1:
                registerSamplesListener();
                chronometer.start();
                showIdle();
                break;
            case 5:
                showPausedState();
                break;

            case 2:
                chronometer.pause();
                showPlayback();

                break;
            case 3:
                showEditor();
                break;
            case 4:
                chronometer.resume();
                animateIcon(R.drawable.ic_delete_outline_24px);
                showIdle();
                break;
            case 7:
                showSaEditor();
                break;
            case 6:
                showDeleteDialog();
                break;
        }

    }

    /**
     * Sets the auto-stop label from whether the message could be built, marks auto-stop enabled,
     * and replaces the chronometer with the countdown text showing the chosen duration.
     */
    private void onAutoStopSet() {
        String test = formatAutoStopMessage();
        if (test == null) {
            autoStopText.setText(R.string.autostop_off);
        } else {
            autoStopText.setText(R.string.autostop_on);
        }
        showSnackbar(test);
        AudioSessionState.getInstance().enabled = true;
        chronometer.setVisibility(View.GONE);
        countdownText.setVisibility(View.VISIBLE);
        countdownText.setText(formatAutoStopTime());
    }

    /**
     * Builds the MM:SS text for the stored duration; durations under 5 seconds give null after a
     * toast. For example, 90000 ms is 90 s, which is 1 min 30 s, shown as "01:30"; 120000 ms is
     * "02:00" and 45000 ms is "00:45".
     */
    private String formatAutoStopTime() {
        int totalSeconds = (int) (getAutoStopTime() / 1000);
        if (totalSeconds == -1) {
            Toast.makeText(getContext(), "Unable to set auto stop", Toast.LENGTH_SHORT).show();
            return null;
        }
        if (totalSeconds < 5) {
            Toast.makeText(getContext(), "Set auto stop minimum 5 seconds", Toast.LENGTH_SHORT).show();
            return null;
        }

        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (minutes == 0) {
            return String.format(Locale.US, "00:%02d",
                    seconds);
        } else if (seconds == 0) {
            return String.format(Locale.US, "%02d:00",
                    minutes);
        } else {
            return String.format(Locale.US, "%02d:%02d",
                    minutes, seconds);
        }

    }

    /**
     * Same checks and split as formatAutoStopTime, but builds a sentence for the snackbar; for
     * 45000 ms it is "Auto stop timer set to 45 seconds."
     */
    private String formatAutoStopMessage() {
        int totalSeconds = (int) (getAutoStopTime() / 1000);
        if (totalSeconds == -1) {
            Toast.makeText(getContext(), "Unable to set auto stop", Toast.LENGTH_SHORT).show();
            return null;
        }
        if (totalSeconds < 5) {
            Toast.makeText(getContext(), "Set auto stop minimum 5 seconds", Toast.LENGTH_SHORT).show();
            return null;
        }

        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (minutes == 0) {
            return String.format(Locale.US, "Auto stop timer set to %02d seconds.",
                    seconds);
        } else if (seconds == 0) {
            return String.format(Locale.US, "Auto stop timer set to %02d min",
                    minutes);
        } else {
            return String.format(Locale.US, "Auto stop timer set to %02d:%02d",
                    minutes, seconds);
        }

    }

    private void onRecorderError(Integer integer) {
        // Each dialog below is shown through getActivity(), so nothing is reported when it returns null.
        if (getActivity() == null) return;

        // Each negative code shows its own info dialog, stops the recorder and moves the UI to the
        // paused layout; -4 (take too short) also binds the recorder service again so another take
        // can start.
        switch (integer) {
            case -4:
                InfoDialog.newInstance("Please record minimum 2 secs audio.")
                        .show(getActivity().getSupportFragmentManager(), "Invalid File");
                viewModel.stopRecording();
                showPausedState();
                viewModel.bindRecorderService();
                break;
            case -1:
                InfoDialog.newInstance("Audio recorder error.")
                        .show(getActivity().getSupportFragmentManager(), "Recorder Error");
                viewModel.stopRecording();
                showPausedState();
                break;
            case -2:
                InfoDialog.newInstance("It seem microphone is used by other app")
                        .show(getActivity().getSupportFragmentManager(), "Recorder busy");
                viewModel.stopRecording();
                showPausedState();
                break;
            case -3:
                InfoDialog.newInstance("Audio recorder init failed.")
                        .show(getActivity().getSupportFragmentManager(), "Recorder not initialized");
                viewModel.stopRecording();
                showPausedState();
                break;
        }

    }

    /**
     * Does nothing in record state 0; otherwise resets the chronometer, stops the recording
     * animations and shows the first editor page with settings and options enabled again.
     */
    private void showEditor() {

        if (VoiceOverUtils.getRecordState() == 0) return;
        chronometer.reset();
        recordButton.clearAnimation();
        startButton.clearAnimation();
        stopButton.setEnabled(false);
        editorLayout.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.GONE);
        listener.setTitle("FRAGMENT_TAG_EDITOR");
        settingsButton.setVisibility(View.VISIBLE);
        viewFlipper.setDisplayedChild(0);
        setOptionsEnabled(true);
    }

    /**
     * Same guard and layout switch as showEditor, but it keeps the chronometer and flipper page
     * and sends the host to a different screen tag.
     */
    private void showSaEditor() {

        if (VoiceOverUtils.getRecordState() == 0) return;

        recordButton.clearAnimation();
        startButton.clearAnimation();
        stopButton.setEnabled(false);
        editorLayout.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.GONE);

        listener.setTitle("FRAGMENT_TAG_SA_EDITOR");
    }

    /**
     * Playback state 4 shows the play icon and hides the time, and 1 shows the stop icon and the
     * time; other states change nothing.
     */
    private void updatePauseVisibility(int state) {
        switch (state) {
            case 4:
                hidePauseButton();
                break;
            case 1:
                showPauseButton();
                break;
        }
    }

    private void showPauseButton() {
        timeText.setVisibility(View.VISIBLE);
        pauseButton.setBackgroundResource(R.drawable.ic_stop);
    }

    private void hidePauseButton() {
        timeText.setVisibility(View.GONE);
        pauseButton.setBackgroundResource(R.drawable.ic_playback);
    }

    /**
     * Flips the delete button: scale X shrinks from 1 to 0, the image is swapped when that ends,
     * then it grows back from 0 to 1.
     */
    private void animateIcon(int newIconResId) {
        int iconid = newIconResId;
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(deleteButton, "scaleX", 1f, 0f);
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(deleteButton, "scaleX", 0f, 1f);

        // Set interpolators for smoother animation
        scaleDownX.setInterpolator(new DecelerateInterpolator());
        scaleUpX.setInterpolator(new AccelerateDecelerateInterpolator());

        scaleDownX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                deleteButton.setImageResource(iconid);
                scaleUpX.start();
            }
        });
        scaleDownX.start();
    }

    /**
     * Layout for an active take: the start button blinks, the record button pulses, stop is
     * enabled, and settings and option labels are off.
     */
    private void showIdle() {
        TransitionManager.beginDelayedTransition(rootLayout);
        startButton.startAnimation(blinkAnimation);
        stopButton.setEnabled(true);
        Animation startAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.heartbeat);
        recordButton.startAnimation(startAnimation);
        recordingLayout.setVisibility(View.GONE);
        editorLayout.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.GONE);
        recordingLayout.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        setOptionsEnabled(false);
    }


    /**
     * Resets the chronometer, stops the animations and disables stop, leaving the editor layout
     * visible.
     */
    private void showPausedState() {
        chronometer.reset();
        recordButton.clearAnimation();
        startButton.clearAnimation();
        stopButton.setEnabled(false);
        editorLayout.setVisibility(View.VISIBLE);
        recordingLayout.setVisibility(View.GONE);
    }

    /**
     * Sets record state 2 and loads the preview file into the seek bar; the time shows its length,
     * for example 65000 ms gives "01:05".
     */
    private void showPlayback() {

        recordButton.clearAnimation();
        startButton.clearAnimation();
        // The delete button turns into a play icon while a finished take is waiting.
        animateIcon(R.drawable.ic_play_circle_outline_24px);
        stopButton.setEnabled(true);
        recordingLayout.setVisibility(View.VISIBLE);
        editorLayout.setVisibility(View.GONE);
        VoiceOverUtils.setRecordState(2);

        long durationMs = AppUtils.getMediaDuration(AudioSessionState.getInstance().previewFile);
        loadAudioIntoSeekBar(AudioSessionState.getInstance().previewFile, durationMs);
        timeText.setText(String.format(Locale.US, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationMs), TimeUnit.MILLISECONDS.toSeconds(durationMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMs))));
    }

    /**
     * Static check on the process-wide state: true unless the state is 1 or 3.
     */
    public static boolean isNotRecording() {
        return VoiceOverUtils.getRecordState() != 1 && VoiceOverUtils.getRecordState() != 3;
    }

    /**
     * Non-cancelable, so the user must pick Delete or Cancel; it does nothing without an attached
     * activity.
     */
    private void showExitDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View deleteDialog = inflater.inflate(R.layout.dlg_discard_confirm, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(deleteDialog);

        dialogBuilder
                .setCancelable(false)
                .setPositiveButton("Delete", (dialog, id) ->
                        onDeleteConfirmed(activity, dialog, id)
                )
                .setNegativeButton(getString(R.string.cancel), (dialog, id) ->
                        onCancelDialog(dialog, id)
                );

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Clears the session files, mix flag and recovery marker, stops and unbinds the recorder, and
     * finishes the activity last, after the ViewModel calls are done.
     */
    private void onDeleteConfirmed(FragmentActivity
                                           activity, DialogInterface dialog, int id) {
        if (RecorderFragment.isNotRecording())
            ResourceBundle.clearCache();
        AudioSession.resetFiles();
        AudioMixState.active = false;
        viewModel.onRecordingCancelled();
        VoiceOverUtils.setEditorRecovery(activity, (false));
        viewModel.stopRecording();
        viewModel.unbindRecorderService();
        activity.finish();
    }

    private static void onCancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    public abstract static class SharedFile {
        public static File file;
    }

    private void onSettingsClick(View view) {
        listener.setTitle("FRAGMENT_AUDIO_SETTINGS");
    }

    /**
     * In state 1 or 2 (recording, or a take waiting) leaving needs confirmation; otherwise the
     * activity finishes at once.
     */
    private void onBackClick(View view) {
        if (VoiceOverUtils.getRecordState() == 1
                || VoiceOverUtils.getRecordState() == 2) {
            showExitDialog();
        } else {
            requireActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the delete confirmation and 14 from the auto-stop dialog.
        switch (requestCode) {
            case 1:
                // Recording deleted from the confirm dialog
                if (resultCode == Activity.RESULT_OK) {
                    // A confirmed delete puts the screen back to a fresh start: chronometer base,
                    // icon, layouts and lead-in image reset, the take aborted, record state set to
                    // 0, and auto-stop and its flags cleared.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    baseTime = 0;
                    animateIcon(R.drawable.ic_delete_outline_24px);
                    stopButton.setEnabled(false);
                    recordingLayout.setVisibility(View.GONE);
                    editorLayout.setVisibility(View.VISIBLE);
                    countdownImage.setBackgroundResource(R.drawable.countdown_3);
                    viewModel.abortRecording();
                    settingsButton.setVisibility(View.VISIBLE);
                    VoiceOverUtils.setRecordState(0);
                    setOptionsEnabled(true);
                    timerRunning = timerPaused = false;
                    AudioSessionState.getInstance().enabled = false;
                    chronometer.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.GONE);
                }

                break;
            case 14:
                // Result from the auto stop timer dialog
                if (resultCode == Activity.RESULT_OK) {
                    onAutoStopSet();
                } else {
                    // A cancelled or failed auto-stop dialog turns auto-stop off and shows the
                    // chronometer again.
                    hideCountdown();
                }
        }
    }

    /**
     * Turns off auto-stop and swaps the countdown text back to the chronometer, but does not
     * cancel a running timer.
     */
    private void hideCountdown() {
        AudioSessionState.getInstance().enabled = false;
        countdownText.setVisibility(View.GONE);
        chronometer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement RecorderListener, since buttons and screen changes call it; any
        // other host throws here.
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;

        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recorder, container, false);
    }

    /**
     * Hands the file stream to the waveform seek bar and sets the maximum to the length in
     * milliseconds, so the playbackPosition values fit the same scale; failures are printed and
     * the seek bar stays as it was.
     */
    private void loadAudioIntoSeekBar(File audioFile, long durationTime) {
        if (seekBar == null) return;

        try {
            FileInputStream inputStream = new FileInputStream(audioFile);

            seekBar.setAudio(inputStream);
            seekBar.setAudioDuration(durationTime);
            seekBar.reset();
            seekBar.setMax((int) durationTime);  // Set the max progress to the total duration
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // viewModel is null when the view was never created, so the unbind is skipped then.
        if (viewModel != null) {
            viewModel.unbindRecorderService();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops whenever the fragment leaves the foreground.
        viewModel.stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the layout for state 1 or 2 when the fragment comes back, and reloads the
        // labels; other states keep the layout they have.
        switch (VoiceOverUtils.getRecordState()) {
            case 1:
                showIdle();
                loadPreferences();
                break;
            case 2:
                showPlayback();
                loadPreferences();
                break;

        }
        // Shows either the chronometer or the auto-stop countdown, never both, based on the
        // session flag.
        if (AudioSessionState.getInstance().enabled) {
            chronometer.setVisibility(View.GONE);
            countdownText.setVisibility(View.VISIBLE);
        } else {
            chronometer.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.GONE);
        }
    }

    /**
     * Only one timer at a time; durations under 5000 ms are refused with a toast. It ticks every
     * second, and the finish callback ends the take as if stop had been pressed.
     */
    private void startCountdown(long Time) {
        if (timerRunning) {
            return;
        }

        if (Time < 5000) {
            Toast.makeText(getContext(), "Invalid duration set!!", Toast.LENGTH_SHORT).show();
            return;
        }
        countDownTimer = new CountDownTimer(Time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Update UI with remaining time
                remainingMillis = millisUntilFinished;
                long totalSeconds = millisUntilFinished / 1000;
                long minutes = totalSeconds / 60;
                long seconds = totalSeconds % 60;

                String timeLeft;
                // Display in MM:SS
                if (minutes == 0) {
                    timeLeft = String.format(Locale.US, "00:%02d",
                            seconds);
                } else if (seconds == 0) {
                    timeLeft = String.format(Locale.US, "%02d:00",
                            minutes);
                } else {
                    timeLeft = String.format(Locale.US, "%02d:%02d",
                            minutes, seconds);
                }

                countdownText.setText(timeLeft);
            }

            @Override
            public void onFinish() {
                viewModel.finishRecording();
                resetCountdown();
            }
        }.start();
        timerRunning = true;
        timerPaused = false;
        countdownImage.setVisibility(View.GONE);
    }

    /**
     * Cancels the timer only when auto-stop is enabled, then clears the remaining time, both flags
     * and the session flag, and shows the chronometer again; it runs on stop and when the timer
     * finishes.
     */
    private void resetCountdown() {
        if (AudioSessionState.getInstance().enabled) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                autoStopText.setText(R.string.autostop_off);
            }
        }
        remainingMillis = 0;
        timerPaused = timerRunning = false;
        AudioSessionState.getInstance().enabled = false;
        chronometer.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.GONE);


    }


}
