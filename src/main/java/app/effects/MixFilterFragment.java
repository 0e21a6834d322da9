/*
 * Runs filter 0 of FilterProcessor over AudioSession's active file through WorkManager. It offers
 * three sliders and preview, apply and stop buttons in a bottom sheet. Slider drags turn progress
 * into floats and write them to static PreviewState fields. Preview and apply each enqueue a
 * one-time request and observe its WorkInfo, acting only when the worker's output carries status
 * -1. A finished preview is played from a fixed cache file through the single mediaPlayer field,
 * which stopPlayback releases. A finished apply makes its output AudioSession's mixedFile and
 * posts it to the activity-scoped RecorderViewModel; the ViewFlipper shows child 0 when idle, 1
 * while applying and 2 while previewing or playing.
 */
package app.effects;

import com.RK.voiceover.R;
import app.recorder.RecorderViewModel;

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

import com.RK.voiceover.worker.FilterProcessor;

import app.voiceover.PreviewState;
import app.voiceover.AudioSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class MixFilterFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Labels beside each slider, rewritten with the converted value on every user drag.
     */
    private TextView thirdValueText, secondValueText, firstValueText;
    private RecorderViewModel audioViewModel;
    private ViewFlipper viewFlipper;

    /**
     * At most one player exists at a time and null means none is loaded; stopPlayback and the
     * IOException path in playAudio are the places that release it and set it back to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * All three buttons share this listener, and onButtonClick tells them apart by view id.
     */
    private final View.OnClickListener clickListener = view -> onButtonClick(view);

    /**
     * Slider values go only into static fields of PreviewState; the work requests built below
     * carry none of them.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Only changes made by the user are applied, so progress set from code leaves the
            // labels and PreviewState untouched.
            if(b) {
                switch (seekBar.getId()) {
                    case R.id.seekbar_third:
                        // The float cast comes before the division, so progress 25 shows and
                        // stores 2.5 rather than 2.
                        float thirdValue = (float) i / 10;
                        thirdValueText.setText(String.format(Locale.US, "%s", Float.toString(thirdValue)));
                        PreviewState.gainOffset = thirdValue;
                        break;

                    case R.id.seekbar_second:
                        // Offset by 125 and then divided by 1000, so progress 0 gives 0.125 and
                        // progress 375 gives 0.5.
                        float secondValue = (float) (i + 125) / 1000;
                        secondValueText.setText(String.format(Locale.US, "%s", Float.toString(secondValue)));
                        PreviewState.smoothing = secondValue;
                        break;

                    case R.id.seekbar_first:
                        // Shifted by 60, so progress 0 stores 60.0 and progress 40 stores 100.0.
                        float firstValue = (float) i + 60;
                        firstValueText.setText(String.format(Locale.US, "%s", Float.toString(firstValue)));
                        PreviewState.maxDuration = firstValue;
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

    public static MixFilterFragment newInstance() {
        return new MixFilterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the sheet attaches the returned view itself.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.advanced_enhancer_filter, null);

        SeekBar thirdSeekBar = view.findViewById(R.id.seekbar_third);
        SeekBar secondSeekBar = view.findViewById(R.id.seekbar_second);
        SeekBar firstSeekBar = view.findViewById(R.id.seekbar_first);

        thirdValueText = view.findViewById(R.id.seekbar_value_third);
        secondValueText = view.findViewById(R.id.seekbar_value_second);
        firstValueText = view.findViewById(R.id.seekbar_value_first);

        viewFlipper = view.findViewById(R.id.view_flipper);

        // One listener serves all three sliders and picks the target field by seek bar id.
        thirdSeekBar.setOnSeekBarChangeListener(seekBarListener);
        secondSeekBar.setOnSeekBarChangeListener(seekBarListener);
        firstSeekBar.setOnSeekBarChangeListener(seekBarListener);

        view.findViewById(R.id.enhancer_done).setOnClickListener(clickListener);
        view.findViewById(R.id.enhancer_preview).setOnClickListener(clickListener);
        view.findViewById(R.id.stop).setOnClickListener(clickListener);

        // Scoped to the activity rather than this fragment, so the file posted after an apply
        // reaches the other observers of the same ViewModel.
        audioViewModel = new ViewModelProvider(getActivity())
                .get(RecorderViewModel.class);

        return view;
    }

    // Generates a preview of the filter.
    private void startPreview() {
        // Returns when the fragment is detached, since both WorkManager and the cache directory
        // need a context.
        if(getContext() == null)
            return;

        viewFlipper.setDisplayedChild(2);

        // The filter is applied in the background by a worker.
        WorkManager workScheduler = WorkManager.getInstance(getContext());

        // Empty constraints, so WorkManager may run the work as soon as it schedules it.
        Constraints constraints = new Constraints.Builder().build();

        androidx.work.Data.Builder builder = new androidx.work.Data.Builder();

        // The session's current file is the filter input; with none there is nothing to process.
        final File mInputFile = AudioSession.getActiveFile();

        if(mInputFile == null) {
            return;
        }

        // The duration becomes the segment end, so with start 0 the segment spans the whole file.
        long inputDuration = AppUtils.getMediaDuration(mInputFile);

        // Cache file for storing the preview.
        final File previewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");

        builder.putString("key_output_path", previewFile.getAbsolutePath());
        builder.putString("key_in put_path", mInputFile.getAbsolutePath());
        // Filter 0 with the preview flag set to true; the apply request sends the same keys and
        // differs only in the output path and this flag.
        builder.putInt("key_filter_id", 0);
        builder.putBoolean("key_generate_preview", true);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int) inputDuration);

        OneTimeWorkRequest.Builder workRequestBuilder =
                new OneTimeWorkRequest.Builder(FilterProcessor.class);

        workRequestBuilder.setInputData(builder.build());
        workRequestBuilder.setConstraints(constraints);

        WorkRequest workRequest = workRequestBuilder.build();

        workScheduler.enqueue(workRequest);

        // Observed with the view lifecycle owner, so callbacks stop once the sheet's view is
        // destroyed; the observer fires on every state change of the work, not only at the end.
        workScheduler.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onPreviewReady(previewFile, workInfo));
    }

    // Code invoked after we have finished generating the preview.
    private void onPreviewReady(final File previewFile, final WorkInfo workInfo) {
        if(workInfo != null) {
            // The status defaults to 0 when the key is absent, and WorkInfo output data stays
            // empty until the work finishes, so only a finished worker that wrote -1 leads to
            // playback.
            if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                playAudio(previewFile);

                if(mediaPlayer != null) {
                    // Replaces the completion listener that playAudio has just set; both handlers
                    // end in stopPlayback, which releases the player and shows child 0.
                    mediaPlayer.setOnCompletionListener(this::onPreviewPlaybackFinished);
                }
            }
        }
    }

    private void onPreviewPlaybackFinished(MediaPlayer mp) {
        stopPlayback();
    }

    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.enhancer_done:
                // Stops any preview before the apply work is queued.
                stopPlayback();
                startEffect();
                break;

            case R.id.enhancer_preview:
                startPreview();
                break;

            case R.id.stop:
                stopPlayback();
                break;
        }
    }

    // Applies the filter to the active file.
    private void startEffect() {

        if(getContext() == null)
            return;

        // Child 1 stays up until onEffectReady resets it or the sheet goes away.
        viewFlipper.setDisplayedChild(1);

        WorkManager workScheduler = WorkManager.getInstance(getContext());

        Constraints constraints = new Constraints.Builder().build();

        androidx.work.Data.Builder builder = new androidx.work.Data.Builder();

        final File mInputFile = AudioSession.getActiveFile();

        if(mInputFile == null) {
            return;
        }

        // The timestamp makes each apply write a distinct cache file, unlike the shared preview
        // file.
        final File mTempEffectFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        long inputDuration = AppUtils.getMediaDuration(mInputFile);

        builder.putString("key_output_path", mTempEffectFile.getAbsolutePath());
        builder.putString("key_in put_path", mInputFile.getAbsolutePath());
        builder.putInt("key_filter_id", 0);
        builder.putBoolean("key_generate_preview", false);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int) inputDuration);

        OneTimeWorkRequest.Builder workRequestBuilder =
                new OneTimeWorkRequest.Builder(FilterProcessor.class);

        workRequestBuilder.setInputData(builder.build());
        workRequestBuilder.setConstraints(constraints);

        WorkRequest workRequest = workRequestBuilder.build();

        workScheduler.enqueue(workRequest);

        // Both files are captured for onEffectReady, which chooses between them once the work
        // reports its status.
        workScheduler.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onEffectReady(mTempEffectFile, mInputFile, workInfo));
    }

    // Code invoked after we have finished generating the effect.
    private void onEffectReady(final File mTempEffectFile, final File mInputFile, final WorkInfo workInfo) {

        if(workInfo != null) {
            // Same -1 check as the preview; any other status leaves mixedFile unchanged.
            if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                // Hide bottom sheet.
                dismiss();

                // If the file is empty, then fall back to the original file.
                if(mTempEffectFile.length() == 0)
                    AudioSession.getInstance().mixedFile = mInputFile;
                else {
                    // A non-empty result becomes mixedFile, and the file it replaces is handed to
                    // AudioSession.deleteTempFile.
                    AudioSession.getInstance().mixedFile = mTempEffectFile;

                    AudioSession.deleteTempFile(mInputFile);
                }

                // Update live data with the updated file path.
                audioViewModel.filePathLiveData.postValue(AudioSession.getInstance().mixedFile);

                // Reset after the post, so the flipper is back on the idle child.
                viewFlipper.setDisplayedChild(0);
            }
        }
    }

    private void onEffectPlaybackFinished(MediaPlayer mp) {
        stopPlayback();
    }

    // Function to play an audio file.
    private void playAudio(final File audioFile) {

        // Child 2 is shown on every call, including the toggle-off branch, where stopPlayback
        // switches straight back to 0.
        viewFlipper.setDisplayedChild(2);

        // Works as a toggle: a playing player is stopped and released, an existing idle player is
        // started again, and a new player is built only when none exists.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                mediaPlayer = new MediaPlayer();

                try {
                    FileInputStream fileInputStream = new FileInputStream(audioFile);
                    // Prepared synchronously on the calling thread; on an IOException the new
                    // player is released and the field is cleared.
                    mediaPlayer.setDataSource(fileInputStream.getFD());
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

            // Lets playback end through stopPlayback when the file finishes.
            mediaPlayer.setOnCompletionListener(this::onEffectPlaybackFinished);
        }
    }

    // Function to stop audio playback.
    private void stopPlayback() {
        // Does nothing when no player is loaded, so repeated stops and calls from onPause have no
        // effect.
        if (mediaPlayer == null) {
            return;
        }

        // Stop, then release, then clear the field, so the next playAudio builds a fresh player
        // instead of reusing a released one.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        viewFlipper.setDisplayedChild(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground stops and releases any preview player.
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back in the foreground the flipper shows child 0, whatever work is still running.
        viewFlipper.setDisplayedChild(0);
    }
}
