/*
 * Lets the user choose an enhancement preset or tune five sliders, then renders the active session
 * audio through a background FilterProcessor job, either as a preview to listen to or as a full
 * apply that replaces the session's file. Presets and slider drags both write the static
 * PreviewState fields; the job's input data carries only paths, a filter id, a preview flag and a
 * segment range, none of those five values. Preview and apply each enqueue a one-time WorkManager
 * request and observe its WorkInfo, and a worker status of -1 either starts MediaPlayer playback
 * or swaps the result into AudioSession and publishes it. stopPlayback releases the player and
 * returns the flipper to its idle child; preset taps, stop, apply, playback completion and onPause
 * all go through it.
 */
package app.effects2;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Constraints;
import androidx.work.WorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import recording.BraveVelViewModel;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.voiceover.AudioSession;
import app.voiceover.PreviewState;

import app.format.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Bottom sheet for vocal enhancement. Presets and sliders write the five static PreviewState
 * values. Preview renders to a fixed cache file and plays it. Apply renders to a new cache file
 * and swaps it into AudioSession. The view flipper shows child 0 when idle, child 1 during
 * full processing and child 2 while a preview renders.
 */
public class EnhanceFragment extends BottomSheetDialogFragment {
    /**
     * The five sliders live in the separate settings sheet, not in this fragment's own view, and
     * each writes one PreviewState field.
     */
    private SeekBar effectSlider1;
    private SeekBar effectSlider2;

    private SeekBar effectSlider3;

    private SeekBar effectSlider4;

    private SeekBar effectSlider5;

    /**
     * Each label shows its slider's progress plus one as a whole number; presets do not update it.
     */
    private TextView effectValueLabel1;
    private TextView effectValueLabel2;

    private TextView effectValueLabel3;

    private TextView effectValueLabel4;

    private TextView effectValueLabel5;
    /**
     * Child 0 is idle, 1 is full processing and 2 is preview rendering; stopPlayback is what
     * returns it to 0.
     */
    private ViewFlipper viewFlipper;
    /**
     * A second dialog created in each onCreateView, holding the sliders and their own preview and
     * apply buttons.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * The eight preset buttons act as a single-choice group: a tap clears all of them, then marks
     * the tapped one selected at 17dp text.
     */
    private Button presetButton1;
    private Button presetButton2;
    private Button presetButton3;
    private Button presetButton4;
    private Button presetButton5;
    private Button presetButton6;
    private Button presetButton7;
    private Button presetButton8;
    /**
     * Field names do not match the layout ids in order (playbackSeekBar4 is bound to seekbar_2),
     * so look up the binding before editing one.
     */
    private SeekBar playbackSeekBar1;
    private SeekBar playbackSeekBar2;
    private SeekBar playbackSeekBar3;
    private SeekBar playbackSeekBar4;
    /**
     * Activity-scoped, so the applied file reaches whichever screen of that activity observes
     * position.
     */
    private BraveVelViewModel viewModel;
    /**
     * Null whenever no preview player is loaded; playPreview creates it lazily and stopPlayback or
     * a failed load releases and clears it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * A field initializer, so it exists before onCreateView registers it on the five toolbar
     * buttons.
     */
    private View.OnClickListener toolbarClickListener = this::onToolbarClick;

    /**
     * Restores the unselected look, 14dp text and not selected, on all eight presets; the settings
     * button is not touched.
     */
    private void resetPresetButtons() {
        presetButton6.setSelected(false);
        presetButton6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

        presetButton1.setSelected(false);
        presetButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

        presetButton7.setSelected(false);
        presetButton7.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

        presetButton8.setSelected(false);
        presetButton8.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

        presetButton5.setSelected(false);
        presetButton5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

        presetButton4.setSelected(false);
        presetButton4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

        presetButton2.setSelected(false);
        presetButton2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

        presetButton3.setSelected(false);
        presetButton3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);

    }

    /**
     * Passes no arguments bundle, so the fragment needs no saved arguments to restore.
     */
    public static EnhanceFragment newInstance() {
        return new EnhanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater themedInflater = requireActivity().getLayoutInflater();

        // The root is inflated with no parent, so it is not attached here and is returned for the
        // dialog to host.
        View view = themedInflater.inflate(R.layout.fragment_vocal_enhance, null);
        viewFlipper = view.findViewById(R.id.viewFlipper);
        presetButton7 = view.findViewById(R.id.vocal_enhance_preset_7);
        presetButton8 = view.findViewById(R.id.vocal_enhance_preset_8);
        presetButton1 = view.findViewById(R.id.vocal_enhance_preset_1);
        presetButton6 = view.findViewById(R.id.vocal_enhance_preset_6);
        presetButton5 = view.findViewById(R.id.vocal_enhance_preset_5);
        presetButton4 = view.findViewById(R.id.vocal_enhance_preset_4);
        presetButton3 = view.findViewById(R.id.vocal_enhance_preset_3);
        presetButton2 = view.findViewById(R.id.vocal_enhance_preset_2);
        // presetClickListener is declared below, but as an instance field initializer it is
        // already set when this runs.
        presetButton7.setOnClickListener(presetClickListener);
        presetButton8.setOnClickListener(presetClickListener);
        presetButton6.setOnClickListener(presetClickListener);
        presetButton1.setOnClickListener(presetClickListener);
        // The settings button shares the preset listener, so opening the sheet also clears the
        // preset selection and stops playback.
        view.findViewById(R.id.vocal_enhance_preset_effects_settings).setOnClickListener(presetClickListener);
        presetButton5.setOnClickListener(presetClickListener);
        presetButton4.setOnClickListener(presetClickListener);
        presetButton3.setOnClickListener(presetClickListener);
        presetButton2.setOnClickListener(presetClickListener);
        bottomSheet = new BottomSheetDialog(requireActivity());

        // This uses the inflater passed in, while the main layout above uses the activity's
        // inflater.
        View bottomSheetView = inflater.inflate(R.layout.vocal_enhance_settings_sheet, null);
        bottomSheet.setContentView(bottomSheetView);
        effectSlider1 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_1);
        effectSlider2 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_2);
        effectSlider3 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_3);
        effectSlider4 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_4);
        effectSlider5 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_5);
        effectValueLabel1 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_1_value);
        effectValueLabel2 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_2_value);
        effectValueLabel3 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_3_value);
        effectValueLabel4 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_4_value);
        effectValueLabel5 = bottomSheetView.findViewById(R.id.vocal_enhance_seekbar_5_value);
        playbackSeekBar1 = view.findViewById(R.id.vocal_enhance_player_seekbar_1);
        playbackSeekBar4 = view.findViewById(R.id.vocal_enhance_player_seekbar_2);
        playbackSeekBar2 = view.findViewById(R.id.vocal_enhance_player_seekbar_3);
        playbackSeekBar3 = view.findViewById(R.id.vocal_enhance_player_seekbar_4);
        // The sheet's apply and preview buttons reuse the toolbar handler, which dismisses the
        // sheet first for these two ids.
        bottomSheetView.findViewById(R.id.vocal_enhance_effect_apply_2).setOnClickListener(toolbarClickListener);
        bottomSheetView.findViewById(R.id.vocal_enhance_effect_preview_2).setOnClickListener(toolbarClickListener);

        view.findViewById(R.id.vocal_enhance_effect_stop_1).setOnClickListener(toolbarClickListener);
        view.findViewById(R.id.vocal_enhance_effect_preview_1).setOnClickListener(toolbarClickListener);
        view.findViewById(R.id.vocal_enhance_effect_apply_1).setOnClickListener(toolbarClickListener);

        // Disabled so the user cannot drag them.
        playbackSeekBar1.setEnabled(false);
        playbackSeekBar4.setEnabled(false);
        playbackSeekBar2.setEnabled(false);
        playbackSeekBar3.setEnabled(false);
        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update values. Programmatic setProgress calls leave
                // PreviewState and the labels alone.
                if (!fromUser) return;
                // Shifts progress up by one so the lowest position gives 0.1 rather than 0; for
                // example progress 4 gives actualProgress 5, value 0.5 and label "5".
                int actualProgress = progress + 1;
                float actualValue = (float) actualProgress / 10;
                switch (seekBar.getId()) {
                    case R.id.vocal_enhance_seekbar_1:
                        PreviewState.attackRate = actualValue;
                        effectValueLabel1.setText(String.format(Locale.US, "%d", actualProgress));
                        break;
                    case R.id.vocal_enhance_seekbar_2:
                        PreviewState.releaseRate = actualValue;
                        effectValueLabel2.setText(String.format(Locale.US, "%d", actualProgress));
                        break;
                    case R.id.vocal_enhance_seekbar_3:
                        PreviewState.highThreshold = actualValue;
                        effectValueLabel3.setText(String.format(Locale.US, "%d", actualProgress));

                        break;
                    case R.id.vocal_enhance_seekbar_4:
                        PreviewState.maxGain = actualValue;
                        effectValueLabel4.setText(String.format(Locale.US, "%d", actualProgress));
                        break;
                    case R.id.vocal_enhance_seekbar_5:
                        PreviewState.decayFactor = actualValue;
                        effectValueLabel5.setText(String.format(Locale.US, "%d", actualProgress));
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        effectSlider1.setOnSeekBarChangeListener(onSeekBarChangeListener);
        effectSlider2.setOnSeekBarChangeListener(onSeekBarChangeListener);
        effectSlider3.setOnSeekBarChangeListener(onSeekBarChangeListener);
        effectSlider4.setOnSeekBarChangeListener(onSeekBarChangeListener);
        effectSlider5.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // The view model is scoped to the owner returned by requireActivity(), not to this fragment, so other
        // screens of that owner share it.
        viewModel = new ViewModelProvider(requireActivity()).get(BraveVelViewModel.class);
        viewFlipper.setDisplayedChild(0);
        return view;
    }

    @Override
    public void onPause() {
        // Releases any preview player whenever onPause runs, so it never outlives this step.
        super.onPause();
        stopPlayback();
    }

    /**
     * Each case is an arrow case, so exactly one preset runs with no fall-through; only
     * PreviewState changes, and the sliders keep their positions.
     */
    private final View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetPresetButtons();
            stopPlayback();
            switch (v.getId()) {
                case R.id.vocal_enhance_preset_1 -> {
                    presetButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                    v.setSelected(true);
                    // For example attackRate 0.4 equals what slider 1 gives at progress 3, shown
                    // as label "4".
                    applyEffectSettings(0.4f, 0.5f, 0.5f, 0.9f, 0.7f);
                }

                case R.id.vocal_enhance_preset_2 -> {
                    presetButton2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                    v.setSelected(true);
                    applyEffectSettings(1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
                }
                case R.id.vocal_enhance_preset_3 -> {
                    presetButton3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                    v.setSelected(true);
                    applyEffectSettings(0.9f, 0.6f, 1.0f, 0.7f, 0.1f);
                }
                case R.id.vocal_enhance_preset_4 -> {
                    presetButton4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                    v.setSelected(true);
                    applyEffectSettings(0.85f, 0.2f, 0.3f, 0.5f, 0.9f);

                }
                case R.id.vocal_enhance_preset_6 -> {
                    presetButton6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                    v.setSelected(true);
                    applyEffectSettings(0.3f, 0.1f, 0.1f, 0.5f, 1.0f);
                }
                case R.id.vocal_enhance_preset_7 -> {
                    v.setSelected(true);
                    presetButton7.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                    applyEffectSettings(0.2f, 0.1f, 0.8f, 1.0f, 0.9f);

                }
                case R.id.vocal_enhance_preset_8 -> {
                    presetButton8.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                    v.setSelected(true);
                    applyEffectSettings(0.5f, 0.1f, 0.5f, 0.0f, 0.7f);

                }
                case R.id.vocal_enhance_preset_5 -> {
                    presetButton5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
                    v.setSelected(true);
                    applyEffectSettings(0.75f, 0.1f, 0.1f, 0.5f, 0.7f);
                }
                // Only this case leaves every preset unselected, since resetPresetButtons already
                // ran.
                case R.id.vocal_enhance_preset_effects_settings -> {
                    bottomSheet.show();
                }
            }
        }


    };

    /**
     * Renders the whole active file to a new cache file and observes the job until it reports back
     * through onFullWorkDone.
     */
    private void startFullProcessing() {
        if (getContext() == null) return;
        viewFlipper.setDisplayedChild(1);
        WorkManager scheduler = WorkManager.getInstance(getContext());
        // An empty Constraints builder sets no conditions, so the job may run as soon as
        // WorkManager schedules it.
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        File input = AudioSession.getActiveFile();
        if (input == null) return;
        // A millisecond timestamp in the name gives each apply its own output file, unlike the
        // fixed preview file.
        File temp = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");
        long duration = AppUtils.getMediaDuration(input);
        builder.putString("key_output_path", temp.getAbsolutePath());
        builder.putString("key_in put_path", input.getAbsolutePath());
        builder.putInt("key_filter_id", 4);
        builder.putBoolean("key_generate_preview", false);
        builder.putInt("key_segment_start", 0);
        // The segment runs from 0 to the full duration cast to int, so the whole file is
        // processed.
        builder.putInt("key_segment_end", (int) duration);
        WorkRequest request = new OneTimeWorkRequest.Builder(FilterProcessor.class).setInputData(builder.build()).setConstraints(constraints).build();
        scheduler.enqueue(request);
        // Tied to the view lifecycle, so no callback reaches this fragment after its view is
        // destroyed; the observer fires on each state change, not only at completion.
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), result -> onFullWorkDone(temp, input, result));
    }

    /**
     * Works as a toggle: playing stops and releases the player, a paused player resumes, and with
     * no player it loads f synchronously through prepare and starts.
     */
    private void playPreview(File f) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        } else {
            if (mediaPlayer != null) mediaPlayer.start();
            else {
                mediaPlayer = new MediaPlayer();
                try {
                    FileInputStream fileInputStream = new FileInputStream(f);
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed load releases the half-built player and clears the field, so
                    // callers see null and skip attaching listeners.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return;
                }
            }
            mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
        }
    }

    /**
     * The flipper reset runs before the null check, so even with no player this returns the UI to
     * the idle child.
     */
    private void stopPlayback() {
        viewFlipper.setDisplayedChild(0);
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

    }

    /**
     * Writes only the static PreviewState fields; the sliders and labels are left unchanged.
     */
    private void applyEffectSettings(float attackRate, float releaseRate, float highThreshold, float maxGain, float decayFactor) {
        PreviewState.attackRate = attackRate;
        PreviewState.maxGain = maxGain;
        PreviewState.releaseRate = releaseRate;
        PreviewState.highThreshold = highThreshold;
        PreviewState.decayFactor = decayFactor;
    }

    /**
     * Always writes to the same cache file, so each preview overwrites the previous one.
     */
    private void generatePreview() {
        if (getContext() == null) return;
        // Stays on child 2 until playback completes or something calls stopPlayback.
        viewFlipper.setDisplayedChild(2);
        WorkManager scheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        File input = AudioSession.getActiveFile();
        if (input == null) return;
        long duration = AppUtils.getMediaDuration(input);
        File output = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");
        builder.putString("key_output_path", output.getAbsolutePath());
        builder.putString("key_in put_path", input.getAbsolutePath());
        builder.putInt("key_filter_id", 4);
        builder.putBoolean("key_generate_preview", true);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int) duration);
        WorkRequest request = new OneTimeWorkRequest.Builder(FilterProcessor.class).setInputData(builder.build()).setConstraints(constraints).build();
        scheduler.enqueue(request);
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), result -> onPreviewWorkDone(output, result));
    }

    private void onPreviewCompleted(MediaPlayer mediaPlayer) {
        stopPlayback();
    }

    /**
     * getInt returns the default 0 until the output data holds key_worker_status, so only a
     * reported -1 starts playback.
     */
    private void onPreviewWorkDone(File preview, WorkInfo result) {
        if (result == null) return;
        Data output = result.getOutputData();
        int status = output.getInt("key_worker_status", 0);
        if (status == -1) {
            playPreview(preview);
            if (mediaPlayer == null) return;
            // This replaces the listener playPreview set; both end in stopPlayback, so completion
            // still releases the player and shows child 0.
            mediaPlayer.setOnCompletionListener(mp -> {
                onPreviewCompleted(mp);
            });
        }

    }

    private void onToolbarClick(View v) {
        switch (v.getId()) {
            // Unlike the apply cases, this does not stop playback first, so if a player is still
            // playing when the render finishes, playPreview stops it rather than playing the new
            // file.
            case R.id.vocal_enhance_effect_preview_1 -> {
                generatePreview();

            }
            case R.id.vocal_enhance_effect_preview_2 -> {
                bottomSheet.dismiss();
                generatePreview();

            }
            case R.id.vocal_enhance_effect_stop_1 -> {
                Log.e("TAG", "Stop preview");
                stopPlayback();
            }

            case R.id.vocal_enhance_effect_apply_1 -> {
                // stopPlayback shows child 0, so it must run before startFullProcessing sets child
                // 1, or the processing view would be replaced at once.
                stopPlayback();
                startFullProcessing();
            }

            case R.id.vocal_enhance_effect_apply_2 -> {
                bottomSheet.dismiss();
                stopPlayback();
                startFullProcessing();
            }

        }

    }

    /**
     * Acts only on a status of -1; other updates, including the earlier enqueued and running ones,
     * fall through with no change.
     */
    private void onFullWorkDone(File temp, File input, WorkInfo result) {
        if (result == null) return;
        Data output = result.getOutputData();
        int status = output.getInt("key_worker_status", 0);
        if (status == -1) {
            dismiss();
            // File.length is 0 for a missing or empty file; then the session keeps input and
            // nothing is deleted, while a non-empty result replaces input and input is removed.
            if (temp.length() == 0) {
                AudioSession.getInstance().mixedFile = input;
            } else {
                AudioSession.getInstance().mixedFile = temp;
                AudioSession.deleteTempFile(input);
            }
            // Reads mixedFile back after the branch, so it passes temp or input, whichever was
            // chosen.
            onEffectApplied(AudioSession.getInstance().mixedFile);
            viewFlipper.setDisplayedChild(0);
        }
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        stopPlayback();
    }

    /**
     * Publishes the applied file to the host's editor, which reloads it. The GIF and cover makers'
     * reverb sheets override this with their own view models.
     */
    protected void onEffectApplied(File file) {
        // postValue may be called from any thread and delivers on the main thread; several posts
        // before delivery reach observers as only the last value.
        viewModel.position.postValue(file);
    }
}
