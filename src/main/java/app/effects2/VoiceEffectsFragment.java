/*
 * Shows a bottom-sheet equalizer for the active recording in AudioSession, with five preset
 * buttons, five user sliders in a second BottomSheetDialog, and a ViewFlipper that switches
 * between idle, processing and playing views. Presets and sliders both write the shared
 * PreviewState.bandLevels array and mirror each level on a disabled meter seek bar. Preview and
 * apply each enqueue a one-time FilterProcessor job through WorkManager and observe its WorkInfo
 * with the view's lifecycle owner. A finished preview is played through a single MediaPlayer field
 * that stopPlayback releases. A finished apply swaps AudioSession's mixed file, posts it to the
 * activity-scoped view model and dismisses the fragment. onResume shows either the apply and undo
 * buttons or the premium prompts, depending on VoiceOverUtils.isPremiumUser.
 */
package app.effects2;

import androidx.work.OneTimeWorkRequest;
import androidx.work.Constraints;
import androidx.work.Constraints.Builder;
import androidx.work.WorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import recording.BraveVelViewModel;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;

import app.format.AppUtils;
import app.voiceover.AudioSession;
import app.voiceover.PreviewState;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;
import com.RK.voiceover.widget.VerticalSeekBar;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class VoiceEffectsFragment extends BottomSheetDialogFragment {

    /**
     * Gain presets in dB, one entry per band from band 1 to band 5; applyGains copies a preset
     * into PreviewState.bandLevels and shifts each value by 42 for the meters.
     */
    private int[] bassBoostPreset = {+6, +10, +6, 0, 0};
    private int[] trebleBoostPreset = {0, 0, +6, +10, +6};
    private int[] bassReducePreset = {-6, -10, -6, 0, 0};
    /**
     * The literal -05 is an octal int literal and equals -5.
     */
    private int[] trebleReducePreset = {0, 0, -10, -10, -05};
    private int[] flatPreset = {0, 0, 0, 0, 0};
    /**
     * Five zero gains that are never written in this class. Restore points
     * PreviewState.bandLevels at a copy of this array.
     */
    private int[] originalGains =new int[5];

    private Button reduceBassButton;
    private Button boostBassButton;
    private Button reduceTrebleButton;
    private Button boostTrebleButton;
    private Button flatButton;
    private ConstraintLayout equalizerButton;
    private VerticalSeekBar meterBand1;
    private VerticalSeekBar meterBand2;
    private VerticalSeekBar meterBand3;
    private VerticalSeekBar meterBand4;
    private VerticalSeekBar meterBand5;
    private MediaPlayer previewPlayer;
    private ViewFlipper stateFlipper;

    /**
     * Child indices passed to stateFlipper.setDisplayedChild, so their order must match the
     * children of state_holder_view_flipper in the layout.
     */
    private final int stateIdle = 0;
    private final int stateProcessing = 1;
    private final int statePlaying = 2;
    private ImageButton undoButton;
    private ImageButton applyButton;
    private TextView premiumPrompt;
    private TextView premiumLink;
    /**
     * Separate BottomSheetDialog holding the sliders, preview, restore and premium prompt; it is
     * built in onCreateView and shown by the equalizer preset button.
     */
    private BottomSheetDialog effectsSheet;
    private VerticalSeekBar band1Slider;
    private VerticalSeekBar band2Slider;
    private VerticalSeekBar band3Slider;
    private VerticalSeekBar band4Slider;
    private VerticalSeekBar band5Slider;
    private TextView band1Label;
    private TextView band2Label;
    private TextView band3Label;
    private TextView band4Label;
    private TextView band5Label;
    private BraveVelViewModel viewModel;


    // =================== Event Listeners ============================//
    private View.OnClickListener controlClickListener = (view)->{onControlClick(view);};
    /**
     * Every click first stops any preview, then resets all five presets to unselected at 14dip, so
     * at most one preset is highlighted at 17dip afterwards.
     */
    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stopPlayback();
            resetPresetButtons();
            switch (view.getId()){
                case R.id.boost_bass_button :
                    view.setSelected(true);
                    boostBassButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    applyGains(bassBoostPreset);
                    break;
                case R.id.reduce_bass_button :
                    reduceBassButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    applyGains(bassReducePreset);
                    break;
                case R.id.boost_treble_button :
                    boostTrebleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    applyGains(trebleBoostPreset);
                    break;
                case R.id.reduce_treble_button :
                    reduceTrebleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    applyGains(trebleReducePreset);
                    break;
                case R.id.flat_gain_button :
                    flatButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    view.setSelected(true);
                    applyGains(flatPreset);
                    break;
                // Opens the slider sheet without applying gains; because resetPresetButtons
                // already ran, no preset stays highlighted.
                case R.id.equalizer_gain_button :
                    effectsSheet.show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shared by all five sliders in the sheet; the slider id picks which band index, meter and
     * label are updated.
     */
    private SeekBar.OnSeekBarChangeListener bandChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only drags by the user are handled; progress set from code is ignored by this
            // branch.
            if (fromUser){
                // Progress above 80 is replaced with 79 and progress below 0 with 0 before it is
                // converted.
                if (progress > 80){
                    progress = 79;
                }
                if (progress< 0){
                    progress = 0;
                }
                switch (seekBar.getId()){
                    case R.id.band1_slider :
                        // The level is progress minus 42; for example progress 50 stores 8, sets
                        // meter 1 to 50 and shows "8 dB".
                        PreviewState.bandLevels[0] = progress - 42;
                        meterBand1.setProgress(progress);
                        band1Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[0]));
                        break;
                    case R.id.band2_slider :
                        PreviewState.bandLevels[1] = progress - 42;
                        meterBand2.setProgress(progress);
                        band2Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[1]));
                        break;
                    case R.id.band3_slider :
                        PreviewState.bandLevels[2] = progress - 42;
                        meterBand3.setProgress(progress);

                        band3Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[2]));
                        break;
                    case R.id.band4_slider :
                        PreviewState.bandLevels[3] = progress - 42;

                        meterBand4.setProgress(progress);
                        band4Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[3]));
                        break;
                    case R.id.band5_slider :
                        PreviewState.bandLevels[4] = progress - 42;

                        meterBand5.setProgress(progress);
                        band5Label.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[4]));
                        break;
                    default:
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
    // =================== Event Listeners ============================//

    /**
     * callback on gain applied : update the visual indicator of gains, update the current equalizer settings
     * @param gains the array of gain
     */
    private void applyGains(int[] gains){
        // Writes all five band levels and meters but leaves the sliders and dB labels in the sheet
        // unchanged; gains must hold at least five entries or indexing fails.
        PreviewState.bandLevels[0] = gains[0];
        PreviewState.bandLevels[1] = gains[1];
        PreviewState.bandLevels[2] = gains[2];
        PreviewState.bandLevels[3] = gains[3];
        PreviewState.bandLevels[4] = gains[4];
        // Meters use progress = gain + 42, the inverse of the slider conversion; for example the
        // bass boost gain +10 on band 2 sets meter 2 to 52.
        meterBand1.setProgress(gains[0] + 42);
        meterBand2.setProgress(gains[1]+ 42);
        meterBand3.setProgress(gains[2]+ 42);
        meterBand4.setProgress(gains[3]+ 42);
        meterBand5.setProgress(gains[4]+ 42);
    }

    /**
     * Start the processing of enhancement preview
     */
    private void runEnhancePreview(){
        // Without a context neither WorkManager nor the cache dir can be reached, so the preview
        // is skipped silently, as it is when no file is active.
        if ( getContext() == null){
            return;
        }

        WorkManager scheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Builder().build();
        Data.Builder builder = new Data.Builder();
        File currentFile = AudioSession.getActiveFile();
        if (currentFile==null){
            return;
        }
        // A fixed file name in the cache dir, so each preview overwrites the one before.
        File outputFile = new File(getContext().getCacheDir() + File.separator +  "enhancePreview.wav");
        // The whole file is processed: the segment runs from 0 to this duration, narrowed to int
        // for the input data.
        long mLength = AppUtils.getMediaDuration(currentFile);
        builder.putString("key_output_path", outputFile.getAbsolutePath());
        builder.putString("key_in put_path", currentFile.getAbsolutePath());
        builder.putInt("key_filter_id", 1);
        builder.putBoolean("key_generate_preview", true);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int)mLength);
        // The Constraints object is built empty, so the job has no run conditions.
        WorkRequest request =
                new OneTimeWorkRequest.Builder(FilterProcessor.class)
                        .setInputData(builder.build())
                        .setConstraints(constraints)
                        .build();
        // Observing is tied to getViewLifecycleOwner, so results that arrive after the view is
        // destroyed are not delivered.
        scheduler.enqueue(request);
        // observe the work
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), (result)->{onEnhancePreviewReady(outputFile ,(WorkInfo) result);});
    }

    /**
     * callback on preview completion : release preview player instance
     * @param player : the player that finished
     */
    private void onPreviewCompleted(MediaPlayer player){
        stopPlayback();
    }

    /**
     * callback on preview ready : update the ui and register event listener on preview player
     * @param file : preview file
     * @param result : work result
     */
    private void onEnhancePreviewReady(File file, WorkInfo result){
        // The LiveData emits on every state change of the job; only an output status of -1 starts
        // playback, and any other value, including the default 0 when the key is absent, is
        // ignored.
        if (result!= null ){
            int status = result.getOutputData().getInt("key_worker_status" , 0);
            if (status ==  -1){
                startPreviewPlayback(file);
                if (previewPlayer != null){
                    // This replaces the completion listener that startPreviewPlayback set, so on
                    // completion only stopPlayback runs and the flipper keeps its current child.
                    // When startPreviewPlayback stopped an already playing player, previewPlayer
                    // is null and no listener is set.
                    previewPlayer.setOnCompletionListener((player)-> {onPreviewCompleted(player);});
                }
            }
        }
    }

    /**
     * callback on control clicked : handle various button clicks
     * @param view : the clicked view
     */
    private void onControlClick(View view){
        // The slider sheet is closed before any control is handled, whichever button fired.
        if (effectsSheet != null && effectsSheet.isShowing()){
            effectsSheet.dismiss();
        }
        switch (view.getId()){
            // The premium dialog is shown through the activity's fragment manager, so it stays up
            // after this fragment dismisses itself.
            case R.id.equalizer_sound_premium_text:
            case R.id.equalizer_premium_label:
                // Also closes this fragment through dismiss() after showing the premium dialog.
                PremiumSoundDialog.newInstance().show(requireActivity().getSupportFragmentManager(), "GoPremium");
                dismiss();
                break;
            // Processing starts before the preview player is released; both apply and restore go
            // through startEffectProcessing.
            case R.id.equalizer_apply_button:
                startEffectProcessing();

                stopPlayback();
                break;
            case R.id.equalizer_restore_button :
                // Restore resets all bands to the five zeros in originalGains; clone() hands
                // PreviewState its own array, so later slider writes leave originalGains
                // unchanged.
                PreviewState.bandLevels = originalGains.clone();
                startEffectProcessing();

                stopPlayback();
                break;
            case R.id.equalizer_preview_button:
            case R.id.enhance_preview_button:
                runEnhancePreview();
                break;
        }
    }

    /**
     * callback on overlay (model view) click : stop any playback and flip back to idle state
     * @param view : model view
     */
    private void onOverlayClick(View view){
        // Clicking preview_model_view cancels playback and returns to idle, whichever child was
        // shown.
        stopPlayback();
        stateFlipper.setDisplayedChild(stateIdle);
    }

    /**
     * Callback on sound effect ready : dismiss the dialog and update the path to active file
     * @param sourceFile the processed output file
     * @param mixedFile the original input file
     * @param result the work result instance
     */
    private void onEffectReady(File sourceFile, File mixedFile ,WorkInfo result){
        // Here sourceFile is the job's output and mixedFile is the input that was processed, as
        // passed by startEffectProcessing.
        if (result!= null ){
            int status = result.getOutputData().getInt("key_worker_status" , 0);
            if (status == -1){
                dismiss();
                // An empty output (File.length() also returns 0 when the file does not exist)
                // keeps the input as the mixed file; otherwise the output becomes the mixed file
                // and the input is deleted through AudioSession.deleteTempFile.
                if (sourceFile.length() == 0){
                    AudioSession.getInstance().mixedFile = mixedFile;
                }else {
                    AudioSession.getInstance().mixedFile = sourceFile;
                    AudioSession.deleteTempFile(mixedFile);
                }
                // postValue can be called from any thread; observers of the activity's view model
                // receive the new mixed file.
                viewModel.position.postValue(AudioSession.getInstance().mixedFile);
                stateFlipper.setDisplayedChild(stateIdle);
            }
        }
    }

    /**
     * callback on playback completed : flip to idle state and stop any playback
     * @param player : media player that finished playing
     */
    private void onPlaybackCompleted(MediaPlayer player){
        // The flipper goes back to idle before the player is released.
        stateFlipper.setDisplayedChild(stateIdle);
        stopPlayback();
    }


    /**
     * Set the visual indicator of last applied effect to unselected state
     */
    private void resetPresetButtons() {
        // Restores the default 14dip, unselected look on all five presets; the equalizer button is
        // not a preset and is left alone.
        flatButton.setSelected(false); flatButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        reduceTrebleButton.setSelected(false); reduceTrebleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        boostBassButton.setSelected(false);  boostBassButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        reduceBassButton.setSelected(false);  reduceBassButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        boostTrebleButton.setSelected(false);  boostTrebleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

    }

    /**
     * Instantiate fragment instance
     * @return : fragment instance
     */
    public static VoiceEffectsFragment newInstance(){
        return new VoiceEffectsFragment();
    }

    /**
     * Start the effects processing
     */
    private void startEffectProcessing(){
        // Same guards as runEnhancePreview, except the processing view is shown first, so a
        // missing active file returns with the processing child still displayed.
        if (getContext() == null){
            return;
        }
        stateFlipper.setDisplayedChild(stateProcessing);

        WorkManager scheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Builder().build();
        Data.Builder builder = new Data.Builder();
        File currentFile = AudioSession.getActiveFile();
        if (currentFile==null){
            return;
        }
        long mLength = AppUtils.getMediaDuration(currentFile);

        // A timestamp prefix gives each apply its own output file in the cache dir, unlike the
        // single shared preview file.
        File outputFile = new File(getContext().getCacheDir() + File.separator +  System.currentTimeMillis() + "_effect_temp_.wav");
        builder.putString("key_output_path", outputFile.getAbsolutePath());
        builder.putString("key_in put_path", currentFile.getAbsolutePath());
        builder.putInt("key_filter_id", 1);
        builder.putBoolean("key_generate_preview", false);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int)mLength);
        WorkRequest request =
                new OneTimeWorkRequest.Builder(FilterProcessor.class)
                        .setInputData(builder.build())
                        .setConstraints(constraints)
                        .build();
        scheduler.enqueue(request);
        // On success onEffectReady may delete currentFile, the input captured here, once the
        // output is not empty.
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), (result)->{onEffectReady(outputFile , currentFile,(WorkInfo) result);});
    }

    /**
     * Start the preview playback
     *
     * @param file : the file to playback
     */
    private void startPreviewPlayback(File file) {
        // The playing view is shown before the toggle check, so a second click that stops a
        // playing preview still leaves this child displayed.
        stateFlipper.setDisplayedChild(statePlaying);
        // A click while audio is playing acts as stop: the player is released and cleared rather
        // than restarted.
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            stopPlayback();
            return;
        }
        // An existing player that is not playing is resumed from where it was, without reloading
        // the file.
        if (previewPlayer != null) {
            previewPlayer.start();
        } else {
            // A new player reads the file through its descriptor and is prepared synchronously
            // before starting.
            previewPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(file);
                previewPlayer.setDataSource(fis.getFD());
                previewPlayer.prepare();
                previewPlayer.start();
            } catch (IOException e) {
                // On failure the player is released and cleared, and the playing view remains
                // shown.
                e.printStackTrace();
                previewPlayer.release();
                previewPlayer = null;
                return;
            }
        }
        // Reached only when playback started; on completion the flipper returns to idle and the
        // player is released.
        previewPlayer.setOnCompletionListener((player)-> {onPlaybackCompleted(player);});
    }


    /**
     * Stop any playback on the previewPlayer
     */
    private void stopPlayback() {
        // Safe to call repeatedly: with no player there is nothing to stop.
        if (previewPlayer == null) {
            return;
        }
        // The field is cleared after release so no later call reaches a released player, and
        // startPreviewPlayback builds a new one next time.
        previewPlayer.stop();
        previewPlayer.release();
        previewPlayer = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = requireActivity().getLayoutInflater().inflate(R.layout.equalizer_fragment_layout, null);
        // preset controls
        reduceBassButton = view.findViewById(R.id.reduce_bass_button);
        // Each preset id matched in presetClickListener must be wired here for its case to be
        // reached.
        boostBassButton = view.findViewById(R.id.boost_bass_button);
        reduceTrebleButton = view.findViewById(R.id.reduce_treble_button);
        boostTrebleButton = view.findViewById(R.id.boost_treble_button);
        flatButton = view.findViewById(R.id.flat_gain_button);
        equalizerButton = view.findViewById(R.id.equalizer_gain_button);

        boostBassButton.setOnClickListener(presetClickListener);
        reduceBassButton.setOnClickListener(presetClickListener);
        boostTrebleButton.setOnClickListener(presetClickListener);
        reduceTrebleButton.setOnClickListener(presetClickListener);
        flatButton.setOnClickListener(presetClickListener);
        equalizerButton.setOnClickListener(presetClickListener);


        // Preview controller
        stateFlipper = view.findViewById(R.id.state_holder_view_flipper);
        meterBand1 = view.findViewById(R.id.meter_band_1);
        meterBand2 = view.findViewById(R.id.meter_band_2);
        meterBand3 = view.findViewById(R.id.meter_band_3);
        meterBand4 = view.findViewById(R.id.meter_band_4);
        meterBand5 = view.findViewById(R.id.meter_band_5);

        // Meters only display levels set by applyGains or the sliders; being disabled keeps the
        // user from dragging them.
        meterBand1.setEnabled(false);
        meterBand2.setEnabled(false);
        meterBand3.setEnabled(false);
        meterBand4.setEnabled(false);
        meterBand5.setEnabled(false);

        view.findViewById(R.id.preview_model_view).setOnClickListener((v)->{onOverlayClick(v);});

        applyButton = view.findViewById(R.id.equalizer_apply_button);
        premiumLink = view.findViewById(R.id.equalizer_premium_label);

        // Equalizer controls
        effectsSheet = new BottomSheetDialog(getActivity());
        // The sheet's layout is inflated apart from the main view, so its controls are found
        // through equalizerView, not view.
        View equalizerView = inflater.inflate(R.layout.equalizer_layout, null);
        effectsSheet.setContentView(equalizerView);

        // The sheet's preview button shares controlClickListener with enhance_preview_button, and
        // both run runEnhancePreview.
        equalizerView.findViewById(R.id.equalizer_preview_button).setOnClickListener(controlClickListener);
        undoButton = equalizerView.findViewById(R.id.equalizer_restore_button);
        premiumPrompt = equalizerView.findViewById(R.id.equalizer_sound_premium_text);
        band1Slider = equalizerView.findViewById(R.id.band1_slider);
        band2Slider = equalizerView.findViewById(R.id.band2_slider);
        band3Slider = equalizerView.findViewById(R.id.band3_slider);
        band4Slider = equalizerView.findViewById(R.id.band4_slider);
        band5Slider = equalizerView.findViewById(R.id.band5_slider);

        band1Label = equalizerView.findViewById(R.id.band1_label);
        band2Label = equalizerView.findViewById(R.id.band2_label);
        band3Label = equalizerView.findViewById(R.id.band3_label);
        band4Label = equalizerView.findViewById(R.id.band4_label);
        band5Label = equalizerView.findViewById(R.id.band5_label);


        band1Slider.setOnSeekBarChangeListener(bandChangeListener);
        band2Slider.setOnSeekBarChangeListener(bandChangeListener);
        band3Slider.setOnSeekBarChangeListener(bandChangeListener);
        band4Slider.setOnSeekBarChangeListener(bandChangeListener);
        band5Slider.setOnSeekBarChangeListener(bandChangeListener);

        // Apply, undo and both premium views share controlClickListener, which picks the action
        // from the view id.
        applyButton.setOnClickListener(controlClickListener);
        undoButton.setOnClickListener(controlClickListener);
        premiumLink.setOnClickListener(controlClickListener);
        premiumPrompt.setOnClickListener(controlClickListener);
        view.findViewById(R.id.enhance_preview_button).setOnClickListener(controlClickListener);

        // The view model comes from getActivity()'s provider, so onEffectReady updates the instance that getActivity()
        // holds.
        BraveVelViewModel viewModel = new ViewModelProvider(getActivity()).get(BraveVelViewModel.class);
        // Kept in a field so onEffectReady can post the new mixed file; it is not set before
        // onCreateView runs.
        this.viewModel = viewModel;
        // Every new view starts on the idle child.
        stateFlipper.setDisplayedChild(stateIdle);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the preview player so audio does not keep playing after onPause().
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a change of premium status while paused takes effect when
        // the fragment returns; premium users get apply and undo, and others get the premium
        // prompt and link instead.
        if (VoiceOverUtils.isPremiumUser(getContext()) ){
            premiumPrompt.setVisibility(View.GONE);
            premiumLink.setVisibility(View.GONE);
            applyButton.setVisibility(View.VISIBLE);
            undoButton.setVisibility(View.VISIBLE);
        }
        else {
            premiumPrompt.setVisibility(View.VISIBLE);
            premiumLink.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.GONE);
            undoButton.setVisibility(View.GONE);
        }
    }
}
