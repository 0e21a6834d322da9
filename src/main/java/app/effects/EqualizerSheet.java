/*
 * Keeps five band levels in the static PreviewState.bandLevels array and shows them in two places:
 * disabled sliders on the main sheet, and a separate BottomSheetDialog whose sliders edit them.
 * Preset buttons and custom-slider drags both write that array. The preview and apply buttons then
 * enqueue a one-time FilterProcessor job through WorkManager on AudioSession's active file. A
 * finished preview plays through the single mediaPlayer field. A finished apply replaces
 * AudioSession's mixedFile and posts it to the activity-scoped RecorderViewModel. The ViewFlipper
 * tracks each stage, and stopPlayback runs before presets, applies and onPause, so an old player
 * is released before the next action.
 */
package app.effects;

import app.recorder.RecorderViewModel;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;

import app.format.AppUtils;
import app.voiceover.PreviewState;
import app.voiceover.AudioSession;

import com.RK.voiceover.R;
import com.RK.voiceover.widget.VerticalSeekBar;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Five-band equalizer sheet. Presets and the custom sheet write dB levels into
 * PreviewState.bandLevels, and then filter 1 is previewed or applied to the active recording.
 * The main sliders only display the levels; edits happen in a separate custom BottomSheetDialog.
 */
public class EqualizerSheet extends BottomSheetDialogFragment {

    /**
     * Sliders inside the custom dialog. A user drag on one of these, handled by onBandSeekChange,
     * is the only way to set a single band by hand.
     */
    private VerticalSeekBar band0Slider;
    private VerticalSeekBar band1Slider;
    private VerticalSeekBar band2Slider;
    private VerticalSeekBar band3Slider;
    private VerticalSeekBar band4Slider;

    /**
     * Sliders on the main sheet, disabled in onCreateView. They only show levels written by
     * applyPreset or onBandSeekChange, as progress = dB + 42.
     */
    private VerticalSeekBar mainBand0Slider;
    private VerticalSeekBar mainBand1Slider;
    private VerticalSeekBar mainBand2Slider;
    private VerticalSeekBar mainBand3Slider;
    private VerticalSeekBar mainBand4Slider;

    /**
     * Labels in the custom dialog, rewritten as "<n> dB" after each drag. applyPreset does not
     * update them.
     */
    private TextView band0Label;
    private TextView band1Label;
    private TextView band2Label;
    private TextView band3Label;
    private TextView band4Label;

    /**
     * Preset buttons. The selected one is marked with setSelected(true) and 17dip text, and
     * resetButtonStates returns all five to unselected 14dip.
     */
    private Button bassBoostButton;
    private Button bassCutButton;
    private Button midCutButton;
    private Button trebleBoostButton;
    private Button flatButton;


    /**
     * applyEffect switches to child 1 while the job runs and playPreview switches to child 2.
     * onEffectReady, onCustomButtonClick and onPlaybackCompleted return to child 0.
     */
    private ViewFlipper viewFlipper; // 0 slider, 1 loading, 2 play/stop preview
    /**
     * Created once per onCreateView. The custom preset tile shows it, and onSheetClick dismisses
     * it before any preview or apply runs.
     */
    private BottomSheetDialog bottomSheetDialog;
    private ConstraintLayout customPresetLayout;

    /**
     * Obtained from the activity's ViewModelProvider, so a file posted here reaches every other
     * observer scoped to the same activity.
     */
    private RecorderViewModel viewModel;
    /**
     * Non-null from a successful prepare in playPreview until stopPlayback; the IOException path
     * in playPreview also resets it to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Levels in dB for bands 0 to 4. applyPreset copies them element by element, so these arrays
     * never become PreviewState.bandLevels themselves.
     */
    private int[] bassBoostPreset = {6, 10, 6, 0, 0};
    private int[] trebleBoostPreset = {0, 0, 6, 10, 6};
    private int[] bassCutPreset = {-6, -10, -6, 0, 0};
    private int[] midCutPreset = {0, 0, -10, -10, -5};
    private int[] flatPreset = {0, 0, 0, 0, 0};

    private int[] customPreset = new int[5];

    /**
     * Flipper child indexes used by applyEffect, playPreview and onPlaybackCompleted; the other
     * methods pass a literal 0 for the first child.
     */
    private final int firstTabIndex = 0;
    private final int secondTabIndex = 1;
    private final int thirdTabIndex = 2;

    /**
     * Copies the values into the existing shared array instead of replacing its reference, so
     * every holder of PreviewState.bandLevels, including customPreset after an apply, sees them.
     * The preset needs at least five entries, and the main sliders must already be inflated. For
     * example, the bass boost preset stores 10 dB in band 1 and moves mainBand1Slider to progress
     * 52.
     */
    private void applyPreset(int[] preset) {
        final int[] bandLevels = PreviewState.bandLevels;
        bandLevels[0] = preset[0];
        bandLevels[1] = preset[1];
        bandLevels[2] = preset[2];
        bandLevels[3] = preset[3];
        bandLevels[4] = preset[4];

        // sliders show the levels offset by 42
        mainBand0Slider.setProgress(preset[0] + 42);
        mainBand1Slider.setProgress(preset[1] + 42);
        mainBand2Slider.setProgress(preset[2] + 42);
        mainBand3Slider.setProgress(preset[3] + 42);
        mainBand4Slider.setProgress(preset[4] + 42);
    }

    /**
     * Returns without doing anything when the fragment is detached or there is no active file.
     * Output always goes to the same cache file, so each preview overwrites the last one. The
     * segment runs from 0 to the source's media duration cast to int. This method does not change
     * the flipper; playPreview switches it once the job reports status -1.
     */
    private void generatePreview() {
        if (getContext() == null) return;
        WorkManager scheduler = WorkManager.getInstance(getContext());
        // Built without requirements, so WorkManager may run the job as soon as it is enqueued.
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        File sourceFile = AudioSession.getActiveFile();
        if (sourceFile == null) return;
        final File outputFile = new File(getContext().getCacheDir()+ File.separator+"enhancePreview.wav");
        final long length = AppUtils.getMediaDuration(sourceFile);
        builder
                .putString("key_output_path", outputFile.getAbsolutePath())
                .putString("key_in put_path", sourceFile.getAbsolutePath())
                .putInt("key_filter_id", 1)
                .putBoolean("key_generate_preview", true)
                .putInt("key_segment_start", 0)
                .putInt("key_segment_end", (int)length);


        final WorkRequest request = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        scheduler.enqueue(request);
        // The observer is bound to the view lifecycle, so a job that finishes after the sheet's
        // view is destroyed triggers no playback. LiveData delivers every state change, and
        // onPreviewReady picks out the final one.
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), res -> onPreviewReady(outputFile, res));
    }

    /**
     * Releases the player only and leaves the flipper where it is.
     */
    private void onPreviewCompleted(MediaPlayer player) {
        stopPlayback();
    }

    /**
     * Runs on each WorkInfo update. The default of 0 means updates without key_worker_status are
     * ignored, and only -1 starts playback. The completion listener set here replaces the
     * onPlaybackCompleted listener that playPreview installs, so a preview that plays to its end
     * releases the player but leaves the flipper on the play/stop child.
     */
    private void onPreviewReady(File outputFile, WorkInfo res) {
        if (res != null && res.getOutputData().getInt("key_worker_status", 0) == -1) {
            playPreview(outputFile);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(this::onPreviewCompleted);
            }

        }
    }

    /**
     * Handles the dialog's buttons and the main sheet's buttons through one switch. Dismissing
     * first closes the dialog no matter which of the two views the click came from.
     */
    private void onSheetClick(View v) {
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
        switch (v.getId()) {
            case R.id.custom_equalizer_btn_preview:
            case R.id.custom_equalizer_btn_preview_2:
                generatePreview();
                break;
            case R.id.custom_equalizer_btn_apply_effect:
            case R.id.custom_equalizer_btn_apply:
                // After this, PreviewState.bandLevels and customPreset are the same array, so
                // later slider moves and presets write into customPreset too.
                customPreset = PreviewState.bandLevels;
                // applyEffect enqueues the job before stopPlayback releases any preview player,
                // and stopPlayback does not touch the flipper, so the loading child set by
                // applyEffect stays visible.
                applyEffect();
                stopPlayback();
                break;
        }
    }

    /**
     * Shared by the preview and apply buttons of both the dialog and the main sheet.
     */
    private View.OnClickListener sheetButtonClickListener = v -> onSheetClick(v);


    /**
     * Stops any preview and clears every preset highlight before the clicked button is marked and
     * its levels are applied. The custom tile only opens the dialog, so the levels stay unchanged
     * and no preset stays highlighted.
     */
    private final View.OnClickListener onPresetButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPlayback();
            resetButtonStates();

            switch (v.getId()) {
                case R.id.preset_button_bass_boost:
                    v.setSelected(true);
                    bassBoostButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    applyPreset(bassBoostPreset);
                    break;
                case R.id.preset_button_bass_cut:
                    bassCutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    v.setSelected(true);
                    applyPreset(bassCutPreset);
                    break;
                case R.id.preset_button_treble_boost:
                    trebleBoostButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    v.setSelected(true);
                    applyPreset(trebleBoostPreset);
                    break;
                case R.id.preset_button_mid_cut:
                    midCutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    v.setSelected(true);
                    applyPreset(midCutPreset);
                    break;
                case R.id.preset_button_flat:
                    flatButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    v.setSelected(true);
                    applyPreset(flatPreset);
                    break;
                case R.id.preset_button_custom:
                    bottomSheetDialog.show();
                    break;
            }
        }
    };

    /**
     * Reacts only to user drags; setProgress calls made from code arrive with fromUser false and
     * change nothing. Progress is clamped to 0..79 and stored as progress - 42 dB. For example, a
     * drag to 50 stores 8 dB, moves the matching main slider to 50 and sets the label to "8 dB".
     */
    private final SeekBar.OnSeekBarChangeListener onBandSeekChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {

                // max dB +38
                // min dB -42

                if (progress > 80) progress = 79;
                if (progress < 0) progress = 0;

                // Each case writes one band, mirrors the raw progress onto the matching main
                // slider, and then formats the label from the stored level. Locale.US keeps the
                // digits ASCII.
                switch (seekBar.getId()) {
                    case R.id.custom_equalizer_sheet_band_0:
                        PreviewState.bandLevels[0] = progress - 42;
                        mainBand0Slider.setProgress(progress);

                        band0Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[0]));
                        break;
                    case R.id.custom_equalizer_sheet_band_1:
                        PreviewState.bandLevels[1] = progress - 42;
                        mainBand1Slider.setProgress(progress);
                        band1Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[1]));
                        break;
                    case R.id.custom_equalizer_sheet_band_2:
                        PreviewState.bandLevels[2] = progress - 42;
                        mainBand2Slider.setProgress(progress);
                        band2Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[2]));
                        break;
                    case R.id.custom_equalizer_sheet_band_3:
                        PreviewState.bandLevels[3] = progress - 42;
                        mainBand3Slider.setProgress(progress);
                        band3Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[3]));
                        break;
                    case R.id.custom_equalizer_sheet_band_4:
                        PreviewState.bandLevels[4] = progress - 42;
                        mainBand4Slider.setProgress(progress);
                        band4Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[4]));
                        break;
                }

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    /**
     * Takes no arguments; the sheet's state comes from PreviewState and AudioSession when it runs.
     */
    public static EqualizerSheet newInstance() {
        return new EqualizerSheet();
    }

    /**
     * Leaves the custom tile untouched, since it is never marked as selected.
     */
    private void resetButtonStates() {
        trebleBoostButton.setSelected(false);
        trebleBoostButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        midCutButton.setSelected(false);
        midCutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        bassBoostButton.setSelected(false);
        bassBoostButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        bassCutButton.setSelected(false);
        bassCutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        flatButton.setSelected(false);
        flatButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
    }


    /**
     * Handler for the main sheet's stop-preview button: it releases the player and returns to the
     * slider child.
     */
    private void onCustomButtonClick(View v) {
        stopPlayback();
        viewFlipper.setDisplayedChild(0);
    }


    /**
     * Runs on each WorkInfo update and acts only on status -1. It dismisses the sheet, then keeps
     * the source when the output is empty. Otherwise the output becomes mixedFile and the source
     * goes to AudioSession.deleteTempFile. Whichever file wins is posted to the view model.
     */
    private void onEffectReady(File outputFile, File sourceFile, WorkInfo res) {
        if (res != null && res.getOutputData().getInt("key_worker_status", 0) == -1) {
            dismiss();
            // an empty output keeps the source file
            if (outputFile.length() == 0) {
                AudioSession.getInstance().mixedFile = sourceFile;
            } else {
                AudioSession.getInstance().mixedFile = outputFile;
                AudioSession.deleteTempFile(sourceFile);
            }

            viewModel.filePathLiveData.postValue(AudioSession.getInstance().mixedFile);
            viewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Completion listener installed by playPreview. It returns the flipper to the slider child
     * before releasing the player.
     */
    private void onPlaybackCompleted(MediaPlayer player) {
        viewFlipper.setDisplayedChild(firstTabIndex);
        stopPlayback();
    }

    /**
     * Shows the loading child before the context and active-file checks. The output name carries
     * System.currentTimeMillis, so each apply writes a new cache file and never overwrites the
     * fixed preview file. key_generate_preview is false here, unlike in generatePreview.
     */
    private void applyEffect() {
        if (getContext() == null) return;
        viewFlipper.setDisplayedChild(secondTabIndex);
        WorkManager scheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        File sourceFile = AudioSession.getActiveFile();
        if (sourceFile == null) return;
        long length = AppUtils.getMediaDuration(sourceFile);
        final File outputFile = new File(getContext().getCacheDir()+ File.separator+ System.currentTimeMillis()+ "_effect_temp_.wav");
        builder
                .putString("key_output_path", outputFile.getAbsolutePath())
                .putString("key_in put_path", sourceFile.getAbsolutePath())
                .putInt("key_filter_id", 1)
                .putBoolean("key_generate_preview", false)
                .putInt("key_segment_start", 0)
                .putInt("key_segment_end", (int)length);


        final WorkRequest request = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        scheduler.enqueue(request);
        // Both files are captured so onEffectReady can pick one as the result and delete the
        // source.
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), res -> onEffectReady(outputFile, sourceFile, res));


    }

    /**
     * Works as a toggle. If a player is already playing, it is released and the new file is not
     * started. An existing player that is not playing is started again without loading file.
     * Otherwise a new player is given the file's descriptor and prepared synchronously. On
     * IOException it is released and the field is reset to null, so stopPlayback becomes a no-op.
     */
    private void playPreview(final File file) {
        viewFlipper.setDisplayedChild(thirdTabIndex);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            mediaPlayer = new MediaPlayer();
            try {
                FileInputStream inputStream = new FileInputStream(file);
                mediaPlayer.setDataSource(inputStream.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
        }
        // Set last so the listener applies both to a newly prepared player and to one that was
        // started again.
        mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls return at
     * once.
     */
    private void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with the activity's inflater and no parent. The main sheet and the custom
        // dialog each get their own view, and the apply and preview ids on both share
        // sheetButtonClickListener.
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.equalizer_sheet, null);

        bassCutButton = contentView.findViewById(R.id.preset_button_bass_cut);
        bassBoostButton = contentView.findViewById(R.id.preset_button_bass_boost);
        midCutButton = contentView.findViewById(R.id.preset_button_mid_cut);
        trebleBoostButton = contentView.findViewById(R.id.preset_button_treble_boost);
        flatButton = contentView.findViewById(R.id.preset_button_flat);
        // The custom tile is a ConstraintLayout rather than a Button, but it shares the preset
        // listener, which opens the dialog for it.
        customPresetLayout = contentView.findViewById(R.id.preset_button_custom);

        bassBoostButton.setOnClickListener(onPresetButtonClick);
        bassCutButton.setOnClickListener(onPresetButtonClick);
        trebleBoostButton.setOnClickListener(onPresetButtonClick);
        midCutButton.setOnClickListener(onPresetButtonClick);
        flatButton.setOnClickListener(onPresetButtonClick);
        customPresetLayout.setOnClickListener(onPresetButtonClick);

        viewFlipper = contentView.findViewById(R.id.equalizer_view_flipper);

        mainBand0Slider = contentView.findViewById(R.id.equalizer_seekbar_1);
        mainBand1Slider = contentView.findViewById(R.id.equalizer_seekbar_2);
        mainBand2Slider = contentView.findViewById(R.id.equalizer_seekbar_3);
        mainBand3Slider = contentView.findViewById(R.id.equalizer_seekbar_4);
        mainBand4Slider = contentView.findViewById(R.id.equalizer_seekbar_5);

        // Disabled so only presets and the dialog can change what they show.
        mainBand0Slider.setEnabled(false);
        mainBand1Slider.setEnabled(false);
        mainBand2Slider.setEnabled(false);
        mainBand3Slider.setEnabled(false);
        mainBand4Slider.setEnabled(false);

        contentView.findViewById(R.id.equalizer_btn_stop_preview).setOnClickListener(v -> onCustomButtonClick(v));

        // Built with the activity as its context and filled with a view inflated from the
        // fragment's own inflater.
        bottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetContentView = inflater.inflate(R.layout.custom_equalizer_sheet, null);

        bottomSheetDialog.setContentView(sheetContentView);

        sheetContentView.findViewById(R.id.custom_equalizer_btn_apply_effect).setOnClickListener(sheetButtonClickListener);
        sheetContentView.findViewById(R.id.custom_equalizer_btn_preview).setOnClickListener(sheetButtonClickListener);

        band0Slider = sheetContentView.findViewById(R.id.custom_equalizer_sheet_band_0);
        band1Slider = sheetContentView.findViewById(R.id.custom_equalizer_sheet_band_1);
        band2Slider = sheetContentView.findViewById(R.id.custom_equalizer_sheet_band_2);
        band3Slider = sheetContentView.findViewById(R.id.custom_equalizer_sheet_band_3);
        band4Slider = sheetContentView.findViewById(R.id.custom_equalizer_sheet_band_4);

        band0Label = sheetContentView.findViewById(R.id.custom_equalizer_sheet_label_1);
        band1Label = sheetContentView.findViewById(R.id.custom_equalizer_sheet_label_2);
        band2Label = sheetContentView.findViewById(R.id.custom_equalizer_sheet_label_3);
        band3Label = sheetContentView.findViewById(R.id.custom_equalizer_sheet_label_4);
        band4Label = sheetContentView.findViewById(R.id.custom_equalizer_sheet_label_5);

        band0Slider.setOnSeekBarChangeListener(onBandSeekChange);
        band1Slider.setOnSeekBarChangeListener(onBandSeekChange);
        band2Slider.setOnSeekBarChangeListener(onBandSeekChange);
        band3Slider.setOnSeekBarChangeListener(onBandSeekChange);
        band4Slider.setOnSeekBarChangeListener(onBandSeekChange);

        contentView.findViewById(R.id.custom_equalizer_btn_apply).setOnClickListener(sheetButtonClickListener);
        contentView.findViewById(R.id.custom_equalizer_btn_preview_2).setOnClickListener(sheetButtonClickListener);

        // Scoped to the activity, not this fragment, so the posted file outlives the dismissed
        // sheet.
        viewModel = new ViewModelProvider(getActivity()).get(RecorderViewModel.class);
        // Every new view starts on the slider child.
        viewFlipper.setDisplayedChild(0);

        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // No player survives onPause.
        stopPlayback();
    }
}
