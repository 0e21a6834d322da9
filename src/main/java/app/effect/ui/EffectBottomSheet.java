package app.effect.ui;

import Q1.K_2;
import Q1.L_2;
import Q1.M_2;
import Q1.d_2;
import Q1.w_2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.P_2;

import app.format.AppUtils;
import app.voiceover.AudioConstants;
import app.voiceover.RecordingSession;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.b_2;

import recording.viewmodel.RecordingViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import listener.PremiumListener;

/**
 * Same flow as EnhanceBottomSheet, but it sends filter 5 and stores its slider value in
 * AudioConstants.bufferIndex. The host must implement PremiumListener, and the apply button is
 * hidden from non-premium users.
 */
public class EffectBottomSheet extends b_2 {


    private RecordingViewModel viewModel;
    private PremiumListener activityListener;

    private MediaPlayer mediaPlayer;

    private ViewFlipper viewFlipper;

    private ImageButton previewButton;
    private TextView premiumButton;

    public EffectBottomSheet() {
        // Required empty public constructor
    }

    public static EffectBottomSheet newInstance() {
        return new EffectBottomSheet();
    }

    public void b1(Context context) {
        super.b1(context);

        // The host context must implement PremiumListener. Any other context fails at once with a
        // RuntimeException.
        if(context instanceof PremiumListener) {
            activityListener = (PremiumListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void m1() {
        super.m1();
        // Cleared so the sheet keeps no reference to its host after this point.
        activityListener = null;
    }

    @Override
    public void z1() {
        super.z1();
        // Exactly one of the two buttons is visible. Both are assigned in i1, so this must run
        // after i1 has.
        if(VoiceOverUtils.isPremiumUser(W())) {
            premiumButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.VISIBLE);
        } else {
            premiumButton.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.GONE);
        }
    }

    public View i1(LayoutInflater inflater, ViewGroup container, Bundle b) {

        View view = g2().getLayoutInflater().inflate(R.layout.fragment_effect_bottom_sheet, null);

        TextView progressText = view.findViewById(R.id.effect_progress_text);

        SeekBar progressBar = view.findViewById(R.id.effect_progress_bar);

        progressBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags with a positive value are kept. Progress 0 is ignored.
                        if (fromUser && progress > 0) {
                            progressText.setText(String.format(Locale.US, "%d", progress));
                            // This is a static field, so the value outlives this sheet.
                            AudioConstants.bufferIndex = progress;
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

        viewModel = new P_2(P()).b(RecordingViewModel.class);

        viewFlipper = view.findViewById(R.id.effect_view_flipper);

        // previewButton holds btn_effect_apply, which runs startEffect, not the preview.
        previewButton = view.findViewById(R.id.btn_effect_apply);

        premiumButton = view.findViewById(R.id.btn_premium);
        previewButton.setOnClickListener(clickListener);
        premiumButton.setOnClickListener(clickListener);

        view.findViewById(R.id.btn_effect_preview).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_preview_stop).setOnClickListener(clickListener);

        viewFlipper.setDisplayedChild(0);

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EffectBottomSheet.this.onClick(v);
        }
    };

    private void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_effect_apply) {
            startEffect();
        } else if (id == R.id.btn_preview_stop) {
            stopPlayback();
        } else if (id == R.id.btn_effect_preview) {
            generatePreview();
        } else if(id == R.id.btn_premium) {
            FragmentManager fragmentManager = g2().J0();
            // "GoPremium" is the tag the dialog is registered under.
            PremiumDialogFragment.newInstance().S2(fragmentManager, "GoPremium");
            E2();
        }
    }

    private void onPreviewPlaybackComplete(MediaPlayer mp) {
        stopPlayback();
    }

    private void onPreviewReady(File outputFile, K_2 r) {
        if(r==null) return;

        androidx.work.b_2 data = r.a();

        int w = data.d("key_worker_status", 0);
        // A missing status reads as 0, so only an explicit -1 plays the preview.
        if(w == -1) {
            playPreview(outputFile);
            if(mediaPlayer!=null) {
                // Replaces the completion listener set in playPreview; both end in stopPlayback.
                mediaPlayer.setOnCompletionListener(mp -> onPreviewPlaybackComplete(mp));
            }
        }
    }

    private void generatePreview() {
        if(W() == null) return;

        viewFlipper.setDisplayedChild(2);

        L_2 manager = L_2.e(W());
        d_2 networkConstraints = new d_2.a_2().a();
        androidx.work.b_2.a_2 inputData = new androidx.work.b_2.a_2();

        File file = RecordingSession.getActiveFile();
        if(file==null) return;

        long totalDuration = AppUtils.getMediaDuration(file);

        // EnhanceBottomSheet sends 3 to the same worker; this id is the only input that differs
        // between the two sheets.
        int filterId = 5;

        // Same preview path as EnhanceBottomSheet, so a preview from either sheet overwrites the
        // other's.
        File outFile = new File(W().getCacheDir() + File.separator + "enhancePreview" + ".wav");

        inputData.i("key_output_path", outFile.getAbsolutePath());
        inputData.i("key_in put_path", file.getAbsolutePath());
        inputData.g("key_filter_id", filterId);
        inputData.e("key_generate_preview", true);

        inputData.g("key_segment_start", 0);
        // The segment spans the whole file. The int cast wraps for durations above
        // Integer.MAX_VALUE.
        inputData.g("key_segment_end", (int) totalDuration);

        M_2 effectRequest = new w_2.a_2(FilterProcessor.class)
                .k(inputData.a())
                .i(networkConstraints).b();


        manager.c(effectRequest);

        manager.f(effectRequest.a())
                .i(H0(), r -> onPreviewReady(outFile, r));

    }

    private void onEffectReady(File outputFile, File inputFile, K_2 r) {
        if(r==null) return;
        androidx.work.b_2 data = r.a();

        int w = data.d("key_worker_status", 0);
        if(w == -1) {
            E2();

            // An empty or missing output file has length 0. The input then stays the mixed file
            // and is kept.
            if(outputFile.length()==0) {
                RecordingSession.getInstance().mixedFile = inputFile;
            }
            else {
                RecordingSession.getInstance().mixedFile = outputFile;
                // The input is deleted only after a non-empty output has replaced it.
                RecordingSession.deleteTempFile(inputFile);
            }

            viewFlipper.setDisplayedChild(0);

            // Reads mixedFile after the branch above has set it.
            viewModel.selectedFile.m(RecordingSession.getInstance().mixedFile);
        }
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        stopPlayback();
    }

    private void startEffect() {
        if(W() == null) return;

        viewFlipper.setDisplayedChild(1);

        L_2 manager = L_2.e(W());
        d_2 networkConstraints = new d_2.a_2().a();
        androidx.work.b_2.a_2 inputData = new androidx.work.b_2.a_2();

        File file = RecordingSession.getActiveFile();
        if(file==null) return;

        long totalDuration = AppUtils.getMediaDuration(file);

        int filterId = 5;

        // The millisecond prefix keeps each run's output in its own file.
        File outFile = new File(W().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_" + ".wav");

        inputData.i("key_output_path", outFile.getAbsolutePath());
        inputData.i("key_in put_path", file.getAbsolutePath());
        inputData.g("key_filter_id", filterId);
        inputData.e("key_generate_preview", false);

        inputData.g("key_segment_start", 0);
        inputData.g("key_segment_end", (int) totalDuration);

        M_2 effectRequest = new w_2.a_2(FilterProcessor.class)
                .k(inputData.a())
                .i(networkConstraints).b();


        manager.c(effectRequest);

        manager.f(effectRequest.a())
                .i(H0(), r-> onEffectReady(outFile, file, r));
    }

    private void playPreview(File inputFile) {
        // There is no playRequested gate here, so playback starts as soon as a preview is ready. A
        // call while audio is playing stops it instead.
        if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }
        if(mediaPlayer!=null) {
            // Resumes the existing player without reloading the file.
            mediaPlayer.start();
        }
        else {
            mediaPlayer = new MediaPlayer();
            try {
                FileInputStream inputStream = new FileInputStream(inputFile);
                mediaPlayer.setDataSource(inputStream.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mediaPlayer.setOnCompletionListener(mp -> EffectBottomSheet.this.onPlaybackComplete(mp));
    }

    private void stopPlayback() {
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            // With no player, this returns before the flipper reset, so the displayed child stays
            // as it was.
            return;
        }
        viewFlipper.setDisplayedChild(0);
    }

    @Override
    public void u1() {
        super.u1();
        // Releases any preview player whenever this runs.
        stopPlayback();
    }
}
