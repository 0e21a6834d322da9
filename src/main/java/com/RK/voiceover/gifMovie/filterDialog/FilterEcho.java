/*
 * Shows a bottom-sheet dialog with three sliders that write echo decay, delay and tempo into
 * static FilterSettings fields, then runs the echo through a FilterProcessor WorkManager job.
 * Preview and Apply build the same worker input and differ in the preview flag, the output file
 * and how the result is used. A successful preview is played from a fixed cache file by a
 * MediaPlayer held in mPreviewPlayer. A successful apply stores the new file in EditorSettings and
 * posts it to the activity-scoped RecorderViewModel. The mPreviewReq flag links the button clicks
 * to the asynchronous worker result.
 */
package com.RK.voiceover.gifMovie.filterDialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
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
import java.util.Locale;

public class FilterEcho extends BottomSheetDialogFragment {

    private RecorderViewModel mGifMovieMakerViewModel;
    private TextView mEchoPreview, mStopPreview, tvEchoDecay, tvEchoDelay, tvEchoBMP;
    private LottieAnimationView mFilterProcessingAnimation;
    private ConstraintLayout mFilterBody;
    private MediaPlayer mPreviewPlayer;
    private FragmentInteractionListener mListener;
    /**
     * Set by Preview and cleared by Stop and onPause; startPreview checks it so a worker result
     * that arrives after the user stopped does not start playback.
     */
    private boolean mPreviewReq;

    /**
     * Clicks do nothing while no host listener is attached, that is before onAttach or after
     * onDetach.
     */
    private View.OnClickListener echoClickListener = view -> {
        if (mListener == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.echoApply:
                // Processing is queued first; stopPlay then ends any running preview and puts the
                // Preview button back.
                startFilterProcessing();
                stopPlay();
                break;
            case R.id.echoPreview:
                // The preview is rendered asynchronously, and its result comes later on the main
                // thread, so mPreviewReq is already true when startPreview checks it.
                generatePreview();
                mStopPreview.setVisibility(View.VISIBLE);
                mEchoPreview.setVisibility(View.GONE);
                mPreviewReq = true;
                break;
            case R.id.stop_preview:
                stopPlay();
                mPreviewReq = false;
                break;
            default:
                break;
        }
    };

    private SeekBar.OnSeekBarChangeListener echoSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the settings; progress set from code leaves FilterSettings
            // untouched.
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.EchoDecayBar:
                        // Decay is the progress in tenths: progress 5 gives 0.5.
                        float dValue = (float) progress / 10;
                        tvEchoDecay.setText(String.format(Locale.US, "%s", Float.toString(dValue)));
                        FilterSettings.mEchoDecay = dValue;
                        break;
                    case R.id.EchoBeatsBar:
                        // Delay is offset by 125 and scaled by 1000: progress 375 gives (375 +
                        // 125) / 1000 = 0.5.
                        float bValue = (progress + 125.0f) / 1000.0f;
                        tvEchoDelay.setText(String.format(Locale.US, "%s", Float.toString(bValue)));
                        FilterSettings.mEchoBeats = bValue;
                        break;
                    case R.id.EchoBPMBar:
                        // Tempo is the progress shifted by 60: progress 60 gives 120.0.
                        float tempValue = (progress + 60);
                        tvEchoBMP.setText(String.format(Locale.US, "%s", Float.toString(tempValue)));
                        FilterSettings.mEchoBPM = tempValue;
                        break;
                    default:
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

    public FilterEcho() {

    }

    public static FilterEcho newInstance() {
        return new FilterEcho();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with the activity's inflater and no parent view; the passed inflater and
        // container are not used.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_echo, null);


        TextView applyBtn = (TextView) view.findViewById(R.id.echoApply);
        mEchoPreview = (TextView) view.findViewById(R.id.echoPreview);

        SeekBar decayBar = (SeekBar) view.findViewById(R.id.EchoDecayBar);
        SeekBar delayBar = (SeekBar) view.findViewById(R.id.EchoBeatsBar);
        SeekBar BPMBar = (SeekBar) view.findViewById(R.id.EchoBPMBar);
        tvEchoDecay = (TextView) view.findViewById(R.id.tvDecaySelection);
        tvEchoDelay = (TextView) view.findViewById(R.id.tvEchoDelaySelection);
        tvEchoBMP = (TextView) view.findViewById(R.id.tvBPMSelection);
        mStopPreview = (TextView) view.findViewById(R.id.stop_preview);
        mFilterProcessingAnimation = view.findViewById(R.id.filter_processing);
        mFilterBody = view.findViewById(R.id.gif_filter_body);
        decayBar.setOnSeekBarChangeListener(echoSeekBar);
        delayBar.setOnSeekBarChangeListener(echoSeekBar);
        BPMBar.setOnSeekBarChangeListener(echoSeekBar);

        mEchoPreview.setOnClickListener(echoClickListener);
        applyBtn.setOnClickListener(echoClickListener);
        mStopPreview.setOnClickListener(echoClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so this view model is the one the host reads; apply results are
        // posted to it.
        mGifMovieMakerViewModel = ViewModelProviders.of(getActivity()).get(RecorderViewModel.class);    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener, otherwise attaching
        // throws.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    /**
     * Plays the rendered preview file. A second result while playing stops playback instead, and
     * an existing idle player is restarted rather than rebuilt.
     */
    private void startPreview(File file) {
        if (!mPreviewReq){
            return;
        }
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
                // The file is read through its descriptor and prepared synchronously on the
                // calling thread.
                mPreviewPlayer.setDataSource(fis.getFD());
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // On a read or prepare failure the half-built player is released and the buttons
                // reset, so the next preview builds a fresh player.
                mPreviewPlayer.release();
                mPreviewPlayer = null;
                stopPlay();
                return;
            }
        }
        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
    }

    /**
     * Restores the Preview button and frees the player; with no player it only resets the buttons.
     * It does not clear mPreviewReq.
     */
    private void stopPlay() {
        mEchoPreview.setVisibility(View.VISIBLE);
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
        // Clearing the request before stopping keeps a preview result that arrives while paused
        // from starting playback.
        mPreviewReq = false;
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener gone, later button clicks return early.
        mListener = null;
    }

    private void startFilterProcessing() {
        if (getContext() == null) {
            return;
        }
        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder mWorkerData = new Data.Builder();
        // With no current editor input nothing is queued and the dialog stays open unchanged.
        File mInputFile = EditorSettings.UpdateInput();
        if (mInputFile == null) {
            return;
        }
        // A timestamped name such as "<millis>_effect_temp_.wav" keeps each applied result in its
        // own cache file.
        File mOutputFile = new File(getContext().getCacheDir()
                + File.separator
                + System.currentTimeMillis() + "_effect_temp_.wav");
        long mInputFileDuration = vo_utilities.getFileDuration(mInputFile);
        mWorkerData.putString("key_output_path", mOutputFile.getAbsolutePath());
        mWorkerData.putString("key_input_path", mInputFile.getAbsolutePath());
        // The worker gets filter id 1, the preview flag off, and a segment from the editor's range
        // marker to the input duration cast to int.
        mWorkerData.putInt("key_filter_id", 1);
        mWorkerData.putBoolean("key_generate_preview", false);
        mWorkerData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkerData.putInt("key_segment_end", (int) mInputFileDuration);

        OneTimeWorkRequest mEchoWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkerData.build())
                .setConstraints(constraints)
                .build();
        mWorkManager.enqueue(mEchoWorkRequest);

        // The body stays hidden behind the processing animation until the work reaches a finished
        // state.
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        // Bound to the view lifecycle, so the callback stops when the dialog's view is destroyed.
        // Only finished states are handled.
        mWorkManager.getWorkInfoByIdLiveData(mEchoWorkRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null && workInfo.getState().isFinished()) {
                Data data = workInfo.getOutputData();
                // A missing status reads as 0. Only -1 dismisses and publishes. Any other finished
                // state just shows the body again.
                int returnCode = data.getInt("key_worker_status", 0);
                mFilterProcessingAnimation.setVisibility(View.GONE);
                mFilterBody.setVisibility(View.VISIBLE);
                if (returnCode == -1) {
                    dismiss();
                    // An empty or absent output file keeps the input as the editor output.
                    // Otherwise the output replaces it and the old input is cleared.
                    if (mOutputFile.length() == 0) {
                        EditorSettings.getInstance().mEditorOutput = mInputFile;
                    } else {
                        EditorSettings.getInstance().mEditorOutput = mOutputFile;
                        EditorSettings.clearInput(mInputFile);
                    }
                    mGifMovieMakerViewModel.filePathLiveData.postValue(EditorSettings.getInstance().mEditorOutput);
                }
            }
        });
    }

    private void generatePreview() {
        if (getContext() == null) {
            return;
        }
        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder mWorkerData = new Data.Builder();
        File mInputFile = EditorSettings.UpdateInput();
        if (mInputFile == null) {
            return;
        }
        long mInputFileDuration = vo_utilities.getFileDuration(mInputFile);
        // The preview always goes to the same cache file, so each run overwrites the last preview.
        File mOutputFile = new File(getContext().getCacheDir()
                + File.separator
                + "enhancePreview.wav");
        mWorkerData.putString("key_output_path", mOutputFile.getAbsolutePath());
        mWorkerData.putString("key_input_path", mInputFile.getAbsolutePath());
        mWorkerData.putInt("key_filter_id", 1);
        mWorkerData.putBoolean("key_generate_preview", true);
        mWorkerData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkerData.putInt("key_segment_end", (int) mInputFileDuration);

        OneTimeWorkRequest mEnhanceWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkerData.build())
                .setConstraints(constraints)
                .build();
        mWorkManager.enqueue(mEnhanceWorkRequest);

        // Every work update is checked, not only finished ones. The status defaults to 0, so
        // playback starts only on a reported -1.
        mWorkManager.getWorkInfoByIdLiveData(mEnhanceWorkRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null) {
                Data data = workInfo.getOutputData();
                int returnCode = data.getInt("key_worker_status", 0);
                if (returnCode == -1) {
                    startPreview(mOutputFile);
                    // startPreview can leave no player, for example after a failed prepare, so the
                    // completion listener is reattached only when one exists.
                    if (mPreviewPlayer != null) {
                        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
                    }
                }
            }
        });
    }
}
