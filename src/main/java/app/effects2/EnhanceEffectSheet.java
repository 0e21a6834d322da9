/*
 * Shows a bottom sheet whose three sliders write scaled values into static PreviewState fields,
 * and whose buttons run FilterProcessor through WorkManager on the session's active file. A
 * preview run writes a fixed cache file and plays it in a MediaPlayer. An apply run writes a
 * timestamped cache file, makes it the session's mixed file and posts that file through the
 * activity-scoped view model. Job results arrive through LiveData observed on the view lifecycle.
 * The player field is the only playback state: startPlayback creates it lazily and stopPlayback
 * releases it.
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

public class EnhanceEffectSheet extends BottomSheetDialogFragment {

    private TextView ratioLabel, depthLabel, rateLabel;
    private ViewFlipper flipper;
    /**
     * Null whenever nothing is loaded; stopPlayback restores null after releasing, and
     * startPlayback checks it to decide between toggle, resume and create.
     */
    private MediaPlayer player;
    private BraveVelViewModel viewModel;

    public EnhanceEffectSheet() {
    }

    /**
     * Field initializers run before onCreateView, so this listener exists when the three buttons
     * are wired to it.
     */
    private final View.OnClickListener clickListener = view -> {
        onButtonClick(view);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so root layout params from the XML are not applied; the
        // sheet's dialog hosts the returned view.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.sheet_effect_compressor, null);

        SeekBar ratio = view.findViewById(R.id.seekbar_ratio);
        SeekBar depth = view.findViewById(R.id.seekbar_depth);
        SeekBar rate = view.findViewById(R.id.seekbar_rate);
        ratioLabel = view.findViewById(R.id.label_ratio);
        depthLabel = view.findViewById(R.id.label_depth);
        rateLabel = view.findViewById(R.id.label_rate);
        flipper = view.findViewById(R.id.viewflipper);

        // seekListener is declared further down but is a field initializer, so it is already
        // non-null here.
        ratio.setOnSeekBarChangeListener(seekListener);
        depth.setOnSeekBarChangeListener(seekListener);
        rate.setOnSeekBarChangeListener(seekListener);

        view.findViewById(R.id.btn_apply).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_preview).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_stopplayback).setOnClickListener(clickListener);

        // The model is scoped to requireActivity() rather than to this sheet, so every holder of that owner
        // shares one instance.
        viewModel = new ViewModelProvider(requireActivity()).get(BraveVelViewModel.class);
        // Bound to the view lifecycle, so the observer stops when the view is destroyed; values
        // posted by onEffectReady are delivered here.
        viewModel.position.observe(getViewLifecycleOwner(), file -> {
            onSourceChanged(file);
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped and released whenever onPause() runs, so no player outlives this sheet.
        stopPlayback();
    }

    private void onSourceChanged(File file) {

    }

    private void onButtonClick(View view) {
        switch (view.getId()) {
            // stopPlayback runs right after the job is enqueued, and it changes the flipper only
            // when a player exists.
            case R.id.btn_apply -> {
                generateEffect();
                stopPlayback();
            }
            case R.id.btn_preview -> {
                generatePreview();
            }
            case R.id.btn_stopplayback -> {
                stopPlayback();
            }
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update state; programmatic progress changes leave the labels and
            // PreviewState untouched.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.seekbar_ratio -> {
                        // Progress is divided by ten, e.g. progress 25 gives 2.5 and the label
                        // shows "2.5".
                        float ratio = (float) progress / 10;
                        ratioLabel.setText(String.format(Locale.US, "%s", Float.toString(ratio)));
                        // The PreviewState fields are static, so the value persists beyond this
                        // sheet and into new instances.
                        PreviewState.gainOffset = ratio;
                    }
                    case R.id.seekbar_depth -> {
                        // Progress is offset by 125 and divided by 1000, e.g. progress 0 gives
                        // 0.125 and progress 875 gives 1.0.
                        float depth = ((float) progress + 125) / 1000;
                        depthLabel.setText(String.format(Locale.US, "%s", Float.toString(depth)));
                        PreviewState.smoothing = depth;
                    }
                    case R.id.seekbar_rate -> {
                        // Progress is offset by 60, e.g. progress 40 gives 100.0, shown as "100.0"
                        // by Float.toString.
                        float rate = progress + 60;
                        rateLabel.setText(String.format(Locale.US, "%s", Float.toString(rate)));
                        PreviewState.maxDuration = rate;
                    }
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
     * Acts as a toggle: a playing player is stopped and the method returns without setting a
     * completion listener; an idle player is resumed; otherwise a new one is opened from the file
     * descriptor, prepared synchronously and started.
     */
    private void startPlayback(final File file) {
        flipper.setDisplayedChild(2);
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
                e.printStackTrace();
                player.release();
                player = null;
                flipper.setDisplayedChild(0);
                return;
            }
        }

        // When playback ends, stopPlayback releases the player and resets the flipper;
        // onPreviewReady replaces this listener for preview runs.
        player.setOnCompletionListener(mediaPlayer -> {
            onEffectFinished(mediaPlayer);
        });
    }

    private void onEffectFinished(MediaPlayer mediaPlayer) {
        stopPlayback();
    }

    /**
     * A second call returns early because player is already null, so onPause after a finished
     * playback does nothing.
     */
    private void stopPlayback() {
        if (player == null) {
            return;
        }
        player.stop();
        player.release();
        player = null;
        flipper.setDisplayedChild(0);
    }

    private void generatePreview() {
        // Without a context the fragment is detached, so no job is enqueued.
        if (getContext() == null) {
            return;
        }

        flipper.setDisplayedChild(2);

        var workManager = WorkManager.getInstance(getContext());

        // No constraints are set, so WorkManager may start the job at once.
        var workConstraints = new Constraints.Builder().build();
        final var data = new Data.Builder();
        final var workId = 0;

        // Select existing audio file to process
        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null )
            return;

        long mediaDuration = AppUtils.getMediaDuration(activeFile);

        // The name is fixed, so each preview overwrites the previous output; GainEffectSheet
        // writes the same path.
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
        // The long duration is narrowed to int, so a value above Integer.MAX_VALUE would wrap.
        data.putInt("key_segment_end", (int) mediaDuration);

        var workRequest =
                new OneTimeWorkRequest.Builder(FilterProcessor.class)
                        .setInputData(data.build())
                        .setConstraints(workConstraints)
                        .build();
        workManager.enqueue(workRequest);

        // The status stream is keyed by this request's id, so each preview tap gets its own
        // observer.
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
            // A missing key yields 0, so only an explicit -1 from the worker starts playback;
            // updates with other values are ignored.
            int status = outputData.getInt("key_worker_status", 0);
            if (status == -1) {
                startPlayback(previewFile);
                // Replaces the listener set in startPlayback; both end in stopPlayback. player is
                // null here if opening failed or if the call toggled playback off.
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

        // The flipper shows child 1 while the apply job runs, and onEffectReady resets it to 0.
        flipper.setDisplayedChild(1);

        var workManager = WorkManager.getInstance(getContext());
        var workConstraints = new Constraints.Builder().build();

        final var data = new Data.Builder();
        final var workId = 0;

        // Select existing audio file to process
        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null )
            return;

        // The millisecond prefix gives each apply its own file, so an earlier result is not
        // overwritten.
        final File tempFile = new File(
                getContext().getCacheDir()
                + File.separator
                + System.currentTimeMillis()
                + "_effect_temp_.wav");

        long mediaDuration = AppUtils.getMediaDuration(activeFile);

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
                // The view is still usable in this callback, so the flipper reset below works
                // after dismiss().
                dismiss();

                var session = AudioSession.getInstance();

                // Save the processed file, or keep the source if nothing was written
                if (tempFile.length() == 0) {
                    session.mixedFile = activeFile;
                } else {
                    session.mixedFile = tempFile;
                    // File.length() returns 0 for a missing file as well as an empty one, so the
                    // source is deleted only when the worker wrote bytes.
                    AudioSession.deleteTempFile(activeFile);
                }
                // postValue delivers on the main thread later, to every observer of the
                // activity-scoped model.
                viewModel.position.postValue(AudioSession.getInstance().mixedFile);
                flipper.setDisplayedChild(0);
            }
        }
    }

    /**
     * No arguments bundle is set; the sheet reads its inputs from PreviewState and AudioSession.
     */
    public static EnhanceEffectSheet newInstance() {
        return new EnhanceEffectSheet();
    }
}
