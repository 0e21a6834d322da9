/*
 * Implements a bottom-sheet dialog that offers nine reverb presets, a preview of the chosen one
 * and an apply step on the current editor audio. A preset click clears all nine preset buttons,
 * highlights the clicked one and writes five reverb parameters into static FilterSettings fields.
 * Preview and apply then enqueue a FilterProcessor work request with filter id 4, whose input data
 * carries only the paths, the filter id, the preview flag and the segment bounds. The preview
 * renders into a fixed cache file and plays it through a MediaPlayer gated by mPreviewReq. Apply
 * renders into a unique cache file, makes it the editor output and posts it to the activity-scoped
 * CoverMovieViewModel.
 */
package com.RK.voiceover.coverMovie.filterDialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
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

public class FilterReverb extends BottomSheetDialogFragment {

    private TextView mStopPreview;
    /**
     * Set on a Preview tap and cleared by stopPlay; startPreview does nothing while it is false,
     * so stopping, pausing or changing the preset before the preview work finishes prevents late
     * playback.
     */
    private boolean mPreviewReq;
    /**
     * Non-null only from its creation in startPreview until its release in stopPlay or in the
     * IOException path.
     */
    private MediaPlayer mPreviewPlayer;
    private TextView mReverbPreview;
    /**
     * The nine preset buttons mark the chosen preset by selected state and a 17 dip text size; the
     * others sit at 14 dip.
     */
    private Button btnReverbMR;
    private Button btnReverbBathroom;
    private Button btnReverbCathedral;
    private Button btnReverbCH;
    private Button btnReverbLR;
    private Button btnReverbSRB;
    private Button btnReverbSRD;
    private Button btnReverbVocal_I;
    private Button btnReverbVocal_II;
    /**
     * Set in onAttach from a host that implements CoverMovieListener and cleared in onDetach.
     */
    private CoverMovieListener mListener;
    private LottieAnimationView mFilterProcessingAnimation;
    /**
     * Swapped with mFilterProcessingAnimation: hidden while apply work runs and shown again once
     * it finishes.
     */
    private ConstraintLayout mFilterBody;
    private CoverMovieViewModel mCoverMovieViewModel;

    public FilterReverb() {
        // Required empty public constructor
    }


    public static FilterReverb newInstance() {
        FilterReverb fragment = new FilterReverb();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated through the activity's inflater with no parent; the inflater and container
        // passed in are not used.
        View v = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_reverb, null);

        mReverbPreview = v.findViewById(R.id.reverbPreview);
        TextView reverbApply = v.findViewById(R.id.reverbApply);
        View reverbManual = v.findViewById(R.id.reverbManual);

        // The manual reverb controls stay hidden, so only the presets set the reverb parameters.
        reverbManual.setVisibility(View.GONE);

        btnReverbVocal_I = v.findViewById(R.id.reverbV1);
        btnReverbVocal_II = v.findViewById(R.id.reverbV2);

        btnReverbBathroom = v.findViewById(R.id.reverbB);
        btnReverbSRB = v.findViewById(R.id.reverbSRB);
        btnReverbSRD = v.findViewById(R.id.reverbSRD);
        btnReverbMR = v.findViewById(R.id.reverbMR);
        btnReverbLR = v.findViewById(R.id.reverbLR);
        btnReverbCH = v.findViewById(R.id.reverbCH);
        btnReverbCathedral = v.findViewById(R.id.reverbC);
        mStopPreview = v.findViewById(R.id.stop_preview);

        // All nine preset buttons share a single listener, which dispatches on the view id.
        btnReverbVocal_I.setOnClickListener(reverbPresetClickListener);
        btnReverbVocal_II.setOnClickListener(reverbPresetClickListener);
        btnReverbSRB.setOnClickListener(reverbPresetClickListener);
        btnReverbBathroom.setOnClickListener(reverbPresetClickListener);
        btnReverbSRD.setOnClickListener(reverbPresetClickListener);
        btnReverbMR.setOnClickListener(reverbPresetClickListener);
        btnReverbLR.setOnClickListener(reverbPresetClickListener);
        btnReverbCH.setOnClickListener(reverbPresetClickListener);
        btnReverbCathedral.setOnClickListener(reverbPresetClickListener);

        mFilterProcessingAnimation = v.findViewById(R.id.filter_processing);
        mFilterBody = v.findViewById(R.id.gif_filter_body);

        // Stop, Preview and Apply share reverbClickListener, which also dispatches on the view id.
        mStopPreview.setOnClickListener(reverbClickListener);
        mReverbPreview.setOnClickListener(reverbClickListener);
        reverbApply.setOnClickListener(reverbClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to the activity, so the same instance serves the activity's
        // other fragments; apply posts the new audio through its mEditorAudioInput.
        mCoverMovieViewModel = ViewModelProviders.of(getActivity()).get(CoverMovieViewModel.class);
    }

    /**
     * Each preset click first clears all nine selections through setPresetSelection and then stops
     * any preview. Only the clicked preset is left highlighted, and a preview rendered with the
     * old settings does not keep playing.
     */
    private View.OnClickListener reverbPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setPresetSelection();

            stopPlay();
            switch (v.getId()) {

                case R.id.reverbV1:
                    v.setSelected(true);
                    btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    updateReverbConfig(0.2f, 0.1f, 0.8f, 1.0f, 0.9f);
                    break;
                case R.id.reverbV2:
                    btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.5f, 0.1f, 0.5f, 0.0f, 0.7f);
                    break;
                case R.id.reverbB:
                    btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.4f, 0.5f, 0.5f, 0.9f, 0.7f);
                    break;
                case R.id.reverbSRB:
                    btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.3f, 0.1f, 0.1f, 0.5f, 1.0f);
                    break;
                case R.id.reverbSRD:
                    btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.3f, 0.1f, 0.1f, 0.5f, 1.0f);
                    break;
                case R.id.reverbMR:
                    btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.75f, 0.1f, 0.1f, 0.5f, 0.7f);
                    break;
                case R.id.reverbLR:
                    btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.85f, 0.2f, 0.3f, 0.5f, 0.9f);
                    break;
                case R.id.reverbCH:
                    btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.9f, 0.6f, 1.0f, 0.7f, 0.1f);
                    break;
                case R.id.reverbC:
                    btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    // Cathedral sets all five parameters to 1.0, the largest value any preset
                    // uses.
                    updateReverbConfig(1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
                    break;
            }
        }
    };

    private View.OnClickListener reverbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.reverbApply:
                    // Playback is stopped and the buttons are reset before the apply work is
                    // enqueued.
                    stopPlay();
                    startFilterProcessing();
                    break;

                case R.id.reverbPreview:
                    // generatePreview only enqueues work; the flag set below lets its observer
                    // start playback when the work reports status -1. The buttons switch to Stop
                    // even if no work was enqueued.
                    generatePreview();
                    mReverbPreview.setVisibility(View.GONE);
                    mStopPreview.setVisibility(View.VISIBLE);
                    mPreviewReq = true;
                    break;

                case R.id.stop_preview:
                    stopPlay();
                    mReverbPreview.setVisibility(View.VISIBLE);
                    mStopPreview.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Puts all nine preset buttons back to unselected at 14 dip. The preset listener then
     * highlights the clicked button.
     */
    private void setPresetSelection() {
        btnReverbSRB.setSelected(false);
        btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbBathroom.setSelected(false);
        btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbVocal_I.setSelected(false);
        btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbVocal_II.setSelected(false);
        btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbSRD.setSelected(false);
        btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbMR.setSelected(false);
        btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbLR.setSelected(false);
        btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbCathedral.setSelected(false);
        btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbCH.setSelected(false);
        btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    // roomSize % , wet %, dry %, damping %, width %
    private void updateReverbConfig(float rS, float w, float d, float dm, float wd) {
        FilterSettings.mReverbRoomSize = rS;
        FilterSettings.mReverbDamping = dm;
        FilterSettings.mReverbWet = w;
        FilterSettings.mReverbDry = d;
        FilterSettings.mReverbWidth = wd;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails with a RuntimeException when the host context does not implement
        // CoverMovieListener.
        if (context instanceof CoverMovieListener) {
            mListener = (CoverMovieListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Works as a toggle: a playing player is stopped and released, an idle existing player is
     * restarted, and otherwise a new player is prepared synchronously from the file's descriptor
     * and started. An IOException releases the player and resets the buttons through stopPlay. The
     * completion listener returns the UI to Preview when playback ends.
     */
    private void startPreview(File file) {

        if ( ! mPreviewReq)
            return;

        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        }

        if (mPreviewPlayer != null) {
            mPreviewPlayer.start();
        } else {
            mPreviewPlayer = new MediaPlayer();

            try {
                FileInputStream fis = new FileInputStream(file);
                mPreviewPlayer.setDataSource(fis.getFD());

                mPreviewPlayer.prepare();
                mPreviewPlayer.start();

            } catch (IOException e) {
                e.printStackTrace();
                mPreviewPlayer.release();
                mPreviewPlayer = null;
                stopPlay();
                return;
            }
        }

        mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
    }

    /**
     * The flag and the Preview/Stop pair are reset before the null check, so the UI is restored
     * even when no player exists. Nulling the field after release makes the next startPreview
     * build a fresh player.
     */
    private void stopPlay() {
        mPreviewReq = false;
        mReverbPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);

        if (mPreviewPlayer == null)
            return;

        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player whenever the dialog leaves the foreground, so the preview does not
        // play behind other screens.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Each run overwrites the same cache file, enhancePreview.wav, with the current preset
     * applied. The observer is bound to the view lifecycle and stops receiving updates when the
     * view is destroyed.
     */
    private void generatePreview() {

        if (getContext() == null)
            return;

        // The empty Constraints builder sets no requirements, so the work does not wait for any
        // device condition.
        final WorkManager instanceWorkManager = WorkManager.getInstance(getContext());
        Constraints uploadConstraints = (new Constraints.Builder())
                .build();

        final Data.Builder data = new Data.Builder();

        // Without a current input the method returns before anything is enqueued.
        File currentAudioInput = EditorSettings.UpdateInput();
        if (currentAudioInput == null)
            return;

        long duration = vo_utilities.getFileDuration(currentAudioInput);

        File previewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");
        data.putString("key_output_path", previewFile.getAbsolutePath());
        data.putString("key_input_path", currentAudioInput.getAbsolutePath());
        data.putInt("key_filter_id", 4);
        data.putBoolean("key_generate_preview", true);
        // The segment runs from the editor's range start marker to the full file duration,
        // narrowed to int.
        data.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        data.putInt("key_segment_end", (int) duration);
        OneTimeWorkRequest compressWork = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(data.build())
                .setConstraints(uploadConstraints)
                .build();

        instanceWorkManager.enqueue(compressWork);

        instanceWorkManager.getWorkInfoByIdLiveData(compressWork.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null) {
                // The status comes from the work's output data, and 0 is used when the key is
                // absent. Only -1 starts playback; any other value is ignored.
                int workStatus = workInfo.getOutputData().getInt("key_worker_status", 0);
                switch (workStatus) {
                    case -1:
                        startPreview(previewFile);
                        // Attaches the same completion reset that startPreview sets, as long as a
                        // player exists after the call.
                        if (mPreviewPlayer != null)
                            mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
                        break;
                }
            }
        });
    }

    /**
     * Renders the chosen preset over the current input and, on a -1 status, replaces the editor's
     * audio with the result.
     */
    private void startFilterProcessing() {

        if (getContext() == null)
            return;

        final WorkManager instanceWorkManager = WorkManager.getInstance(getContext());
        Constraints uploadConstraints = (new Constraints.Builder())
                .build();

        final Data.Builder data = new Data.Builder();

        File currentAudioInput = EditorSettings.UpdateInput();
        // Without a current input the method returns before the animation is shown, so the
        // controls stay visible.
        if (currentAudioInput == null)
            return;

        // The output name starts with the current millisecond count, so a count of 12345 gives
        // 12345_effect_temp_.wav and each apply writes its own file.
        File previewFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp".concat("_.wav"));
        long duration = vo_utilities.getFileDuration(currentAudioInput);
        data.putString("key_output_path", previewFile.getAbsolutePath());
        data.putString("key_input_path", currentAudioInput.getAbsolutePath());
        data.putInt("key_filter_id", 4);
        data.putBoolean("key_generate_preview", false);
        data.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        data.putInt("key_segment_end", (int) duration);
        OneTimeWorkRequest reverb = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(data.build())
                .setConstraints(uploadConstraints)
                .build();

        instanceWorkManager.enqueue(reverb);
        // The controls give way to the processing animation until the observer sees a finished
        // state.
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        instanceWorkManager.getWorkInfoByIdLiveData(reverb.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null) {
                int workStatus = workInfo.getOutputData().getInt("key_worker_status", 0);
                // Once the work has finished, with any status, the animation is hidden and the
                // controls come back.
                if (workInfo.getState().isFinished()) {
                    mFilterProcessingAnimation.setVisibility(View.GONE);
                    mFilterBody.setVisibility(View.VISIBLE);
                }

                switch (workStatus) {
                    case -1:
                        // The dialog is dismissed before the output is chosen, and the observer
                        // still runs the remaining steps.
                        dismiss();
                        // File.length() is 0 for a missing or empty file; in that case the
                        // original input stays the editor output and is not cleared. Otherwise the
                        // new file replaces it and the old input goes to
                        // EditorSettings.clearInput.
                        if (previewFile.length() == 0)
                            EditorSettings.getInstance().mEditorOutput = currentAudioInput;
                        else {
                            EditorSettings.getInstance().mEditorOutput = previewFile;
                            EditorSettings.clearInput(currentAudioInput);
                        }
                        // postValue hands the chosen output to the view model's observers.
                        mCoverMovieViewModel.mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorOutput);

                        break;
                }
            }
        });
    }
}
