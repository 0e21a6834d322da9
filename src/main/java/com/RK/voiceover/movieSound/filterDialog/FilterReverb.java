/*
 * Shows a bottom sheet of nine reverb presets, stores the chosen preset's five parameters in
 * static FilterSettings fields, and previews or applies the effect by enqueueing a FilterProcessor
 * WorkManager job with filter id 4. A preset tap clears every button's highlight, stops any
 * preview and writes new values, so the listener must hear a fresh preview. Preview writes to one
 * fixed cache file and plays it through a MediaPlayer once the worker reports status -1. Apply
 * writes to a timestamped cache file, shows an animation until the job ends, then publishes the
 * result through the activity-scoped MovieSoundViewModel. stopPlay is the one place that releases
 * the player and restores the Preview button.
 */
package com.RK.voiceover.movieSound.filterDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

@SuppressLint("NonConstantResourceId")
public class FilterReverb extends BottomSheetDialogFragment {

    private TextView mReverbPreview;
    /**
     * Set only when Preview is tapped and cleared by stopPlay; startPreview plays nothing while it
     * is false, so a preview job that finishes after the user stopped, switched preset or applied
     * does not start audio.
     */
    private boolean mPreviewReq;
    /**
     * Obtained with the activity as owner, so values posted to it reach observers elsewhere in the
     * same activity.
     */
    private MovieSoundViewModel mMovieSoundViewModel;
    private ConstraintLayout mFilterBody;
    private LottieAnimationView mFilterProcessingAnimation;
    /**
     * Null whenever nothing is loaded; created in startPreview and released and nulled in
     * stopPlay.
     */
    private MediaPlayer mPreviewPlayer;
    private TextView mStopPreview;
    /**
     * Assigned in onAttach and cleared in onDetach.
     */
    private MovieSoundInterface mListener;

    /*preset buttons */
    private Button btnReverbSRB;
    private Button btnReverbBathroom;
    private Button btnReverbVocal_I;
    private Button btnReverbVocal_II;
    private Button btnReverbSRD;
    private Button btnReverbMR;
    private Button btnReverbLR;
    private Button btnReverbCathedral;
    private Button btnReverbCH;

    /**
     * Takes no arguments, so the fragment carries no argument bundle.
     */
    public static FilterReverb newInstance() {
        return new FilterReverb();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // Inflates with the activity's inflater and a null root rather than the supplied inflater
        // and container, so the root's layout_ attributes are not applied against a parent.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_reverb, null);

        mReverbPreview = view.findViewById(R.id.reverbPreview);
        TextView mReverbApply = view.findViewById(R.id.reverbApply);
        View mReverbManual = view.findViewById(R.id.reverbManual);
        // The manual controls are hidden; only the presets can set the reverb values.
        mReverbManual.setVisibility(View.GONE);

        btnReverbVocal_I = view.findViewById(R.id.reverbV1);
        btnReverbVocal_II = view.findViewById(R.id.reverbV2);
        btnReverbBathroom = view.findViewById(R.id.reverbB);

        btnReverbSRB = view.findViewById(R.id.reverbSRB);
        btnReverbSRD = view.findViewById(R.id.reverbSRD);
        btnReverbMR = view.findViewById(R.id.reverbMR);
        btnReverbLR = view.findViewById(R.id.reverbLR);
        btnReverbCH = view.findViewById(R.id.reverbCH);
        btnReverbCathedral = view.findViewById(R.id.reverbC);

        mStopPreview = view.findViewById(R.id.stop_preview);
        btnReverbVocal_I.setOnClickListener(reverbPresetClickListener);
        btnReverbVocal_II.setOnClickListener(reverbPresetClickListener);
        btnReverbSRB.setOnClickListener(reverbPresetClickListener);
        btnReverbBathroom.setOnClickListener(reverbPresetClickListener);
        btnReverbSRD.setOnClickListener(reverbPresetClickListener);
        btnReverbMR.setOnClickListener(reverbPresetClickListener);
        btnReverbLR.setOnClickListener(reverbPresetClickListener);
        btnReverbCH.setOnClickListener(reverbPresetClickListener);
        btnReverbCathedral.setOnClickListener(reverbPresetClickListener);

        mFilterProcessingAnimation = view.findViewById(R.id.filter_processing);
        mFilterBody = view.findViewById(R.id.gif_filter_body);
        mStopPreview.setOnClickListener(reverbClickListener);
        mReverbPreview.setOnClickListener(reverbClickListener);
        mReverbApply.setOnClickListener(reverbClickListener);
        mMovieSoundViewModel = new ViewModelProvider(requireActivity()).get(MovieSoundViewModel.class);
        return view;
    }

    /**
     * Clears the selected state of all nine preset buttons and sets their text to 14dip, so the
     * click handler can then mark only the tapped button, at 17dip.
     */
    private void setPresetSelection(){
        btnReverbSRB.setSelected(false);
        btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbBathroom.setSelected(false);
        btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbVocal_I.setSelected(false);
        btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbVocal_II.setSelected(false);
        btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbSRD.setSelected(false);
        btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbMR.setSelected(false);
        btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbLR.setSelected(false);
        btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbCathedral.setSelected(false);
        btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbCH.setSelected(false);
        btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
    }

    private void updateReverbConfig(float reverbRoomSize, float reverbWet,
                                         float reverbDry, float reverbDamping, float reverbWidth){
        FilterSettings.mReverbRoomSize = reverbRoomSize;
        FilterSettings.mReverbDamping = reverbDamping;
        FilterSettings.mReverbWet = reverbWet;
        FilterSettings.mReverbDry = reverbDry;
        FilterSettings.mReverbWidth = reverbWidth;
    }

    private View.OnClickListener reverbPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resetting first and then stopping the player means a preview of the previous preset
            // never keeps playing after the values change.
            setPresetSelection();
            stopPlay();
            switch (v.getId()){
                /*vocals*/
                case R.id.reverbV1 :
                    v.setSelected(true);
                    btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    updateReverbConfig(0.2f,0.1f,
                            0.8f,1.0f,
                            0.9f);
                    break;

                case R.id.reverbV2 :
                    btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    v.setSelected(true);
                    updateReverbConfig(0.5f,0.1f,
                            0.5f,0.0f,
                            0.7f);
                    break;

                case R.id.reverbB :
                    btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    v.setSelected(true);
                    updateReverbConfig(0.4f,0.5f,
                            0.5f,0.9f,
                            0.7f);
                    break;

                case R.id.reverbSRB :
                    btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    v.setSelected(true);
                    updateReverbConfig(0.3f,0.1f,
                            0.1f,0.5f,
                            1.0f);
                    break;

                // Stores the same five values as the SRB case.
                case R.id.reverbSRD :
                    btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    v.setSelected(true);
                    updateReverbConfig(0.3f,0.1f,
                            0.1f,0.5f,
                            1.0f);
                    break;

                case R.id.reverbMR :
                    btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    v.setSelected(true);
                    updateReverbConfig(0.75f,0.1f,
                            0.1f,0.5f,
                            0.7f);
                    break;

                case R.id.reverbLR :
                    btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    v.setSelected(true);
                    updateReverbConfig(0.85f,0.2f,
                            0.3f,0.5f,
                            0.9f);
                    break;

                case R.id.reverbCH :
                    btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    v.setSelected(true);
                    updateReverbConfig(0.9f,0.6f,
                            1.0f,0.7f,
                            0.1f);
                    break;

                // Cathedral sets all five parameters to their 1.0 maximum among these presets.
                case R.id.reverbC :
                    btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    v.setSelected(true);
                    updateReverbConfig(1.0f,1.0f,
                        1.0f,1.0f,
                        1.0f);
                    break;
            }
        }
    };


    private View.OnClickListener reverbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // Swaps Preview for Stop and raises mPreviewReq while the job runs; startPreview
                // is called later from the job's observer, not here.
                case R.id.reverbPreview :
                    generatePreview();
                    mReverbPreview.setVisibility(View.GONE);
                    mStopPreview.setVisibility(View.VISIBLE);
                    mPreviewReq = true;
                    break;

                // Besides stopPlay's own button swap, the flag is cleared there, so a preview job
                // still running will not play when it reports.
                case R.id.stop_preview :
                    stopPlay();
                    mReverbPreview.setVisibility(View.VISIBLE);
                    mStopPreview.setVisibility(View.GONE);
                    break;

                // Stops and releases the preview player before starting the full render.
                case R.id.reverbApply :
                    stopPlay();
                    startFilterProcessing();
                    break;
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity has to implement MovieSoundInterface; any other host fails at attach
        // with a RuntimeException.
        if (context instanceof MovieSoundInterface) {
            mListener = (MovieSoundInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Toggles playback: returns at once when no preview is requested, stops it if it is already
     * playing, resumes an existing paused player, or otherwise opens outputFile by file descriptor
     * and prepares it synchronously. On IOException the player is released and stopPlay resets the
     * buttons.
     */
    private void startPreview(File outputFile){
        if (!mPreviewReq) return;
        if (mPreviewPlayer!= null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        } else if (mPreviewPlayer != null){
            mPreviewPlayer.start();
        } else{
            mPreviewPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(outputFile);
                mPreviewPlayer.setDataSource(fis.getFD());
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();
            } catch (IOException ex) {
                ex.printStackTrace();
                mPreviewPlayer.release();
                mPreviewPlayer = null;
                stopPlay();
                return;
            }
        }
        // On completion stopPlay releases the player, so the next preview always builds a new one
        // from the freshly written file.
        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
    }

    /**
     * The flag and buttons are reset before the null check, so this also restores the UI when no
     * player exists, as on a preset tap before any preview.
     */
    private void stopPlay(){
        mPreviewReq = false;
        mReverbPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        if (mPreviewPlayer == null) return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    /**
     * Releases the preview player so audio does not continue once the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns without enqueueing when there is no context or EditorSettings.UpdateInput gives no
     * file; the caller has already swapped the buttons and set the flag by then.
     */
    private void generatePreview(){
        if (getContext() == null) return;
        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        // An empty Constraints object puts no conditions on when the job may run.
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder mData = new Data.Builder();

        File mInputFile = EditorSettings.UpdateInput();
        if (mInputFile == null) return;
        long duration = vo_utilities.getFileDuration(mInputFile);
        // A fixed file name, so each preview overwrites the previous preview's output.
        File mOutputFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");
        mData.putString("key_output_path", mOutputFile.getAbsolutePath());
        mData.putString("key_input_path", mInputFile.getAbsolutePath());
        // 4 selects the reverb filter in FilterProcessor
        mData.putInt("key_filter_id", 4);
        // This flag is the only input that differs from the apply request apart from the output
        // path.
        mData.putBoolean("key_generate_preview", true);

        // The segment runs from the editor's range start marker to the input's full duration from
        // vo_utilities.getFileDuration, narrowed to int.
        mData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mData.putInt("key_segment_end", (int) duration);


        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mData.build())
                .setConstraints(constraints).build();
        mWorkManager.enqueue(oneTimeWorkRequest);

        // Bound to the view lifecycle, so the observer goes away with the view. Unlike apply it
        // does not wait for a finished state; any update whose output status is -1 starts
        // playback.
        mWorkManager.getWorkInfoByIdLiveData(oneTimeWorkRequest.getId())
                .observe(getViewLifecycleOwner(), workInfo -> {
                    if (workInfo == null) return;
                    int workerStatus = workInfo.getOutputData().getInt("key_worker_status", 0);
                    // the worker reports -1 once the output is ready
                    if (workerStatus == -1) {
                        startPreview(mOutputFile);
                        if (mPreviewPlayer != null)
                            mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
                    }
                });

    }

    /**
     * Same request as the preview except the output name and the preview flag, with the form
     * hidden behind the processing animation until the job ends.
     */
    private void startFilterProcessing(){
        if (getContext() == null) return;
        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder mData = new Data.Builder();

        File mInputFile = EditorSettings.UpdateInput();
        if (mInputFile == null) return;

        // The timestamp prefix gives each applied result its own file, so later previews or
        // applies do not overwrite it.
        File mOutputFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");
        long duration = vo_utilities.getFileDuration(mInputFile);

        mData.putString("key_output_path", mOutputFile.getAbsolutePath());
        mData.putString("key_input_path", mInputFile.getAbsolutePath());
        mData.putInt("key_filter_id", 4);
        mData.putBoolean("key_generate_preview", false);

        mData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mData.putInt("key_segment_end", (int) duration);

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mData.build())
                .setConstraints(constraints).build();
        mWorkManager.enqueue(oneTimeWorkRequest);
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        mWorkManager.getWorkInfoByIdLiveData(oneTimeWorkRequest.getId())
                .observe(getViewLifecycleOwner(), workInfo -> {
                    // Ignores intermediate updates and reacts once the job reaches a terminal
                    // state; the form is restored whatever the outcome.
                    if (workInfo == null || !workInfo.getState().isFinished()) return;
                    int workerStatus = workInfo.getOutputData().getInt("key_worker_status", 0);
                    mFilterProcessingAnimation.setVisibility(View.GONE);
                    mFilterBody.setVisibility(View.VISIBLE);
                    // Only status -1 commits a result; any other value leaves the editor input
                    // unchanged and the sheet open.
                    if (workerStatus == -1) {
                        dismiss();
                        // An empty output file keeps the input as the editor output; otherwise the
                        // new file becomes the output and the old input is passed to
                        // EditorSettings.clearInput.
                        if (mOutputFile.length() == 0) EditorSettings.getInstance().mEditorOutput = mInputFile;
                        else {
                            EditorSettings.getInstance().mEditorOutput = mOutputFile;
                            EditorSettings.clearInput(mInputFile);
                        }
                        // Posts the chosen file to the shared view model so observers of
                        // mEditorAudioInput pick up the processed audio.
                        mMovieSoundViewModel.mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorOutput);
                    }

                });
    }
}
