package app.effects;

import app.recorder.RecorderViewModel;

import Q1.K_2;
import Q1.L_2;
import Q1.M_2;
import Q1.d_2;
import Q1.w_2;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.lifecycle.P_2;

import app.format.AppUtils;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.worker.FilterProcessor;

import app.voiceover.AudioConstants;
import app.voiceover.AudioSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Bottom sheet for filter id 5; anyone can preview, but applying goes through the done button,
 * which z1 shows only to premium users.
 */
public class PremiumFilterFragment extends com.google.android.material.bottomsheet.b_2 {

    private RecorderViewModel audioViewModel;
    private MediaPlayer mediaPlayer;
    private ViewFlipper viewFlipper;

    private ImageButton actionButton;
    private TextView premiumText;

    public PremiumFilterFragment() {
        clickListener = view -> onButtonClick(view);
    }

    private final View.OnClickListener clickListener;

    public static PremiumFilterFragment newInstance() {
        return new PremiumFilterFragment();
    }

    @Override
    public View i1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = g2().getLayoutInflater().inflate(R.layout.premium_filter, null);

        TextView valueText = view.findViewById(R.id.value);
        SeekBar seekBar = view.findViewById(R.id.seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0 is ignored, so bufferIndex keeps its last non-zero value.
                if(b && i > 0) {
                    valueText.setText(String.format(Locale.US, "%d", i));
                    // Stored only in this static field; the work requests carry no slider data.
                    AudioConstants.bufferIndex = i;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        audioViewModel = new P_2(P())
                .b(RecorderViewModel.class);

        viewFlipper = view.findViewById(R.id.view_flipper_premium);

        actionButton = view.findViewById(R.id.done);
        premiumText = view.findViewById(R.id.go_premium);

        // done and go_premium share one listener, and z1 makes exactly one of them visible.
        actionButton.setOnClickListener(clickListener);

        premiumText.setOnClickListener(clickListener);

        view.findViewById(R.id.preview).setOnClickListener(clickListener);
        view.findViewById(R.id.stop).setOnClickListener(clickListener);

        // Starts on child 0 every time the view is created.
        viewFlipper.setDisplayedChild(0);

        return view;
    }

    // Generates a preview of the filter.
    private void startPreview() {
        if(W() == null)
            return;

        viewFlipper.setDisplayedChild(2);

        // The filter is applied in the background by a worker.
        L_2 workScheduler = L_2.e(W());

        d_2 constraints = new d_2.a_2().a();

        androidx.work.b_2.a_2 builder = new androidx.work.b_2.a_2();

        final File mInputFile = AudioSession.getActiveFile();

        if(mInputFile == null) {
            return;
        }

        long inputDuration = AppUtils.getMediaDuration(mInputFile);

        // Cache file for storing the preview.
        final File previewFile = new File(W().getCacheDir() + File.separator + "enhancePreview.wav");

        // Same fixed cache file as every other preview, so each preview reuses the last preview's
        // file.
        builder.i("key_output_path", previewFile.getAbsolutePath());
        builder.i("key_in put_path", mInputFile.getAbsolutePath());
        // Preview and apply must both send filter id 5 under the same key names.
        builder.g("key_filter_id", 5);
        builder.e("key_generate_preview", true);
        builder.g("key_segment_start", 0);
        builder.g("key_segment_end", (int) inputDuration);

        w_2.a_2 workRequestBuilder =
                new w_2.a_2(FilterProcessor.class);

        workRequestBuilder.k(builder.a());
        workRequestBuilder.i(constraints);

        M_2 workRequest = workRequestBuilder.b();

        workScheduler.c(workRequest);

        // onPreviewReady reacts only to a status of -1; any other update leaves the view on child
        // 2.
        workScheduler.f(workRequest.a()).i(H0(), workInfo -> onPreviewReady(previewFile, workInfo));
    }

    // Code invoked after we have finished generating the preview.
    private void onPreviewReady(final File previewFile, final K_2 workInfo) {
        if(workInfo != null) {
            if (workInfo.a().d("key_worker_status", 0) == -1) {
                playAudio(previewFile);

                if(mediaPlayer != null) {
                    // Replaces the listener playAudio installed; both lead to stopPlayback.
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
                // the stop button or u1.
                startEffect();
                break;

            case R.id.preview:
                startPreview();
                break;

            case R.id.go_premium:
                // Hide the bottom dialog
                E2();

                // The sheet is hidden before the dialog is shown under the tag "GoPremium".
                androidx.fragment.app.q_2 fragmentManager = g2().J0();
                PremiumDialogFragment premiumDialogFragment = PremiumDialogFragment.newInstance();
                premiumDialogFragment.S2(fragmentManager, "GoPremium");
                break;

            case R.id.stop:
                stopPlayback();
                break;
        }
    }

    // Applies the filter to the active file.
    private void startEffect() {

        if(W() == null)
            return;

        viewFlipper.setDisplayedChild(1);

        L_2 workScheduler = L_2.e(W());

        d_2 constraints = new d_2.a_2().a();

        androidx.work.b_2.a_2 builder = new androidx.work.b_2.a_2();

        final File mInputFile = AudioSession.getActiveFile();

        if(mInputFile == null) {
            return;
        }

        long inputDuration = AppUtils.getMediaDuration(mInputFile);

        // A millisecond timestamp gives each applied result its own name, so deleting the old
        // input never removes the new output.
        final File mTempEffectFile = new File(W().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        builder.i("key_output_path", mTempEffectFile.getAbsolutePath());
        builder.i("key_in put_path", mInputFile.getAbsolutePath());
        builder.g("key_filter_id", 5);
        builder.e("key_generate_preview", false);
        builder.g("key_segment_start", 0);
        builder.g("key_segment_end", (int) inputDuration);

        w_2.a_2 workRequestBuilder =
                new w_2.a_2(FilterProcessor.class);

        workRequestBuilder.k(builder.a());
        workRequestBuilder.i(constraints);

        M_2 workRequest = workRequestBuilder.b();

        workScheduler.c(workRequest);

        workScheduler.f(workRequest.a()).i(H0(), workInfo -> onEffectReady(mTempEffectFile, mInputFile, workInfo));
    }

    // Code invoked after we have finished generating the effect.
    private void onEffectReady(final File mTempEffectFile, final File mInputFile, final K_2 workInfo) {

        if(workInfo != null) {
            if (workInfo.a().d("key_worker_status", 0) == -1) {
                // Hide bottom sheet.
                E2();

                // If the file is empty, then fall back to the original file.
                if(mTempEffectFile.length() == 0)
                    AudioSession.getInstance().mixedFile = mInputFile;
                else {
                    // A non-empty output becomes the mixed file and the input is deleted; an empty
                    // output keeps the input.
                    AudioSession.getInstance().mixedFile = mTempEffectFile;

                    AudioSession.deleteTempFile(mInputFile);
                }

                viewFlipper.setDisplayedChild(0);

                // Update live data with the updated file path.
                audioViewModel.filePathLiveData.m(AudioSession.getInstance().mixedFile);
            }
        }
    }

    private void onEffectPlaybackFinished(MediaPlayer mp) {
        stopPlayback();
    }

    // Function to play an audio file.
    private void playAudio(final File audioFile) {

        // Toggle: a playing player is stopped and released, an existing idle player resumes,
        // otherwise a new one is prepared from the file.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            } else {
                mediaPlayer = new MediaPlayer();

                try {
                    FileInputStream fileInputStream = new FileInputStream(audioFile);
                    // An IOException is only logged, and the field keeps the new player.
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            mediaPlayer.setOnCompletionListener(this::onEffectPlaybackFinished);
        }
    }

    // Function to stop audio playback.
    private void stopPlayback() {
        // Returns early when no player exists, so the flipper is reset only when a player was
        // actually stopped.
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.stop();
        mediaPlayer.release();
        // Nulling after release makes the next playAudio build a fresh player.
        mediaPlayer = null;

        viewFlipper.setDisplayedChild(0);
    }

    @Override
    public void u1() {
        super.u1();
        // Releases any player when this callback runs, so playback does not outlive it.
        stopPlayback();
    }

    @Override
    public void z1() {
        super.z1();
        // Checked on every call, so a change in premium status shows the next time this runs,
        // without rebuilding the view.
        if(VoiceOverUtils.isPremiumUser(W())) {
            // Exactly one of go_premium and done is visible at a time.
            premiumText.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            premiumText.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
        }
    }
}
