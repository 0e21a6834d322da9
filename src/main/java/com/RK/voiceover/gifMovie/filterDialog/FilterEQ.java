/*
 * A bottom sheet that lets the user pick one of six five-band equalizer presets, preview the sound
 * and apply it to the current editor audio. Tapping a preset writes its values into the shared
 * FilterSettings.mEqualizerBands array. Preview and Apply each queue a FilterProcessor WorkManager
 * job on the current editor input and observe its result. A preview job writes a fixed cache file
 * that a MediaPlayer then plays. An apply job writes a timestamped cache file that becomes the
 * editor output and is posted to the activity-scoped RecorderViewModel. The host activity must
 * implement FragmentInteractionListener, and mPreviewReq decides whether a finished preview
 * actually plays.
 */
package com.RK.voiceover.gifMovie.filterDialog;

import android.app.Activity;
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

public class FilterEQ extends BottomSheetDialogFragment {

    /**
     * Each preset holds five values, one per band index 0 to 4, and copyPreset copies them into
     * FilterSettings.
     */
    private int[] BASSBOOST = new int[]{6, 10, 6, 0, 0};
    private int[] TREBLEBOOST = new int[]{0, 0, 6, 10, 6};
    private int[] BASSCUT = new int[]{-6, -10, -6, 0, 0};
    private int[] TREBLECUT = new int[]{0, 0, -10, -10, -5};
    private int[] FLAT = new int[]{0, 0, 0, 0, 0};
    private int[] INVERSE = new int[]{10, 8, 0, -5, -10};
    /**
     * Receives a copy of the shared band values when Apply is pressed.
     */
    private int[] mBand = new int[5];

    /**
     * Set by Preview and cleared by Stop or onPause. startPreview plays nothing while it is false,
     * so a preview job that finishes after the user stopped stays silent.
     */
    private boolean mPreviewReq;

    /**
     * Null whenever no preview is loaded. stopPlay releases it and sets it to null, so each new
     * preview builds a fresh player.
     */
    private MediaPlayer mPreviewPlayer;

    private RecorderViewModel mGifMovieMakerViewModel;
    private Button btnEQBass, btnEQBassBoost, btnEQTrebleBoost, btnEQTreble, btnEQFlat, btnEQExtra;
    private TextView mEQPreview, mStopPreview;
    private ConstraintLayout mFilterBody;
    private LottieAnimationView mFilterProcessingAnimation;
    //Main interface interaction
    private FragmentInteractionListener mListener;


    /**
     * Handles Apply, Preview and Stop. It ignores every tap once the fragment is detached and
     * mListener is null.
     */
    private View.OnClickListener eqClickListener = view -> {

        if (mListener == null)
            return;

        switch (view.getId()) {

            case R.id.eqApply:
                // Snapshots the current band values before the filter job is queued.
                System.arraycopy(FilterSettings.mEqualizerBands, 0, mBand, 0, mBand.length);
                startFilterProcessing();
                // Any playing preview is stopped, and the Preview button is restored, after the
                // apply job has been queued.
                stopPlay();
                break;
            case R.id.eqPreview:
                // The buttons swap right away, so Stop is offered while the worker is still
                // rendering. The flag is read only when the preview job reports a result.
                generatePreview();
                mStopPreview.setVisibility(View.VISIBLE);
                mEQPreview.setVisibility(View.GONE);
                mPreviewReq = true;
                break;
            case R.id.eqPreviewStop:
                mPreviewReq = false;
                stopPlay();
                break;
        }
    };


    public static FilterEQ newInstance() {
        return new FilterEQ();
    }

    /**
     * Copies exactly five values, so a preset shorter than five throws
     * ArrayIndexOutOfBoundsException. The shared array is changed in place, so every reader of
     * FilterSettings sees the new preset.
     */
    private void copyPreset(int[] filterOneDRC) {
        FilterSettings.mEqualizerBands[0] = filterOneDRC[0];
        FilterSettings.mEqualizerBands[1] = filterOneDRC[1];
        FilterSettings.mEqualizerBands[2] = filterOneDRC[2];
        FilterSettings.mEqualizerBands[3] = filterOneDRC[3];
        FilterSettings.mEqualizerBands[4] = filterOneDRC[4];
    }

    /**
     * Clears the selected state and resets every preset button to 14dp text, so afterwards only
     * the tapped button is highlighted.
     */
    private void setPresetSelection() {

        btnEQTrebleBoost.setSelected(false);
        btnEQTrebleBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        btnEQTreble.setSelected(false);
        btnEQTreble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        btnEQBassBoost.setSelected(false);
        btnEQBassBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        btnEQBass.setSelected(false);
        btnEQBass.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        btnEQFlat.setSelected(false);
        btnEQFlat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        btnEQExtra.setSelected(false);
        btnEQExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    private View.OnClickListener eqPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any playing preview is stopped before the band values change.
            stopPlay();
            setPresetSelection();
            switch (v.getId()) {

                // The tapped button gets 17dp text and the selected state. Note the mapping:
                // eqBass applies BASSCUT, eqTreble applies TREBLECUT and eqExtra applies INVERSE.
                case R.id.eqBass:
                    btnEQBass.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(BASSCUT);
                    break;

                case R.id.eqBassBoost:
                    v.setSelected(true);
                    btnEQBassBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    copyPreset(BASSBOOST);
                    break;

                case R.id.eqTrebleBoost:
                    btnEQTrebleBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(TREBLEBOOST);
                    break;

                case R.id.eqTreble:
                    btnEQTreble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(TREBLECUT);
                    break;


                case R.id.eqFlat:
                    btnEQFlat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(FLAT);
                    break;


                case R.id.eqExtra:
                    btnEQExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(INVERSE);
                    break;

            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the XML root's layout params are not resolved against
        // the container.
        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_eq, null);

        btnEQBass = contentView.findViewById(R.id.eqBass);
        btnEQBassBoost = contentView.findViewById(R.id.eqBassBoost);
        btnEQTreble = contentView.findViewById(R.id.eqTreble);
        btnEQTrebleBoost = contentView.findViewById(R.id.eqTrebleBoost);
        btnEQFlat = contentView.findViewById(R.id.eqFlat);
        btnEQExtra = contentView.findViewById(R.id.eqExtra);

        btnEQBassBoost.setOnClickListener(eqPresetClickListener);
        btnEQBass.setOnClickListener(eqPresetClickListener);
        btnEQTrebleBoost.setOnClickListener(eqPresetClickListener);
        btnEQTreble.setOnClickListener(eqPresetClickListener);
        btnEQFlat.setOnClickListener(eqPresetClickListener);
        btnEQExtra.setOnClickListener(eqPresetClickListener);

        mEQPreview = contentView.findViewById(R.id.eqPreview);

        View tuneEQ = contentView.findViewById(R.id.eqTune);
        // The tune control is hidden, so only the presets are offered here.
        tuneEQ.setVisibility(View.GONE);
        mStopPreview = contentView.findViewById(R.id.eqPreviewStop);

        mFilterProcessingAnimation = contentView.findViewById(R.id.filter_processing);
        mFilterBody = contentView.findViewById(R.id.gif_filter_eq_body);


        contentView.findViewById(R.id.eqApply).setOnClickListener(eqClickListener);
        mEQPreview.setOnClickListener(eqClickListener);
        mStopPreview.setOnClickListener(eqClickListener);


        return contentView;
    }

    /**
     * Plays the rendered preview only while mPreviewReq is set. If a player is already playing,
     * the call stops it instead, which makes it a toggle. An existing idle player is resumed.
     * Otherwise a new player is built from the file's descriptor, prepared synchronously and
     * started.
     */
    private void startPreview(File audioPreviewFile) {

        if(!mPreviewReq)
            return;


        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
        } else {
            if (mPreviewPlayer != null) {
                mPreviewPlayer.start();
            } else {
                try {
                    mPreviewPlayer = new MediaPlayer();
                    FileInputStream fileInputStream = new FileInputStream(audioPreviewFile);
                    mPreviewPlayer.setDataSource(fileInputStream.getFD());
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
            // When playback completes, the buttons reset and the player is released.
            mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());

        }
    }

    /**
     * Restores Preview and hides Stop even when no player exists, so it also works as a plain UI
     * reset. Releasing the player and setting it to null makes the next startPreview build a new
     * one.
     */
    private void stopPlay() {

        mEQPreview.setVisibility(View.VISIBLE);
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
        mPreviewReq = false;
        stopPlay();
    }


    //  Keeps the host activity as the interaction listener
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener)
            mListener = (FragmentInteractionListener) context;
        else {
            // Attaching to any other host fails at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the host activity, so the output posted after Apply reaches any observer of
        // that same activity-scoped instance.
        mGifMovieMakerViewModel = ViewModelProviders.of(getActivity()).get(RecorderViewModel.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes the click handler ignore taps after detach.
        mListener = null;
    }


    /**
     * Queues a full render of the current input and shows the processing animation in place of the
     * controls until the job finishes.
     */
    private void startFilterProcessing() {
        if(getContext() == null)
            return;

        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        // No constraints are set, so WorkManager may run the job at once.
        Constraints mConstraints = new Constraints.Builder()
                .build();
        Data.Builder mInputData = new Data.Builder();
        // When the editor has no input, this returns before queuing any job or changing the UI.
        File currentAudioInput = EditorSettings.UpdateInput();
        if(currentAudioInput == null)
            return;
        long inputDuration = vo_utilities.getFileDuration(currentAudioInput);
        // The timestamp in the name gives each applied result its own cache file, unlike the
        // single fixed preview file.
        File temp_output = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");
        mInputData.putString("key_output_path", temp_output.getAbsolutePath());
        mInputData.putString("key_input_path", currentAudioInput.getAbsolutePath());
        mInputData.putInt("key_filter_id", 0);
        mInputData.putBoolean("key_generate_preview", false);
        // The segment runs from the editor's range-seekbar start marker to the input's full
        // duration. The duration, a long, is narrowed to int.
        mInputData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mInputData.putInt("key_segment_end", (int) inputDuration);

        OneTimeWorkRequest embedWork = new OneTimeWorkRequest
                .Builder(FilterProcessor.class)
                .setInputData(mInputData.build())
                .setConstraints(mConstraints)
                .build();
        mWorkManager.enqueue(embedWork);


        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        // The observer is tied to the view lifecycle, so it stops once the dialog's view is
        // destroyed. Only finished states are handled, and a missing status key reads as 0.
        mWorkManager.getWorkInfoByIdLiveData(embedWork.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null && workInfo.getState().isFinished()) {
                int result = workInfo.getOutputData().getInt("key_worker_status", 0);
                mFilterProcessingAnimation.setVisibility(View.GONE);
                mFilterBody.setVisibility(View.VISIBLE);
                // Only RESULT_OK closes the sheet and adopts the output. RESULT_OK is -1, so the
                // default 0 never matches. Any other finished result just brings the controls back
                // so the user can retry.
                if (result == Activity.RESULT_OK) {
                    dismiss();

                    // An empty output file means nothing was written, so the original input stays
                    // the editor output. Otherwise the new file replaces it and the old input is
                    // handed to clearInput.
                    if(temp_output.length() == 0)
                        EditorSettings.getInstance().mEditorOutput = currentAudioInput;
                    else {
                        EditorSettings.getInstance().mEditorOutput = temp_output;
                        EditorSettings.clearInput(currentAudioInput);
                    }
                    // postValue hands the new output to the view model's observers.
                    mGifMovieMakerViewModel.filePathLiveData.postValue(EditorSettings.getInstance().mEditorOutput);
                }
            }
        });
    }

    /**
     * Renders a preview into one fixed cache file that each request overwrites, then plays it once
     * the job reports success.
     */
    private void generatePreview() {

        if(getContext() == null)
            return;
        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        Constraints mConstraints = new Constraints.Builder()
                .build();
        Data.Builder mInputData = new Data.Builder();
        File currentAudioInput = EditorSettings.UpdateInput();
        if(currentAudioInput == null)
            return;
        File temp_output = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");

        long inputDuration = vo_utilities.getFileDuration(currentAudioInput);

        mInputData.putString("key_output_path", temp_output.getAbsolutePath());
        mInputData.putString("key_input_path", currentAudioInput.getAbsolutePath());
        mInputData.putInt("key_filter_id", 0);
        mInputData.putBoolean("key_generate_preview", true);
        mInputData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mInputData.putInt("key_segment_end", (int) inputDuration);

        OneTimeWorkRequest embedWork = new OneTimeWorkRequest
                .Builder(FilterProcessor.class)
                .setInputData(mInputData.build())
                .setConstraints(mConstraints)
                .build();
        mWorkManager.enqueue(embedWork);


        mWorkManager.getWorkInfoByIdLiveData(embedWork.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            // Unlike Apply, this checks the status on every state update, not only on finished
            // ones. Unfinished states carry empty output data, so their status reads 0 and is
            // skipped.
            if (workInfo != null) {
                int result = workInfo.getOutputData().getInt("key_worker_status", 0);
                if (result == Activity.RESULT_OK) {
                    startPreview(temp_output);
                    // Sets the completion listener again after startPreview. When startPreview
                    // stopped a playing player instead, mPreviewPlayer is null and this step is
                    // skipped.
                    if (mPreviewPlayer != null)
                        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
                }
            }
        });
    }
}
