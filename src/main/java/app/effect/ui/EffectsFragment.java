/*
 * Shows a bottom sheet whose three sliders write speed, pitch and volume values into static
 * PreviewState fields, then sends the active AudioSession file to a FilterProcessor WorkManager
 * job with filter id 0. The preview path renders into a fixed cache file and plays it through a
 * single MediaPlayer. The enhance path renders into a timestamped cache file; when the job reports
 * status -1, that file becomes AudioSession's mixedFile and is posted to the activity-scoped
 * RecordingViewModel. A ViewFlipper shows child 0 after a stop or finish, child 1 while the final
 * effect renders, and child 2 while a preview renders or plays. onCreateView must run first,
 * because every handler uses the views and view model it binds.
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
import androidx.work.Data;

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

/**
 * Bottom sheet with speed, pitch and volume sliders. Their values go into PreviewState, and
 * FilterProcessor runs with filter id 0 for a preview or the final effect.
 */
public class EffectsFragment extends BottomSheetDialogFragment {

    /**
     * Activity-scoped and set in onCreateView; it receives the finished file through selectedFile.
     */
    private RecordingViewModel viewModel;
    private ViewFlipper viewFlipper;
    private TextView speedLabel;
    private TextView pitchLabel;
    private TextView volumeLabel;
    /**
     * Null whenever nothing is loaded. playPreview creates the player and stopPlayback releases it
     * and sets it back to null, so at most one player exists at a time.
     */
    private MediaPlayer mediaPlayer;

    private final View.OnClickListener onClickListener = v -> onButtonClick(v);

    /**
     * One listener serves all three sliders and tells them apart by view id. Only user drags
     * change state, so setProgress calls made from code leave PreviewState as it is.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.speed_seekbar: {
                        // Adds 125 to the progress and divides by 1000. For example, progress 875
                        // gives (875 + 125) / 1000 = 1.0, and progress 0 gives 0.125.
                        float value = (progress + 125.0f) / 1000.0f;
                        speedLabel.setText(String.format(Locale.US, "%s", Float.toString(value)));
                        PreviewState.smoothing = value;
                        return;
                    }

                    case R.id.pitch_seekbar: {
                        // Shifts progress by 60, so progress 0 shows 60.0 and progress 40 shows
                        // 100.0.
                        float value = progress + 60;
                        pitchLabel.setText(String.format(Locale.US, "%s", Float.toString(value)));
                        PreviewState.maxDuration = value;
                        return;
                    }

                    case R.id.volume_seekbar: {
                        // Converts progress to tenths, so progress 25 becomes 2.5.
                        float value = progress / 10.0f;
                        volumeLabel.setText(String.format(Locale.US, "%s", Float.toString(value)));
                        PreviewState.gainOffset = value;
                        return;
                    }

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
     * Renders a preview of the whole active file with the current slider values. The result
     * arrives asynchronously in onPreviewReady.
     */
    private void startPreview() {
        if (getContext() == null) {
            return;
        }
        viewFlipper.setDisplayedChild(2);

        WorkManager workManager = WorkManager.getInstance(getContext());
        // With empty constraints, WorkManager may start the job at once.
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();

        File activeFile = AudioSession.getActiveFile();
        if (activeFile == null) {
            return;
        }

        long mediaDuration = AppUtils.getMediaDuration(activeFile);
        // Every preview writes the same cache file name, so a new preview overwrites the previous
        // one.
        File previewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");

        builder.putString("key_output_path", previewFile.getAbsolutePath());
        builder.putString("key_in put_path", activeFile.getAbsolutePath());
        builder.putInt("key_filter_id", 0);
        builder.putBoolean("key_generate_preview", true);
        builder.putInt("key_segment_start", 0);
        // The segment runs from 0 to the duration AppUtils reports, cast to int.
        builder.putInt("key_segment_end", (int) mediaDuration);

        WorkRequest workRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(workRequest);
        // The observer is tied to the view lifecycle, so updates stop once the view is destroyed.
        // It fires on each state change of the job, not only when the job finishes.
        workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onPreviewReady(previewFile, workInfo));
    }

    private void onPreviewComplete(MediaPlayer player) {
        stopPlayback();
    }

    /**
     * Acts only when the job output holds key_worker_status -1; while the output is still empty,
     * the default 0 is read and nothing happens. It then installs onPreviewComplete as the
     * completion listener, replacing the one playPreview set.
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
     * Routes the sheet's three buttons. Enhance stops any preview playback before queuing the
     * final render.
     */
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.preview:
                startPreview();
                return;

            case R.id.close:
                stopPlayback();
                return;

            case R.id.enhance:
                stopPlayback();
                startEffectProcessing();
                return;

            default:
                return;
        }
    }

    /**
     * Here tempFile is the render output and targetFile is the input it was rendered from,
     * matching the call in startEffectProcessing. On status -1 the sheet is dismissed, mixedFile
     * is chosen, and the choice is posted with postValue, which may be called off the main thread.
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

    private void onPlaybackComplete(MediaPlayer player) {
        stopPlayback();
    }

    public static EffectsFragment newInstance() {
        return new EffectsFragment();
    }

    /**
     * Renders the final effect over the whole active file with the current slider values. The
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

        // The millisecond timestamp prefix keeps each render's output name apart from earlier
        // renders and from the fixed preview file.
        File targetFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");
        long mediaDuration = AppUtils.getMediaDuration(activeFile);

        builder.putString("key_output_path", targetFile.getAbsolutePath());
        builder.putString("key_in put_path", activeFile.getAbsolutePath());
        builder.putInt("key_filter_id", 0);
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
     * If loading throws IOException, the new player is released and the flipper returns to child
     * 0.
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
                viewFlipper.setDisplayedChild(0);
                return;
            }
        }
        mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(mp));
    }

    /**
     * Returns at once when no player exists, so handlers can call it without checking first.
     * Otherwise it stops, releases and nulls the player and shows child 0.
     */
    private void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * Inflates the sheet with the activity's inflater and no parent. It binds the labels and
     * flipper that the listeners write to, then attaches the shared slider and button listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = requireActivity().getLayoutInflater().inflate(R.layout.dialog_effect_enhance, null);

        SeekBar volumeSeekBar = (SeekBar) root.findViewById(R.id.volume_seekbar);
        SeekBar speedSeekBar = (SeekBar) root.findViewById(R.id.speed_seekbar);
        SeekBar pitchSeekBar = (SeekBar) root.findViewById(R.id.pitch_seekbar);

        volumeLabel = (TextView) root.findViewById(R.id.volume_label);
        speedLabel = (TextView) root.findViewById(R.id.speed_label);
        pitchLabel = (TextView) root.findViewById(R.id.pitch_label);

        viewFlipper = (ViewFlipper) root.findViewById(R.id.enhance_viewflipper);

        volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        speedSeekBar.setOnSeekBarChangeListener(seekBarListener);
        pitchSeekBar.setOnSeekBarChangeListener(seekBarListener);

        root.findViewById(R.id.enhance).setOnClickListener(onClickListener);
        root.findViewById(R.id.preview).setOnClickListener(onClickListener);
        root.findViewById(R.id.close).setOnClickListener(onClickListener);

        // Scoped to the activity, so the activity and anything else that asks its
        // ViewModelProvider get the same instance.
        viewModel = new ViewModelProvider(requireActivity()).get(RecordingViewModel.class);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player on pause, so no player stays open across a pause.
        stopPlayback();
    }

    /**
     * Each onResume call returns the flipper to child 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewFlipper.setDisplayedChild(0);
    }
}
