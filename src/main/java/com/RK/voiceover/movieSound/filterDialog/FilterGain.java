/*
 * Bottom-sheet dialog for a gain effect. A single seek bar stores its value in static
 * FilterSettings.mGain, and FilterProcessor runs with filter id 3 either to render a preview for
 * playback or to apply the effect. Both paths read their input from EditorSettings.UpdateInput().
 * The applied result is posted to the activity-scoped CoverMovieViewModel obtained in
 * onActivityCreated, which the completion observer needs. Here stopPlay itself clears mPreviewReq,
 * so every stop, whether from the button, completion, pause, apply or a playback error, also
 * cancels a pending preview.
 */
package com.RK.voiceover.movieSound.filterDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.FilterSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.coverMovie.viewmodels.CoverMovieViewModel;
import com.RK.voiceover.movieSound.interfaces.MovieSoundInterface;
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
    private TextView mTVGain;
    private SeekBar mSBGainBar;
    private MediaPlayer mPreviewPlayer;
    private TextView mGainPreview;
    private TextView mStopPreview;
    private MovieSoundInterface mListener;
    private CoverMovieViewModel mCoverMovieViewModel;
    private boolean mPreviewReq;

    private LottieAnimationView mFilterProcessingAnimation;
    private ConstraintLayout mFilterBody;

    public FilterGain() {
    }

    public static FilterGain newInstance() {
        return new FilterGain();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_volume,null);
        mStopPreview = view.findViewById(R.id.stop_preview);

        mTVGain = view.findViewById(R.id.tvGainSelection);
        mSBGainBar = view.findViewById(R.id.GainEffectBar);
        mSBGainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int mGain, boolean fromUser) {
                // Progress 0 is ignored, so dragging to 0 leaves the label and
                // FilterSettings.mGain at their previous value; e.g. 5 then 0 keeps 5.
                if (fromUser && mGain > 0) {
                    mTVGain.setText(String.format(Locale.US,"%d", mGain));
                    FilterSettings.mGain=mGain;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mGainPreview = view.findViewById(R.id.gainPreview);

        mFilterProcessingAnimation = view.findViewById(R.id.filter_processing);

        mFilterBody = view.findViewById(R.id.gif_filter_body);

        mStopPreview.setOnClickListener(gainClickListener);
        mGainPreview.setOnClickListener(gainClickListener);

        View mSaveGain = view.findViewById(R.id.gainApply);
        mSaveGain.setOnClickListener(gainClickListener);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MovieSoundInterface) {
            mListener = (MovieSoundInterface) context;
        }
        else {
            // The host activity must implement MovieSoundInterface or attaching fails here;
            // mListener then only gates clicks.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before any apply can complete, so the observer in startFilterProcessing finds the
        // view model set.
        mCoverMovieViewModel = ViewModelProviders.of(getActivity()).get(CoverMovieViewModel.class);
    }

    /**
     * Same toggle as in FilterEcho: stop if playing, resume an idle player, else prepare a new
     * one. Stopping here also clears mPreviewReq via stopPlay.
     */
    private void startPreview(File tempFile) {
        if (!mPreviewReq)
            return;

        if (mPreviewPlayer != null && mPreviewPlayer.isPlaying()) {
            stopPlay();
            return;
        }
        if(mPreviewPlayer != null){
            mPreviewPlayer.start();
        }
        else {
            mPreviewPlayer = new MediaPlayer();
            FileInputStream mFileInputStream;
            try {
                mFileInputStream = new FileInputStream(tempFile);
                mPreviewPlayer.setDataSource(mFileInputStream.getFD());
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


    private View.OnClickListener gainClickListener = view -> {
        // Clicks after onDetach are dropped because mListener is cleared there.
        if (mListener == null) return;

        switch(view.getId()){
            case R.id.gainApply: {
                startFilterProcessing();
                // Ends any preview playback and clears mPreviewReq, so a pending preview render
                // will not start audio over the applied result.
                stopPlay();
                break;
            }
            case R.id.gainPreview: {
                generatePreview();
                mGainPreview.setVisibility(View.GONE);
                mStopPreview.setVisibility(View.VISIBLE);
                // Set after the render is enqueued; the observer delivering the result is what
                // later calls startPreview.
                mPreviewReq = true;
                break;
            }
            case R.id.stop_preview: {
                stopPlay();
                mGainPreview.setVisibility(View.VISIBLE);
                mStopPreview.setVisibility(View.GONE);
                break;
            }
        }
    };


    private void stopPlay() {
        // Clearing the flag here means any later preview render completion is ignored until the
        // preview button is pressed again.
        mPreviewReq = false;
        mGainPreview.setVisibility(View.VISIBLE);
        mStopPreview.setVisibility(View.GONE);

        if (mPreviewPlayer == null) {
            return;
        }
        mPreviewPlayer.stop();
        mPreviewPlayer.release();
        mPreviewPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the dialog stops playback and cancels any preview still being rendered.
        stopPlay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void startFilterProcessing() {
        if(getContext() == null) return;
        final WorkManager mWorkManager = WorkManager.getInstance(getContext());
        final Constraints mConstraints = new Constraints.Builder()
                .build();

        Data.Builder mWorkData = new Data.Builder();
        // The input is read fresh from EditorSettings at each apply rather than from a cached
        // field.
        File mAudiofile = EditorSettings.UpdateInput();
        File mAudioEnhanceOutput;

        if (mAudiofile == null) {
            return;
        }

        long fdur = vo_utilities.getFileDuration(mAudiofile);
        // Each apply gets its own timestamped cache file, so earlier results are not overwritten.
        mAudioEnhanceOutput = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_effect_temp_.wav");

        mWorkData.putString("key_output_path",mAudioEnhanceOutput.getAbsolutePath());
        mWorkData.putString("key_input_path",mAudiofile.getAbsolutePath());
        // Filter id 3 selects the gain processing in FilterProcessor; FilterEcho sends 1.
        mWorkData.putInt("key_filter_id", 3);
        mWorkData.putBoolean("key_generate_preview", false);
        mWorkData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        // The segment runs from the static vo_Editor.RangeSeekbarMinMarker to the file duration
        // cast to int.
        mWorkData.putInt("key_segment_end", (int) fdur);

        final OneTimeWorkRequest filterProcessor = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkData.build())
                .setConstraints(mConstraints)
                .build();
        mWorkManager.enqueue(filterProcessor);

        // Controls are hidden behind the animation until the worker reports; on status -1 the
        // dialog is dismissed.
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);
        mWorkManager.getWorkInfoByIdLiveData(filterProcessor.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if(workInfo == null) return;
            // A missing status key reads as 0, so only an explicit -1 is treated as completion.
            int status = workInfo.getOutputData().getInt("key_worker_status",0);

            if(status == -1) {
                dismiss();
                // An empty or absent output (length 0) keeps the original file as editor output;
                // otherwise the new file replaces it and the old input is cleared.
                if (mAudioEnhanceOutput.length() == 0) {
                    EditorSettings.getInstance().mEditorOutput = mAudiofile;
                } else {
                    EditorSettings.getInstance().mEditorOutput = mAudioEnhanceOutput;
                    EditorSettings.clearInput(mAudiofile);
                }
                // Unlike FilterEcho, the result goes to CoverMovieViewModel, not
                // MovieSoundViewModel.
                mCoverMovieViewModel.mEditorAudioInput.postValue(EditorSettings.getInstance().mEditorOutput);
            }
        });
    }

    private void generatePreview() {
        if(getContext() == null) return;
        final WorkManager mWorkManager = WorkManager.getInstance(getContext());
        final Constraints mConstraints = new Constraints.Builder()
                .build();

        Data.Builder mWorkData = new Data.Builder();
        File mAudiofile = EditorSettings.UpdateInput();
        if (mAudiofile == null) {
            return;
        }
        long fdur = vo_utilities.getFileDuration(mAudiofile);
        // Shared fixed preview path, overwritten by each preview render from this dialog or
        // FilterEcho.
        File mPreviewFile = new File(getContext().getCacheDir() + File.separator + "enhancePreview.wav");

        mWorkData.putString("key_output_path",mPreviewFile.getAbsolutePath());
        mWorkData.putString("key_input_path",mAudiofile.getAbsolutePath());
        mWorkData.putInt("key_filter_id", 3);
        mWorkData.putBoolean("key_generate_preview", true);
        mWorkData.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkData.putInt("key_segment_end", (int) fdur);
        final OneTimeWorkRequest filterProcessor = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkData.build())
                .setConstraints(mConstraints)
                .build();
        mWorkManager.enqueue(filterProcessor);

        mWorkManager.getWorkInfoByIdLiveData(filterProcessor.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if(workInfo == null) return;
            int status = workInfo.getOutputData().getInt("key_worker_status",0);

            // Only status -1 triggers playback, and startPreview still requires mPreviewReq to be
            // set.
            if(status == -1) {
                startPreview(mPreviewFile);
                if (mPreviewPlayer != null)
                    mPreviewPlayer.setOnCompletionListener(mediaPlayer -> stopPlay());
            }
        });

    }
}
