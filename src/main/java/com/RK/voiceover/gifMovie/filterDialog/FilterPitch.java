/*
 * Bottom sheet that lets the user pick a pitch factor, hear a preview of it and then apply it to
 * the editor's current audio. The seek bar writes the factor to FilterSettings. The preview and
 * apply buttons each build a WorkManager request for FilterProcessor with filter id 5, the input
 * file from EditorSettings.UpdateInput and an output file in the cache directory. A preview result
 * plays through one MediaPlayer that is gated by mPreviewReq, which stopPlay clears. An applied
 * result becomes EditorSettings' output and is posted to the activity-scoped RecorderViewModel.
 * The host activity must implement FragmentInteractionListener.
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
import java.util.Locale;

/**
 * Holds at most one preview player at a time, and keeps the chosen pitch only in FilterSettings,
 * not in fragment state.
 */
public class FilterPitch extends BottomSheetDialogFragment {

    private TextView mPitchPreview,mStopPreview;
    private ConstraintLayout mFilterBody;
    private FragmentInteractionListener mListener;
    private LottieAnimationView mFilterProcessingAnimation;
    /**
     * Null whenever nothing is loaded. stopPlay releases and clears it, and startPreview builds a
     * new one only when it is null.
     */
    private MediaPlayer mPreviewPlayer;
    /**
     * True only between a preview click and the next stopPlay. While it is false, startPreview
     * plays nothing, so a result that arrives after the user stopped or left the screen is
     * dropped.
     */
    private boolean mPreviewReq;
    /**
     * Set in onActivityCreated. Its filePathLiveData receives the file produced by an apply.
     */
    private RecorderViewModel mGifMovieMakerViewModel;
    public FilterPitch() {

    }
    public static FilterPitch newInstance() {
        FilterPitch fragment = new FilterPitch();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // Inflated with the activity's inflater and a null parent, so the layout is built without
        // attaching to the container.
        View view=requireActivity().getLayoutInflater().inflate(R.layout.gif_filter_pitch,null);
        TextView textViewSelection=view.findViewById(R.id.tvFactorSelection);
        SeekBar seekBarPitchShift=view.findViewById(R.id.PitchShiftFactorBar);
        mStopPreview=view.findViewById(R.id.stop_preview);
        mFilterProcessingAnimation=view.findViewById(R.id.filter_processing);
        mFilterBody=view.findViewById(R.id.gif_filter_body);
        seekBarPitchShift.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
                // Only user drags to a positive value are taken, so progress 0 never reaches
                // FilterSettings. Dragging back to 0 leaves the label and mPitchFactor at the last
                // positive value, for example 3.
                if (fromUser&&progress>0) {
                    textViewSelection.setText(String.format(Locale.US,"%d",progress));
                    // The work requests below carry no pitch value, so this static field is the
                    // only place the chosen factor is kept.
                    FilterSettings.mPitchFactor=progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });
        mPitchPreview=view.findViewById(R.id.PitchPreview);
        mStopPreview.setOnClickListener(ClickListener);
        mPitchPreview.setOnClickListener(ClickListener);
        View mPitchApply=view.findViewById(R.id.PitchApply);
        mPitchApply.setOnClickListener(ClickListener);
        return view;
    }

    /**
     * Shared by the preview, stop and apply buttons. Every click is ignored once onDetach has
     * cleared mListener.
     */
    private View.OnClickListener ClickListener=view -> {
        if (mListener==null) return;
        switch (view.getId()) {
            case R.id.PitchPreview:
                // Only enqueues the work. mPreviewReq is set in this same click, so startPreview
                // accepts the result when the observer later reports it.
                generatePreview();
                mPitchPreview.setVisibility(View.GONE);
                mStopPreview.setVisibility(View.VISIBLE);
                mPreviewReq=true;
                break;
            case R.id.stop_preview:
                stopPlay();
                mPitchPreview.setVisibility(View.VISIBLE);
                mStopPreview.setVisibility(View.GONE);
                break;
            case R.id.PitchApply:
                // The full render is enqueued first. stopPlay then releases any preview player and
                // clears mPreviewReq, so a preview result still pending is not played.
                startFilterProcessing();
                stopPlay();
                break;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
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
     * idle player is resumed rather than reloaded. On IOException the error is logged and the
     * new player is released.
     */
    private void startPreview(File audioFile) {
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
        mPitchPreview.setVisibility(View.VISIBLE);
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
        // From here on, ClickListener ignores every click.
        mListener=null;
    }

    /**
     * Renders the pitch preview into the cache and starts playback once the work's output data
     * holds a status of -1. Returns without enqueueing anything when there is no context or when
     * UpdateInput returns null.
     */
    private void generatePreview() {
        if (getContext()==null) return;
        WorkManager mWorkManager=WorkManager.getInstance(getContext());
        // No constraints are set, so WorkManager may run the request at once.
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
        mWorkDataBuilder.putInt("key_filter_id",5);
        mWorkDataBuilder.putBoolean("key_generate_preview",true);
        // The segment runs from the editor's range start marker to the full file duration,
        // narrowed to int. For example, a marker of 2000 and a duration of 15000 send 2000 and
        // 15000.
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
     * Renders the effect into a new cache file and hides the controls behind the processing
     * animation. On a status of -1 it dismisses the sheet and publishes the new editor output.
     */
    private void startFilterProcessing() {
        if (getContext()==null) return;
        WorkManager mWorkManager=WorkManager.getInstance(getContext());
        Constraints constraints=new Constraints.Builder().build();
        Data.Builder mWorkDataBuilder;
        mWorkDataBuilder=new Data.Builder();
        File mAudioPlaybackPreview=EditorSettings.UpdateInput();
        if (mAudioPlaybackPreview==null) return;
        long mNewFileDuration=vo_utilities.getFileDuration(mAudioPlaybackPreview);
        // Named from the current time in milliseconds, for example 12345_effect_temp_.wav, so each
        // apply writes a separate file.
        File mAudioPreview=new File(getContext().getCacheDir()
                +File.separator
                +System.currentTimeMillis()+"_effect_temp_.wav");
        mWorkDataBuilder.putString("key_output_path",mAudioPreview.getAbsolutePath());
        mWorkDataBuilder.putString("key_input_path",mAudioPlaybackPreview.getAbsolutePath());
        mWorkDataBuilder.putInt("key_filter_id",5);
        mWorkDataBuilder.putBoolean("key_generate_preview",false);
        mWorkDataBuilder.putInt("key_segment_start", vo_Editor.RangeSeekbarMinMarker);
        mWorkDataBuilder.putInt("key_segment_end", (int) mNewFileDuration);
        OneTimeWorkRequest workRequest=new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(mWorkDataBuilder.build()).setConstraints(constraints).build();
        mWorkManager.enqueue(workRequest);
        mFilterProcessingAnimation.setVisibility(View.VISIBLE);
        mFilterBody.setVisibility(View.GONE);
        mWorkManager.getWorkInfoByIdLiveData(workRequest.getId())
                .observe(getViewLifecycleOwner(),workInfo -> {
                    if (workInfo==null) return;
                    int status=workInfo.getOutputData().getInt("key_worker_status",0);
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
