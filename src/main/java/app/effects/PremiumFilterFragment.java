/*
 * Runs filter 5 of FilterProcessor over AudioSession's active file through WorkManager. It offers
 * one slider and preview, apply, stop and go-premium buttons in a bottom sheet. Slider drags store
 * the raw progress in PreviewState.bufferIndex. Preview and apply each enqueue a one-time request
 * and wait for status -1 in its output. A finished preview is played from the shared cache file
 * through the mediaPlayer field; a finished apply replaces mixedFile and posts it to the
 * activity-scoped RecorderViewModel. The go-premium path dismisses this sheet and opens
 * PremiumDialogFragment from the activity's fragment manager.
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
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.lifecycle.ViewModelProvider;

import app.format.AppUtils;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.worker.FilterProcessor;

import app.voiceover.PreviewState;
import app.voiceover.AudioSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Bottom sheet for filter id 5; anyone can preview, but applying goes through the done button,
 * which onResume shows only to premium users.
 */
public class PremiumFilterFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    /**
     * Activity-scoped, so the file posted after an apply reaches the other observers in the same
     * activity.
     */
    private RecorderViewModel audioViewModel;
    /**
     * Single player for previews, null when none is loaded; stopPlayback and the IOException path
     * in playAudio release it and clear it.
     */
    private MediaPlayer mediaPlayer;
    private ViewFlipper viewFlipper;

    /**
     * Shown or hidden together with premiumText in onResume; both are bound in onCreateView, which
     * runs before onResume.
     */
    private ImageButton actionButton;
    private TextView premiumText;

    /**
     * The final listener is assigned here because its declaration below has no initializer; every
     * click goes to onButtonClick.
     */
    public PremiumFilterFragment() {
        clickListener = view -> onButtonClick(view);
    }

    private final View.OnClickListener clickListener;

    public static PremiumFilterFragment newInstance() {
        return new PremiumFilterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the sheet attaches the returned view.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.premium_filter, null);

        TextView valueText = view.findViewById(R.id.value);
        SeekBar seekBar = view.findViewById(R.id.seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Skips changes made from code and progress 0, so this never writes 0 to
                // bufferIndex; dragging to 7 shows 7 and stores 7.
                if(b && i > 0) {
                    valueText.setText(String.format(Locale.US, "%d", i));
                    PreviewState.bufferIndex = i;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        audioViewModel = new ViewModelProvider(getActivity())
                .get(RecorderViewModel.class);

        // Children of this flipper: 0 idle, 1 while the apply work runs, 2 while a preview is
        // generated or played.
        viewFlipper = view.findViewById(R.id.view_flipper_premium);

        actionButton = view.findViewById(R.id.done);
        premiumText = view.findViewById(R.id.go_premium);

        // done and go_premium share one listener, and onResume makes exactly one of them visible.
        actionButton.setOnClickListener(clickListener);

        premiumText.setOnClickListener(clickListener);

        // Preview and stop share the same listener and are dispatched by view id.
        view.findViewById(R.id.preview).setOnClickListener(clickListener);
        view.findViewById(R.id.stop).setOnClickListener(clickListener);

        // Starts idle; startPreview and startEffect move it to children 2 and 1.
        viewFlipper.setDisplayedChild(0);

        return view;
    }

    // Generates a preview of the filter.
    private void startPreview() {
        // Returns when detached, since WorkManager and the cache directory both need a context.
        if(getContext() == null)
            return;

        viewFlipper.setDisplayedChild(2);

        // The filter is applied in the background by a worker.
        WorkManager workScheduler = WorkManager.getInstance(getContext());

        // No constraints, so the work can start as soon as it is scheduled.
        Constraints constraints = new Constraints.Builder().build();

        androidx.work.Data.Builder builder = new androidx.work.Data.Builder();

        // The active session file is the filter input; without one, no work is queued.
        final File mInputFile = AudioSession.getActiveFile();

        if(mInputFile == null) {
            return;
        }

        // The full duration becomes the segment end, so the segment covers the whole file.
        long inputDuration = AppUtils.getMediaDuration(mInputFile);

        // Cache file for storing the preview.
        final File previewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");

        // The other filter sheets use the same cache file name for previews, so a preview from any
        // of them overwrites the last one.
        builder.putString("key_output_path", previewFile.getAbsolutePath());
        builder.putString("key_in put_path", mInputFile.getAbsolutePath());
        // Filter 5 with the preview flag true; the apply request keeps these keys and changes only
        // the output path and the flag.
        builder.putInt("key_filter_id", 5);
        builder.putBoolean("key_generate_preview", true);
        builder.putInt("key_segment_start", 0);
        builder.putInt("key_segment_end", (int) inputDuration);

        OneTimeWorkRequest.Builder workRequestBuilder =
                new OneTimeWorkRequest.Builder(FilterProcessor.class);

        workRequestBuilder.setInputData(builder.build());
        workRequestBuilder.setConstraints(constraints);

        WorkRequest workRequest = workRequestBuilder.build();

        workScheduler.enqueue(workRequest);

        // Tied to the view lifecycle, so callbacks stop when the sheet's view is destroyed; each
        // state change of the work calls onPreviewReady.
        workScheduler.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onPreviewReady(previewFile, workInfo));
    }

    // Code invoked after we have finished generating the preview.
    private void onPreviewReady(final File previewFile, final WorkInfo workInfo) {
        if(workInfo != null) {
            // Output data is empty until the work finishes and the key defaults to 0, so only a
            // finished worker that wrote -1 starts playback.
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
            case R.id.done:
                // Playback is not stopped here; a preview still playing ends through completion,
                // the stop button or onPause.
                startEffect();
                break;

            case R.id.preview:
                startPreview();
                break;

            case R.id.go_premium:
                // Hide the bottom dialog
                dismiss();

                // The dialog is hosted by the activity's fragment manager, so it does not depend
                // on this dismissed sheet; it is shown under the tag GoPremium.
                androidx.fragment.app.FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                PremiumDialogFragment premiumDialogFragment = PremiumDialogFragment.newInstance();
                premiumDialogFragment.show(fragmentManager, "GoPremium");
                break;

            case R.id.stop:
                // Releases any preview player and returns the flipper to child 0.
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

        // The timestamped name gives each apply its own cache file, so separate applies do not
        // share an output.
        final File mTempEffectFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        builder.putString("key_output_path", mTempEffectFile.getAbsolutePath());
        builder.putString("key_in put_path", mInputFile.getAbsolutePath());
        builder.putInt("key_filter_id", 5);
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
            // Acts only on the -1 status; other statuses leave mixedFile as it was.
            if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                // Hide bottom sheet.
                dismiss();

                // If the file is empty, then fall back to the original file.
                if(mTempEffectFile.length() == 0)
                    AudioSession.getInstance().mixedFile = mInputFile;
                else {
                    // A non-empty result replaces mixedFile, and the file it replaces is passed to
                    // AudioSession.deleteTempFile.
                    AudioSession.getInstance().mixedFile = mTempEffectFile;

                    AudioSession.deleteTempFile(mInputFile);
                }

                // Reset to idle before the new file is posted.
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

        // Leaves the flipper alone; startPreview has already shown child 2. A playing player is
        // stopped, an existing idle one restarted, and a new one built only when none exists.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                mediaPlayer = new MediaPlayer();

                try {
                    FileInputStream fileInputStream = new FileInputStream(audioFile);
                    // An IOException is logged, and the new player is released and cleared.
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
        // Does nothing with no player loaded, so repeated stops and the call from onPause have no
        // effect.
        if (mediaPlayer == null) {
            return;
        }

        // The field is cleared after release, so the next playAudio builds a new player.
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
        // Checked again on every resume, so the visible button always follows the premium state
        // read at that moment.
        if(VoiceOverUtils.isPremiumUser(getContext())) {
            premiumText.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            premiumText.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
        }
    }
}
