/*
 * Bottom-sheet dialog for tuning an echo effect with three seek bars, which write their values
 * into static FilterSettings fields and then run FilterProcessor through WorkManager with filter
 * id 1. Preview renders into a fixed cache file, and when the worker reports status -1 that file
 * plays in a MediaPlayer, but only while mPreviewReq is still set. Apply renders into a
 * timestamped cache file and shows a Lottie animation while it runs. On status -1 it dismisses,
 * picks the new or original file as editor output and posts it to the activity-scoped
 * MovieSoundViewModel. The host activity must implement MovieSoundInterface.
 */
package com.RK.voiceover.movieSound.filterDialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.FilterSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.movieSound.interfaces.MovieSoundInterface;
import com.RK.voiceover.movieSound.viewmodels.MovieSoundViewModel;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.vo_Editor;
import com.RK.voiceover.worker.FilterProcessor;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class FilterEcho extends BottomSheetDialogFragment {
    private MediaPlayer mPreviewPlayer;
    private TextView mEchoPreview;
    private TextView mStopPreview;
    private TextView tvEchoDecay;
    private TextView tvEchoDelay;
    private TextView tvEchoBMP;
    private MovieSoundViewModel mMovieSoundViewModel;
    private MovieSoundInterface mListener;
    /**
     * Set by the preview click and cleared by the stop click and onPause; while false,
     * startPreview ignores a finished render, so stopping before the worker ends means nothing
     * plays.
     */
    private boolean mPreviewReq;
    /**
     * The latest file delivered by the view model's mEditorAudioInput; it stays null until the
     * LiveData emits, and apply does nothing while it is null.
     */
    private File mAudioInput;

    private LottieAnimationView mFilterProcessingAnimation;
    private ConstraintLayout mFilterBody;

    public FilterEcho() {
    }

    public static FilterEcho newInstance() {
        return new FilterEcho();
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_echo,null);
        TextView mSaveEcho = view.findViewById(R.id.echoApply);

        mEchoPreview = view.findViewById(R.id.echoPreview);

        SeekBar sbEchoDecay = view.findViewById(R.id.EchoDecayBar);
        SeekBar sbEchoBeats = view.findViewById(R.id.EchoBeatsBar);
        SeekBar sbEchoBPM = view.findViewById(R.id.EchoBPMBar);
        tvEchoDecay = view.findViewById(R.id.tvDecaySelection);
        tvEchoDelay = view.findViewById(R.id.tvEchoDelaySelection);
        tvEchoBMP = view.findViewById(R.id.tvBPMSelection);
        mStopPreview = view.findViewById(R.id.stop_preview);

        mFilterProcessingAnimation = view.findViewById(R.id.filter_processing);

        mFilterBody = view.findViewById(R.id.gif_filter_body);

        sbEchoDecay.setOnSeekBarChangeListener(echoSeekBar);
        sbEchoBeats.setOnSeekBarChangeListener(echoSeekBar);
        sbEchoBPM.setOnSeekBarChangeListener(echoSeekBar);

        mEchoPreview.setOnClickListener(echoClickListener);
        mSaveEcho.setOnClickListener(echoClickListener);
        mStopPreview.setOnClickListener(echoClickListener);

        // Activity scope makes this the same instance other fragments of the activity use; apply
        // posts its result back into the same LiveData, which also refreshes mAudioInput through
        // the observer below.
        mMovieSoundViewModel = new ViewModelProvider(requireActivity()).get(MovieSoundViewModel.class);
        mMovieSoundViewModel.mEditorAudioInput.observe(getViewLifecycleOwner(),this::updateAudioInput);

        return view;
    }

    /**
     * Feeds only the apply path; preview takes its input from EditorSettings.UpdateInput()
     * instead.
     */
    private void updateAudioInput(File file) {
        this.mAudioInput = file;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // mListener is only checked for null in the click listener, but attaching to a host
        // without the interface fails at once with a RuntimeException.
        if (context instanceof MovieSoundInterface) {
            mListener = (MovieSoundInterface) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement MovieSoundInterface");
        }
    }

    /**
     * Toggle: a playing player is stopped, an existing idle one resumes, otherwise a new one is
     * built on the file's descriptor. A second preview render finishing while the first still
     * plays therefore stops playback instead of restarting it.
     */
    private void startPreview(File tempFile) {
        if (!mPreviewReq)
            return;

        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        }
        if(mPreviewPlayer != null){
            mPreviewPlayer.start();
        }
        else {
            mPreviewPlayer = new MediaPlayer();
            FileInputStream mFileInputStream;
            try {
                mFileInputStream = new FileInputStream(tempFile);
                mPreviewPlayer.setDataSource(mFileInputStream.getFD());
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();

            } catch (IOException e) {
                // On a read or prepare failure the half-built player is released and stopPlay
                // resets the buttons, so a later preview starts from a new player.
                e.printStackTrace();
                mPreviewPlayer.release();
                mPreviewPlayer = null;
                stopPlay();
                return;
            }
        }
        // Once playback ends, stopPlay swaps the buttons back and releases the player.
        mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
    }


    private View.OnClickListener echoClickListener = view -> {
        // mListener is null after onDetach, so clicks arriving after detachment are ignored.
        if (mListener == null) return;

        switch(view.getId()){
            case R.id.echoPreview: {
                generatePreview();
                mStopPreview.setVisibility(View.VISIBLE);
                mEchoPreview.setVisibility(View.GONE);
                mPreviewReq = true;
                break;
            }
            case R.id.echoApply: {
                startFilterProcessing();
                // Releases any preview player and restores the preview button while the apply job
                // runs.
                stopPlay();
                break;
            }
            case R.id.stop_preview: {
                stopPlay();
                // Clearing the flag stops a render that is still in progress from starting
                // playback when it completes.
                mPreviewReq = false;
                break;
            }
        }
    };


    /**
     * Buttons are reset before the null check, so calling this with no player still restores the
     * preview button.
     */
    private void stopPlay() {
        mEchoPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);

        if (mPreviewPlayer == null) {
            return;
        }

        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared before stopping, so a render finishing while paused does not start
        // audio.
        mPreviewReq = false;
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private SeekBar.OnSeekBarChangeListener echoSeekBar = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the label and setting; programmatic progress changes leave
            // both untouched.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.EchoDecayBar:
                        // Decay is progress divided by 10, e.g. progress 5 gives 0.5.
                        float mDecay = progress / 10.0f;
                        tvEchoDecay.setText(String.format(Locale.US, "%s", Float.toString(mDecay)));
                        FilterSettings.mEchoDecay = mDecay;
                        break;

                    case R.id.EchoBeatsBar:
                        // Beats is (progress + 125) / 1000, e.g. progress 0 gives 0.125 and 375
                        // gives 0.5.
                        float mBeats = (progress + 125.0f) /1000.0f;
                        tvEchoDelay.setText(String.format(Locale.US, "%s", Float.toString(mBeats)));
                        FilterSettings.mEchoBeats = mBeats;
                        break;

                    case R.id.EchoBPMBar:
                        // BPM is progress offset by 60, e.g. progress 60 gives 120.0.
                        float mBPM = progress + 60.0f;
                        tvEchoBMP.setText(String.format(Locale.US, "%s", Float.toString(mBPM)));
                        FilterSettings.mEchoBPM = mBPM;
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

    private void startFilterProcessing() {
        // getContext() is null once the fragment is detached; nothing is enqueued then.
        if(getContext() == null) return;
        final WorkManager mWorkManager = WorkManager.getInstance(getContext());
        final Constraints mConstraints = new Constraints.Builder()
                .build();

        Data.Builder mWorkData = new Data.Builder();
        File mAudioEnhanceOutput;
        // Local copy captured by the observer, so a later view model update cannot change which
        // file becomes output or is cleared.
        File audioInput = mAudioInput;

        if (audioInput == null) {
            return;
        }

        // A timestamped name gives each apply its own output file, whereas the preview reuses one
        // name.
        mAudioEnhanceOutput = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");
        // The file duration, cast to int, is the segment end; the start comes from the static
        // vo_Editor.RangeSeekbarMinMarker.
        long fdur = vo_utilities.getFileDuration(audioInput);

        mWorkData.putString("key_output_path",mAudioEnhanceOutput.getAbsolutePath());
        mWorkData.putString("key_input_path",audioInput.getAbsolutePath());
        mWorkData.putInt("key_filter_id", 1);
        mWorkData.putBoolean("key_generate_preview", false);
        mWorkData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkData.putInt("key_segment_end", (int) fdur);


        final OneTimeWorkRequest filterProcessor = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkData.build())
                .setConstraints(mConstraints)
                .build();
        mWorkManager.enqueue(filterProcessor);

        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        mWorkManager.getWorkInfoByIdLiveData(filterProcessor.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if(workInfo == null) return;
            // Output data without the key reads as 0, so only an explicit -1 from the worker
            // counts as completion.
            int status = workInfo.getOutputData().getInt("key_worker_status",0);
            // The animation is hidden once the work reaches a finished state.
            if (workInfo.getState().isFinished()) {
                mFilterProcessingAnimation.setVisibility(View.GONE);
                mFilterBody.setVisibility(View.VISIBLE);
            }

            if(status == -1) {
                dismiss();
                // File.length() is 0 for an empty or absent file; the original input then stays
                // the editor output and is not cleared.
                if (mAudioEnhanceOutput.length() == 0) {
                    EditorSettings.getInstance().mEditorOutput = audioInput;
                } else {
                    EditorSettings.getInstance().mEditorOutput = mAudioEnhanceOutput;
                    EditorSettings.clearInput(audioInput);
                }
                mMovieSoundViewModel.mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorOutput);
            }
        });
    }

    private void generatePreview() {
        if(getContext() == null) return;
        final WorkManager mWorkManager = WorkManager.getInstance(getContext());
        final Constraints mConstraints = new Constraints.Builder()
                .build();

        Data.Builder mWorkData = new Data.Builder();
        File mAudiofile = EditorSettings.UpdateInput();
        if (mAudiofile == null) {
            return;
        }
        long fdur = vo_utilities.getFileDuration(mAudiofile);
        // Fixed name, so every preview overwrites the last one; FilterGain's preview writes the
        // same path.
        File mPreviewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");

        mWorkData.putString("key_output_path",mPreviewFile.getAbsolutePath());
        mWorkData.putString("key_input_path",mAudiofile.getAbsolutePath());
        mWorkData.putInt("key_filter_id", 1);
        mWorkData.putBoolean("key_generate_preview", true);
        mWorkData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkData.putInt("key_segment_end", (int) fdur);
        final OneTimeWorkRequest filterProcessor = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkData.build())
                .setConstraints(mConstraints)
                .build();
        mWorkManager.enqueue(filterProcessor);

        mWorkManager.getWorkInfoByIdLiveData(filterProcessor.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if(workInfo == null) return;
            int status = workInfo.getOutputData().getInt("key_worker_status",0);

            // Playback starts only on status -1, and startPreview still checks mPreviewReq.
            if(status == -1) {
                startPreview(mPreviewFile);
                if (mPreviewPlayer != null)
                    mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
            }
        });

    }
}
