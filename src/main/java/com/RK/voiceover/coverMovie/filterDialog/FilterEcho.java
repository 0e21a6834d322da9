/*
 * A bottom sheet for the echo effect: three seek bars set decay, delay and BPM by writing straight
 * into static FilterSettings fields, and two buttons either preview or apply the effect to the
 * current editor audio. Both paths enqueue a one-off FilterProcessor work request built from
 * EditorSettings.UpdateInput() and watch its WorkInfo through the view lifecycle owner. A preview
 * renders into a fixed cache file and plays it with a MediaPlayer, but only if mPreviewReq is
 * still set. An apply shows a processing animation, then on success dismisses the sheet and posts
 * the resulting file to the activity-scoped CoverMovieViewModel.
 */
package com.RK.voiceover.coverMovie.filterDialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.FilterSettings;
import com.RK.voiceover.R;
import app.cover.callback.CoverMovieListener;
import com.RK.voiceover.coverMovie.viewmodels.CoverMovieViewModel;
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

    /**
     * Obtained in onActivityCreated from the activity's ViewModelProvider, so other users of the
     * same activity get the same instance; apply posts the new editor output to its
     * mEditorAudioInput.
     */
    private CoverMovieViewModel mCoverMovieViewModel ;
    private TextView mEchoPreview;
    private TextView tvEchoDecay;
    private TextView tvEchoDelay;
    private TextView tvEchoBMP;
    private TextView mStopPreview;
    /**
     * Null whenever nothing is loaded; stopPlay releases and nulls it, so the next preview builds
     * a fresh player.
     */
    private MediaPlayer mPreviewPlayer;
    private ConstraintLayout mFilterBody;
    private LottieAnimationView mFilterProcessingAnimation;
    /**
     * Host activity, set in onAttach and cleared in onDetach; clicks are ignored while it is null.
     */
    private CoverMovieListener mListener ;

    /**
     * Whether a finished preview render should still play: the Preview button sets it, Stop and
     * onPause clear it, and startPreview checks it.
     */
    private boolean mPreviewReq ;

    public static FilterEcho newInstance() {
        return new FilterEcho() ;
    }

    private View.OnClickListener echoClickListener = view -> {

        if (mListener == null)
            return;

        switch (view.getId()) {
            case R.id.echoPreview:
                // generatePreview only enqueues the render, and playback starts later from its
                // observer, so the switch to the Stop button happens before any sound.
                generatePreview();
                mStopPreview.setVisibility(View.VISIBLE);
                mEchoPreview.setVisibility(View.GONE);
                mPreviewReq = true ;
                break;

            case R.id.echoApply:
                // Any playing preview is stopped and its player released once the apply work has
                // been enqueued.
                startFilterProcessing() ;
                stopPlay();
                break;

            case R.id.stop_preview:
                stopPlay();
                mPreviewReq = false ;
                break;

        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The three seek bars share echoSeekBar and the three buttons share echoClickListener, and
        // both listeners tell the views apart by id.
        View v = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_echo, null);

        TextView tvApply = v.findViewById(R.id.echoApply);
        mEchoPreview = v.findViewById(R.id.echoPreview);
        SeekBar echoDecay = v.findViewById(R.id.EchoDecayBar);
        SeekBar echoBeats = v.findViewById(R.id.EchoBeatsBar);
        SeekBar echoBPM = v.findViewById(R.id.EchoBPMBar);
        tvEchoDecay = v.findViewById(R.id.tvDecaySelection) ;
        tvEchoDelay = v.findViewById(R.id.tvEchoDelaySelection) ;
        tvEchoBMP = v.findViewById(R.id.tvBPMSelection) ;
        mStopPreview = v.findViewById(R.id.stop_preview);
        mFilterProcessingAnimation = v.findViewById(R.id.filter_processing);
        mFilterBody = v.findViewById(R.id.gif_filter_body);

        echoDecay.setOnSeekBarChangeListener(echoSeekBar);
        echoBeats.setOnSeekBarChangeListener(echoSeekBar);
        echoBPM.setOnSeekBarChangeListener(echoSeekBar);

        mEchoPreview.setOnClickListener(echoClickListener);
        tvApply.setOnClickListener(echoClickListener);
        mStopPreview.setOnClickListener(echoClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCoverMovieViewModel = ViewModelProviders.of(getActivity()).get(CoverMovieViewModel.class) ;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement CoverMovieListener fails at once with a
        // RuntimeException.
        if (context instanceof CoverMovieListener)
            mListener = (CoverMovieListener)context ;
        else
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
    }

    private SeekBar.OnSeekBarChangeListener echoSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only user drags update the settings, so progress set from code leaves FilterSettings
            // alone.
            if(fromUser) {
                switch (seekBar.getId()) {
                    case R.id.EchoDecayBar:
                        // Progress is divided by ten: progress 5 gives a decay of 0.5.
                        float mDecay = ((float) progress)/10;
                        tvEchoDecay.setText(String.format(Locale.US, "%s", Float.toString(mDecay)));
                        FilterSettings.mEchoDecay = mDecay ;
                        break;

                    case R.id.EchoBeatsBar:
                        // The progress is offset and then read in thousandths, so the smallest
                        // delay is 0.125: progress 0 gives 0.125 and progress 375 gives 0.5.
                        progress += 125 ;
                        float mBeats = ((float)progress)/1000 ;
                        tvEchoDelay.setText(String.format(Locale.US, "%s", Float.toString(mBeats)));
                        FilterSettings.mEchoBeats = mBeats ;
                        break;

                    case R.id.EchoBPMBar:
                        // BPM starts at 60: progress 60 gives 120.0.
                        progress += 60 ;
                        float BPM = (float)progress ;
                        tvEchoBMP.setText(String.format(Locale.US, "%s", Float.toString(BPM)));
                        FilterSettings.mEchoBPM = BPM ;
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

    private void startPreview(File input) {

        if (!mPreviewReq)
            return;

        // Calling this while audio is playing acts as a toggle and stops playback instead of
        // restarting it.
        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        }

        // A player that exists but is not playing is resumed from its current position.
        if (mPreviewPlayer != null)
            mPreviewPlayer.start();
        else {

            mPreviewPlayer = new MediaPlayer();
            try {

                // The file is opened through a descriptor and prepared synchronously before
                // playback starts.
                FileInputStream fis = new FileInputStream(input);
                mPreviewPlayer.setDataSource(fis.getFD());
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();
            } catch (IOException e) {
                // If reading or preparing fails, the half-built player is released and nulled, and
                // stopPlay restores the Preview button.
                e.printStackTrace();
                mPreviewPlayer.release();
                mPreviewPlayer = null;
                stopPlay();
                return;
            }
        }

        // When playback ends, the player is released and the buttons are reset.
        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
    }

    /**
     * The button reset runs even when no player exists, so this also serves as the UI reset after
     * a failed start.
     */
    private void stopPlay(){
        mEchoPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);

        if(mPreviewPlayer == null )
            return;

        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag before stopping means a render that finishes while the sheet is paused
        // will not start playback.
        mPreviewReq = false ;
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs the echo filter over the current input into a new cache file and, on success, makes
     * that file the editor output.
     */
    private void startFilterProcessing() {
        if (getContext() == null)
            return ;

        WorkManager mWorkManager = WorkManager.getInstance(getContext()) ;

        // No constraints are set, so the work can run as soon as WorkManager schedules it.
        Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder dataBuilder = new Data.Builder() ;

        File input = EditorSettings.UpdateInput();
        // With no current input, nothing is enqueued and the UI is left unchanged.
        if (input == null)
            return ;

        // The timestamp prefix gives each apply its own file, so earlier results are not
        // overwritten.
        File output = new File(getContext().getCacheDir()
                + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");
        long mDuration = vo_utilities.getFileDuration(input) ;

        dataBuilder.putString("key_output_path", output.getAbsolutePath()) ;
        dataBuilder.putString("key_input_path", input.getAbsolutePath()) ;
        dataBuilder.putInt("key_filter_id", 1) ;
        dataBuilder.putBoolean("key_generate_preview", false) ;
        // The segment runs from the editor's range-seekbar minimum marker to the full input
        // duration, truncated to int.
        dataBuilder.putInt("key_segment_start",vo_Editor.RangeSeekbarMinMarker);
        dataBuilder.putInt("key_segment_end", (int) mDuration);

        OneTimeWorkRequest filterWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();

        mWorkManager.enqueue(filterWorkRequest);

        // The body stays hidden behind the animation until the work reaches a finished state.
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        // Observing through the view lifecycle owner stops the callbacks once the sheet's view is
        // destroyed.
        LifecycleOwner owner = getViewLifecycleOwner() ;
        mWorkManager.getWorkInfoByIdLiveData(filterWorkRequest.getId())
                .observe(owner, workInfo -> {
                    if (workInfo != null && workInfo.getState().isFinished()) {
                        // A missing status key reads as 0, so only an explicit -1 takes the
                        // success path; any other finished result just restores the body and keeps
                        // the sheet open.
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);

                        mFilterProcessingAnimation.setVisibility(View.GONE);
                        mFilterBody.setVisibility(View.VISIBLE);

                        // -1 signals the worker finished successfully
                        if (status == -1){
                            dismiss();

                            // An empty output file means nothing was written, so the original
                            // input stays as the editor output; otherwise the output replaces it
                            // and the old input goes to EditorSettings.clearInput.
                            if (output.length() == 0)
                                EditorSettings.getInstance().mEditorOutput = input;
                            else {
                                EditorSettings.getInstance().mEditorOutput = output;
                                EditorSettings.clearInput(input);
                            }

                            mCoverMovieViewModel.mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorOutput);
                        }
                    }
                });

    }

    /**
     * Renders the current echo settings into a fixed cache file with the preview flag set, then
     * plays that file through startPreview once the worker reports -1.
     */
    private void generatePreview() {
        if (getContext() == null)
            return ;

        WorkManager mWorkManager = WorkManager.getInstance(getContext()) ;

        Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder dataBuilder = new Data.Builder() ;

        File input = EditorSettings.UpdateInput();
        if (input == null)
            return ;

        long mDuration = vo_utilities.getFileDuration(input) ;
        // Because the name is fixed, each preview overwrites the previous one.
        File output = new File(getContext().getCacheDir()
                + File.separator + "enhancePreview.wav");
        dataBuilder.putString("key_output_path", output.getAbsolutePath()) ;
        dataBuilder.putString("key_input_path", input.getAbsolutePath()) ;
        dataBuilder.putInt("key_filter_id", 1) ;
        dataBuilder.putBoolean("key_generate_preview", true) ;
        dataBuilder.putInt("key_segment_start",vo_Editor.RangeSeekbarMinMarker);
        dataBuilder.putInt("key_segment_end", (int) mDuration);

        OneTimeWorkRequest filterWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();

        mWorkManager.enqueue(filterWorkRequest);

        LifecycleOwner owner = (LifecycleOwner) getViewLifecycleOwner() ;
        mWorkManager.getWorkInfoByIdLiveData(filterWorkRequest.getId())
                .observe(owner, workInfo -> {
                    // Only the status key gates playback; WorkInfo updates that lack it read as 0
                    // and are ignored.
                    if (workInfo != null) {
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);
                        if (status == -1){
                            startPreview(output);
                            if(mPreviewPlayer != null )
                                mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
                        }
                    }
                });
    }
}
