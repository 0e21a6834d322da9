/*
 * Implements a bottom-sheet dialog in which the user picks a pitch-shift factor, previews the
 * result and applies it to the current editor audio. The seek bar writes the factor into the
 * static FilterSettings.mPitchFactor. Preview and apply each enqueue a FilterProcessor one-time
 * work request with filter id 5 on the file from EditorSettings.UpdateInput(), then observe its
 * WorkInfo. A preview renders into a fixed cache file and plays it through a MediaPlayer gated by
 * mPreviewReq. Apply renders into a uniquely named cache file, makes that file the editor output
 * and posts it to the activity-scoped CoverMovieViewModel.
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
import java.util.Locale;

public class FilterPitch extends BottomSheetDialogFragment {

    /**
     * Set in onAttach from the host activity and cleared in onDetach; the click listener ignores
     * every click while it is null.
     */
    private CoverMovieListener mListener;
    private TextView mStopPreview;
    /**
     * Set on a Preview tap and cleared by stopPlay; startPreview does nothing while it is false,
     * so a Stop tap or a pause before the preview work finishes keeps playback from starting
     * later.
     */
    private boolean mPreviewReq;
    /**
     * Non-null only from its creation in startPreview until its release in stopPlay or in the
     * IOException path.
     */
    private MediaPlayer mPreviewPlayer;
    private LottieAnimationView mFilterProcessingAnimation;
    /**
     * Hidden while apply work runs, when mFilterProcessingAnimation is shown in its place.
     */
    private ConstraintLayout mFilterBody;
    private CoverMovieViewModel mCoverMovieViewModel;
    private TextView mPitchPreview;

    public FilterPitch() {
        // Required empty public constructor
    }


    public static FilterPitch newInstance() {
        FilterPitch fragment = new FilterPitch();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated through the activity's inflater with no parent; the inflater and container
        // passed in are not used.
        View v = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_pitch, null);

        final TextView tvFactor = v.findViewById(R.id.tvFactorSelection);
        SeekBar pitchShiftFactorBar = v.findViewById(R.id.PitchShiftFactorBar);
        mStopPreview = v.findViewById(R.id.stop_preview);

        mFilterProcessingAnimation = v.findViewById(R.id.filter_processing);
        mFilterBody = v.findViewById(R.id.gif_filter_body);

        pitchShiftFactorBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags with a positive value are taken, so progress 0 leaves the label
                // and FilterSettings.mPitchFactor at the last positive value; dragging to 7 shows
                // "7" and stores 7. Locale.US keeps the digits ASCII on any device locale.
                if ( fromUser && progress > 0 ) {
                    tvFactor.setText( String.format(Locale.US, "%d", progress) );
                    FilterSettings.mPitchFactor = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mPitchPreview = v.findViewById(R.id.PitchPreview);
        mStopPreview.setOnClickListener(ClickListener);
        mPitchPreview.setOnClickListener(ClickListener);
        v.findViewById(R.id.PitchApply).setOnClickListener(ClickListener);

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view model is scoped to the activity, so this fragment shares the instance with the
        // activity's other fragments; apply posts the new audio through it.
        mCoverMovieViewModel = ViewModelProviders.of(getActivity()).get(CoverMovieViewModel.class);
    }

    /**
     * Works as a toggle: a playing player is stopped and released, an idle existing player is
     * restarted, and otherwise a new player is prepared synchronously from the file's descriptor
     * and started. An IOException releases the player and resets the buttons through stopPlay.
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
     * The flag and the buttons are reset before the null check, so the UI returns to Preview even
     * when no player exists; nulling the field makes the next startPreview build a fresh player.
     */
    private void stopPlay() {
        mPreviewReq = false;
        mPitchPreview.setVisibility(View.VISIBLE);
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
        // keep playing behind other screens.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private View.OnClickListener ClickListener = v -> {

        if (mListener == null)
            return;

        switch (v.getId()) {
            case R.id.PitchApply:
                startFilterProcessing();
                stopPlay();
                break;

            case R.id.PitchPreview:
                // generatePreview only enqueues work; the flag set below is what lets its observer
                // start playback later. The buttons switch to Stop even if generatePreview
                // returned early.
                generatePreview();
                mPitchPreview.setVisibility(View.GONE);
                mStopPreview.setVisibility(View.VISIBLE);
                mPreviewReq = true;
                break;

            case R.id.stop_preview:
                stopPlay();
                mPitchPreview.setVisibility(View.VISIBLE);
                mStopPreview.setVisibility(View.GONE);
                break;
        }
    };

    /**
     * Each run overwrites the same cache file, enhancePreview.wav. The observer is bound to the
     * view lifecycle, so it stops receiving updates once the view is destroyed.
     */
    private void generatePreview() {

        if (getContext() == null)
            return;

        final WorkManager instanceWorkManager = WorkManager.getInstance(getContext());
        Constraints uploadConstraints = (new Constraints.Builder())
                .build();

        final Data.Builder data = new Data.Builder();

        File currentAudioInput = EditorSettings.UpdateInput();
        if (currentAudioInput == null)
            return;

        long duration = vo_utilities.getFileDuration(currentAudioInput);

        File previewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");
        data.putString("key_output_path", previewFile.getAbsolutePath());
        data.putString("key_input_path", currentAudioInput.getAbsolutePath());
        data.putInt("key_filter_id", 5);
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
                // absent. Only -1 triggers playback; any other value is ignored.
                int workStatus = workInfo.getOutputData().getInt("key_worker_status", 0);
                switch (workStatus) {
                    case -1:
                        startPreview(previewFile);
                        if (mPreviewPlayer != null)
                            mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
                        break;
                }
            }
        });
    }

    /**
     * The output name starts with the current millisecond count, so a count of 12345 gives
     * 12345_effect_temp_.wav and each apply writes its own file.
     */
    private void startFilterProcessing() {

        if (getContext() == null)
            return;

        final WorkManager instanceWorkManager = WorkManager.getInstance(getContext());
        Constraints uploadConstraints = (new Constraints.Builder())
                .build();

        final Data.Builder data = new Data.Builder();

        File currentAudioInput = EditorSettings.UpdateInput();
        if (currentAudioInput == null)
            return;

        long duration = vo_utilities.getFileDuration(currentAudioInput);

        File previewFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp".concat("_.wav"));
        data.putString("key_output_path", previewFile.getAbsolutePath());
        data.putString("key_input_path", currentAudioInput.getAbsolutePath());
        data.putInt("key_filter_id", 5);
        data.putBoolean("key_generate_preview", false);
        data.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        data.putInt("key_segment_end", (int) duration);
        OneTimeWorkRequest compressWork = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(data.build())
                .setConstraints(uploadConstraints)
                .build();

        instanceWorkManager.enqueue(compressWork);
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        instanceWorkManager.getWorkInfoByIdLiveData(compressWork.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null) {
                int workStatus = workInfo.getOutputData().getInt("key_worker_status", 0);

                switch (workStatus) {
                    case -1:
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
