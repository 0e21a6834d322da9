/*
 * Runs filter 3 of FilterProcessor over AudioSession's active file through WorkManager. It offers
 * one volume slider and preview, apply and stop buttons in a bottom sheet. Slider drags store the
 * raw progress in PreviewState.maxTracks. Preview and apply each enqueue a one-time request and
 * act when its output reports status -1. Playback through the single mediaPlayer field is gated by
 * previewPlayable, which the preview button sets. An apply replaces AudioSession's mixedFile with
 * its output and posts it to the activity-scoped RecorderViewModel; stopPlayback returns the
 * flipper to child 0 whether or not a player exists.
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

public class ReverbFilterFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Activity-scoped, so the file posted after an apply reaches the other observers in the same
     * activity.
     */
    private RecorderViewModel audioViewModel;
    private SeekBar volumeSeekBar;

    private TextView volumeText;

    /**
     * Single preview player, null when none is loaded; stopPlayback and the IOException path in
     * playAudio release it.
     */
    private MediaPlayer mediaPlayer;

    private ViewFlipper viewFlipper;

    /**
     * Gate for playAudio; false until the preview button is first pressed, and nothing in this
     * class sets it back to false.
     */
    private boolean previewPlayable = false;

    /**
     * The final listener is assigned here since its declaration has no initializer; every click
     * goes to onButtonClick.
     */
    public ReverbFilterFragment() {
        clickListener = view -> onButtonClick(view);
    }

    public static ReverbFilterFragment newInstance() {
        return new ReverbFilterFragment();
    }

    private final View.OnClickListener clickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the sheet attaches the returned view.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.reverb_filter, null);

        viewFlipper = view.findViewById(R.id.view_flipper);
        volumeText = view.findViewById(R.id.volumeText);
        volumeSeekBar = view.findViewById(R.id.volume_seekbar);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Skips changes made from code and progress 0, so maxTracks is never set to 0 from
                // here; dragging to 12 shows 12 and stores 12.
                if (b && i > 0) {
                    volumeText.setText(String.format(Locale.US, "%d", i));

                    PreviewState.maxTracks = i;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Shared with the activity rather than owned by this sheet.
        audioViewModel = new ViewModelProvider(getActivity())
                .get(RecorderViewModel.class);

        // Children: 0 idle, 1 while applying, 2 while a preview is generated or played.
        viewFlipper.setDisplayedChild(0);

        view.findViewById(R.id.reverb_preview).setOnClickListener(clickListener);
        view.findViewById(R.id.reverb_done).setOnClickListener(clickListener);
        view.findViewById(R.id.stop).setOnClickListener(clickListener);

        return view;
    }

    // Generates a preview of the filter.
    private void startPreview() {
        // Returns when detached, since WorkManager and the cache directory need a context.
        if(getContext() == null)
            return;

        viewFlipper.setDisplayedChild(2);

        // The filter is applied in the background by a worker.
        WorkManager workScheduler = WorkManager.getInstance(getContext());

        Constraints constraints = new Constraints.Builder().build();

        androidx.work.Data.Builder builder = new androidx.work.Data.Builder();

        // The session's current file is the input; without one no work is queued.
        final File mInputFile = AudioSession.getActiveFile();

        if(mInputFile == null) {
            return;
        }

        // The duration sets the segment end, so the segment runs over the whole file from 0.
        long inputDuration = AppUtils.getMediaDuration(mInputFile);

        // Cache file for storing the preview.
        final File previewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");

        // The cache name is shared with the other filter sheets, so each preview overwrites the
        // last one.
        builder.putString("key_output_path", previewFile.getAbsolutePath());
        builder.putString("key_in put_path", mInputFile.getAbsolutePath());
        // Filter 3 with the preview flag true; the apply request differs only in the output path
        // and this flag.
        builder.putInt("key_filter_id", 3);
        builder.putBoolean("key_generate_preview", true);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int) inputDuration);

        OneTimeWorkRequest.Builder workRequestBuilder =
                new OneTimeWorkRequest.Builder(FilterProcessor.class);

        workRequestBuilder.setInputData(builder.build());
        workRequestBuilder.setConstraints(constraints);

        WorkRequest workRequest = workRequestBuilder.build();

        workScheduler.enqueue(workRequest);

        // Bound to the view lifecycle and called on each state change of the work.
        workScheduler.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onPreviewReady(previewFile, workInfo));
    }

    // Code invoked after we have finished generating the preview.
    private void onPreviewReady(final File previewFile, final WorkInfo workInfo) {
        if(workInfo != null) {
            // Empty output data before completion makes the status read as 0, so only a finished
            // worker that wrote -1 starts playback.
            if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                playAudio(previewFile);

                if(mediaPlayer != null) {
                    // Overrides the listener playAudio set; both handlers end in stopPlayback.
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
            case R.id.reverb_done:
                // Stops any preview still playing before the apply work is queued.
                stopPlayback();
                startEffect();
                break;

            case R.id.reverb_preview:
                startPreview();
                // Set after startPreview has queued the work; observer callbacks run later on the
                // main thread, once this click handler has returned, so playAudio sees true when
                // the preview is ready.
                previewPlayable = true;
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

        // Child 1 stays up until onEffectReady resets it.
        viewFlipper.setDisplayedChild(1);

        WorkManager workScheduler = WorkManager.getInstance(getContext());

        Constraints constraints = new Constraints.Builder().build();

        androidx.work.Data.Builder builder = new androidx.work.Data.Builder();

        final File mInputFile = AudioSession.getActiveFile();

        if(mInputFile == null) {
            return;
        }

        long inputDuration = AppUtils.getMediaDuration(mInputFile);

        // The timestamp gives each apply its own cache file, separate from the shared preview
        // file.
        final File mTempEffectFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        builder.putString("key_output_path", mTempEffectFile.getAbsolutePath());
        builder.putString("key_in put_path", mInputFile.getAbsolutePath());
        builder.putInt("key_filter_id", 3);
        builder.putBoolean("key_generate_preview", false);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int) inputDuration);

        OneTimeWorkRequest.Builder workRequestBuilder =
                new OneTimeWorkRequest.Builder(FilterProcessor.class);

        workRequestBuilder.setInputData(builder.build());
        workRequestBuilder.setConstraints(constraints);

        WorkRequest workRequest = workRequestBuilder.build();

        workScheduler.enqueue(workRequest);

        // Both files are captured so onEffectReady can choose which one becomes the session file.
        workScheduler.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onEffectReady(mTempEffectFile, mInputFile, workInfo));
    }

    // Code invoked after we have finished generating the effect.
    private void onEffectReady(final File mTempEffectFile, final File mInputFile, final WorkInfo workInfo) {

        if(workInfo != null) {
            // Acts only on the -1 status; any other status leaves mixedFile unchanged.
            if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                // Hide bottom sheet.
                dismiss();

                // If the file is empty, then fall back to the original file.
                if(mTempEffectFile.length() == 0)
                    AudioSession.getInstance().mixedFile = mInputFile;
                else {
                    // A non-empty result becomes mixedFile, and the file it replaces goes to
                    // AudioSession.deleteTempFile.
                    AudioSession.getInstance().mixedFile = mTempEffectFile;

                    AudioSession.deleteTempFile(mInputFile);
                }

                viewFlipper.setDisplayedChild(0);

                // Update live data with the updated file path.
                audioViewModel.filePathLiveData.postValue(AudioSession.getInstance().mixedFile);
            }
        }
    }

    private void onEffectPlaybackFinished(MediaPlayer mp) {
        stopPlayback();
    }

    // Function to play an audio file.
    private void playAudio(final File audioFile) {

        // Returns before touching the player while previewPlayable is false.
        if (!previewPlayable)
            return;

        // A playing player is stopped, an existing idle one restarted, and a new one built only
        // when none exists.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                mediaPlayer = new MediaPlayer();

                try {
                    FileInputStream fileInputStream = new FileInputStream(audioFile);
                    // On an IOException the new player is released and the field is cleared.
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return;
                }
            }

            // Lets playback end through stopPlayback when the file finishes.
            mediaPlayer.setOnCompletionListener(this::onEffectPlaybackFinished);
        }
    }

    // Function to stop audio playback.
    private void stopPlayback() {
        // Reset before the null check, so the stop button and onPause show child 0 even when
        // nothing was playing.
        viewFlipper.setDisplayedChild(0);
        if (mediaPlayer == null) {
            return;
        }

        // The field is cleared after release, so the next playAudio builds a new player.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With no onResume override here, the flipper keeps child 0, which this stopPlayback call
        // has just set.
        stopPlayback();
    }
}
