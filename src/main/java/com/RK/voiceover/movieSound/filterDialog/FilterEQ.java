/*
 * Shows a bottom sheet that lets the user pick one of six equalizer presets, preview it and apply
 * it to the current editor audio. Picking a preset writes its five band gains into the static
 * FilterSettings.mEqualizerBands. Preview and apply each enqueue a FilterProcessor WorkManager job
 * for the input from EditorSettings.UpdateInput(), and no gains are put into the job data. A
 * finished preview job plays its output through a MediaPlayer gated by mPreviewReq. A finished
 * apply job stores its result in EditorSettings, posts it to the activity-shared
 * MovieSoundViewModel and closes the sheet.
 */
package com.RK.voiceover.movieSound.filterDialog;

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

/**
 * Bottom sheet for picking, previewing and applying an equalizer preset.
 * Use the {@link FilterEQ#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FilterEQ extends BottomSheetDialogFragment{
    private Button btnEQBass;
    private Button btnEQBassBoost;
    private Button btnEQTreble;
    private Button btnEQTrebleBoost;
    private Button btnEQFlat;
    private Button btnEQExtra;
    private TextView mEQPreview;
    private TextView mStopPreview;

    private MediaPlayer mPreviewPlayer;

    /**
     * Preset gains in band order, where index 0 to 4 matches FilterSettings.mEqualizerBands; each
     * array must hold at least five values because copyPreset reads indices 0 to 4.
     */
    private int[] BASSBOOST = {6, 10, 6, 0, 0};
    private int[] TREBLEBOOST = {0, 0, 6, 10, 6};
    private int[] BASSCUT = {-6, -10, -6, 0, 0};
    private int[] TREBLECUT = {0, 0, -10, -10, -5};
    private int[] FLAT = {0, 0, 0, 0, 0};
    private int[] INVERSE = {10, 8, 0, -5, -10};

    /**
     * Starts as a zeroed five-band array; applying replaces it with a reference to the shared
     * FilterSettings array, not a copy, so later preset taps change what it holds.
     */
    private int[] mBand;
    /**
     * Set by a preview tap and cleared by a stop tap or by onPause; startPreview does nothing
     * while it is false, so a preview job that finishes after the user stopped does not start
     * playback.
     */
    private boolean mPreviewReq;
    private MovieSoundViewModel mMovieSoundViewModel;
    private LottieAnimationView mFilterProcessingAnimation;
    private ConstraintLayout mFilterBody;

    private MovieSoundInterface mListener;


    public FilterEQ() {
        mBand = new int[5];
    }

    public static FilterEQ newInstance() {
        return new FilterEQ();
    }

    /**
     * Copy the Preset value to Equalizer band
     * @param preset : preset array
     */
    private void copyPreset(int[] preset) {
        // Overwrites the shared static band array in place, so every reader of
        // FilterSettings.mEqualizerBands sees the new preset at once.
        FilterSettings.mEqualizerBands[0] = preset[0];
        FilterSettings.mEqualizerBands[1] = preset[1];
        FilterSettings.mEqualizerBands[2] = preset[2];
        FilterSettings.mEqualizerBands[3] = preset[3];
        FilterSettings.mEqualizerBands[4] = preset[4];
    }

    /**
     * Reset the preset selection ui
     */
    private void setPresetSelection() {
        // Returns all six buttons to unselected at 14dp; the preset listener calls this first and
        // then marks only the tapped button, at 17dp.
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

    /**
     *  Apply the preferred Eq setting
     */
    final private View.OnClickListener eqClickListener = v -> {
        // Taps are ignored while the fragment is detached from its host, since onDetach nulls the
        // listener.
        if (mListener == null)
            return;

        switch (v.getId()) {
            case R.id.eqPreview :
                generatePreview();
                mStopPreview.setVisibility(View.VISIBLE);
                mEQPreview.setVisibility(View.GONE);
                // The flag is raised after the job is enqueued; the job's -1 status is delivered
                // through LiveData on the main thread, so it cannot arrive before this handler
                // returns.
                mPreviewReq = true;
                break;

            case R.id.eqPreviewStop :
                mPreviewReq = false;
                stopPlay();
                break;

            case R.id.eqApply:
                // Keeps a reference to the shared band array, then starts the processing job and
                // ends any preview playback.
                mBand = FilterSettings.mEqualizerBands;
                startFilterProcessing();
                stopPlay();
                break;
        }
    };

    /**
     * User can select between the pre-set
     */
    final private View.OnClickListener eqPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops any playing preview so the previous preset does not keep sounding; mPreviewReq
            // is left as it is, so a preview job still running will play when it finishes.
            stopPlay();

            setPresetSelection();
            switch (v.getId()) {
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

                case R.id.eqTreble:
                    btnEQTreble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(TREBLECUT);
                    break;

                case R.id.eqTrebleBoost:
                    btnEQTrebleBoost.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    copyPreset(TREBLEBOOST);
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

        // Inflated with the activity's inflater and no parent; the bottom sheet dialog attaches
        // the returned view.
        View v = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_eq, null);

        // The tune control in this layout is hidden, which leaves only the presets, preview and
        // apply.
        v.findViewById(R.id.eqTune).setVisibility(View.GONE);

        //find the widgets
        btnEQBass = v.findViewById(R.id.eqBass);
        btnEQBassBoost = v.findViewById(R.id.eqBassBoost);
        btnEQTreble = v.findViewById(R.id.eqTreble);
        btnEQTrebleBoost = v.findViewById(R.id.eqTrebleBoost);
        btnEQFlat = v.findViewById(R.id.eqFlat);
        btnEQExtra = v.findViewById(R.id.eqExtra);

        //set on click listener
        btnEQBassBoost.setOnClickListener(eqPresetClickListener);
        btnEQBass.setOnClickListener(eqPresetClickListener);
        btnEQTrebleBoost.setOnClickListener(eqPresetClickListener);
        btnEQTreble.setOnClickListener(eqPresetClickListener);
        btnEQFlat.setOnClickListener(eqPresetClickListener);
        btnEQExtra.setOnClickListener(eqPresetClickListener);
        mEQPreview = v.findViewById(R.id.eqPreview);
        mStopPreview = v.findViewById(R.id.eqPreviewStop);

        mFilterProcessingAnimation = v.findViewById(R.id.filter_processing);
        mFilterBody = v.findViewById(R.id.gif_filter_eq_body);

        //listeners
        v.findViewById(R.id.eqApply).setOnClickListener(eqClickListener);
        mEQPreview.setOnClickListener(eqClickListener);
        mStopPreview.setOnClickListener(eqClickListener);

        //shared view model of the activity
        mMovieSoundViewModel = new ViewModelProvider(requireActivity()).get(MovieSoundViewModel.class);
        return v;
    }

    private void startPreview(File input) {
        // Returns without playing when preview was never requested, was stopped, or the fragment
        // paused.
        if(!mPreviewReq)
            return;

        //stop if already playing
        if(mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        }

        //already exists! mediaPlayer != null, simply play
        if(mPreviewPlayer != null) {
            mPreviewPlayer.start();
        } else {
            mPreviewPlayer = new MediaPlayer();
            try {
                FileInputStream fd = new FileInputStream(input);
                mPreviewPlayer.setDataSource(fd.getFD());
                // Prepared synchronously on the calling thread before start; on an IOException the
                // player is released and the buttons are reset.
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

        // When playback ends, the buttons flip back and the player is released.
        mPreviewPlayer.setOnCompletionListener(mp -> {
            stopPlay();
        });
    }

    private void stopPlay() {
        // The buttons are reset even when there is no player, so this also restores the UI after a
        // failed start.
        mEQPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);

        if(mPreviewPlayer == null)
            return;

        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before stopping so that a preview job finishing while the sheet is paused does
        // not start playback.
        mPreviewReq = false;
        stopPlay();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement MovieSoundInterface; any other host fails at attach
        // time with a RuntimeException.
        if (context instanceof MovieSoundInterface) {
            mListener = (MovieSoundInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /*==================================================
                    Background processing
     ==================================================*/

    /**
     * initiate the frequency processor
     */
    private void startFilterProcessing() {
        // Returns quietly when detached or when EditorSettings has no input, leaving the sheet
        // open with nothing enqueued.
        if(getContext() == null)
            return;

        WorkManager mWorkManager = WorkManager.getInstance(getContext());

        // An empty constraints builder, so the job has no run conditions.
        Constraints.Builder constraintsBuilder =  new Constraints.Builder();

        //Worker Data preparation
        Data.Builder builder = new Data.Builder();

        File input = EditorSettings.UpdateInput();
        if(input == null)
            return;

        // Whatever getFileDuration returns for the input is narrowed to int and sent as the
        // segment end; the segment start comes from vo_Editor.RangeSeekbarMinMarker.
        long inputFileSizeBytes = vo_utilities.getFileDuration( input);
        // Putting the current millisecond count in the name gives each apply a new cache file
        // ending in _effect_temp_.wav.
        File output = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_" + ".wav");
        builder.putString("key_output_path", output.getAbsolutePath());
        builder.putString("key_input_path", input.getAbsolutePath());
        builder.putInt("key_filter_id", 0);
        builder.putBoolean("key_generate_preview", false); //main
        builder.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        builder.putInt("key_segment_end", (int) inputFileSizeBytes);

        OneTimeWorkRequest updateFilter = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraintsBuilder.build())
                .build();

        mWorkManager.enqueue(updateFilter);

        // The body is hidden behind the animation until the worker has finished.
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);
        // Observed with the view's lifecycle, so updates stop once the sheet's view is destroyed.
        mWorkManager.getWorkInfoByIdLiveData(updateFilter.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null && workInfo.getState().isFinished()) {

                // The status is read from the worker's output data and defaults to 0 when the
                // worker set none.
                int mEnqueueState = workInfo.getOutputData().getInt("key_worker_status", 0);
                // The body returns on any finished state, but only status -1 closes the sheet, so
                // a failed or cancelled job leaves it open for another try.
                mFilterProcessingAnimation.setVisibility(View.GONE);
                mFilterBody.setVisibility(View.VISIBLE);
                //-1 marks a finished worker
                if(mEnqueueState == -1) {
                    dismiss();
                    // An empty or missing output file, for which File.length gives 0, keeps the
                    // input as the editor output; otherwise the new file replaces it and the old
                    // input goes to EditorSettings.clearInput.
                    if (output.length() == 0) {
                        EditorSettings.getInstance().mEditorOutput = input;
                    } else {
                        EditorSettings.getInstance().mEditorOutput = output;

                        //clear input
                        EditorSettings.clearInput(input);
                    }

                    // postValue delivers asynchronously, so observers of the view model see the
                    // new audio after this callback returns.
                    mMovieSoundViewModel.mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorOutput);
                }
            }
        });
    }

    /**
     * generate & play audio preview
     */
    private void generatePreview() {
        if(getContext() == null)
            return;

        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        Constraints.Builder constraintsBuilder =  new Constraints.Builder();

        Data.Builder builder = new Data.Builder();

        File input = EditorSettings.UpdateInput();
        if(input == null)
            return;

        // The name is fixed, so each preview job overwrites the last preview file in the cache
        // directory.
        File output = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");
        long inputFileSizeBytes = vo_utilities.getFileDuration( input);
        builder.putString("key_output_path", output.getAbsolutePath());
        builder.putString("key_input_path", input.getAbsolutePath());
        builder.putInt("key_filter_id", 0);
        // The job data matches startFilterProcessing except for this flag and the output path.
        builder.putBoolean("key_generate_preview", true);//preview
        builder.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        builder.putInt("key_segment_end", (int) inputFileSizeBytes);

        OneTimeWorkRequest updateFilter = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraintsBuilder.build())
                .build();
        mWorkManager.enqueue(updateFilter);

        mWorkManager.getWorkInfoByIdLiveData(updateFilter.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            // Unlike the apply path, this does not check for a finished state; it relies on the -1
            // status alone, and output data stays empty, reading 0, until the job ends.
            if (workInfo != null) {

                int mEnqueueState = workInfo.getOutputData().getInt("key_worker_status", 0);
                if(mEnqueueState == -1) {
                    //play preview
                    startPreview(output);
                    if(mPreviewPlayer != null)
                        mPreviewPlayer.setOnCompletionListener(mp -> stopPlay());
                }
            }
        });
    }
}
