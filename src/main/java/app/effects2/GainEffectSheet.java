/*
 * Shows a bottom sheet whose single slider stores its value in static PreviewState.maxTracks, and
 * whose buttons run FilterProcessor through WorkManager on the session's active file, with filter
 * id 3. A preview writes a fixed cache file and plays it. This happens only after the preview
 * button has set previewPlayed. An apply writes a timestamped cache file, makes it the session's
 * mixed file and posts it through the activity-scoped view model. Job results arrive through
 * LiveData observed on the view lifecycle. The player field holds the only playback, created in
 * startPlayback and released in stopPlayback.
 */
package app.effects2;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import recording.BraveVelViewModel;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.voiceover.PreviewState;
import app.voiceover.AudioSession;
import app.format.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class GainEffectSheet extends BottomSheetDialogFragment {

    private SeekBar gainBar;
    private TextView gainLabel;
    private ViewFlipper flipper;
    private MediaPlayer player;
    private BraveVelViewModel viewModel;
    /**
     * Set by the preview button and checked by startPlayback; once true it stays true for this
     * sheet instance.
     */
    private boolean previewPlayed;

    public GainEffectSheet() {
    }

    private final View.OnClickListener clickListener = view -> {
        onButtonClick(view);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.sheet_effect_gain, null);

        flipper = view.findViewById(R.id.viewflipper);
        gainLabel = view.findViewById(R.id.label_gain);
        gainBar = view.findViewById(R.id.seekbar_gain);

        gainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean b) {
                if (b) {
                    // Progress 0 is skipped, so the label and maxTracks keep their last value,
                    // e.g. sliding from 4 to 0 leaves "4" shown.
                    if (progress > 0) {
                        gainLabel.setText(String.format(Locale.US, "%d", progress));
                        PreviewState.maxTracks = progress;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Starts on child 0 each time the view is created.
        flipper.setDisplayedChild(0);
        view.findViewById(R.id.btn_previewboost).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_applyboost).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_stopplayback).setOnClickListener(clickListener);

        // Activity-scoped, so a value posted here reaches observers in other holders such as
        // EnhanceEffectSheet.
        viewModel = new ViewModelProvider(requireActivity()).get(BraveVelViewModel.class);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped and released whenever onPause() runs, so no player outlives this sheet.
        stopPlayback();
    }

    private void onButtonClick(View view) {
        switch (view.getId()) {
            // stopPlayback always resets the flipper to 0, so child 1 set by generateEffect is
            // replaced right after the job is enqueued.
            case R.id.btn_applyboost -> {
                generateEffect();
                stopPlayback();
            }
            case R.id.btn_previewboost -> {
                generatePreview();
                // Set after generatePreview returns, but the result arrives later through
                // LiveData, so the flag is already true when startPlayback checks it.
                previewPlayed = true;
            }
            case R.id.btn_stopplayback -> {
                stopPlayback();
            }
        }
    }

    private void startPlayback(final File file) {
        // Playback only starts once a preview has been requested
        if (!previewPlayed) {
            return;
        }
        // Acts as a toggle: a playing player is stopped and the method returns without a
        // completion listener; an idle one resumes; otherwise a new one is opened by file
        // descriptor, prepared synchronously and started.
        if (player != null && player.isPlaying()) {
            stopPlayback();
            return;
        } else if (player != null) {
            player.start();
        } else {
            player = new MediaPlayer();
            try {
                var inputStream = new FileInputStream(file);
                player.setDataSource(inputStream.getFD());
                player.prepare();
                player.start();
            } catch (IOException e) {
                // The failed player is released and nulled so the next call builds a new one; the
                // flipper is left as generatePreview set it.
                e.printStackTrace();
                player.release();
                player = null;
                return;
            }
        }

        player.setOnCompletionListener(mediaPlayer -> {
            onEffectFinished(mediaPlayer);
        });
    }

    private void onEffectFinished(MediaPlayer mediaPlayer) {
        stopPlayback();
    }

    /**
     * The flipper is reset before the null check, so the display returns to child 0 even when no
     * player exists.
     */
    private void stopPlayback() {
        flipper.setDisplayedChild(0);
        if (player == null) {
            return;
        }
        player.stop();
        player.release();
        player = null;
    }

    private void generatePreview() {

        if (getContext() == null) {
            return;
        }

        flipper.setDisplayedChild(2);

        var workManager = WorkManager.getInstance(getContext());

        var workConstraints = new Constraints.Builder().build();
        final var data = new Data.Builder();
        // Sent under key_filter_id; FilterProcessor reads it to pick its filter.
        final var workId = 3;

        // Select existing audio file to process
        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null )
            return;

        long mediaDuration = AppUtils.getMediaDuration(activeFile);

        // Fixed name, shared with EnhanceEffectSheet, so each preview overwrites the previous
        // output.
        final File previewFile = new File(
                getContext().getCacheDir()
                        + File.separator
                        + "enhancePreview.wav");

        // Supply the filter parameters to the worker here
        // Add the input path to be processed
        data.putString("key_output_path", previewFile.getAbsolutePath());
        data.putString("key_in put_path", activeFile.getAbsolutePath());

        // Identify the filter to be processed
        data.putInt("key_filter_id", workId);
        data.putBoolean("key_generate_preview", true);

        // Set the duration to be processed
        data.putInt("key_segment_start", 0);
        // The long duration is narrowed to int, so values above Integer.MAX_VALUE wrap.
        data.putInt("key_segment_end", (int) mediaDuration);

        var workRequest =
                new OneTimeWorkRequest.Builder(FilterProcessor.class)
                        .setInputData(data.build())
                        .setConstraints(workConstraints)
                        .build();
        workManager.enqueue(workRequest);

        LiveData<WorkInfo> workStatus = workManager.getWorkInfoByIdLiveData(workRequest.getId());

        workStatus.observe(
                getViewLifecycleOwner(),
                (Observer<WorkInfo>) workInfo ->
                        onPreviewReady(previewFile, workInfo)
        );
    }

    private void onPreviewReady(File previewFile, WorkInfo workInfo) {
        if (workInfo != null) {
            Data outputData = workInfo.getOutputData();
            // A missing key yields 0, so only an explicit -1 from the worker triggers playback.
            int status = outputData.getInt("key_worker_status", 0);
            if (status == -1) {
                startPlayback(previewFile);
                // Replaces the listener set in startPlayback; player is null here if previewPlayed
                // was false, opening failed, or the call toggled playback off.
                if (player != null) {
                    player.setOnCompletionListener(mediaPlayer -> {
                        onPreviewFinished(mediaPlayer);
                    });
                }
            }
        }
    }

    private void onPreviewFinished(MediaPlayer mplayer) {
        stopPlayback();
    }

    private void generateEffect() {

        if (getContext() == null) {
            return;
        }
        flipper.setDisplayedChild(1);
        var workManager = WorkManager.getInstance(getContext());
        var workConstraints = new Constraints.Builder().build();

        final var data = new Data.Builder();
        final var workId = 3;

        // Select existing audio file to process
        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null )
            return;

        long mediaDuration = AppUtils.getMediaDuration(activeFile);

        // The millisecond prefix gives each apply a separate file.
        final File tempFile = new File(
                getContext().getCacheDir()
                        + File.separator
                        + System.currentTimeMillis()
                        + "_effect_temp_.wav");

        // Supply the filter parameters to the worker here
        // Add the input path to be processed
        data.putString("key_output_path", tempFile.getAbsolutePath());
        data.putString("key_in put_path", activeFile.getAbsolutePath());

        // Identify the filter to be processed
        data.putInt("key_filter_id", workId);
        data.putBoolean("key_generate_preview", false);

        // Set the duration to be processed
        data.putInt("key_segment_start", 0);
        data.putInt("key_segment_end", (int) mediaDuration);

        var workRequest =
                new OneTimeWorkRequest.Builder(FilterProcessor.class)
                        .setInputData(data.build())
                        .setConstraints(workConstraints)
                        .build();
        workManager.enqueue(workRequest);

        LiveData<WorkInfo> workStatus = workManager.getWorkInfoByIdLiveData(workRequest.getId());

        workStatus.observe(
                getViewLifecycleOwner(),
                (Observer<WorkInfo>) workInfo ->
                        onEffectReady(tempFile, activeFile, workInfo)
        );
    }

    private void onEffectReady(File tempFile, File activeFile, WorkInfo workInfo) {
        if (workInfo != null) {
            Data outputData = workInfo.getOutputData();
            int status = outputData.getInt("key_worker_status", 0);
            if (status == -1) {
                dismiss();

                var session = AudioSession.getInstance();

                // Save the processed file, or keep the source if nothing was written
                if (tempFile.length() == 0) {
                    session.mixedFile = activeFile;
                } else {
                    session.mixedFile = tempFile;
                    AudioSession.deleteTempFile(activeFile);
                }
                flipper.setDisplayedChild(0);
                // postValue hands the new mixed file to every observer of the shared model,
                // asynchronously on the main thread.
                viewModel.position.postValue(AudioSession.getInstance().mixedFile);
            }
        }
    }

    /**
     * No arguments bundle is set; inputs come from PreviewState and AudioSession.
     */
    public static GainEffectSheet newInstance() {
        return new GainEffectSheet();
    }
}
