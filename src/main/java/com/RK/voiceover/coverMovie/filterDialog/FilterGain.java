/*
 * A bottom sheet for the gain effect: one seek bar writes the chosen gain into the static
 * FilterSettings.mGain, and buttons preview or apply it to the current editor audio. Both paths
 * enqueue a FilterProcessor work request for the input from EditorSettings.UpdateInput() and
 * observe its WorkInfo through the view lifecycle owner. A preview writes a fixed cache file that
 * a MediaPlayer plays while mPreviewReq is still set. An apply hides the body behind an animation,
 * then on a -1 status dismisses the sheet and posts the result to the activity-scoped
 * CoverMovieViewModel.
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

public class FilterGain extends BottomSheetDialogFragment {

    private TextView mGainPreview;
    private TextView mStopPreview;
    private SeekBar mSBGainBar;
    private TextView mTVGain;
    /**
     * Null whenever nothing is loaded; stopPlay releases and nulls it, so the next preview builds
     * a fresh player.
     */
    private MediaPlayer mPreviewPlayer;
    private ConstraintLayout mFilterBody;
    private LottieAnimationView mFilterProcessingAnimation;
    /**
     * Set in onAttach and cleared in onDetach; the click handler does nothing while it is null.
     */
    private CoverMovieListener mListener ;
    private CoverMovieViewModel mCoverMovieViewModel ;

    /**
     * Set when a preview is requested and cleared by every stopPlay call; startPreview plays
     * nothing unless it is still true when the render finishes.
     */
    private boolean mPreviewReq ;

    public static FilterGain newInstance() {
        return new FilterGain() ;
    }

    private View.OnClickListener gainClickListener = view -> {

        if (mListener == null)
            return;

        switch (view.getId()) {
            case R.id.gainPreview:

                // Only the render is enqueued here; playback starts later from the observer in
                // generatePreview.
                generatePreview();
                mGainPreview.setVisibility(View.GONE);
                mStopPreview.setVisibility(View.VISIBLE);

                mPreviewReq = true ;
                break;

            case R.id.gainApply:
                // stopPlay also clears mPreviewReq, so a preview render still in flight will not
                // start playing after Apply.
                startFilterProcessing() ;
                stopPlay();
                break;

            case R.id.stop_preview:

                stopPlay();
                mGainPreview.setVisibility(View.VISIBLE);
                mStopPreview.setVisibility(View.GONE);

                break;

        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The Apply, Preview and Stop buttons share gainClickListener, which tells them apart by
        // view id.
        View v = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_volume, null);
        TextView tvApply ;

        mStopPreview = v.findViewById(R.id.stop_preview) ;
        mTVGain = v.findViewById(R.id.tvGainSelection) ;
        mSBGainBar = v.findViewById(R.id.GainEffectBar) ;
        mSBGainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Only user drags with a positive value are taken: dragging to 7 shows "7" and
                // sets the gain to 7, while reaching 0 leaves the previous gain and label
                // unchanged.
                if(b && i>0) {
                    mTVGain.setText(String.format(Locale.US, "%d", i));
                    FilterSettings.mGain = i;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mGainPreview = v.findViewById(R.id.gainPreview);
        tvApply = v.findViewById(R.id.gainApply) ;
        mFilterProcessingAnimation = v.findViewById(R.id.filter_processing);
        mFilterBody = v.findViewById(R.id.gif_filter_body);

        mStopPreview.setOnClickListener(gainClickListener);
        mGainPreview.setOnClickListener(gainClickListener);
        tvApply.setOnClickListener(gainClickListener);

        return v;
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

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model comes from the activity's provider, so this sheet shares it with the
        // activity.
        mCoverMovieViewModel = ViewModelProviders.of(getActivity()).get(CoverMovieViewModel.class) ;
    }

    private void startPreview(File input) {
        if (!mPreviewReq)
            return;

        // Calling this during playback acts as a toggle and stops playback instead of restarting
        // it.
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
                // The file is opened by descriptor and prepared synchronously before playback
                // starts.
                FileInputStream fis = new FileInputStream(input);
                mPreviewPlayer.setDataSource(fis.getFD());
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();

            } catch (IOException e) {
                // On failure the half-built player is released and nulled, and stopPlay resets the
                // buttons.
                e.printStackTrace();
                mPreviewPlayer.release();
                mPreviewPlayer = null;
                stopPlay();
                return;
            }
        }
        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
    }

    /**
     * Besides releasing the player, this clears the preview request and restores the Preview
     * button, even when no player exists.
     */
    private void stopPlay(){
        mPreviewReq = false ;
        mGainPreview.setVisibility(View.VISIBLE);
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
        // Pausing the sheet stops playback and, through stopPlay, cancels any pending preview.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Renders the gain effect with the preview flag set into a fixed cache file, then plays it
     * through startPreview when the worker reports -1.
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
        // This is the same filter id that startFilterProcessing sends, so the preview and the
        // apply use the same effect.
        dataBuilder.putInt("key_filter_id", 3) ;
        dataBuilder.putBoolean("key_generate_preview", true) ;
        // The segment runs from the range-seekbar minimum marker to the input's full duration,
        // truncated to int.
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
                    if (workInfo != null) {
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);
                        // -1 signals the worker finished successfully
                        if (status == -1){
                            startPreview(output);
                            if(mPreviewPlayer != null )
                                mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
                        }
                    }
                });
    }

    /**
     * Applies the gain effect to the current input, writing a new cache file that becomes the
     * editor output on success.
     */
    private void startFilterProcessing() {
        if (getContext() == null)
            return ;

        WorkManager mWorkManager = WorkManager.getInstance(getContext()) ;

        Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder dataBuilder = new Data.Builder() ;

        File input = EditorSettings.UpdateInput();
        // With no current input, nothing is enqueued and the processing animation never shows.
        if (input == null)
            return ;

        long mDuration = vo_utilities.getFileDuration(input) ;
        // The timestamp prefix keeps each applied result in its own file.
        File output = new File(getContext().getCacheDir()
                + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");
        dataBuilder.putString("key_output_path", output.getAbsolutePath()) ;
        dataBuilder.putString("key_input_path", input.getAbsolutePath()) ;
        dataBuilder.putInt("key_filter_id", 3) ;
        dataBuilder.putBoolean("key_generate_preview", false) ;
        dataBuilder.putInt("key_segment_start",vo_Editor.RangeSeekbarMinMarker);
        dataBuilder.putInt("key_segment_end", (int) mDuration);

        OneTimeWorkRequest filterWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();

        mWorkManager.enqueue(filterWorkRequest);

        // The body stays hidden behind the animation until a -1 status arrives; other results
        // leave the animation showing.
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        LifecycleOwner owner = getViewLifecycleOwner() ;
        mWorkManager.getWorkInfoByIdLiveData(filterWorkRequest.getId())
                .observe(owner, workInfo -> {
                    if (workInfo != null) {
                        // Output data without the status key reads as 0, which skips the success
                        // path.
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);
                        if (status == -1){
                            dismiss();

                            // An empty output keeps the original input as the editor output;
                            // otherwise the output takes its place and the old input is passed to
                            // EditorSettings.clearInput.
                            if (output.length() == 0)
                                EditorSettings.getInstance().mEditorOutput = input;
                            else {
                                EditorSettings.getInstance().mEditorOutput = output;
                                EditorSettings.clearInput(input);
                            }
                            // postValue hands the new editor file to observers of the shared view
                            // model.
                            mCoverMovieViewModel.mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorOutput);
                        }
                    }
                });
    }
}
