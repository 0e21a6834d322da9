/*
 * Runs FilterProcessor with filter id 3 on the session's active audio file, as a cached preview
 * played in place or as a full run whose output replaces AudioSession's mixed file. The seek bar
 * writes the chosen value into PreviewState.maxTracks, which this code does not pass in the work
 * input. Clicks go through clickListener to onClick, which enqueues a one-time WorkManager request
 * and observes its WorkInfo with the view lifecycle. onPreviewReady and onEffectReady act only on
 * a status of -1. The ViewFlipper shows child 1 while applying, 2 while previewing and 0
 * otherwise, and stopPlayback always returns it to 0.
 */
package app.effect.ui;

import recording.viewmodel.RecordingViewModel;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.lifecycle.ViewModelProvider;

import app.format.AppUtils;
import app.voiceover.PreviewState;
import app.voiceover.AudioSession;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Unlike EffectBottomSheet, this sheet needs no host interface and has no premium gate, so both
 * preview and apply are always available.
 */
public class EnhanceBottomSheet extends BottomSheetDialogFragment {
    private ViewFlipper viewFlipper;
    private TextView progressText;
    private SeekBar progressBar;
    private RecordingViewModel viewModel;

    private MediaPlayer mediaPlayer;

    /**
     * Set after the first preview click and never cleared in this class, so every later preview
     * result may start playback.
     */
    private boolean playRequested;

    public EnhanceBottomSheet() {
        // Required empty public constructor
    }

    public static EnhanceBottomSheet newInstance() {
        return new EnhanceBottomSheet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_enhance_bottom_sheet, null);

        viewFlipper = view.findViewById(R.id.viewFlipper);
        progressText = view.findViewById(R.id.progress_text);
        progressBar = view.findViewById(R.id.progress_bar);

        progressBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags above zero are stored; moving to 0 keeps the last value,
                        // for example 6, in the text and in maxTracks.
                        if (fromUser && progress > 0) {
                            progressText.setText(String.format(Locale.US, "%d", progress));
                            PreviewState.maxTracks = progress;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
        );

        viewFlipper.setDisplayedChild(0);

        view.findViewById(R.id.btn_preview).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_start).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_preview_stop).setOnClickListener(clickListener);

        // Activity-scoped, so the file posted in onEffectReady reaches observers outside this
        // sheet.
        viewModel = new ViewModelProvider(requireActivity()).get(RecordingViewModel.class);

        return view;
    }

    private void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_start) {
            // Stops any preview first, so the preview player is released before the full run
            // begins.
            stopPlayback();
            startEffect();
        } else if (id == R.id.btn_preview_stop) {
            stopPlayback();
        } else if (id == R.id.btn_preview) {
            generatePreview();
            // Set after the request is enqueued; the status callback that reads it runs later
            // through the LiveData observer.
            playRequested = true;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EnhanceBottomSheet.this.onClick(v);
        }
    };

    private void onPreviewPlaybackComplete(MediaPlayer mp) {
        stopPlayback();
    }

    /**
     * A null WorkInfo is skipped; status values other than -1, including the 0 default when none
     * is set, are ignored.
     */
    private void onPreviewReady(File outputFile, WorkInfo r) {
        if (r == null) return;

        androidx.work.Data data = r.getOutputData();

        int w = data.getInt("key_worker_status", 0);
        if (w == -1) {
            playPreview(outputFile);
            if (mediaPlayer != null) {
                // Replaces the completion listener that playPreview sets; both end in
                // stopPlayback.
                mediaPlayer.setOnCompletionListener(mp -> onPreviewPlaybackComplete(mp));
            }
        }
    }

    private void generatePreview() {
        if (getContext() == null) return;

        // Switched before the null-file check, so with no active file the method returns with
        // child 2 still showing.
        viewFlipper.setDisplayedChild(2);

        WorkManager manager = WorkManager.getInstance(getContext());
        // An empty builder gives no constraints, so the work can run at once.
        Constraints networkConstraints = new Constraints.Builder().build();
        androidx.work.Data.Builder inputData = new androidx.work.Data.Builder();

        File file = AudioSession.getActiveFile();
        if (file == null) return;

        long totalDuration = AppUtils.getMediaDuration(file);

        int filterId = 3;

        // Same fixed cache path as EffectBottomSheet, so either sheet's preview overwrites the
        // other's.
        File outFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview" + ".wav");

        inputData.putString("key_output_path", outFile.getAbsolutePath());
        // FilterProcessor reads these key strings; keep them exactly, including the space in this
        // one.
        inputData.putString("key_in put_path", file.getAbsolutePath());
        inputData.putInt("key_filter_id", filterId);
        inputData.putBoolean("key_generate_preview", true);

        inputData.putInt("key_segment_start", 0);
        // The long duration is narrowed to int; values above Integer.MAX_VALUE would wrap.
        inputData.putInt("key_segment_end", (int) totalDuration);

        WorkRequest effectRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(inputData.build())
                .setConstraints(networkConstraints).build();

        manager.enqueue(effectRequest);

        manager.getWorkInfoByIdLiveData(effectRequest.getId())
                .observe(getViewLifecycleOwner(), r -> onPreviewReady(outFile, r));
    }

    /**
     * Called on each WorkInfo update; the sheet is dismissed and the session changes only on
     * status -1.
     */
    private void onEffectReady(File outputFile, File inputFile, WorkInfo r) {
        if (r == null) return;
        androidx.work.Data data = r.getOutputData();

        int w = data.getInt("key_worker_status", 0);
        if (w == -1) {
            dismiss();

            // A zero length, which is also what a missing file reports, keeps the input as the
            // mixed file; otherwise the output replaces it and the input is deleted.
            if (outputFile.length() == 0) {
                AudioSession.getInstance().mixedFile = inputFile;
            } else {
                AudioSession.getInstance().mixedFile = outputFile;
                AudioSession.deleteTempFile(inputFile);
            }

            viewFlipper.setDisplayedChild(0);

            viewModel.selectedFile.postValue(AudioSession.getInstance().mixedFile);
        }
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        stopPlayback();
    }

    /**
     * Same request as generatePreview except for a millisecond-prefixed output name and
     * key_generate_preview false.
     */
    private void startEffect() {
        if (getContext() == null) return;

        viewFlipper.setDisplayedChild(1);

        WorkManager manager = WorkManager.getInstance(getContext());
        Constraints networkConstraints = new Constraints.Builder().build();
        androidx.work.Data.Builder inputData = new androidx.work.Data.Builder();

        File file = AudioSession.getActiveFile();
        if (file == null) return;

        long totalDuration = AppUtils.getMediaDuration(file);

        int filterId = 3;

        // The millisecond prefix keeps the outputs of separate runs from sharing a name.
        File outFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_" + ".wav");

        inputData.putString("key_output_path", outFile.getAbsolutePath());
        inputData.putString("key_in put_path", file.getAbsolutePath());
        inputData.putInt("key_filter_id", filterId);
        inputData.putBoolean("key_generate_preview", false);

        inputData.putInt("key_segment_start", 0);
        inputData.putInt("key_segment_end", (int) totalDuration);

        WorkRequest effectRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(inputData.build())
                .setConstraints(networkConstraints).build();

        manager.enqueue(effectRequest);

        manager.getWorkInfoByIdLiveData(effectRequest.getId())
                .observe(getViewLifecycleOwner(), r -> onEffectReady(outFile, file, r));
    }

    /**
     * Acts as a toggle: a playing player is stopped, a paused one resumes, and with none a new one
     * is loaded.
     */
    private void playPreview(File inputFile) {
        // Prevents playback until the user has asked for a preview at least once.
        if (!playRequested) return;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            mediaPlayer = new MediaPlayer();
            try {
                FileInputStream inputStream = new FileInputStream(inputFile);
                mediaPlayer.setDataSource(inputStream.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                // On a load failure the player is released and cleared so the next call starts
                // fresh; the flipper is left as it is.
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
        }
        mediaPlayer.setOnCompletionListener(mp -> EnhanceBottomSheet.this.onPlaybackComplete(mp));
    }

    private void stopPlayback() {
        // Resets to child 0 even when there is no player, so this also returns the view from a
        // progress child.
        viewFlipper.setDisplayedChild(0);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Releases the player whenever the sheet pauses, so audio does not keep playing behind other
     * screens.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }
}
