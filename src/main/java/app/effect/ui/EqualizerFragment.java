/*
 * Shows a bottom sheet with five equalizer presets and a second bottom-sheet dialog with five
 * draggable bands. Both write dB levels into the shared static array PreviewState.bandLevels. Five
 * disabled meters in the main sheet mirror those levels, each shown at level + 42. The Preview and
 * OK buttons in either sheet send the active AudioSession file to a FilterProcessor WorkManager
 * job with filter id 1. Preview renders into a fixed cache file and plays it through one
 * MediaPlayer; OK renders into a timestamped file that, on status -1, becomes AudioSession's
 * mixedFile and is posted to the activity-scoped RecordingViewModel. onCreateView builds both
 * sheets and must run before any handler.
 */
package app.effect.ui;

import recording.viewmodel.RecordingViewModel;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;

import com.RK.voiceover.R;
import com.RK.voiceover.widget.VerticalSeekBar;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.voiceover.PreviewState;
import app.voiceover.AudioSession;
import app.format.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Bottom sheet with five preset buttons plus a custom five-band dialog. Band levels live in
 * PreviewState.bandLevels as dB, and FilterProcessor runs with filter id 1 to render a preview
 * or the final effect.
 */
public class EqualizerFragment extends BottomSheetDialogFragment {

    /**
     * Each preset holds five dB values, one per band index, which applyBands copies into
     * PreviewState.bandLevels. All values lie inside the -42 to 38 dB range the meters can show.
     */
    private int[] presetBassBoost = new int[]{6, 10, 6, 0, 0};
    private int[] presetTrebleBoost = new int[]{0, 0, 6, 10, 6};
    private int[] presetBassCut = new int[]{-6, -10, -6, 0, 0};
    private int[] presetTrebleCut = new int[]{0, 0, -10, -10, -5};
    private int[] presetFlat = new int[]{0, 0, 0, 0, 0};
    /**
     * Null whenever nothing is loaded. playPreview creates the player and stopPlayback releases
     * and nulls it, so at most one player exists at a time.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Second sheet holding the five draggable bands. It is built in onCreateView and shown from
     * the equalizer preset tile.
     */
    private BottomSheetDialog equalizerDialog;
    /**
     * Snapshot of PreviewState.bandLevels, copied when either OK button is pressed.
     */
    private int[] customBands = new int[5];

    private Button buttonBassCut;
    private Button buttonBassBoost;
    private Button buttonTrebleCut;
    private Button buttonTrebleBoost;
    private Button buttonFlat;
    private VerticalSeekBar dialogBand1;
    private VerticalSeekBar dialogBand2;
    private VerticalSeekBar dialogBand3;
    private VerticalSeekBar dialogBand4;
    private VerticalSeekBar dialogBand5;
    private TextView dialogBandLabel1;
    private TextView dialogBandLabel2;
    private TextView dialogBandLabel3;
    private TextView dialogBandLabel4;
    private TextView dialogBandLabel5;
    private ConstraintLayout equalizerButton;
    private ViewFlipper viewFlipper;
    /**
     * Display-only meters, disabled in onCreateView, that mirror each band level as progress = dB
     * + 42.
     */
    private VerticalSeekBar bandMeter1;
    private VerticalSeekBar bandMeter2;
    private VerticalSeekBar bandMeter3;
    private VerticalSeekBar bandMeter4;
    private VerticalSeekBar bandMeter5;

    private RecordingViewModel viewModel;

    private final View.OnClickListener clickListener = v -> onDialogClick(v);

    /**
     * Each click first stops playback and resets all five preset buttons to unselected at 14 dp.
     * The chosen preset is then selected, set to 17 dp and applied. Unit 1 in setTextSize is
     * TypedValue.COMPLEX_UNIT_DIP.
     */
    private final View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPlayback();
            resetPresetButtons();
            switch (v.getId()) {
                case R.id.flat:
                    EqualizerFragment.this.buttonFlat.setTextSize(1, 17.0f);
                    v.setSelected(true);
                    EqualizerFragment.this.applyBands(EqualizerFragment.this.presetFlat);
                    return;

                case R.id.bass_cut:
                    EqualizerFragment.this.buttonBassCut.setTextSize(1, 17.0f);
                    v.setSelected(true);
                    EqualizerFragment.this.applyBands(EqualizerFragment.this.presetBassCut);
                    return;

                // Opening the custom dialog leaves no preset highlighted, because
                // resetPresetButtons has already run and nothing is selected in this case.
                case R.id.equalizer:
                    equalizerDialog.show();
                    return;

                case R.id.treble_cut:
                    EqualizerFragment.this.buttonTrebleCut.setTextSize(1, 17.0f);
                    v.setSelected(true);
                    EqualizerFragment.this.applyBands(EqualizerFragment.this.presetTrebleCut);
                    return;

                case R.id.treble_boost:
                    EqualizerFragment.this.buttonTrebleBoost.setTextSize(1, 17.0f);
                    v.setSelected(true);
                    EqualizerFragment.this.applyBands(EqualizerFragment.this.presetTrebleBoost);
                    return;

                case R.id.bass_boost:
                    v.setSelected(true);
                    EqualizerFragment.this.buttonBassBoost.setTextSize(1, 17.0f);
                    EqualizerFragment.this.applyBands(EqualizerFragment.this.presetBassBoost);
                    return;

                default:
                    return;
            }
        }
    };

    // Seek bar progress is the band level in dB offset by 42.
    private final SeekBar.OnSeekBarChangeListener bandChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // By the listener signature, seekBar holds the int progress and progress holds the
        // from-user flag, so only user drags update the levels.
        @Override
        public void onProgressChanged(SeekBar bar, int seekBar, boolean progress) {
            if (progress) {
                // Values above 80 become 79 (80 itself stays 80), and negatives become 0, so
                // levels fall between -42 and 38 dB. For example, progress 50 stores 50 - 42 = 8
                // and the label reads "8 dB".
                if (seekBar > 80) {
                    seekBar = 79;
                }
                int progress2 = seekBar < 0 ? 0 : seekBar;
                switch (bar.getId()) {
                    case R.id.band1:
                        // The dialog band writes its level into the shared array and moves the
                        // matching main-sheet meter to the same progress, keeping both sheets in
                        // step.
                        PreviewState.bandLevels[0] = progress2 - 42;
                        bandMeter1.setProgress(progress2);
                        dialogBandLabel1.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[0]));
                        return;

                    case R.id.band2:
                        PreviewState.bandLevels[1] = progress2 - 42;
                        bandMeter2.setProgress(progress2);
                        dialogBandLabel2.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[1]));
                        return;

                    case R.id.band3:
                        PreviewState.bandLevels[2] = progress2 - 42;
                        bandMeter3.setProgress(progress2);
                        dialogBandLabel3.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[2]));
                        return;

                    case R.id.band4:
                        PreviewState.bandLevels[3] = progress2 - 42;
                        bandMeter4.setProgress(progress2);
                        dialogBandLabel4.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[3]));
                        return;

                    case R.id.band5:
                        PreviewState.bandLevels[4] = progress2 - 42;
                        bandMeter5.setProgress(progress2);
                        dialogBandLabel5.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[4]));
                        return;

                    default:
                        return;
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
     * Copies the first five values of newBands into PreviewState.bandLevels in place, so every
     * holder of that array sees the change, then moves each meter to level + 42. For the bass
     * boost preset {6, 10, 6, 0, 0}, the meters read 48, 52, 48, 42, 42. The dialog's bands and
     * labels are left unchanged.
     */
    private void applyBands(int[] newBands) {
        int[] levels = PreviewState.bandLevels;
        levels[0] = newBands[0];
        levels[1] = newBands[1];
        levels[2] = newBands[2];
        levels[3] = newBands[3];
        levels[4] = newBands[4];
        bandMeter1.setProgress(levels[0] + 42);
        bandMeter2.setProgress(PreviewState.bandLevels[1] + 42);
        bandMeter3.setProgress(PreviewState.bandLevels[2] + 42);
        bandMeter4.setProgress(PreviewState.bandLevels[3] + 42);
        bandMeter5.setProgress(PreviewState.bandLevels[4] + 42);
    }

    /**
     * Queues a preview render of the whole active file with the current band levels. Unlike
     * startEffectProcessing, it does not change the flipper until playPreview shows child 2.
     */
    private void generatePreview() {
        if (getContext() == null) {
            return;
        }

        WorkManager workManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();

        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null) {
            return;
        }
        // Every preview writes the same cache file name, so a new preview overwrites the last one.
        File previewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");
        long mediaDuration = AppUtils.getMediaDuration(activeFile);
        builder.putString("key_output_path", previewFile.getAbsolutePath());
        builder.putString("key_in put_path", activeFile.getAbsolutePath());
        builder.putInt("key_filter_id", 1);
        builder.putBoolean("key_generate_preview", true);
        builder.putInt("key_segment_start", 0);
        // The segment runs from 0 to the duration AppUtils reports, cast to int.
        builder.putInt("key_segment_end", (int) mediaDuration);

        WorkRequest workRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(workRequest);
        // Tied to the view lifecycle, so updates stop once the view is destroyed. The observer
        // runs on each state change of the job.
        workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onPreviewReady(previewFile, workInfo));
    }

    private void onPreviewComplete(MediaPlayer player) {
        stopPlayback();
    }

    /**
     * Only a key_worker_status of -1 starts playback; before outputs exist, the default 0 is read.
     * The completion listener set here replaces the one playPreview set, so a finished preview
     * goes through onPreviewComplete, which releases the player without changing the flipper.
     */
    private void onPreviewReady(File previewFile, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            playPreview(previewFile);
            MediaPlayer player = mediaPlayer;
            if (player != null) {
                player.setOnCompletionListener(mp -> onPreviewComplete(mp));
            }
        }
    }

    /**
     * Any of these buttons first closes the custom dialog if it is showing. OK copies the five
     * current levels into customBands, queues the final render and stops preview playback. Preview
     * queues a new preview render. Ids ending in 1 are in the dialog and ids ending in 2 are in
     * the main sheet.
     */
    private void onDialogClick(View view) {
        Dialog dialog = equalizerDialog;
        if (dialog != null && dialog.isShowing()) {
            equalizerDialog.dismiss();
        }

        switch (view.getId()) {
            case R.id.ok1:
            case R.id.ok2:
                System.arraycopy(PreviewState.bandLevels, 0, customBands, 0, customBands.length);
                startEffectProcessing();
                stopPlayback();
                return;

            case R.id.preview1:
            case R.id.preview2:
                generatePreview();
                return;

            default:
                return;
        }
    }

    /**
     * Stops playback and returns the flipper to child 0 while keeping the sheet open.
     */
    private void onCloseClick(View view) {
        stopPlayback();
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * Here tempFile is the render output and targetFile is the input it came from, matching the
     * call in startEffectProcessing. On status -1 the sheet is dismissed, mixedFile is chosen, and
     * the choice is posted with postValue, which may be called off the main thread.
     */
    private void onEffectReady(File tempFile, File targetFile, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            dismiss();

            // An empty output keeps the input file.
            if (tempFile.length() == 0) {
                AudioSession.getInstance().mixedFile = targetFile;
            } else {
                AudioSession.getInstance().mixedFile = tempFile;
                // Once a non-empty output replaces the input as mixedFile, the input is handed to
                // AudioSession.deleteTempFile.
                AudioSession.deleteTempFile(targetFile);
            }

            viewModel.selectedFile.postValue(AudioSession.getInstance().mixedFile);
            viewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Resets the flipper itself, because this class's stopPlayback leaves the flipper as it is.
     */
    private void onPlaybackComplete(MediaPlayer player) {
        viewFlipper.setDisplayedChild(0);
        stopPlayback();
    }

    public static EqualizerFragment newInstance() {
        return new EqualizerFragment();
    }

    /**
     * Returns all five preset buttons to unselected at 14 dp. It runs before each new choice, so
     * at most one preset looks active.
     */
    private void resetPresetButtons() {
        buttonTrebleBoost.setSelected(false);
        buttonTrebleBoost.setTextSize(1, 14.0f);
        buttonTrebleCut.setSelected(false);
        buttonTrebleCut.setTextSize(1, 14.0f);
        buttonBassBoost.setSelected(false);
        buttonBassBoost.setTextSize(1, 14.0f);
        buttonBassCut.setSelected(false);
        buttonBassCut.setTextSize(1, 14.0f);
        buttonFlat.setSelected(false);
        buttonFlat.setTextSize(1, 14.0f);
    }

    /**
     * Renders the final effect over the whole active file with the current band levels. The
     * flipper shows child 1 while the job runs.
     */
    private void startEffectProcessing() {
        if (getContext() == null) {
            return;
        }

        viewFlipper.setDisplayedChild(1);

        WorkManager workManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();

        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null) {
            return;
        }

        long mediaDuration = AppUtils.getMediaDuration(activeFile);
        // The millisecond timestamp prefix keeps each render's output name apart from earlier
        // renders and from the fixed preview file.
        File targetFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        builder.putString("key_output_path", targetFile.getAbsolutePath());
        builder.putString("key_in put_path", activeFile.getAbsolutePath());
        builder.putInt("key_filter_id", 1);
        builder.putBoolean("key_generate_preview", false);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int) mediaDuration);

        WorkRequest workRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(workRequest);
        // Argument order matters: the output file becomes onEffectReady's tempFile and the active
        // input becomes its targetFile.
        workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onEffectReady(targetFile, activeFile, workInfo));
    }

    /**
     * Works as a toggle: if a player is already playing, the call only stops it. Otherwise an
     * existing idle player is started again as it is, or a new player is loaded from previewFile.
     * If loading throws IOException, the new player is released and nulled while the flipper stays
     * on child 2.
     */
    private void playPreview(File previewFile) {
        viewFlipper.setDisplayedChild(2);
        MediaPlayer player = mediaPlayer;
        if (player != null && player.isPlaying()) {
            stopPlayback();
            return;
        }

        if (mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            mediaPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(previewFile);
                mediaPlayer.setDataSource(fis.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
        }
        mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(mp));
    }

    /**
     * Returns at once when no player exists; otherwise it stops, releases and nulls the player. It
     * does not touch the flipper, so callers that need child 0 set it themselves.
     */
    private void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the activity's inflater and no parent.
        View root = requireActivity().getLayoutInflater().inflate(R.layout.dialog_effect_equalizer, null);

        buttonBassCut = (Button) root.findViewById(R.id.bass_cut);
        buttonBassBoost = (Button) root.findViewById(R.id.bass_boost);
        buttonTrebleCut = (Button) root.findViewById(R.id.treble_cut);
        buttonTrebleBoost = (Button) root.findViewById(R.id.treble_boost);
        buttonFlat = (Button) root.findViewById(R.id.flat);
        equalizerButton = (ConstraintLayout) root.findViewById(R.id.equalizer);

        buttonBassBoost.setOnClickListener(presetClickListener);
        buttonBassCut.setOnClickListener(presetClickListener);
        buttonTrebleBoost.setOnClickListener(presetClickListener);
        buttonTrebleCut.setOnClickListener(presetClickListener);
        buttonFlat.setOnClickListener(presetClickListener);
        equalizerButton.setOnClickListener(presetClickListener);

        viewFlipper = (ViewFlipper) root.findViewById(R.id.viewflipper);

        bandMeter1 = (VerticalSeekBar) root.findViewById(R.id.meter1);
        bandMeter2 = (VerticalSeekBar) root.findViewById(R.id.meter2);
        bandMeter3 = (VerticalSeekBar) root.findViewById(R.id.meter3);
        bandMeter4 = (VerticalSeekBar) root.findViewById(R.id.meter4);
        bandMeter5 = (VerticalSeekBar) root.findViewById(R.id.meter5);

        // Disabling the meters blocks touch input on them, so band levels change through the
        // presets or the dialog bands.
        bandMeter1.setEnabled(false);
        bandMeter2.setEnabled(false);
        bandMeter3.setEnabled(false);
        bandMeter4.setEnabled(false);
        bandMeter5.setEnabled(false);

        root.findViewById(R.id.close).setOnClickListener(v -> onCloseClick(v));

        // The custom dialog is rebuilt on each view creation from the passed inflater. Its OK and
        // preview buttons share clickListener with the main sheet's ok2 and preview2.
        equalizerDialog = new BottomSheetDialog(getActivity());
        View dialogRoot = inflater.inflate(R.layout.dialog_effect_equalizer_bottom, null);
        equalizerDialog.setContentView(dialogRoot);

        dialogRoot.findViewById(R.id.ok1).setOnClickListener(clickListener);
        dialogRoot.findViewById(R.id.preview1).setOnClickListener(clickListener);

        dialogBand1 = (VerticalSeekBar) dialogRoot.findViewById(R.id.band1);
        dialogBand2 = (VerticalSeekBar) dialogRoot.findViewById(R.id.band2);
        dialogBand3 = (VerticalSeekBar) dialogRoot.findViewById(R.id.band3);
        dialogBand4 = (VerticalSeekBar) dialogRoot.findViewById(R.id.band4);
        dialogBand5 = (VerticalSeekBar) dialogRoot.findViewById(R.id.band5);

        dialogBandLabel1 = (TextView) dialogRoot.findViewById(R.id.band1_label);
        dialogBandLabel2 = (TextView) dialogRoot.findViewById(R.id.band2_label);
        dialogBandLabel3 = (TextView) dialogRoot.findViewById(R.id.band3_label);
        dialogBandLabel4 = (TextView) dialogRoot.findViewById(R.id.band4_label);
        dialogBandLabel5 = (TextView) dialogRoot.findViewById(R.id.band5_label);

        // All five dialog bands share one listener, which tells them apart by view id.
        dialogBand1.setOnSeekBarChangeListener(bandChangeListener);
        dialogBand2.setOnSeekBarChangeListener(bandChangeListener);
        dialogBand3.setOnSeekBarChangeListener(bandChangeListener);
        dialogBand4.setOnSeekBarChangeListener(bandChangeListener);
        dialogBand5.setOnSeekBarChangeListener(bandChangeListener);

        root.findViewById(R.id.ok2).setOnClickListener(clickListener);
        root.findViewById(R.id.preview2).setOnClickListener(clickListener);

        // Scoped to the activity, so the activity and anything else that asks its
        // ViewModelProvider get the same instance.
        viewModel = new ViewModelProvider(getActivity()).get(RecordingViewModel.class);
        // Starts on child 0, so neither the processing view nor the preview view shows at first.
        viewFlipper.setDisplayedChild(0);

        return root;
    }

    @Override
    public void onPause() {
        // Releases any player whenever onPause runs.
        super.onPause();
        stopPlayback();
    }
}
