/*
 * Bottom sheet offering nine reverb presets, plus a preview and an apply action for the editor's
 * current audio. A preset click resets every preset button, highlights the chosen one and writes
 * its five parameters into static FilterSettings fields. The work requests themselves carry only
 * the paths, filter id 4, the preview flag and the segment bounds. Preview and apply both enqueue
 * FilterProcessor through WorkManager. A preview result plays through a single MediaPlayer gated
 * by mPreviewReq. An applied result becomes EditorSettings' output and is posted to the
 * activity-scoped RecorderViewModel. The host activity must implement FragmentInteractionListener.
 */
package com.RK.voiceover.gifMovie.filterDialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.FilterSettings;
import com.RK.voiceover.R;
import listener.FragmentInteractionListener;
import app.recorder.RecorderViewModel;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.vo_Editor;
import com.RK.voiceover.worker.FilterProcessor;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The reverb settings live in FilterSettings, not in this fragment, so a preset chosen here stays
 * set after the sheet closes.
 */
public class FilterReverb extends BottomSheetDialogFragment {

    private TextView mReverbPreview, mStopPreview;
    private ConstraintLayout mFilterBody;
    private FragmentInteractionListener mListener;
    private LottieAnimationView mFilterProcessingAnimation;
    /**
     * Null whenever nothing is loaded. stopPlay releases and clears it, and startPreview builds a
     * new one only when it is null.
     */
    private MediaPlayer mPreviewPlayer;
    /**
     * True only between a preview click and the next stopPlay. startPreview ignores any result
     * that arrives while it is false.
     */
    private boolean mPreviewReq;
    private RecorderViewModel mGifMovieMakerViewModel;
    /**
     * The nine preset buttons. Any button added here must also be added to setPresetSelection and
     * to the preset click listener, or it will never be reset or handled.
     */
    private Button btnReverbVocal_I,btnReverbVocal_II,btnReverbBathroom,btnReverbSRB,
            btnReverbSRD, btnReverbMR, btnReverbLR, btnReverbCH, btnReverbCathedral;

    public FilterReverb() {
        // Required empty public constructor
    }

    public static FilterReverb newInstance() {
        FilterReverb fragment = new FilterReverb();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the activity's inflater and a null parent, so the layout is built without
        // attaching to the container.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_reverb,null);
        mReverbPreview= view.findViewById(R.id.reverbPreview);
        TextView mReverbApply= view.findViewById(R.id.reverbApply);
        View mReverbManual= view.findViewById(R.id.reverbManual);
        // The manual reverb controls in the layout stay hidden, so only the presets are offered.
        mReverbManual.setVisibility(View.GONE);
        btnReverbVocal_I= view.findViewById(R.id.reverbV1);
        btnReverbVocal_II= view.findViewById(R.id.reverbV2);
        btnReverbBathroom= view.findViewById(R.id.reverbB);

        btnReverbSRB= view.findViewById(R.id.reverbSRB);
        btnReverbSRD= view.findViewById(R.id.reverbSRD);
        btnReverbMR= view.findViewById(R.id.reverbMR);
        btnReverbLR= view.findViewById(R.id.reverbLR);
        btnReverbCH= view.findViewById(R.id.reverbCH);
        btnReverbCathedral= view.findViewById(R.id.reverbC);
        mStopPreview= view.findViewById(R.id.stop_preview);
        // All nine presets share one listener, which tells them apart by view id.
        btnReverbVocal_I.setOnClickListener(reverbPresetClickListener);
        btnReverbVocal_II.setOnClickListener(reverbPresetClickListener);
        btnReverbSRB.setOnClickListener(reverbPresetClickListener);
        btnReverbBathroom.setOnClickListener(reverbPresetClickListener);
        btnReverbSRD.setOnClickListener(reverbPresetClickListener);
        btnReverbMR.setOnClickListener(reverbPresetClickListener);
        btnReverbLR.setOnClickListener(reverbPresetClickListener);
        btnReverbCH.setOnClickListener(reverbPresetClickListener);
        btnReverbCathedral.setOnClickListener(reverbPresetClickListener);
        mFilterProcessingAnimation= view.findViewById(R.id.filter_processing);
        mFilterBody= view.findViewById(R.id.gif_filter_body);
        // The stop, preview and apply buttons share a second listener.
        mStopPreview.setOnClickListener(reverbClickListener);
        mReverbPreview.setOnClickListener(reverbClickListener);
        mReverbApply.setOnClickListener(reverbClickListener);
        return view;
    }


    //Set the new Preset configuration
    private View.OnClickListener reverbPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedButton) {
            // Every button is reset before the chosen one is selected and enlarged, so exactly one
            // preset shows as selected. Playback is stopped so that a preview rendered with the
            // previous settings does not keep playing.
            setPresetSelection();
            stopPlay();
            switch (clickedButton.getId()) {
                case R.id.reverbV1:
                    clickedButton.setSelected(true);
                    btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    // Arguments are room size, wet, dry, damping and width. Here that is room 0.2,
                    // wet 0.1, dry 0.8, damping 1 and width 0.9.
                    updateReverbConfig(.2f,.1f,.8f,1f,0.9f);
                    break;
                case R.id.reverbV2:
                    btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    clickedButton.setSelected(true);
                    // Room 0.5, wet 0.1, dry 0.5, no damping and width 0.7.
                    updateReverbConfig(.5f,.1f,.5f,0f,.7f);
                    break;
                case R.id.reverbB:
                    btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    clickedButton.setSelected(true);
                    updateReverbConfig(.4f,0.5f,0.5f,0.9f,0.7f);

                    break;
                case R.id.reverbSRB:
                    btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    clickedButton.setSelected(true);
                    // Same five values as the reverbSRD case below, so choosing either gives the
                    // same reverb.
                    updateReverbConfig(.3f,.1f,.1f,0.5f,1f);
                    break;
                case R.id.reverbSRD:
                    btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    clickedButton.setSelected(true);
                    updateReverbConfig(.3f,.1f,.1f,0.5f,1f);
                    break;
                case R.id.reverbMR:
                    btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    clickedButton.setSelected(true);
                    // Differs from the SRB and SRD values only in a larger room of 0.75 and a
                    // width of 0.7.
                    updateReverbConfig(.75f,.1f,.1f,0.5f,.7f);
                    break;
                case R.id.reverbLR:
                    btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    clickedButton.setSelected(true);
                    updateReverbConfig(.85f,.2f,.3f,0.5f,0.9f);
                    break;
                case R.id.reverbCH:
                    btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    clickedButton.setSelected(true);
                    // Wet 0.6 with full dry, and the narrowest width of all the presets at 0.1.
                    updateReverbConfig(0.9f,.6f,1f,.7f,.1f);
                    break;
                case R.id.reverbC:
                    //Cathedral...
                    btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                    clickedButton.setSelected(true);
                    // All five parameters at 1, the highest value any preset uses.
                    updateReverbConfig(1.0f,1f,1f,1f,1f);
                    break;
                // An unknown id changes nothing after the reset, leaving no preset selected.
                default:
                    break;
            }
        }
    };

    /**
     * Unselects all nine presets and returns their text to 14dip. The preset listener then raises
     * only the chosen one to 17dip.
     */
    private void setPresetSelection() {
        btnReverbSRB.setSelected(false);btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbBathroom.setSelected(false);btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbVocal_I.setSelected(false);btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbVocal_II.setSelected(false);btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbSRD.setSelected(false);btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbMR.setSelected(false);btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbLR.setSelected(false);btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbCathedral.setSelected(false);btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        btnReverbCH.setSelected(false);btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
    }

    private View.OnClickListener reverbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.reverbPreview:
                    // Only enqueues the work. mPreviewReq is set in this same click, so the
                    // observer's later result passes startPreview's guard.
                    generatePreview();
                    mReverbPreview.setVisibility(View.GONE);
                    mStopPreview.setVisibility(View.VISIBLE);
                    mPreviewReq=true;
                    break;
                case R.id.stop_preview:
                    stopPlay();
                    // stopPlay has already shown the preview button; these two lines repeat that
                    // same state.
                    mReverbPreview.setVisibility(View.VISIBLE);
                    mStopPreview.setVisibility(View.GONE);
                    break;
                case R.id.reverbApply:
                    // Stopping first clears mPreviewReq and releases the player before the apply
                    // work is enqueued, so no preview plays while the render runs.
                    stopPlay();
                    startFilterProcessing();
                    break;
            }
        }
    };

    /**
     * The fields are assigned in a different order from the parameters, so callers must pass
     * values in the parameter order: room size, wet, dry, damping, width. No clamping is done;
     * every preset above stays within 0 to 1.
     */
    private void updateReverbConfig(float roomSize,float wetLevel, float dryLevel,float dampingLevel,float widthLevel) {
        FilterSettings.mReverbRoomSize=roomSize;
        FilterSettings.mReverbDamping=dampingLevel;
        FilterSettings.mReverbWet=wetLevel;
        FilterSettings.mReverbDry=dryLevel;
        FilterSettings.mReverbWidth=widthLevel;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails at attach time with a
        // RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            mListener=(FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so every fragment of that activity that asks gets the same
        // RecorderViewModel instance.
        mGifMovieMakerViewModel=ViewModelProviders.of(getActivity())
                .get(RecorderViewModel.class);
    }

    /**
     * A result that arrives while playing stops playback instead of restarting it. An existing
     * idle player is resumed rather than reloaded. On IOException the error is logged and the new
     * player is released.
     */
    private void startPreview(File audioFile) {
        // Plays nothing when the preview was stopped, or was never requested, before the result
        // arrived.
        if (!mPreviewReq) return;
        if (mPreviewPlayer!=null&&mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        }
        if (mPreviewPlayer!=null) {
            mPreviewPlayer.start();
        } else {
            mPreviewPlayer=new MediaPlayer();
            try {
                FileInputStream fileInputStream=new FileInputStream(audioFile);
                mPreviewPlayer.setDataSource(fileInputStream.getFD());
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mPreviewPlayer.release();
                mPreviewPlayer=null;
                stopPlay();
                return;
            }
        }
        // On completion the buttons are reset and the player is released, so the next preview
        // result builds a fresh player.
        mPreviewPlayer.setOnCompletionListener(mediaPlayer -> {
            stopPlay();
        });
    }

    private void stopPlay() {
        // Cleared first so that a preview result still in flight is ignored by startPreview. The
        // buttons are reset even when no player exists.
        mPreviewReq=false;
        mReverbPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);
        if (mPreviewPlayer==null)
            return;
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer=null;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops and releases the player, so playback does not continue in the
        // background.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host reference taken in onAttach.
        mListener=null;
    }

    /**
     * Renders the reverb preview into the cache and plays it once the work's output data holds a
     * status of -1. Returns without enqueueing anything when there is no context or when
     * UpdateInput returns null.
     */
    private void generatePreview() {
        if (getContext()==null) return;
        WorkManager mWorkManager=WorkManager.getInstance(getContext());
        Constraints constraints=new Constraints.Builder()
                .build();
        Data.Builder mWorkDataBuilder;
        mWorkDataBuilder=new Data.Builder();
        File mAudioPlaybackPreview=EditorSettings.UpdateInput();
        if (mAudioPlaybackPreview==null) return;
        long mNewFileDuration=vo_utilities.getFileDuration(mAudioPlaybackPreview);
        // Fixed file name, so each preview overwrites the previous one.
        File mAudioPreview=new File(getContext().getCacheDir()
                +File.separator
                +"enhancePreview.wav");
        mWorkDataBuilder.putString("key_output_path",mAudioPreview.getAbsolutePath());
        mWorkDataBuilder.putString("key_input_path",mAudioPlaybackPreview.getAbsolutePath());
        mWorkDataBuilder.putInt("key_filter_id",4);
        mWorkDataBuilder.putBoolean("key_generate_preview",true);
        // The segment runs from the editor's range start marker to the full file duration,
        // narrowed to int. For example, a marker of 0 and a duration of 9000 send 0 and 9000.
        mWorkDataBuilder.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkDataBuilder.putInt("key_segment_end", (int) mNewFileDuration);
        OneTimeWorkRequest workRequest=new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkDataBuilder.build()).setConstraints(constraints).build();
        mWorkManager.enqueue(workRequest);
        mWorkManager.getWorkInfoByIdLiveData(workRequest.getId())
                .observe(getViewLifecycleOwner(),workInfo -> {
                    if (workInfo==null) return;
                    int status=workInfo.getOutputData().getInt("key_worker_status",0);
                    if (status==-1) {
                        startPreview(mAudioPreview);
                        if (mPreviewPlayer!=null)
                            mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
                    }
                });
    }
    /**
     * Renders the effect into a new cache file and shows the processing animation while the work
     * runs. It restores the controls when the work ends. On a status of -1 it dismisses the sheet
     * and publishes the new editor output.
     */
    private void startFilterProcessing() {
        if (getContext()==null) return;
        WorkManager mWorkManager=WorkManager.getInstance(getContext());
        Constraints constraints=new Constraints.Builder().build();
        Data.Builder mWorkDataBuilder;
        mWorkDataBuilder=new Data.Builder();
        File mAudioPlaybackPreview=EditorSettings.UpdateInput();
        if (mAudioPlaybackPreview==null) return;
        // Named from the current time in milliseconds, for example 12345_effect_temp_.wav, so each
        // apply writes a separate file.
        File mAudioPreview=new File(getContext().getCacheDir()
                +File.separator
                +System.currentTimeMillis()+"_effect_temp_.wav");
        long mNewFileDuration=vo_utilities.getFileDuration(mAudioPlaybackPreview);
        mWorkDataBuilder.putString("key_output_path",mAudioPreview.getAbsolutePath());
        mWorkDataBuilder.putString("key_input_path",mAudioPlaybackPreview.getAbsolutePath());
        mWorkDataBuilder.putInt("key_filter_id",4);
        mWorkDataBuilder.putBoolean("key_generate_preview",false);
        mWorkDataBuilder.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkDataBuilder.putInt("key_segment_end", (int) mNewFileDuration);
        OneTimeWorkRequest workRequest=new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkDataBuilder.build()).setConstraints(constraints).build();
        mWorkManager.enqueue(workRequest);
        // The controls are hidden while the work runs, which keeps presets and buttons out of
        // reach until the observer below brings them back.
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);
        mWorkManager.getWorkInfoByIdLiveData(workRequest.getId())
                .observe(getViewLifecycleOwner(),workInfo -> {
                    if (workInfo==null) return;
                    int status=workInfo.getOutputData().getInt("key_worker_status",0);
                    // The controls come back only once the work has finished.
                    if (workInfo.getState().isFinished()) {
                        // isFinished is true for succeeded, failed and cancelled work, so the
                        // controls return even when the render does not succeed.
                        mFilterProcessingAnimation.setVisibility(View.GONE);
                        mFilterBody.setVisibility(View.VISIBLE);
                    }
                    // Only a status of -1 replaces the editor output. Any other finished state
                    // just restores the controls.
                    if (status==-1) {
                        dismiss();
                        // A zero length keeps the original input as the editor output; File.length
                        // also gives 0 when the file does not exist. Otherwise the new file
                        // becomes the output and the old input is passed to clearInput.
                        if (mAudioPreview.length()==0) {
                            EditorSettings.getInstance().mEditorOutput=mAudioPlaybackPreview;
                        } else {
                            EditorSettings.getInstance().mEditorOutput=mAudioPreview;
                            EditorSettings.clearInput(mAudioPlaybackPreview);
                        }
                        // postValue delivers the chosen file to the ViewModel's observers on the
                        // main thread.
                        mGifMovieMakerViewModel.filePathLiveData.postValue(EditorSettings.getInstance().mEditorOutput);
                    }
                });
    }
}
