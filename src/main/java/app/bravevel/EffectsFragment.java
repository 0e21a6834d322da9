/*
 * Hosts a set of audio effect panels. A horizontal list of effect names switches the page of a
 * ViewFlipper, and each page's sliders convert their progress and write the result into static
 * fields of PreviewState while the user drags. Preview and start buttons pass a numeric effect id
 * to previewEffect or startEffect. Each builds a WorkManager request for FilterProcessor from the
 * active AudioSession file, an output path and the segment bounds of the activity-scoped
 * ThemeViewModel, then observes the request's WorkInfo. A preview plays its cached output through
 * the single previewPlayer field and deletes that file when playback ends or is stopped; a full
 * run publishes its output to AudioSession and the view model. Locked panels run their start
 * action only when consumeTrial allows it, and onResume swaps lock views for action icons when
 * VoiceOverUtils reports a premium user.
 */
package app.bravevel;

import app.dialog.OpenSettingsDialog;
import app.dialog.RewardConfirmDialog;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import app.theme2.ThemeViewModel;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.widget.VerticalSeekBar;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import app.voiceover.VoiceEffectsPanel;
import app.voiceover.AppConstants;
import app.voiceover.VoiceOverUtils;
import app.voiceover.AudioSession;
import app.voiceover.PreviewState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import app.format.PreferenceStore;

/**
 * The fragment keeps only view references, the preview player and the last preview work id. Tuned
 * effect values live in PreviewState statics, and the shared segment bounds and results live in
 * the view model, so recreating the fragment does not lose them.
 */
public class EffectsFragment extends Fragment {

    /**
     * Titles for the picker rows and for the preview and progress dialogs. An effect id is used
     * directly as an index here, so for ids 0 to 9 the order must match the click handlers (0
     * Echo, 1 Equalizer, 2 AutoTune, 3 Gain, 4 Reverb, 5 Pitch, 6 Flanger, 7 TimeStretch, 8
     * Compressor, 9 Limiter). It must also match the order of the ViewFlipper's children, because
     * a picker row's position picks the page. The padding spaces in some entries show up in the
     * titles.
     */
    private String[] effectNames = {
            "Echo",
            "Equalizer",
            "AutoTune",
            " Gain ",
            "Reverb",
            " Pitch ",
            " Flanger ",
            "TimeStretch",
            "Compressor",
            "Limiter"};
    private ImageButton autoTuneButton;
    private TextView autoTuneLock;
    /**
     * The five band sliders live in the preset bottom sheet, not in the fragment layout. A
     * slider's progress equals the band level in dB plus 42.
     */
    private VerticalSeekBar bandSlider1;
    private VerticalSeekBar bandSlider2;
    private VerticalSeekBar bandSlider3;
    private VerticalSeekBar bandSlider4;
    private VerticalSeekBar bandSlider5;
    private TextView bandText1;
    private TextView bandText2;
    private TextView bandText3;
    private TextView bandText4;
    private TextView bandText5;
    /**
     * Meters on the main page that mirror the band sliders. They are disabled in onViewCreated, so
     * they only move through setProgress calls.
     */
    private VerticalSeekBar bandMeter1;
    private VerticalSeekBar bandMeter2;
    private VerticalSeekBar bandMeter3;
    private VerticalSeekBar bandMeter4;
    private VerticalSeekBar bandMeter5;
    /**
     * The main preset row handled by presetClickListener. A tap sets PreviewState.peakCount to the
     * button's index, 0 to 5, and marks that button selected with 17dip text; eqPreset5Button is
     * bound to the buttonAutoTune id.
     */
    private Button eqPreset0Button;
    private Button eqPreset1Button;
    /**
     * The ...Button2 fields form a second preset row handled by filterClickListener. Each of them
     * loads one GainTables band table instead of setting peakCount.
     */
    private Button eqPreset1Button2;
    private Button eqPreset2Button;
    private Button eqPreset2Button2;
    private Button eqPreset3Button;
    private Button eqPreset3Button2;
    private Button eqPreset4Button;
    private Button eqPreset4Button2;
    private Button eqPreset5Button;
    private Button eqPreset5Button2;
    /**
     * Echo labels: echoRepeatText shows the dryrateBar value, echoDelayText the offsetBar value
     * and echoVolumeText the volumeBar value.
     */
    private TextView echoRepeatText;
    private TextView echoDelayText;
    private TextView echoVolumeText;
    private TextView delayTimeText;
    private TextView pitchText;
    private TextView flangerDepthText;
    private TextView flangerRateText;
    private TextView flangerDelayText;
    private TextView tempoText;
    /**
     * The locked panels each have a lock text and an icon that share one click listener. The lock
     * text offers a reward dialog, while the icon runs the effect through consumeTrial; onResume
     * hides the text and shows the icon for premium users.
     */
    private TextView timeStretchUnlock;
    private TextView compressorUnlock;
    private ImageButton compressorIcon;
    private TextView compThresholdText;
    private TextView compRatioText;
    private TextView compMakeupText;
    private TextView compKneeText;
    private TextView compAttackText;
    private TextView compReleaseText;
    private ImageButton limiterIcon;
    private TextView limiterUnlock;
    private TextView limiterThresholdText;
    private TextView limiterCeilingText;
    private TextView limiterReleaseText;
    /**
     * Holds one child page per effect. FilterAdapter shows the child whose index equals the tapped
     * row's position.
     */
    private ViewFlipper viewFlipper;
    /**
     * Serves as the anchor for showMessage's Snackbar and as the scene root for the picker's
     * delayed transition.
     */
    private ConstraintLayout rootLayout;
    /**
     * Handles the three echo sliders. Each bar's progress is converted with its own formula, shown
     * in its label and stored in a different PreviewState field.
     */
    private SeekBar.OnSeekBarChangeListener fineTuneListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress changes made in code are skipped, so only user drags change
                    // PreviewState or the labels.
                    if (!fromUser) {
                        return;
                    }
                    switch (seekBar.getId()) {
                        case R.id.volumeBar:
                            // Offset by 60: progress 0 gives 60.0 and progress 40 gives 100.0,
                            // which is stored in PreviewState.maxDuration.
                            float amplitude = progress + 60;
                            echoVolumeText.setText(String.format(Locale.US, "%.1f", amplitude));
                            PreviewState.maxDuration = amplitude;
                            break;
                        case R.id.offsetBar:
                            // Thousandths with a floor of 0.125: progress 0 gives 0.125 and
                            // progress 375 gives 0.500.
                            float multiplier = (progress + 125) / 1000.0f;
                            echoDelayText.setText(String.format(Locale.US, "%.3f", multiplier));
                            PreviewState.smoothing = multiplier;
                            break;
                        case R.id.dryrateBar:
                            // Tenths shown with two decimals: progress 5 gives 0.50 and progress 0
                            // gives 0.00.
                            float dryRate = progress / 10.0f;
                            echoRepeatText.setText(String.format(Locale.US, "%.2f", dryRate));
                            PreviewState.gainOffset = dryRate;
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
    /**
     * Obtained with the activity as owner, so the same instance serves every fragment of that
     * activity. It supplies segmentStart and segmentEnd to each work request and receives the
     * processing and mixedMusic updates.
     */
    private ThemeViewModel effectViewModel;
    /**
     * Handles the five sheet band sliders. It clamps the progress, stores progress minus 42 in the
     * matching PreviewState.bandLevels slot, moves the matching main-page meter and writes a dB
     * label.
     */
    private SeekBar.OnSeekBarChangeListener bandChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }

                    // Progress above 80 is set to 79, while exactly 80 passes through unchanged,
                    // so stored levels run from -42 to 38.
                    if (progress > 80) {
                        progress = 79;
                    }
                    // Negative progress is raised to 0, which stores -42.
                    if (progress < 0) {

                        progress = 0;
                    }

                    // slider progress is the band level in dB shifted by 42
                    int level = progress - 42;
                    switch (seekBar.getId()) {
                        case R.id.band1Bar:
                            PreviewState.bandLevels[0] = level;
                            // The meter receives the clamped progress rather than the raw slider
                            // value, so it agrees with the stored level.
                            bandMeter1.setProgress(progress);
                            // The label reads back the stored level, so progress 50 shows "8 dB"
                            // and progress 30 shows "-12 dB".
                            bandText1.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[0]));
                            break;
                        case R.id.band2Bar:
                            PreviewState.bandLevels[1] = level;
                            bandMeter2.setProgress(progress);
                            bandText2.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[1]));
                            break;
                        case R.id.band3Bar:
                            PreviewState.bandLevels[2] = level;
                            bandMeter3.setProgress(progress);
                            bandText3.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[2]));
                            break;
                        case R.id.band4Bar:
                            PreviewState.bandLevels[3] = level;
                            bandMeter4.setProgress(progress);
                            bandText4.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[3]));
                            break;
                        case R.id.band5Bar:
                            PreviewState.bandLevels[4] = level;
                            bandMeter5.setProgress(progress);
                            bandText5.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[4]));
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
    /**
     * Handles the single delay slider. It stores the whole progress value in
     * PreviewState.maxTracks and shows it as an integer.
     */
    private SeekBar.OnSeekBarChangeListener delayListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            // Progress 0 is ignored, so the label and PreviewState.maxTracks keep their previous
            // values.
            if (progress > 0) {
                delayTimeText.setText(String.format(Locale.US, "%d", progress));
                PreviewState.maxTracks = progress;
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
     * Centred on progress 12: progress 0 gives -12, progress 12 gives 0 and progress 24 gives +12.
     * The value is shown and stored in PreviewState.bufferIndex.
     */
    private SeekBar.OnSeekBarChangeListener pitchListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                int factor = progress - 12;
                pitchText.setText(String.format(Locale.US, "%d", factor));
                PreviewState.bufferIndex = factor;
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
     * The single preview player. playPreview creates it lazily and releasePlayer sets it back to
     * null, so null means no preview is loaded.
     */
    private MediaPlayer previewPlayer;
    /**
     * Holds the id of the most recently enqueued preview request, which the STOP PREVIEW button
     * cancels. It is only ever reassigned, so after a preview finishes it still refers to that
     * request.
     */
    private UUID previewWorkId;
    /**
     * Shared by the main-page preview and save buttons and by their copies inside the preset
     * sheet, so both places run effect id 1. Save dismisses the sheet first when it is showing,
     * then starts processing.
     */
    private View.OnClickListener sheetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.buttonPreview:
                case R.id.buttonPreviewSheet:
                    previewEffect(1);
                    break;
                case R.id.buttonSave:
                case R.id.buttonSaveSheet:
                    if (presetSheet != null && presetSheet.isShowing()) {
                        presetSheet.dismiss();
                    }
                    startEffect(1);
                    break;
                case R.id.buttonPreset:
                    showPresetSheet();
                    break;
            }
        }
    };
    /**
     * Every tap first resets all six main-row preset buttons, so at most one stays selected and
     * enlarged. The lock, preview and start taps therefore clear the preset highlight as well.
     */
    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetPresetButtons();
            switch (view.getId()) {
                case R.id.buttonAutoTuneLock:
                    // Locked AutoTune only shows a Snackbar; nothing runs.
                    showMessage("You stumbled upon a premium feature");
                    break;
                case R.id.previewAutoTune:
                    // The preview button itself is marked selected, after the reset above has
                    // already cleared the preset buttons.
                    previewEffect(2);
                    view.setSelected(true);
                    break;
                case R.id.startAutoTune:
                    startEffect(2);
                    break;
                case R.id.buttonP0:
                    view.setSelected(true);
                    eqPreset0Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    // peakCount records which preset of this row is active, from 0 to 5; button P5
                    // is the one with the buttonAutoTune id.
                    PreviewState.peakCount = 0;
                    break;
                case R.id.buttonP1:
                    eqPreset1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    PreviewState.peakCount = 1;
                    break;
                case R.id.buttonP2:
                    eqPreset2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    PreviewState.peakCount = 2;
                    break;
                case R.id.buttonP3:
                    eqPreset3Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    PreviewState.peakCount = 3;
                    break;
                case R.id.buttonP4:
                    eqPreset4Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    PreviewState.peakCount = 4;
                    break;
                case R.id.buttonAutoTune:
                    eqPreset5Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    PreviewState.peakCount = 5;
                    break;
            }
        }
    };
    /**
     * Second preset row. It clears this row's highlight first, then highlights the tapped button
     * and loads a band table into PreviewState and into the sheet's sliders, meters and labels.
     */
    private final View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            resetEqButtons();
            switch (view.getId()) {
                case R.id.buttonequalizer:
                    // The panel click only opens the preset sheet, after resetEqButtons has
                    // already removed this row's selection.
                    showPresetSheet();
                    break;
                case R.id.eqPreset3:
                    eqPreset3Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    // Button ids and tables do not share letters: eqPreset3 loads C, eqPreset1
                    // loads A, eqPreset5 loads E, eqPreset2 loads D and eqPreset4 loads B.
                    copyBands(GainTables.bandGainsC);
                    applyBands(GainTables.bandGainsC);
                    break;
                case R.id.eqPreset1:
                    view.setSelected(true);
                    eqPreset1Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    copyBands(GainTables.bandGainsA);
                    applyBands(GainTables.bandGainsA);
                    break;
                case R.id.eqPreset5:
                    eqPreset5Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    copyBands(GainTables.bandGainsE);
                    applyBands(GainTables.bandGainsE);
                    break;
                case R.id.eqPreset2:
                    eqPreset2Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    copyBands(GainTables.bandGainsD);
                    applyBands(GainTables.bandGainsD);
                    break;
                case R.id.eqPreset4:
                    eqPreset4Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    view.setSelected(true);
                    copyBands(GainTables.bandGainsB);
                    applyBands(GainTables.bandGainsB);
                    break;

            }
        }
    };
    /**
     * A clickable container on the main page, routed through filterClickListener to open the
     * preset sheet.
     */
    private ConstraintLayout presetPanel;
    /**
     * Built once per view in onViewCreated from preset_sheet. It holds the band sliders, their
     * labels and its own preview and save buttons.
     */
    private BottomSheetDialog presetSheet;
    private View.OnClickListener limiterClickListener = this::onLimiterClick;
    /**
     * Handles the six compressor sliders. Each bar has its own offset or scale, shown in its label
     * and stored in a separate PreviewState field.
     */
    private SeekBar.OnSeekBarChangeListener compressorListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            switch (seekBar.getId()) {
                case R.id.thresholdBar:
                    // Offset by 24 and shown as a whole number: progress 0 gives -24 and progress
                    // 30 gives 6. The ratio bar below uses the same mapping.
                    float val = progress - 24f;
                    compThresholdText.setText(String.format(Locale.US, "%d", (int) val));
                    PreviewState.startOffset = val;
                    break;
                case R.id.ratioBar:
                    val = progress - 24f;
                    compRatioText.setText(String.format(Locale.US, "%d", (int) val));
                    PreviewState.endOffset = val;
                    break;
                case R.id.attackBar:
                    // Thousandths with a floor of 0.1: progress 0 gives 0.100 and progress 900
                    // gives 1.000.
                    float multiplier = (progress + 100) / 1000.0f;
                    compAttackText.setText(String.format(Locale.US, "%.3f", multiplier));
                    PreviewState.lowThreshold = multiplier;
                    break;
                case R.id.releaseBar:
                    // Offset by 40 with one decimal: progress 10 gives -30.0 and progress 40 gives
                    // 0.0.
                    val = progress - 40f;
                    compReleaseText.setText(String.format(Locale.US, "%.1f", val));
                    PreviewState.minLevel = val;
                    break;
                case R.id.makeupBar:
                    // Adding 1 keeps the value above zero for progress 0 or more: progress 0 gives
                    // 0.1 and progress 9 gives 1.0.
                    val = (progress + 1) / 10.0f;
                    compMakeupText.setText(String.format(Locale.US, "%.1f", val));
                    PreviewState.unityGain = val;
                    break;
                case R.id.kneeBar:
                    // Also shifted by 1, in thousandths: progress 0 gives 0.001 and progress 99
                    // gives 0.100.
                    val = (progress + 1) / 1000.0f;
                    compKneeText.setText(String.format(Locale.US, "%.3f", val));
                    PreviewState.epsilon = val;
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
    /**
     * Handles the three flanger sliders: depth and rate in tenths, and the offset bar as a whole
     * number starting at 1.
     */
    private SeekBar.OnSeekBarChangeListener flangerListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            switch (seekBar.getId()) {
                case R.id.depthBar:
                    // Tenths with no offset, so progress 0 stores 0.0 and progress 25 stores 2.5;
                    // the rate bar uses the same scale.
                    float value = progress * 0.1f;
                    flangerDepthText.setText(String.format(Locale.US, "%.1f", value));
                    PreviewState.midpoint = value;
                    break;
                case R.id.rateBar:
                    value = progress * 0.1f;
                    flangerRateText.setText(String.format(Locale.US, "%.1f", value));
                    PreviewState.scaleFactor = value;
                    break;
                case R.id.flangerOffsetBar:
                    // Shifted by 1, so progress 0 stores 1 and the stored value never drops below
                    // 1 for non-negative progress.
                    int gain = progress + 1;
                    flangerDelayText.setText(String.format(Locale.US, "%d", gain));
                    PreviewState.balance = gain;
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
    /**
     * These method-reference listeners forward to the matching on...Click method, which switches
     * on the clicked view id.
     */
    private View.OnClickListener echoClickListener = this::onEchoClick;
    private final View.OnClickListener gainClickListener = this::onGainClick;
    /**
     * The main-page and reverb-sheet buttons both lead to the same two actions with effect id 4.
     * The advanced button opens the reverb sheet built in onViewCreated.
     */
    private View.OnClickListener reverbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.reverb_button:
                case R.id.reverb_process:
                    startEffect(4);
                    break;
                case R.id.preview_button:
                case R.id.reverb_preview:
                    previewEffect(4);
                    break;
                case R.id.advanced:
                    effectSheet.show();
                    break;
            }
        }
    };
    private final View.OnClickListener flangerClickListener = this::onFlangerClick;
    private View.OnClickListener timeStretchClickListener = this::onTimeStretchClick;
    /**
     * Tempo factor in tenths starting at 0.5: progress 0 gives 0.5, progress 5 gives 1.0 and
     * progress 15 gives 2.0. The value is stored in PreviewState.fadeLevel.
     */
    private android.widget.SeekBar.OnSeekBarChangeListener timeStretchListener = new android.widget.SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            float gain = progress * 0.1f + 0.5f;
            tempoText.setText(String.format(Locale.US, "%.1f", gain));
            PreviewState.fadeLevel = gain;
        }

        @Override
        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

        }
    };
    private ImageButton flangerIcon;
    private TextView flangerUnlock;
    private ImageButton timeStretchIcon;
    private View.OnClickListener pitchClickListener = this::onPitchClick;
    /**
     * The reverb bottom sheet inflated from reverb_sheet. Its content view is also handed to
     * VoiceEffectsPanel.
     */
    private BottomSheetDialog effectSheet;
    /**
     * Handles the three limiter sliders. Threshold and ceiling are in whole dB and release is in
     * tenths of a second.
     */
    private SeekBar.OnSeekBarChangeListener limiterListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            switch (seekBar.getId()) {

                case R.id.limiterThreshold:
                    // Progress minus 40, shown in whole dB: progress 34 shows "-6 dB". The ceiling
                    // bar uses the same mapping.
                    float val = progress - 40f;
                    limiterThresholdText.setText(String.format(Locale.US, "%d dB", (int) val));
                    PreviewState.zeroLevel = val;
                    break;
                case R.id.ceilingBar:
                    val = progress - 40f;
                    limiterCeilingText.setText(String.format(Locale.US, "%d dB", (int) val));
                    PreviewState.ceilingLevel = val;
                    break;
                case R.id.limiterRelease:
                    // Release never goes below 0.1 for non-negative progress: progress 4 shows
                    // "0.5 sec".
                    val = (progress + 1) / 10.0f;
                    limiterReleaseText.setText(String.format(Locale.US, "%.1f sec", val));
                    PreviewState.dampening = val;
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
    private View.OnClickListener compressorClickListener = this::onCompressorClick;

    /**
     * Copies the given band levels into the shared band table.
     */
    private void copyBands(int[] bands) {
        // Exactly indexes 0 to 4 are read, so a table shorter than five entries throws
        // ArrayIndexOutOfBoundsException.
        PreviewState.bandLevels[0] = bands[0];
        PreviewState.bandLevels[1] = bands[1];
        PreviewState.bandLevels[2] = bands[2];
        PreviewState.bandLevels[3] = bands[3];
        PreviewState.bandLevels[4] = bands[4];
    }

    /**
     * Decides whether a locked effect may run. With no context, or for a premium user, it allows
     * without touching the counter. Otherwise it reads filter_lock (passing -1 as the default),
     * writes that value minus one back in every case, and allows only when the value it read was
     * above 0. A count of 2 allows and leaves 1; a count of 0 refuses and leaves -1.
     */
    private boolean consumeTrial() {
        Context context = getContext();
        if (context == null) {
            return true;
        }

        if (VoiceOverUtils.isPremiumUser(getContext())) {
            return true;
        }

        int freeTrials = PreferenceStore.getInstance().getInt(getContext(), "filter_lock", -1);
        PreferenceStore.getInstance().putInt(getContext(), "filter_lock", freeTrials - 1);
        return freeTrials > 0;
    }

    /**
     * Sends the startCompressor and previewCompressor ids to startEffect and previewEffect with
     * effect id 11.
     */
    private View.OnClickListener extraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.startCompressor:
                    startEffect(11);
                    break;
                case R.id.previewCompressor:
                    previewEffect(11);
                    break;
            }
        }
    };

    /**
     * Sends previewLast and startLast clicks, through onLastClick, with effect id 12.
     */
    private View.OnClickListener lastClickListener = this::onLastClick;

    /**
     * Runs an effect on the active audio file into a fixed cache file and plays the result. It
     * shows a non-cancelable dialog titled effectNames[effectId] and enqueues a FilterProcessor
     * request marked as a preview. It then observes the request's WorkInfo on the view lifecycle,
     * so playback starts only once the worker reports status -1.
     */
    private void previewEffect(final int effectId) {
        // processing is posted before any check, so it is already true when the method returns
        // early for a missing context or a missing active file.
        effectViewModel.processing.postValue(true);
        if (getContext() == null) {
            return;
        }
        final WorkManager scheduler = WorkManager.getInstance(getContext());
        // Empty constraints, so the work needs no device conditions before it runs.
        final Constraints request = new Constraints.Builder().build();
        final Data.Builder builder = new Data.Builder();
        final File audioFile = AudioSession.getActiveFile();
        if (audioFile == null) {
            return;
        }

        // Every preview writes to this same cache path, so a new preview replaces the previous
        // output. releasePlayer deletes the file once playback is released.
        final File previewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.enhancedialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(layout);
        // Back press cannot dismiss the dialog. It closes through its STOP PREVIEW button or
        // through the dismiss calls in the completion and cancel handlers.
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("STOP PREVIEW", (dialog, id) -> onPreviewStop(previewFile, dialog, id));

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.setTitle(effectNames[effectId]);
        dialog.show();
        // startEffect repeats these key strings exactly, including the spaced "key_in put_path",
        // so a change has to be made in both places.
        builder.putString("key_output_path", previewFile.getAbsolutePath());
        builder.putString("key_in put_path", audioFile.getAbsolutePath());
        builder.putInt("key_filter_id", effectId);
        builder.putBoolean("key_generate_preview", true);
        // The segment bounds are copied as ints when the request is built, so later view model
        // changes do not affect this request.
        builder.putInt("key_segment_start", effectViewModel.segmentStart);
        builder.putInt("key_segment_end", effectViewModel.segmentEnd);
        WorkRequest worker = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(request)
                .build();

        scheduler.enqueue(worker);
        // Stored so that onPreviewStop can cancel this exact request by id.
        previewWorkId = worker.getId();
        // The observer is bound to the view lifecycle owner, so it stops receiving updates once
        // the fragment's view is destroyed.
        scheduler.getWorkInfoByIdLiveData(worker.getId()).observe(getViewLifecycleOwner(),

                workInfo -> onPreviewResult(previewFile, dialog, workInfo));

    }

    /**
     * The button closes the dialog by itself; this stops any pending preview work, releases the
     * player and deletes the preview file.
     */
    private void onPreviewStop(File previewFile, DialogInterface dialog, int id) {
        // Cancellation is skipped when there is no context or no preview was ever enqueued; the
        // player and its file are released in either case.
        Context context = getContext();
        if (context != null && previewWorkId != null) {
            SPOperation.stopFilterProcessing();
            WorkManager.getInstance(context).cancelWorkById(previewWorkId);
        }
        releasePlayer(previewFile);
    }

    /**
     * Runs when playback finishes: it frees the player, which deletes the preview file, then
     * closes the dialog if it is still shown.
     */
    private void onPreviewComplete(File previewFile, final AlertDialog dialog, MediaPlayer mp) {
        releasePlayer(previewFile);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Runs when the preview dialog is cancelled and does the same cleanup as completion.
     */
    private void onPreviewCancel(File previewFile, final AlertDialog dialog, DialogInterface dialog1) {
        releasePlayer(previewFile);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Runs on every WorkInfo change. Only an output status of -1 starts playback; states without
     * output data read the default 0 and are ignored.
     */
    private void onPreviewResult(File previewFile, final AlertDialog dialog, WorkInfo workInfo) {
        if (workInfo != null) {
            int status = workInfo.getOutputData().getInt("key_worker_status", 0);
            if (status == -1) {
                playPreview(previewFile);
                if (previewPlayer != null) {
                    // Replaces the completion listener that playPreview just set, so finishing
                    // playback also closes the dialog. The null check covers a failed prepare,
                    // which leaves previewPlayer null.
                    previewPlayer.setOnCompletionListener(mp -> onPreviewComplete(previewFile, dialog, mp));
                }
                // Cancelling the dialog also releases the player; this listener is attached only
                // after the result arrives.
                dialog.setOnCancelListener(dialog1 -> onPreviewCancel(previewFile, dialog, dialog1));
            }
        }
    }

    /**
     * Echo page buttons, effect id 0.
     */
    private void onEchoClick(View view) {
        switch (view.getId()) {
            case R.id.previewEcho:
                previewEffect(0);
                break;
            case R.id.startEcho:
                startEffect(0);
                break;
        }
    }

    /**
     * Binds every view field, attaches the field listeners, builds the preset and reverb bottom
     * sheets, fills the effect picker and applies the ScreenOn preference. The handlers read
     * fields assigned here, so a new view that a listener uses must be looked up in this method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewFlipper = view.findViewById(R.id.vf);
        rootLayout = view.findViewById(R.id.root);
        // Passing the activity as owner makes this the same ThemeViewModel instance the activity's
        // other fragments receive.
        effectViewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);

        eqPreset3Button2 = view.findViewById(R.id.eqPreset3);
        eqPreset1Button2 = view.findViewById(R.id.eqPreset1);
        eqPreset2Button2 = view.findViewById(R.id.eqPreset2);
        eqPreset4Button2 = view.findViewById(R.id.eqPreset4);
        eqPreset5Button2 = view.findViewById(R.id.eqPreset5);
        presetPanel = view.findViewById(R.id.buttonequalizer);
        bandMeter1 = view.findViewById(R.id.band1Meter);
        bandMeter2 = view.findViewById(R.id.band2Meter);
        bandMeter3 = view.findViewById(R.id.band3Meter);
        bandMeter4 = view.findViewById(R.id.band4Meter);
        bandMeter5 = view.findViewById(R.id.band5Meter);
        // The meters are display-only. They move only through the band listener and applyBands.
        bandMeter1.setEnabled(false);
        bandMeter2.setEnabled(false);
        bandMeter3.setEnabled(false);
        bandMeter4.setEnabled(false);
        bandMeter5.setEnabled(false);
        eqPreset0Button = view.findViewById(R.id.buttonP0);
        eqPreset1Button = view.findViewById(R.id.buttonP1);
        eqPreset2Button = view.findViewById(R.id.buttonP2);
        eqPreset3Button = view.findViewById(R.id.buttonP3);
        eqPreset4Button = view.findViewById(R.id.buttonP4);
        eqPreset5Button = view.findViewById(R.id.buttonAutoTune);
        eqPreset0Button.setOnClickListener(presetClickListener);
        eqPreset1Button.setOnClickListener(presetClickListener);
        eqPreset2Button.setOnClickListener(presetClickListener);
        eqPreset3Button.setOnClickListener(presetClickListener);
        eqPreset4Button.setOnClickListener(presetClickListener);
        eqPreset5Button.setOnClickListener(presetClickListener);
        autoTuneButton = view.findViewById(R.id.startAutoTune);
        autoTuneLock = view.findViewById(R.id.buttonAutoTuneLock);
        autoTuneButton.setOnClickListener(presetClickListener);
        autoTuneLock.setOnClickListener(presetClickListener);
        view.findViewById(R.id.previewAutoTune).setOnClickListener(presetClickListener);

        // The sheet is created once per view. Its sliders and labels come from presetView, so they
        // have to be looked up there and not in the fragment view.
        presetSheet = new BottomSheetDialog(requireActivity());
        View presetView = getLayoutInflater().inflate(R.layout.preset_sheet, null);
        presetSheet.setContentView(presetView);
        View save = presetView.findViewById(R.id.buttonSaveSheet);
        View preview = presetView.findViewById(R.id.buttonPreviewSheet);
        save.setOnClickListener(sheetClickListener);
        preview.setOnClickListener(sheetClickListener);

        // The band sliders have to be found before applyBands or the band listener can use them;
        // both dereference these fields without null checks.
        bandSlider1 = presetView.findViewById(R.id.band1Bar);
        bandSlider2 = presetView.findViewById(R.id.band2Bar);
        bandSlider3 = presetView.findViewById(R.id.band3Bar);
        bandSlider4 = presetView.findViewById(R.id.band4Bar);
        bandSlider5 = presetView.findViewById(R.id.band5Bar);

        bandText1 = presetView.findViewById(R.id.levelControl);
        bandText2 = presetView.findViewById(R.id.levelControl2);
        bandText3 = presetView.findViewById(R.id.levelControl3);
        bandText4 = presetView.findViewById(R.id.levelControl4);
        bandText5 = presetView.findViewById(R.id.levelControl5);

        bandSlider1.setOnSeekBarChangeListener(bandChangeListener);
        bandSlider2.setOnSeekBarChangeListener(bandChangeListener);
        bandSlider3.setOnSeekBarChangeListener(bandChangeListener);
        bandSlider4.setOnSeekBarChangeListener(bandChangeListener);
        bandSlider5.setOnSeekBarChangeListener(bandChangeListener);

        SeekBar dryrateSeekBar = view.findViewById(R.id.dryrateBar);
        SeekBar offsetSeekBar = view.findViewById(R.id.offsetBar);
        SeekBar volumeSeekBar = view.findViewById(R.id.volumeBar);

        echoRepeatText = view.findViewById(R.id.dryrateText);
        echoDelayText = view.findViewById(R.id.offsetText);
        echoVolumeText = view.findViewById(R.id.volumeText);
        SeekBar delayBar = view.findViewById(R.id.delayBar);
        delayTimeText = view.findViewById(R.id.delaytimeText);

        SeekBar pitchBar = view.findViewById(R.id.pitchBar);
        pitchText = view.findViewById(R.id.pitch_value);

        effectSheet = new BottomSheetDialog(getActivity());
        View sheetView = getLayoutInflater().inflate(R.layout.reverb_sheet, null);
        effectSheet.setContentView(sheetView);
        View reverbSave = sheetView.findViewById(R.id.reverb_process);
        View reverbPreview = sheetView.findViewById(R.id.reverb_preview);
        reverbSave.setOnClickListener(reverbClickListener);
        reverbPreview.setOnClickListener(reverbClickListener);


        SeekBar depthBar = view.findViewById(R.id.depthBar);

        SeekBar rateBar = view.findViewById(R.id.rateBar);
        SeekBar flangerOffsetBar = view.findViewById(R.id.flangerOffsetBar);
        flangerDepthText = view.findViewById(R.id.depthText);

        flangerRateText = view.findViewById(R.id.rateText);
        flangerDelayText = view.findViewById(R.id.flangerOffsetText);

        SeekBar tempoBar = view.findViewById(R.id.tempoBar);
        tempoText = view.findViewById(R.id.tempoText);
        timeStretchUnlock = view.findViewById(R.id.timestretch_unlock_feature);
        timeStretchIcon = view.findViewById(R.id.timestretch_unlock_icon);
        compressorIcon = view.findViewById(R.id.compressor_unlock_icon);
        compressorUnlock = view.findViewById(R.id.compressor_unlock_feature);
        SeekBar compThresholdBar = view.findViewById(R.id.thresholdBar);
        SeekBar compRatioBar = view.findViewById(R.id.ratioBar);
        SeekBar compMakeupBar = view.findViewById(R.id.makeupBar);
        SeekBar compKneeBar = view.findViewById(R.id.kneeBar);
        SeekBar compAttackBar = view.findViewById(R.id.attackBar);
        SeekBar compReleaseBar = view.findViewById(R.id.releaseBar);
        compThresholdText = view.findViewById(R.id.thresholdText);
        compRatioText = view.findViewById(R.id.ratioText);
        compMakeupText = view.findViewById(R.id.makeupText);
        compKneeText = view.findViewById(R.id.kneeText);
        compAttackText = view.findViewById(R.id.attackText);
        compReleaseText = view.findViewById(R.id.releaseText);

        View compPreview = view.findViewById(R.id.compressorPreview);
        compPreview.setOnClickListener(compressorClickListener);
        compressorIcon.setOnClickListener(compressorClickListener);
        compressorUnlock.setOnClickListener(compressorClickListener);
        compThresholdBar.setOnSeekBarChangeListener(compressorListener);
        compRatioBar.setOnSeekBarChangeListener(compressorListener);
        compMakeupBar.setOnSeekBarChangeListener(compressorListener);
        compKneeBar.setOnSeekBarChangeListener(compressorListener);
        compAttackBar.setOnSeekBarChangeListener(compressorListener);
        compReleaseBar.setOnSeekBarChangeListener(compressorListener);
        limiterUnlock = view.findViewById(R.id.limiter_unlock_feature);
        limiterIcon = view.findViewById(R.id.limiter_unlock_icon);
        SeekBar limiterThresholdBar = view.findViewById(R.id.limiterThreshold);
        SeekBar limiterCeilingBar = view.findViewById(R.id.ceilingBar);

        SeekBar limiterReleaseBar = view.findViewById(R.id.limiterRelease);
        limiterThresholdText = view.findViewById(R.id.limiterThresholdText);
        limiterCeilingText = view.findViewById(R.id.limiterCeilingText);
        limiterReleaseText = view.findViewById(R.id.limiterReleaseText);
        view.findViewById(R.id.previewLimter).setOnClickListener(limiterClickListener);
        limiterIcon.setOnClickListener(limiterClickListener);
        limiterUnlock.setOnClickListener(limiterClickListener);

        limiterThresholdBar.setOnSeekBarChangeListener(limiterListener);
        limiterCeilingBar.setOnSeekBarChangeListener(limiterListener);
        limiterReleaseBar.setOnSeekBarChangeListener(limiterListener);

        // Picker rows come from effectNames, and a tapped row shows the flipper child at the same
        // index.
        RecyclerView recyclerView = view.findViewById(R.id.effectPicker);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new FilterAdapter(effectNames));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        view.findViewById(R.id.buttonPreview).setOnClickListener(sheetClickListener);
        view.findViewById(R.id.buttonSave).setOnClickListener(sheetClickListener);
        eqPreset1Button2.setOnClickListener(filterClickListener);
        eqPreset3Button2.setOnClickListener(filterClickListener);
        eqPreset4Button2.setOnClickListener(filterClickListener);
        eqPreset2Button2.setOnClickListener(filterClickListener);
        eqPreset5Button2.setOnClickListener(filterClickListener);

        presetPanel.setOnClickListener(filterClickListener);
        // The save and preview locals, already wired to the preset sheet's buttons, are reused
        // here for the echo buttons.
        preview = view.findViewById(R.id.previewEcho);
        save = view.findViewById(R.id.startEcho);
        preview.setOnClickListener(echoClickListener);
        save.setOnClickListener(echoClickListener);
        dryrateSeekBar.setOnSeekBarChangeListener(fineTuneListener);
        offsetSeekBar.setOnSeekBarChangeListener(fineTuneListener);
        volumeSeekBar.setOnSeekBarChangeListener(fineTuneListener);

        View gainPreview = view.findViewById(R.id.previewGain);
        View gainProcess = view.findViewById(R.id.startGain);
        gainPreview.setOnClickListener(gainClickListener);
        gainProcess.setOnClickListener(gainClickListener);
        delayBar.setOnSeekBarChangeListener(delayListener);
        View pitchPreview = view.findViewById(R.id.previewPitch);
        View pitchProcess = view.findViewById(R.id.startPitch);
        pitchPreview.setOnClickListener(pitchClickListener);
        pitchProcess.setOnClickListener(pitchClickListener);
        pitchBar.setOnSeekBarChangeListener(pitchListener);
        View previewButton = view.findViewById(R.id.preview_button);
        View processButton = view.findViewById(R.id.reverb_button);
        View advancedButton = view.findViewById(R.id.advanced);


        previewButton.setOnClickListener(reverbClickListener);
        processButton.setOnClickListener(reverbClickListener);
        view.findViewById(R.id.reverb_label).setOnClickListener(reverbClickListener);

        advancedButton.setOnClickListener(reverbClickListener);

        // Receives both the page view and the reverb sheet view; the instance is not kept in a
        // field.
        new VoiceEffectsPanel(view, sheetView);
        //flanger process

        depthBar.setOnSeekBarChangeListener(flangerListener);
        rateBar.setOnSeekBarChangeListener(flangerListener);
        flangerOffsetBar.setOnSeekBarChangeListener(flangerListener);

        flangerUnlock = view.findViewById(R.id.flanger_unlock_feature);
        flangerIcon = view.findViewById(R.id.flanger_unlock_icon);
        view.findViewById(R.id.previewFlanger).setOnClickListener(flangerClickListener);
        flangerUnlock.setOnClickListener(flangerClickListener);
        flangerIcon.setOnClickListener(flangerClickListener);


        //timestretch process

        view.findViewById(R.id.previewTimestretch).setOnClickListener(timeStretchClickListener);
        timeStretchUnlock.setOnClickListener(timeStretchClickListener);
        view.findViewById(R.id.timestretch_unlock_icon).setOnClickListener(timeStretchClickListener);
        tempoBar.setOnSeekBarChangeListener(timeStretchListener);

        // eqPreset3 is made visible whatever its layout visibility is.
        Button button = view.findViewById(R.id.eqPreset3);
        button.setVisibility(View.VISIBLE);
        SharedPreferences preferences = requireActivity().getSharedPreferences(AppConstants.preferenceName, Context.MODE_PRIVATE);
        // Reads the ScreenOn flag from the app preference file; it defaults to false when absent.
        boolean keepScr = preferences.getBoolean("ScreenOn", false);
        view.setKeepScreenOn(keepScr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_effects_fragment, container, false);
    }

    /**
     * Gain page buttons, effect id 3.
     */
    private void onGainClick(View view) {
        switch (view.getId()) {

            case R.id.previewGain:
                previewEffect(3);
                break;
            case R.id.startGain:
                startEffect(3);
                break;
        }
    }

    /**
     * Pitch page buttons, effect id 5.
     */
    private void onPitchClick(View view) {
        switch (view.getId()) {
            case R.id.previewPitch:
                previewEffect(5);
                break;
            case R.id.startPitch:
                startEffect(5);
                break;
        }
    }

    /**
     * Flanger page. Preview runs with no check; the lock text offers a RewardConfirmDialog; the
     * icon runs effect 6 only when consumeTrial allows it or the user is premium, and otherwise
     * shows OpenSettingsDialog. Time stretch, compressor and limiter follow the same pattern with
     * ids 7, 8 and 9.
     */
    private void onFlangerClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.previewFlanger:
                previewEffect(6);
                break;
            case R.id.flanger_unlock_feature:
                FragmentManager fm = activity.getSupportFragmentManager();
                RewardConfirmDialog alertDialog = RewardConfirmDialog.newInstance(2, getString(R.string.reward_dialog_message));
                alertDialog.show(fm, "Unlock");


                break;
            case R.id.flanger_unlock_icon:
                // consumeTrial is called before the premium test. For premium users it already
                // returns true without changing the counter, so the counter only decreases for
                // other users.
                boolean allow = consumeTrial();
                if (VoiceOverUtils.isPremiumUser(activity) || allow) {
                    startEffect(6);
                } else {
                    FragmentManager fma = activity.getSupportFragmentManager();
                    OpenSettingsDialog alertDialoga = OpenSettingsDialog.newInstance();
                    alertDialoga.show(fma, "GoPremium");
                }

                break;
        }
    }

    /**
     * Time stretch page with effect id 7, following the same lock pattern as the flanger.
     */
    private void onTimeStretchClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.previewTimestretch:
                previewEffect(7);
                break;
            case R.id.timestretch_unlock_feature:
                FragmentManager fm = activity.getSupportFragmentManager();
                RewardConfirmDialog alertDialog = RewardConfirmDialog.newInstance(2, getString(R.string.reward_dialog_message));
                alertDialog.show(fm, "Unlock");
                break;
            case R.id.timestretch_unlock_icon:
                boolean allow = consumeTrial();
                if (VoiceOverUtils.isPremiumUser(activity) || allow) {
                    startEffect(7);
                } else {
                    FragmentManager fma = activity.getSupportFragmentManager();
                    OpenSettingsDialog alertDialoga = OpenSettingsDialog.newInstance();
                    alertDialoga.show(fma, "GoPremium");
                }

                break;
        }
    }

    /**
     * Compressor page with effect id 8, following the same lock pattern as the flanger.
     */
    private void onCompressorClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.compressorPreview:
                previewEffect(8);
                break;
            case R.id.compressor_unlock_feature:
                FragmentManager fm = activity.getSupportFragmentManager();
                RewardConfirmDialog alertDialog = RewardConfirmDialog.newInstance(2, getString(R.string.reward_dialog_message));
                alertDialog.show(fm, "Unlock");

                break;
            case R.id.compressor_unlock_icon:
                boolean allow = consumeTrial();
                if (VoiceOverUtils.isPremiumUser(activity) || allow) {
                    startEffect(8);
                } else {
                    FragmentManager fma = activity.getSupportFragmentManager();
                    OpenSettingsDialog alertDialoga = OpenSettingsDialog.newInstance();
                    alertDialoga.show(fma, "GoPremium");
                }
                break;
        }
    }

    /**
     * Limiter page with effect id 9, following the same lock pattern as the flanger.
     */
    private void onLimiterClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.previewLimter:
                previewEffect(9);
                break;
            case R.id.limiter_unlock_feature:
                FragmentManager fm = activity.getSupportFragmentManager();
                RewardConfirmDialog alertDialog = RewardConfirmDialog.newInstance(2, getString(R.string.reward_dialog_message));
                alertDialog.show(fm, "Unlock");
                break;

            case R.id.limiter_unlock_icon:
                boolean allow = consumeTrial();
                if (VoiceOverUtils.isPremiumUser(activity) || allow) {
                    startEffect(9);
                } else {
                    FragmentManager fma = activity.getSupportFragmentManager();
                    OpenSettingsDialog alertDialoga = OpenSettingsDialog.newInstance();
                    alertDialoga.show(fma, "GoPremium");
                }
                break;
        }
    }

    /**
     * Buttons for effect id 12.
     */
    private void onLastClick(View view) {
        switch (view.getId()) {
            case R.id.previewLast:
                previewEffect(12);
                break;
            case R.id.startLast:
                startEffect(12);
                break;
        }
    }

    /**
     * Shows a short Snackbar anchored on rootLayout, so it needs onViewCreated to have run.
     */
    private void showMessage(String message) {
        Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Returns all six main-row preset buttons to unselected with 14dip text, undoing the 17dip
     * highlight that presetClickListener applies.
     */
    private void resetPresetButtons() {
        eqPreset0Button.setSelected(false);
        eqPreset0Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset1Button.setSelected(false);
        eqPreset1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset2Button.setSelected(false);
        eqPreset2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset3Button.setSelected(false);
        eqPreset3Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset4Button.setSelected(false);
        eqPreset4Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset5Button.setSelected(false);
        eqPreset5Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
    }

    /**
     * The same reset for the five second-row buttons used by filterClickListener.
     */
    private void resetEqButtons() {
        eqPreset4Button2.setSelected(false);
        eqPreset4Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset2Button2.setSelected(false);
        eqPreset2Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset1Button2.setSelected(false);
        eqPreset1Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset3Button2.setSelected(false);
        eqPreset3Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        eqPreset5Button2.setSelected(false);
        eqPreset5Button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
    }

    private void showPresetSheet() {
        presetSheet.show();
    }

    /**
     * Runs an effect for real. Output goes to a timestamp-named cache file, so each run writes a
     * new file. A progress dialog with a STOP button stays up until the worker reports status -1
     * or the user stops it; on that status, onProcessingResult makes the result AudioSession's
     * mixedFile and posts it to mixedMusic.
     */
    private void startEffect(final int effectId) {
        effectViewModel.processing.postValue(true);
        if (getContext() == null) {
            return;
        }
        final WorkManager scheduler = WorkManager.getInstance(getContext());
        final Constraints request = new Constraints.Builder().build();
        final Data.Builder builder = new Data.Builder();
        final File audioFile = AudioSession.getActiveFile();
        if (audioFile == null) {
            return;
        }
        // Millisecond time as a string; a time of 12345 ms gives the file name
        // 12345_effect_temp_.wav.
        String away = String.valueOf(System.currentTimeMillis());
        final File outFile = new File(getContext().getCacheDir() + File.separator + away + "_effect_temp_.wav");
        builder.putString("key_output_path", outFile.getAbsolutePath());
        builder.putString("key_in put_path", audioFile.getAbsolutePath());
        builder.putInt("key_filter_id", effectId);
        // false marks a full run; previewEffect sends true under the same key.
        builder.putBoolean("key_generate_preview", false);
        builder.putInt("key_segment_start", effectViewModel.segmentStart);
        builder.putInt("key_segment_end", effectViewModel.segmentEnd);
        final OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(request)
                .build();

        scheduler.enqueue(worker);
        // The dialog is shown after the work is enqueued. Back press cancels it, and
        // onProcessingCancel only closes it without cancelling the work; only the STOP button
        // cancels the request.
        final ProgressDialog loading = new ProgressDialog(getActivity());
        loading.setTitle(effectNames[effectId]);
        loading.setMessage("Processing ...");
        loading.setIndeterminate(true);
        loading.isIndeterminate();
        // Style 0 is ProgressDialog's spinner style.
        loading.setProgressStyle(0);
        loading.setButton(ProgressDialog.BUTTON_NEGATIVE, "STOP", (dialog, which) -> cancelProcessing(scheduler, worker, loading, dialog, which));
        loading.setOnCancelListener(dialog -> onProcessingCancel(loading, dialog));
        loading.show();
        loading.setCanceledOnTouchOutside(false);
        // Observed on the view lifecycle, so a result arriving after the view is destroyed is not
        // delivered to this observer.
        scheduler.getWorkInfoByIdLiveData(worker.getId())
                .observe(getViewLifecycleOwner(), workInfo -> onProcessingResult(loading, outFile, audioFile, effectId, workInfo));

    }

    /**
     * Stops filter processing, cancels this request by its id and closes the dialog if it is still
     * shown. Everything it needs is passed in as arguments.
     */
    private static void cancelProcessing(WorkManager scheduler, OneTimeWorkRequest worker, ProgressDialog loading, DialogInterface dialog, int which) {
        SPOperation.stopFilterProcessing();
        scheduler.cancelWorkById(worker.getId());
        if (loading.isShowing()) {
            loading.dismiss();
        }
    }

    /**
     * Only closes the dialog; the work request is left running.
     */
    private static void onProcessingCancel(ProgressDialog loading, DialogInterface dialog) {
        if (loading.isShowing()) {
            loading.dismiss();
        }
    }

    /**
     * On status -1 it closes the dialog and publishes the result. An output file of length 0
     * (File.length also returns 0 for a missing file) falls back to the untouched input, so the
     * session always gets a file. The choice goes to both AudioSession.mixedFile and mixedMusic.
     */
    private void onProcessingResult(ProgressDialog loading, File outFile, File audioFile, int effectId, WorkInfo workInfo) {
        if (workInfo != null) {
            int status = workInfo.getOutputData().getInt("key_worker_status", 0);
            if (status == -1) {
                loading.dismiss();
                if (outFile.length() == 0) {
                    AudioSession.getInstance().mixedFile = audioFile;
                    effectViewModel.mixedMusic.postValue(audioFile);
                } else {
                    AudioSession.getInstance().mixedFile = outFile;
                    effectViewModel.mixedMusic.postValue(outFile);
                }
                // The toast title comes from effectNames indexed by the effect id.
                Toast.makeText(getActivity(), effectNames[effectId] + " applied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts as a toggle. It pauses a playing player, resumes a loaded but stopped one, or otherwise
     * opens the file, hands its descriptor to a new player and starts it once asynchronous
     * preparation finishes. On an IOException or IllegalStateException it logs, shows a toast and
     * drops the player, leaving previewPlayer null.
     */
    private void playPreview(final File previewFile) {
        if (previewFile == null) {
            return;
        }
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
        } else if (previewPlayer != null) {
            previewPlayer.start();
        } else {
            previewPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(previewFile);
                previewPlayer.setDataSource(fis.getFD());
                previewPlayer.prepareAsync();
                // The prepared listener is set right after prepareAsync; start runs when
                // preparation completes.
                previewPlayer.setOnPreparedListener(MediaPlayer::start);
            } catch (IOException | IllegalStateException e) {
                Log.e("StudioFilter", "prepare() failed");
                Toast.makeText(getActivity(), R.string.error_playing_file, Toast.LENGTH_SHORT).show();
                if (previewPlayer != null) {
                    previewPlayer.release();
                    previewPlayer = null;
                }
            }
        }
        if (previewPlayer != null) {
            // Default completion action. onPreviewResult replaces it right after this call so that
            // the dialog closes too.
            previewPlayer.setOnCompletionListener(mp -> onPlaybackComplete(previewFile, mp));
        }
    }

    /**
     * Rewinds and then releases, which also deletes the preview file.
     */
    private void onPlaybackComplete(File previewFile, MediaPlayer mp) {
        previewPlayer.seekTo(0);
        releasePlayer(previewFile);
    }

    /**
     * Stops, resets and releases the player, then deletes the preview file. When there is no
     * player it does nothing, and the file is left in place.
     */
    private void releasePlayer(File previewFile) {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
            previewFile.delete();
        }
    }

    /**
     * For premium users it hides the lock text and shows the action icon on each of the five
     * locked panels. The reverse switch is never made here, so views stay as the layout sets them
     * for other users.
     */
    @Override
    public void onResume() {
        if (VoiceOverUtils.isPremiumUser(getContext())) {
            limiterUnlock.setVisibility(View.GONE);
            limiterIcon.setVisibility(View.VISIBLE);
            compressorUnlock.setVisibility(View.GONE);
            compressorIcon.setVisibility(View.VISIBLE);
            flangerUnlock.setVisibility(View.GONE);
            flangerIcon.setVisibility(View.VISIBLE);
            timeStretchUnlock.setVisibility(View.GONE);
            timeStretchIcon.setVisibility(View.VISIBLE);
            autoTuneLock.setVisibility(View.GONE);
            autoTuneButton.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    /**
     * Pushes a five-band table into the labels, the sheet sliders, the disabled meters and
     * PreviewState.bandLevels. Only indexes 0 to 4 are read, so the array needs at least five
     * entries.
     */
    private void applyBands(int[] bands) {
        // These labels show the plain number, without the " dB" suffix that the band listener
        // adds.
        bandText1.setText(String.format(Locale.US, "%d", bands[0]));
        bandText2.setText(String.format(Locale.US, "%d", bands[1]));
        bandText3.setText(String.format(Locale.US, "%d", bands[2]));
        bandText4.setText(String.format(Locale.US, "%d", bands[3]));
        bandText5.setText(String.format(Locale.US, "%d", bands[4]));
        // Sliders and meters take level + 42, the inverse of the listener's progress - 42; a level
        // of -6 puts both at 36.
        bandSlider1.setProgress(bands[0] + 42);
        bandSlider2.setProgress(bands[1] + 42);
        bandSlider3.setProgress(bands[2] + 42);
        bandSlider4.setProgress(bands[3] + 42);
        bandSlider5.setProgress(bands[4] + 42);
        bandMeter1.setProgress(bands[0] + 42);
        bandMeter2.setProgress(bands[1] + 42);
        bandMeter3.setProgress(bands[2] + 42);
        bandMeter4.setProgress(bands[3] + 42);
        bandMeter5.setProgress(bands[4] + 42);
        PreviewState.bandLevels[0] = bands[0];
        PreviewState.bandLevels[1] = bands[1];
        PreviewState.bandLevels[2] = bands[2];
        PreviewState.bandLevels[3] = bands[3];
        PreviewState.bandLevels[4] = bands[4];
    }

    /**
     * Adapter for the effect picker. It tracks one selected row and styles it white at 17dip, with
     * every other row black at 14dip. A tap re-binds the old and new rows and flips the page to
     * the tapped position.
     */
    public class FilterAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        int last = 0;
        /**
         * -1 means no row is selected yet, so every row starts black at 14dip.
         */
        private int selectedIndex = -1;
        private String[] filterNames;

        FilterAdapter(String[] filters) {
            super();
            filterNames = filters;
        }

        /**
         * Styles each row from selectedIndex alone, so a re-bound row always reflects the current
         * selection.
         */
        public void bindItem(FilterViewHolder holder, int position) {
            holder.title.setText(filterNames[position]);
            last = position;
            holder.itemView.setSelected(selectedIndex == position);
            if (selectedIndex == position) {
                holder.title.setTextColor(android.graphics.Color.WHITE);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
            } else {
                holder.title.setTextColor(android.graphics.Color.BLACK);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            }
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.effect_entity, parent, false);
            FilterViewHolder holder = new FilterViewHolder(v);
            holder.itemView.setOnClickListener(this);
            // The holder is stored as the tag so that onClick can get the adapter position back
            // from the clicked item view.
            holder.itemView.setTag(holder);
            return holder;
        }

        @Override
        public int getItemCount() {
            return filterNames.length;
        }

        @Override
        public void onClick(View view) {
            // Starts a delayed transition on rootLayout so that the page change and the row
            // restyles animate together.
            TransitionManager.beginDelayedTransition(rootLayout);
            FilterViewHolder holder = (FilterViewHolder) view.getTag();
            // The previous row is re-bound before the index moves so that it loses its highlight;
            // the new row is then re-bound with it.
            notifyItemChanged(selectedIndex);
            selectedIndex = holder.getAdapterPosition();
            notifyItemChanged(selectedIndex);
            // The adapter position is also the ViewFlipper child index, which ties the picker
            // order to the page order.
            viewFlipper.setDisplayedChild(holder.getAdapterPosition());
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindItem((FilterViewHolder) holder, position);
        }

        class FilterViewHolder extends RecyclerView.ViewHolder {
            TextView title;

            FilterViewHolder(View itemView) {
                super(itemView);
                // Each row shows one effect name in its effect_title view.
                title = itemView.findViewById(R.id.effect_title);
            }
        }
    }
}
