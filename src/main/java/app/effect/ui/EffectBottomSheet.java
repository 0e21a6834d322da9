/*
 * Runs FilterProcessor with filter id 5 on the session's active audio file, either as a preview
 * written to a fixed cache file and played here, or as a full run whose output becomes
 * AudioSession's mixed file. Every button goes through clickListener to onClick, which starts
 * generatePreview, startEffect, stopPlayback or the premium dialog. Each run enqueues a one-time
 * WorkManager request and observes its WorkInfo with the view lifecycle, and onPreviewReady and
 * onEffectReady act only when the output status is -1. The ViewFlipper shows child 1 while
 * applying, 2 while previewing and 0 otherwise. The one MediaPlayer field is shared by playPreview
 * and stopPlayback.
 */
package app.effect.ui;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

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
import androidx.lifecycle.ViewModelProvider;

import app.format.AppUtils;
import app.voiceover.PreviewState;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import recording.viewmodel.RecordingViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import listener.FragmentInteractionListener;
import app.effects.PremiumDialogFragment;

/**
 * Same flow as EnhanceBottomSheet, but it sends filter 5 and stores its slider value in
 * PreviewState.bufferIndex. The host must implement PremiumListener, and the apply button is
 * hidden from non-premium users.
 */
public class EffectBottomSheet extends BottomSheetDialogFragment {


    /**
     * Activity-scoped, so the file posted in onEffectReady reaches observers outside this sheet.
     */
    private RecordingViewModel viewModel;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private FragmentInteractionListener activityListener;

    /**
     * Null whenever nothing is loaded; stopPlayback always releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;

    private ViewFlipper viewFlipper;

    /**
     * Holds btn_effect_apply, the button that starts the full run, despite its name.
     */
    private ImageButton previewButton;
    private TextView premiumButton;

    public EffectBottomSheet() {
        // Required empty public constructor
    }

    public static EffectBottomSheet newInstance() {
        return new EffectBottomSheet();
    }

    /**
     * Makes a host that is not a FragmentInteractionListener fail as soon as the sheet attaches,
     * not later on first use.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof FragmentInteractionListener) {
            activityListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        activityListener = null;
    }

    @Override
    public void onResume() {
        // Runs after onCreateView, so both button fields are set here; the check repeats on each
        // resume, so a premium state that changes while paused shows on return.
        super.onResume();
        if(VoiceOverUtils.isPremiumUser(getContext())) {
            premiumButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.VISIBLE);
        } else {
            premiumButton.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.GONE);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // Inflates with a null parent, so root layout params in the XML are not applied; the
        // inflater argument is not used.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_effect_bottom_sheet, null);

        TextView progressText = view.findViewById(R.id.effect_progress_text);

        SeekBar progressBar = view.findViewById(R.id.effect_progress_bar);

        progressBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags above zero are stored, so moving the thumb to 0 leaves
                        // the text and bufferIndex at their last value, for example 4.
                        if (fromUser && progress > 0) {
                            progressText.setText(String.format(Locale.US, "%d", progress));
                            PreviewState.bufferIndex = progress;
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

        // Calls getActivity() rather than requireActivity(); onCreateView runs while attached, so
        // it is non-null here.
        viewModel = new ViewModelProvider(getActivity()).get(RecordingViewModel.class);

        viewFlipper = view.findViewById(R.id.effect_view_flipper);

        previewButton = view.findViewById(R.id.btn_effect_apply);

        premiumButton = view.findViewById(R.id.btn_premium);
        previewButton.setOnClickListener(clickListener);
        premiumButton.setOnClickListener(clickListener);

        view.findViewById(R.id.btn_effect_preview).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_preview_stop).setOnClickListener(clickListener);

        // Always opens on child 0, so a recreated view never reopens on a progress child.
        viewFlipper.setDisplayedChild(0);

        return view;
    }

    /**
     * One listener instance for all four buttons; dispatch is by view id in onClick.
     */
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
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            PremiumDialogFragment.newInstance().show(fragmentManager, "GoPremium");
            // The dialog is shown through the activity's manager before the sheet is dismissed, so
            // it outlives this fragment.
            dismiss();
        }
    }

    private void onPreviewPlaybackComplete(MediaPlayer mp) {
        stopPlayback();
    }

    /**
     * WorkInfo can arrive null from the LiveData, and that case is skipped.
     */
    private void onPreviewReady(File outputFile, WorkInfo r) {
        if(r==null) return;

        androidx.work.Data data = r.getOutputData();

        // getInt returns the 0 default when the worker set no status, so only an explicit -1
        // starts playback and every other value is ignored.
        int w = data.getInt("key_worker_status", 0);
        if(w == -1) {
            playPreview(outputFile);
            if(mediaPlayer!=null) {
                // Replaces the completion listener that playPreview sets; both paths end in
                // stopPlayback, so the effect is the same.
                mediaPlayer.setOnCompletionListener(mp -> onPreviewPlaybackComplete(mp));
            }
        }
    }

    private void generatePreview() {
        if(getContext() == null) return;

        // Switched before the null-file check, so if there is no active file the method returns
        // with child 2 still showing.
        viewFlipper.setDisplayedChild(2);

        WorkManager manager = WorkManager.getInstance(getContext());
        // A builder with nothing set gives no constraints, so the work can run at once.
        Constraints networkConstraints = new Constraints.Builder().build();
        androidx.work.Data.Builder inputData = new androidx.work.Data.Builder();

        File file = AudioSession.getActiveFile();
        if(file==null) return;

        long totalDuration = AppUtils.getMediaDuration(file);

        int filterId = 5;

        // Fixed name shared with EnhanceBottomSheet, so each preview from either sheet overwrites
        // the last one.
        File outFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview" + ".wav");

        inputData.putString("key_output_path", outFile.getAbsolutePath());
        // These key strings are read by FilterProcessor; keep them exactly as written, including
        // the space in this one.
        inputData.putString("key_in put_path", file.getAbsolutePath());
        inputData.putInt("key_filter_id", filterId);
        inputData.putBoolean("key_generate_preview", true);

        inputData.putInt("key_segment_start", 0);
        // Whole file from 0 to its duration; the long is narrowed to int, so values above
        // Integer.MAX_VALUE would wrap.
        inputData.putInt("key_segment_end", (int) totalDuration);

        WorkRequest effectRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(inputData.build())
                .setConstraints(networkConstraints).build();


        manager.enqueue(effectRequest);

        // Observing with the view lifecycle owner stops callbacks once the view is destroyed; each
        // WorkInfo update calls onPreviewReady again.
        manager.getWorkInfoByIdLiveData(effectRequest.getId())
                .observe(getViewLifecycleOwner(), r -> onPreviewReady(outFile, r));

    }

    /**
     * Both files are captured when the request is made, so each callback handles the run that
     * enqueued it.
     */
    private void onEffectReady(File outputFile, File inputFile, WorkInfo r) {
        if(r==null) return;
        androidx.work.Data data = r.getOutputData();

        int w = data.getInt("key_worker_status", 0);
        if(w == -1) {
            dismiss();

            // length() is 0 both for an empty output and a missing one; then the input stays as
            // the mixed file and is kept. Otherwise the output replaces it and the input is
            // deleted.
            if(outputFile.length()==0) {
                AudioSession.getInstance().mixedFile = inputFile;
            }
            else {
                AudioSession.getInstance().mixedFile = outputFile;
                AudioSession.deleteTempFile(inputFile);
            }

            viewFlipper.setDisplayedChild(0);

            // postValue hands the file to the main thread, so observers get it after this callback
            // returns.
            viewModel.selectedFile.postValue(AudioSession.getInstance().mixedFile);
        }
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        stopPlayback();
    }

    /**
     * Same request as generatePreview except for the output name and key_generate_preview false.
     */
    private void startEffect() {
        if(getContext() == null) return;

        viewFlipper.setDisplayedChild(1);

        WorkManager manager = WorkManager.getInstance(getContext());
        Constraints networkConstraints = new Constraints.Builder().build();
        androidx.work.Data.Builder inputData = new androidx.work.Data.Builder();

        File file = AudioSession.getActiveFile();
        if(file==null) return;

        long totalDuration = AppUtils.getMediaDuration(file);

        int filterId = 5;

        // The current time in milliseconds prefixes the name, giving "<millis>_effect_temp_.wav",
        // so separate applies do not share an output file.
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
                .observe(getViewLifecycleOwner(), r-> onEffectReady(outFile, file, r));
    }

    /**
     * Acts as a toggle: a playing player is stopped, a paused one resumes, and with none a new one
     * is loaded from inputFile.
     */
    private void playPreview(File inputFile) {
        if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }
        // A non-null player that is not playing is resumed from where it was, not reloaded from
        // inputFile.
        if(mediaPlayer!=null) {
            mediaPlayer.start();
        }
        else {
            mediaPlayer = new MediaPlayer();
            try {
                FileInputStream inputStream = new FileInputStream(inputFile);
                mediaPlayer.setDataSource(inputStream.getFD());
                // prepare() is synchronous, so start() runs only once the file is loaded.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // On a load failure the player is released and cleared so the next call builds a
                // new one, and the flipper returns to child 0.
                mediaPlayer.release();
                mediaPlayer = null;
                viewFlipper.setDisplayedChild(0);
                return;
            }
        }
        // Set on every successful path, so playback ending on its own releases the player through
        // stopPlayback.
        mediaPlayer.setOnCompletionListener(mp -> EffectBottomSheet.this.onPlaybackComplete(mp));
    }

    private void stopPlayback() {
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            return;
        }
        viewFlipper.setDisplayedChild(0);
    }

    /**
     * Stops and releases the player whenever the sheet pauses, so audio does not keep playing
     * behind other screens.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }
}
