/*
 * Runs the cover-movie voice recording screen. Button taps call the activity-scoped
 * CoverMovieViewModel, which drives the recording service. The view model's status and error
 * LiveData then update a chronometer and the pause/delete button icon, and move to other screens
 * through the host's CoverMovieListener. A session state kept in CoverMovieUtils links the steps:
 * pausing sets it to 2 so the same button then opens the delete dialog, and a confirmed delete
 * sets it back to 0. The service is bound when the view is created and unbound on stop, on back
 * during a session, and on detach.
 */
package com.RK.voiceover.coverMovie.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import app.cover.callback.CoverMovieListener;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import com.RK.voiceover.coverMovie.viewmodels.CoverMovieViewModel;
import com.RK.voiceover.dialog.DeleteRecording;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.dialog.NotifyPermissionStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class CoverMovieRecorder extends Fragment {
    public static String TAG = "CoverMovieRecorder";

    private static final int UPDATE_FREQUENCY_MS = 5;

    private CoverMovieViewModel mCoverMovieMakerViewModel;

    long recorderStartTime = 0;
    /**
     * Zero or negative offset of the chronometer base from the current elapsed time, saved at
     * pause so the clock can resume where it stopped. For example, a base of 10000 paused at 13000
     * stores -3000, and resuming at 20000 sets the base to 17000, so the clock again shows 3
     * seconds.
     */
    private long timeWhenStopped = 0;

    /**
     * Child 0 holds the file menu and child 1 holds the recording controls.
     */
    private ViewFlipper mControlFlipper;
    private CoverMovieListener mListener;
    private Chronometer mChronometer;
    private ImageButton mRecordStart;
    private ImageButton mRecordStop;
    private ImageButton mRecordPause;
    private ImageView mCoverHolder;
    private ImageButton mBackToFileMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.cover_movie_recorder, container, false);

        mRecordStart = view.findViewById(R.id.cover_record);
        mRecordStop = view.findViewById(R.id.cover_stop);
        mRecordPause = view.findViewById(R.id.cover_pause);
        mControlFlipper = view.findViewById(R.id.menu_view_flipper);
        mBackToFileMenu = view.findViewById(R.id.go_to_menu);

        view.findViewById(R.id.back).setOnClickListener(v -> {
            // Only when the session state is 1 or 2 is the service reset and unbound and the clock
            // cleared before the image-picking screen is shown.
            if (CoverMovieUtils.getCoverMovieSessionState() == 1 || CoverMovieUtils.getCoverMovieSessionState() == 2) {
                mCoverMovieMakerViewModel.resetRecordingService();
                mCoverMovieMakerViewModel.unBindRecordingService();
                updateViewReset();
            }
            mListener.showFragment("cover_movie_get_image");
        });

        view.findViewById(R.id.open_recording_control).setOnClickListener(v -> mControlFlipper.setDisplayedChild(1));

        view.findViewById(R.id.open_library).setOnClickListener(v -> mListener.showFragment("cover_movie_import"));
        mBackToFileMenu.setOnClickListener(v -> {
            mControlFlipper.setDisplayedChild(0);
        });

        mChronometer = view.findViewById(R.id.chronometer);
        mCoverHolder = view.findViewById(R.id.image_holder);

        mRecordStart.setOnClickListener(btnClickHandler);
        mRecordStop.setOnClickListener(btnClickHandler);
        mRecordPause.setOnClickListener(btnClickHandler);

        // Scoped to the activity, so this view model instance is shared with the other cover-movie
        // fragments hosted by the same activity.
        mCoverMovieMakerViewModel = new ViewModelProvider(getActivity()).get(CoverMovieViewModel.class);

        // Bound here, before any record tap can reach startAudioRecording.
        mCoverMovieMakerViewModel.bindRecordingService();

        // The screen stays awake only if the "ScreenOn" preference is true, and the default is
        // false.
        boolean screenOnState = mCoverMovieMakerViewModel.getSharedPreferences().getBoolean("ScreenOn", false);
        view.setKeepScreenOn(screenOnState);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observers use the view lifecycle, so they run only while this fragment's views exist and
        // are dropped when the view is destroyed.
        mCoverMovieMakerViewModel.mCoverURL.observe(getViewLifecycleOwner(), this::updateCoverHolder);
        mCoverMovieMakerViewModel.mCoverCameraInput.observe(getViewLifecycleOwner(), this::updateCameraCoverHolder);
        mCoverMovieMakerViewModel.mCoverMediaInput.observe(getViewLifecycleOwner(), this::updateMediaCoverHolder);

        mCoverMovieMakerViewModel.mAudioRecorderError.observe(getViewLifecycleOwner(), this::handleAudioRecorderError);
        mCoverMovieMakerViewModel.mAudioRecorderStatus.observe(getViewLifecycleOwner(), this::updateAudioRecorderView);
    }

    /**
     * Maps recorder status codes to view updates: 1 start, 2 pause, 3 stop, 4 resume, 5 reset, 6
     * delete prompt. Any other value does nothing.
     */
    private void updateAudioRecorderView(Integer state) {
        switch (state) {
            case 1:
                updateViewStartRecording();
                break;
            case 2:
                updateViewPause();
                break;
            case 3:
                updateViewRecorderStop();
                break;
            case 4:
                updateViewResumeRecording();
                break;
            case 5:
                updateViewReset();
                break;
            case 6:
                showRecordDeleteDialog();
                break;
        }
    }

    private void updateViewStartRecording() {
        // Adding timeWhenStopped lets a start after a pause continue the count. After a reset the
        // offset is 0, so the clock starts from zero.
        mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
        mChronometer.start();
        recorderStartTime = SystemClock.elapsedRealtime();
        // Hides the button that flips back to the file menu.
        mBackToFileMenu.setVisibility(View.GONE);
    }

    /**
     * Stops the clock, shows zero, and clears the saved pause offset.
     */
    private void updateViewReset() {
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the editor audio values each time this screen comes to the front.
        mCoverMovieMakerViewModel.mEditorAudioInput.setValue(null);
        mCoverMovieMakerViewModel.mEditorAudioImported.setValue(null);
    }

    private void updateViewResumeRecording() {
        mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
        mChronometer.start();
        flipImageButton(R.drawable.ic_record_pause_28dp);
    }

    private void updateViewPause() {
        // Taken before stop() so the offset reflects the time shown at the moment of the pause.
        timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
        mChronometer.stop();
        // State 2 makes the next tap on the pause button open the delete dialog instead of pausing
        // again.
        CoverMovieUtils.setCoverMovieSessionState(2);
        flipImageButton(R.drawable.ic_delete_black_28dp);
    }

    private void updateViewRecorderStop() {
        // Once a delete has set the state to 0, a stop status neither resets the clock nor opens
        // the editor.
        if (CoverMovieUtils.getCoverMovieSessionState() == 0) return;
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
        mListener.showFragment("cover_movie_editing");
    }

    /**
     * One listener for the stop, pause and record buttons, chosen by view id.
     */
    private final View.OnClickListener btnClickHandler = v -> {
        switch (v.getId()) {
            case R.id.cover_stop:
                mCoverMovieMakerViewModel.stopAudioRecording();
                mCoverMovieMakerViewModel.unBindRecordingService();
                break;
            case R.id.cover_pause:
                // In state 2 (paused) the pause button, now showing a delete icon, asks to delete
                // the recording.
                if (CoverMovieUtils.getCoverMovieSessionState() == 2) {
                    showRecordDeleteDialog();
                } else {
                    mCoverMovieMakerViewModel.pauseAudioRecording();
                }
                break;
            case R.id.cover_record:
                // Without the basic permissions, a permission dialog is shown and nothing is
                // recorded. The null check is needed because the dialog is shown through the
                // activity's fragment manager.
                if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC)) {
                    if (getActivity() == null) return;
                    FragmentManager fm2 = getActivity().getSupportFragmentManager();
                    NotifyPermissionStatus.newInstance("VoiceOver need " +
                            "permission to record and file write to work properly. " +
                            "Allow VoiceOver permission", VoiceOverConstants.PERMISSIONS_BASIC)
                            .show(fm2, "VoiceOver Permission");
                } else {
                    mCoverMovieMakerViewModel.startAudioRecording(3);
                }
                break;
        }
    };

    private void showRecordDeleteDialog() {
        if (getActivity() == null) return;
        DeleteRecording dialog = DeleteRecording.newInstance();
        // Request code 1 sends the dialog's result back to this fragment's onActivityResult.
        dialog.setTargetFragment(this, 1);
        dialog.show(getParentFragmentManager(), "Delete Recording");
    }

    private void updateMediaCoverHolder(String uri) {
        if (getContext() == null) return;

        // Both caches are turned off, so each load reads the source again rather than reusing an
        // earlier copy.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .placeholder(R.drawable.ic_image_placeholder)
                .skipMemoryCache(true);

        Glide.with(getContext()).load(uri).apply(options).into(mCoverHolder);
    }

    private void updateCameraCoverHolder(String absPath) {
        if (getContext() == null) return;

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .placeholder(R.drawable.ic_image_placeholder)
                .skipMemoryCache(true);

        Glide.with(getContext()).load(absPath).apply(options).into(mCoverHolder);
    }

    private void updateCoverHolder(String uri) {
        if (getContext() == null) return;
        // Unlike the camera and media paths, a URL cover is also handed to the view model to
        // download while Glide shows it.
        mCoverMovieMakerViewModel.downloadCover(uri);

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .placeholder(R.drawable.ic_image_placeholder)
                .skipMemoryCache(true);

        Glide.with(getContext()).load(uri).apply(options).into(mCoverHolder);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement CoverMovieListener fails here, because every navigation
        // call in this fragment goes through mListener.
        if (context instanceof CoverMovieListener)
            mListener = (CoverMovieListener) context;
        else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Unbinds the recording service when the fragment leaves its host.
        mCoverMovieMakerViewModel.unBindRecordingService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the delete dialog's result (request code 1) with RESULT_OK discards the recording.
        // The clock goes back to zero and the session state to 0.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                mCoverMovieMakerViewModel.deleteAudioRecording();
                mChronometer.setBase(SystemClock.elapsedRealtime());
                timeWhenStopped = 0;
                CoverMovieUtils.setCoverMovieSessionState(0);
                // Restores the pause icon, which updateViewPause had replaced with the delete
                // icon.
                flipImageButton(R.drawable.ic_record_pause_28dp);
            }
        }
    }

    /**
     * Each recorder error code (-1 to -4) shows a message and resets the service. Other codes are
     * ignored.
     */
    private void handleAudioRecorderError(Integer state) {
        if (getActivity() == null) return;

        switch (state) {
            case -2:
                Notification.newInstance("It seem microphone is used by other app")
                        .show(getActivity().getSupportFragmentManager(), "Recorder busy");
                mCoverMovieMakerViewModel.resetRecordingService();
                break;
            case -3:
                Notification.newInstance("Audio recorder init failed.")
                        .show(getActivity().getSupportFragmentManager(), "Recorder not initialized");
                mCoverMovieMakerViewModel.resetRecordingService();
                break;
            case -1:
                Notification.newInstance("Audio recorder error.")
                        .show(getActivity().getSupportFragmentManager(), "Recorder Error");
                mCoverMovieMakerViewModel.resetRecordingService();
                break;
            case -4:
                Notification.newInstance("Please record minimum 2 secs audio.")
                        .show(getActivity().getSupportFragmentManager(), "Invalid File");
                mCoverMovieMakerViewModel.resetRecordingService();
                // Only for the too-short recording (-4) is the service bound again after the
                // reset, so recording can be retried at once.
                mCoverMovieMakerViewModel.bindRecordingService();
                break;
        }
    }

    /**
     * Gives the pause button a flip effect: it shrinks horizontally to nothing, swaps its image,
     * then grows back. Both animations use the default duration.
     */
    private void flipImageButton(int imageResId) {
        ObjectAnimator showOut = ObjectAnimator.ofFloat(mRecordPause, "scaleX", 1f, 0f);
        ObjectAnimator showIn = ObjectAnimator.ofFloat(mRecordPause, "scaleX", 0f, 1f);

        showOut.setInterpolator(new DecelerateInterpolator());
        showIn.setInterpolator(new AccelerateDecelerateInterpolator());

        // The image is swapped only when the shrink ends, so the change is hidden at zero width.
        showOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRecordPause.setImageResource(imageResId);
                showIn.start();
            }
        });

        showOut.start();
    }
}
