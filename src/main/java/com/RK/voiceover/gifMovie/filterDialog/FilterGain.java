/*
 * Shows a bottom-sheet dialog with one gain slider that writes FilterSettings.mGain, then renders
 * the gain through a FilterProcessor WorkManager job. Preview and Apply build the same worker
 * input and differ in the preview flag, the output file and how the result is used. A successful
 * preview is played from a fixed cache file by mPreviewPlayer. A successful apply stores the new
 * file in EditorSettings and posts it to the activity-scoped RecorderViewModel. The mPreviewReq
 * flag ties the button clicks to the asynchronous worker results.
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

public class FilterGain extends BottomSheetDialogFragment {

    private RecorderViewModel mGifMovieMakerViewModel;
    private TextView mStopPreview, mTVGain, mGainPreview;
    private LottieAnimationView mFilterProcessingAnimation;
    private ConstraintLayout mFilterBody;
    private MediaPlayer mPreviewPlayer;
    private SeekBar mSBGainBar;
    private FragmentInteractionListener mListener;
    /**
     * Set by Preview and cleared in stopPlay, so Stop, Apply and onPause all keep a late preview
     * result from starting playback.
     */
    private boolean mPreviewReq;

    public FilterGain() {

    }

    public static FilterGain newInstance() {
        return new FilterGain();
    }

    /**
     * Clicks do nothing while no host listener is attached, that is before onAttach or after
     * onDetach.
     */
    private View.OnClickListener gainClickListener = view -> {
        if (mListener == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.gainApply:
                // Apply queues processing, then stopPlay ends any preview and clears the preview
                // request.
                startFilterProcessing();
                stopPlay();
                break;
            case R.id.gainPreview:
                // The render runs asynchronously and its result comes later on the main thread, so
                // mPreviewReq is true by the time startPreview checks it.
                generatePreview();
                mGainPreview.setVisibility(View.GONE);
                mStopPreview.setVisibility(View.VISIBLE);
                mPreviewReq = true;
                break;
            case R.id.stop_preview:
                stopPlay();
                mGainPreview.setVisibility(View.VISIBLE);
                mStopPreview.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the activity's inflater and no parent view; the passed inflater and
        // container are not used.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_volume, null);
        mStopPreview = (TextView) view.findViewById(R.id.stop_preview);
        mTVGain = (TextView) view.findViewById(R.id.tvGainSelection);
        mSBGainBar = view.findViewById(R.id.GainEffectBar);
        mSBGainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags with progress above 0 are stored, so this slider never writes a
                // gain of 0: progress 7 shows "7" and stores 7.
                if (fromUser && progress > 0) {
                    mTVGain.setText(String.format(Locale.US, "%d", progress));
                    FilterSettings.mGain = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mGainPreview = (TextView) view.findViewById(R.id.gainPreview);
        mFilterProcessingAnimation = view.findViewById(R.id.filter_processing);
        mFilterBody = view.findViewById(R.id.gif_filter_body);
        mStopPreview.setOnClickListener(gainClickListener);
        mGainPreview.setOnClickListener(gainClickListener);
        View mFilterSubmit = view.findViewById(R.id.gainApply);
        mFilterSubmit.setOnClickListener(gainClickListener);
        return view;
    }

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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model comes from the activity, so the host sees the file path posted after
        // Apply.
        mGifMovieMakerViewModel = ViewModelProviders.of(getActivity()).get(RecorderViewModel.class);
    }
    /**
     * Plays the rendered preview. While playing, another result stops playback. An idle player is
     * restarted. Otherwise a new player reads the file descriptor and prepares synchronously.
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
                mPreviewPlayer.setDataSource(fis.getFD());
                mPreviewPlayer.prepare();
                mPreviewPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the player is released and nulled, so the next preview starts from a
                // fresh player.
                mPreviewPlayer.release();
                mPreviewPlayer = null;
                stopPlay();
                return;
            }
        }
        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
    }

    /**
     * Clears the request, resets the buttons and frees the player. With no player only the flag
     * and buttons change.
     */
    private void stopPlay() {
        mPreviewReq = false;
        mGainPreview.setVisibility(View.VISIBLE);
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
        // Leaving the foreground ends playback and, through stopPlay, cancels any pending preview
        // request.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener gone, later clicks return early.
        mListener = null;
    }

    private void generatePreview() {
        if (getContext() == null) {
            return;
        }
        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder mWorkerData = new Data.Builder();
        File mInputFile = EditorSettings.UpdateInput();
        // With no current editor input no work is queued.
        if (mInputFile == null) {
            return;
        }
        long mInputFileDuration = vo_utilities.getFileDuration(mInputFile);
        // The same fixed cache file is used for every preview, so each render overwrites the last
        // one.
        File mOutputFile = new File(getContext().getCacheDir()
                + File.separator
                + "enhancePreview.wav");
        mWorkerData.putString("key_output_path", mOutputFile.getAbsolutePath());
        mWorkerData.putString("key_input_path", mInputFile.getAbsolutePath());
        // The worker gets filter id 3, the preview flag on, and a segment from the editor's range
        // marker to the input duration cast to int.
        mWorkerData.putInt("key_filter_id", 3);
        mWorkerData.putBoolean("key_generate_preview", true);
        mWorkerData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkerData.putInt("key_segment_end", (int) mInputFileDuration);

        OneTimeWorkRequest mEnhanceWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkerData.build())
                .setConstraints(constraints)
                .build();
        mWorkManager.enqueue(mEnhanceWorkRequest);

        // Checked on every work update for the view's lifetime. A missing status reads as 0, so
        // only a reported -1 starts playback.
        mWorkManager.getWorkInfoByIdLiveData(mEnhanceWorkRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null) {
                Data data = workInfo.getOutputData();
                int returnCode = data.getInt("key_worker_status", 0);
                if (returnCode == -1) {
                    startPreview(mOutputFile);
                    // startPreview may end with no player, so the completion listener is
                    // reattached only when one exists.
                    if (mPreviewPlayer != null) {
                        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
                    }
                }
            }
        });
    }

    private void startFilterProcessing() {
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
        // A timestamped cache name keeps each applied result separate from earlier ones and from
        // the preview file.
        File mOutputFile = new File(getContext().getCacheDir()
                + File.separator
                + System.currentTimeMillis() + "_effect_temp_.wav");

        mWorkerData.putString("key_output_path", mOutputFile.getAbsolutePath());
        mWorkerData.putString("key_input_path", mInputFile.getAbsolutePath());
        mWorkerData.putInt("key_filter_id", 3);
        mWorkerData.putBoolean("key_generate_preview", false);
        mWorkerData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkerData.putInt("key_segment_end", (int) mInputFileDuration);


        OneTimeWorkRequest mEnhanceWorkRequest = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkerData.build())
                .setConstraints(constraints)
                .build();
        mWorkManager.enqueue(mEnhanceWorkRequest);
        // The body is hidden behind the processing animation; only a -1 status dismisses the
        // dialog.
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);


        // Only null is filtered here. The status key is read on each update with default 0, so the
        // result is acted on only when -1 is reported.
        mWorkManager.getWorkInfoByIdLiveData(mEnhanceWorkRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null) {
                Data data = workInfo.getOutputData();
                int returnCode = data.getInt("key_worker_status", 0);
                if (returnCode == -1) {
                    dismiss();
                    // An empty or absent output keeps the input as the editor output. Otherwise
                    // the output replaces it and the old input is cleared.
                    if (mOutputFile.length() == 0) {
                        EditorSettings.getInstance().mEditorOutput = mInputFile;
                    } else {
                        EditorSettings.getInstance().mEditorOutput = mOutputFile;
                        EditorSettings.clearInput(mInputFile);
                    }
                    // postValue hands the chosen file to observers of the shared view model.
                    mGifMovieMakerViewModel.filePathLiveData.postValue(EditorSettings.getInstance().mEditorOutput);
                }
            }
        });
    }
}
