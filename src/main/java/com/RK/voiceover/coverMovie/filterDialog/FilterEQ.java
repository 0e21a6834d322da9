/*
 * Bottom-sheet dialog for picking one of six five-band equalizer presets, previewing the result
 * and applying it to the current editor audio. Preset buttons write their gains into
 * FilterSettings.mEqualizerBands. Preview and Apply each enqueue a FilterProcessor WorkManager job
 * and observe its WorkInfo. A successful preview plays its cache file through a MediaPlayer, and a
 * successful apply replaces the EditorSettings output and posts it to the activity-scoped
 * CoverMovieViewModel. The host activity must implement CoverMovieListener.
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

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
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

public class FilterEQ extends BottomSheetDialogFragment {
    private Button btnEQBass, btnEQBassBoost, btnEQTreble, btnEQTrebleBoost, btnEQFlat, btnEQExtra;
    private TextView mEQPreview, mStopPreview;

    private LottieAnimationView mFilterProcessingAnimation;
    private ConstraintLayout mFilterBody;

    /**
     * Preset gains, one value per band, from band 0 to band 4; copyPreset reads exactly five
     * entries from each of these arrays.
     */
    private int[] BASSBOOST = {6, 10, 6, 0, 0};
    private int[] TREBLEBOOST = {0, 0, 6, 10, 6};
    private int[] BASSCUT = {-6, -10, -6, 0, 0};
    private int[] TREBLECUT = {0, 0, -10, -10, -5};
    private int[] FLAT = {0, 0, 0, 0, 0};
    private int[] INVERSE = {10, 8, 0, -5, -10};


    /**
     * After Apply, FilterSettings.mEqualizerBands refers to this array, so later preset clicks
     * write straight into it.
     */
    private int[] mBand = new int[5];
    /**
     * Non-null only while a preview is prepared or playing; stopPlay releases it and sets it back
     * to null.
     */
    private MediaPlayer mPreviewPlayer;
    private CoverMovieViewModel mCoverMovieViewModel;
    /**
     * Set when a preview is asked for and cleared by Stop and onPause; startPreview checks it, so
     * a preview job that finishes after the user cancelled starts no playback.
     */
    private boolean mPreviewReq;

    private CoverMovieListener mListener;

    public FilterEQ() {

    }

    public static FilterEQ newInstance() {
        FilterEQ filterEQFrag = new FilterEQ();

        return filterEQFrag;
    }

    /**
     * Handles Apply, Preview and Stop; clicks are ignored while no listener is attached, that is
     * before onAttach or after onDetach.
     */
    private View.OnClickListener eqClickListener = view ->
    {
        if (mListener == null)
            return;

        switch (view.getId()) {
            case R.id.eqApply: {
                // The chosen preset is copied into mBand first; FilterSettings then holds this
                // fragment's own array, not a copy, so later writes to mBand show up there.
                System.arraycopy(FilterSettings.mEqualizerBands, 0, mBand, 0, mBand.length);
                FilterSettings.mEqualizerBands = mBand;
                // Apply enqueues the full-length render and then ends any running preview, which
                // also brings back the Preview button.
                startFilterProcessing();
                stopPlay();
                break;
            }
            case R.id.eqPreview: {
                // The preview job runs asynchronously, so the flag set just below is already true
                // when its LiveData result arrives on the main thread.
                generatePreview();
                mStopPreview.setVisibility(View.VISIBLE);
                mEQPreview.setVisibility(View.GONE);
                mPreviewReq = true;
                break;
            }
            case R.id.eqPreviewStop: {
                mPreviewReq = false;
                stopPlay();
                break;
            }

        }
    };

    /**
     * Writes the five gains into whatever array FilterSettings currently holds, in place, without
     * replacing it. A preset array shorter than five throws ArrayIndexOutOfBoundsException.
     */
    private void copyPreset(int[] band) {
        FilterSettings.mEqualizerBands[0] = band[0];
        FilterSettings.mEqualizerBands[1] = band[1];
        FilterSettings.mEqualizerBands[2] = band[2];
        FilterSettings.mEqualizerBands[3] = band[3];
        FilterSettings.mEqualizerBands[4] = band[4];
    }

    /**
     * Resets all six preset buttons to unselected at 14dip, so the click handler can then mark
     * only the chosen one, selected at 17dip.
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
        public void onClick(View v) {
            // A preset change first stops any running preview and clears the old highlight before
            // marking the new button.
            stopPlay();
            setPresetSelection();
            switch (v.getId()) {
                case R.id.eqBass: {
                    btnEQBass.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(BASSCUT);
                    break;
                }
                case R.id.eqBassBoost: {
                    v.setSelected(true);
                    btnEQBassBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    copyPreset(BASSBOOST);
                    break;
                }
                case R.id.eqFlat: {
                    btnEQFlat.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(FLAT);
                    break;
                }
                case R.id.eqTreble: {
                    btnEQTreble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(TREBLECUT);
                    break;
                }
                case R.id.eqTrebleBoost: {
                    btnEQTrebleBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(TREBLEBOOST);
                    break;
                }
                case R.id.eqExtra: {
                    btnEQExtra.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    // The Extra button maps to INVERSE: +10, +8, 0, -5 and -10 from band 0 to band
                    // 4.
                    copyPreset(INVERSE);
                    break;
                }
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates through the activity's inflater with no parent, so the container argument is
        // not used.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_eq, null);
        btnEQBass = (Button) view.findViewById(R.id.eqBass);
        btnEQBassBoost = (Button) view.findViewById(R.id.eqBassBoost);
        btnEQTreble = (Button) view.findViewById(R.id.eqTreble);
        btnEQTrebleBoost = (Button) view.findViewById(R.id.eqTrebleBoost);
        btnEQFlat = (Button) view.findViewById(R.id.eqFlat);
        btnEQExtra = (Button) view.findViewById(R.id.eqExtra);

        btnEQBassBoost.setOnClickListener(eqPresetClickListener);
        btnEQBass.setOnClickListener(eqPresetClickListener);

        btnEQTrebleBoost.setOnClickListener(eqPresetClickListener);
        btnEQTreble.setOnClickListener(eqPresetClickListener);

        btnEQFlat.setOnClickListener(eqPresetClickListener);

        btnEQExtra.setOnClickListener(eqPresetClickListener);

        mEQPreview = view.findViewById(R.id.eqPreview);
        // The tuning control in this layout is hidden, leaving only the preset buttons.
        view.findViewById(R.id.eqTune).setVisibility(View.GONE);
        mStopPreview = view.findViewById(R.id.eqPreviewStop);
        mFilterProcessingAnimation = view.findViewById(R.id.filter_processing);
        mFilterBody = view.findViewById(R.id.gif_filter_eq_body);

        view.findViewById(R.id.eqApply).setOnClickListener(eqClickListener);
        mEQPreview.setOnClickListener(eqClickListener);
        mStopPreview.setOnClickListener(eqClickListener);

        return view;
    }

    /**
     * Plays the rendered preview file. Nothing happens unless a preview is still requested, and if
     * the player is already playing the call acts as a toggle and stops it. An existing idle
     * player is restarted; otherwise a new one is built from the file's descriptor, and on
     * IOException the half-built player is released and the buttons are reset.
     */
    private void startPreview(File file) {
        if (!mPreviewReq)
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
                FileInputStream fileInputStream = new FileInputStream(file);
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
        // When playback ends, stopPlay releases the player and brings back the Preview button.
        mPreviewPlayer.setOnCompletionListener(mp ->
        {
            stopPlay();
        });
    }

    /**
     * Restores the Preview button and hides Stop before the null check, so it also serves as a
     * plain UI reset when nothing is playing.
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

    /**
     * Leaving the screen drops the pending preview request and releases the player, so a job that
     * finishes in the background cannot start sound.
     */
    @Override
    public void onPause() {
        super.onPause();
        mPreviewReq = false;
        stopPlay();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CoverMovieListener) {
            mListener = (CoverMovieListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so this ViewModel and its mEditorAudioInput LiveData are shared
        // with the activity's other fragments.
        mCoverMovieViewModel = ViewModelProviders.of(getActivity()).get(CoverMovieViewModel.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Renders the equalizer over the audio from EditorSettings.UpdateInput into a new cache file
     * and, on success, makes that file the editor output. It returns early when there is no
     * context or no input file. The dialog body stays hidden behind a progress animation until the
     * job finishes.
     */
    private void startFilterProcessing() {
        if (getContext() == null)
            return;

        WorkManager worker = WorkManager.getInstance(getContext());

        Constraints.Builder builder = new Constraints.Builder();

        // Built with no constraints, so WorkManager may run the job as soon as it is enqueued.
        Constraints constraints = builder.build();

        Data.Builder inBuilder = new Data.Builder();

        File inputFile = EditorSettings.UpdateInput();
        if (inputFile == null)
            return;

        long videoDuration = vo_utilities.getFileDuration(inputFile);

        // The millisecond timestamp gives each apply its own file name, so an earlier output is
        // not overwritten.
        String path = getContext().getCacheDir()
                + File.separator
                + System.currentTimeMillis()
                + "_effect_temp_.wav";
        File outputFile = new File(path);

        inBuilder.putString("key_output_path", outputFile.getAbsolutePath());
        inBuilder.putString("key_input_path", inputFile.getAbsolutePath());
        // filter id 0 selects the equalizer
        inBuilder.putInt("key_filter_id", 0);
        inBuilder.putBoolean("key_generate_preview", false);
        // The segment runs from the editor's start marker to the full input duration, cast to int.
        inBuilder.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        inBuilder.putInt("key_segment_end", (int) videoDuration);

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(inBuilder.build())
                .setConstraints(constraints)
                .build();

        worker.enqueue(request);

        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);

        LiveData<WorkInfo> response = worker.getWorkInfoByIdLiveData(request.getId());

        response.observe(getViewLifecycleOwner(), workInfo ->
        {
            // Intermediate states such as ENQUEUED or RUNNING are skipped; the UI is restored only
            // once the job has succeeded, failed or been cancelled.
            if (workInfo == null || !workInfo.getState().isFinished())
                return;

            final int state = workInfo.getOutputData().getInt("key_worker_status", 0);

            mFilterProcessingAnimation.setVisibility(View.GONE);
            mFilterBody.setVisibility(View.VISIBLE);

            // the worker reports -1 when the filter finished
            if (state == -1) {
                dismiss();

                // An empty output file means nothing was written, so the original input stays the
                // editor output; otherwise the new file replaces it and the old input is passed to
                // EditorSettings.clearInput.
                if (outputFile.length() == 0L) {
                    EditorSettings.getInstance().mEditorOutput = inputFile;
                } else {
                    EditorSettings.getInstance().mEditorOutput = outputFile;
                    EditorSettings.clearInput(inputFile);
                }

                // postValue notifies observers of the shared ViewModel that the editor audio
                // changed, and is allowed from any thread.
                mCoverMovieViewModel.mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorOutput);
            }
        });
    }


    /**
     * Renders a preview into one fixed cache file, enhancePreview.wav, which each preview
     * overwrites, then hands it to startPreview once the job reports -1. Unlike apply, the dialog
     * body stays visible while the job runs.
     */
    private void generatePreview() {
        if (getContext() == null)
            return;

        WorkManager worker = WorkManager.getInstance(getContext());

        Constraints.Builder builder = new Constraints.Builder();

        Constraints constraints = builder.build();

        Data.Builder inBuilder = new Data.Builder();

        File inputFile = EditorSettings.UpdateInput();
        if (inputFile == null)
            return;

        String path = getContext().getCacheDir()
                + File.separator
                + "enhancePreview.wav";
        File outputFile = new File(path);

        long videoDuration = vo_utilities.getFileDuration(inputFile);

        inBuilder.putString("key_output_path", outputFile.getAbsolutePath());
        inBuilder.putString("key_input_path", inputFile.getAbsolutePath());
        inBuilder.putInt("key_filter_id", 0);
        inBuilder.putBoolean("key_generate_preview", true);
        inBuilder.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        inBuilder.putInt("key_segment_end", (int) videoDuration);

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(inBuilder.build())
                .setConstraints(constraints)
                .build();

        worker.enqueue(request);

        LiveData<WorkInfo> response = worker.getWorkInfoByIdLiveData(request.getId());

        response.observe(getViewLifecycleOwner(), workInfo ->
        {
            if (workInfo == null)
                return;

            // Unfinished WorkInfo carries empty output data, so getInt returns the default 0 and
            // only a finished job can match -1.
            final int state = workInfo.getOutputData().getInt("key_worker_status", 0);
            if (state == -1) {
                startPreview(outputFile);

                if (mPreviewPlayer != null) {
                    mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
                }
            }
        });
    }
}
