/*
 * Drives the audio-recording screen of the GIF movie flow and shows the chosen GIF while
 * recording. Button taps go to a RecorderViewModel shared across the activity, and the view reacts
 * to its LiveData streams: recorded URL, error codes and state codes. A chronometer plus a handler
 * loop that reposts itself every few milliseconds show a 30-second countdown on the record button.
 * The session state in GIFMovieUtils decides what the back and pause buttons do and whether stop
 * is honoured. Navigation goes through the host activity, which must implement
 * FragmentInteractionListener.
 */
package com.RK.voiceover.gifMovie.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.adsManager.BannerAds;
import com.RK.voiceover.dialog.DeleteRecording;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.dialog.NotifyPermissionStatus;
import listener.FragmentInteractionListener;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;
import app.recorder.RecorderViewModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.huawei.hms.ads.banner.BannerView;

import java.util.concurrent.TimeUnit;

public class GIFRecorder extends Fragment {
    public  static String TAG = "GIFRecorder";
    /**
     * Created together with the fragment, so it posts to the looper of the thread that built the
     * fragment; it runs the countdown loop.
     */
    private  final Handler voHandler = new Handler();
    private Chronometer mChronometer;
    private ProgressBar mGIFRecStart;
    private ImageButton mGIFRecPause;
    private ImageButton mGIFRecStop;
    private ImageView mGifHolder;

    private RecorderViewModel mGifMovieMakerViewModel;
    /**
     * Delay between countdown refreshes; at 5 ms the loop runs about 200 times a second while
     * active.
     */
    private static final int UPDATE_FREQUENCY_MS = 5;
    long recorderStartTime = 0;
    /**
     * Chronometer base minus the current time, captured on pause, so it is zero or negative.
     * Example: pausing 12 s into a take stores -12000, and resuming sets the base to now - 12000,
     * so the chronometer picks up again at 12 s.
     */
    private long timeWhenStopped = 0;
    private FragmentInteractionListener mListener;
    private BannerView adView;

    public GIFRecorder() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.gif_movie_recorder, container, false);
        mGIFRecStart = view.findViewById(R.id.gif_movie_record);
        mGIFRecPause = view.findViewById(R.id.gif_movie_pause);
        mGIFRecStop = view.findViewById(R.id.gif_movie_stop);

        // In session state 1 or 2 (2 is what updateViewPause sets), the take is cancelled, the
        // recorder is unbound and the countdown is reset before leaving for the GIF picker.
        view.findViewById(R.id.back).setOnClickListener(view12 -> {
            if (GIFMovieUtils.getGIFMovieSessionState() == 1
                || GIFMovieUtils.getGIFMovieSessionState() == 2) {
                mGifMovieMakerViewModel.cancelRecording();
                mGifMovieMakerViewModel.unbindRecorder();
                updateViewReset();
            }
            mListener.showFragment("gif_movie_get_gif");
        });

        mChronometer = view.findViewById(R.id.chronometer);
        mGifHolder = view.findViewById(R.id.gif_holder);

        FrameLayout fAdViewContainer = view.findViewById(R.id.ad_view_container);

        mGIFRecStart.setOnClickListener(btnClickHandler);
        mGIFRecStop.setOnClickListener(btnClickHandler);
        mGIFRecPause.setOnClickListener(btnClickHandler);

        // Scoped to the activity, so this fragment and its siblings share one recorder. The
        // recorder is bound here, before the observers in onActivityCreated attach.
        mGifMovieMakerViewModel = ViewModelProviders.of(getActivity()).
                get(RecorderViewModel.class);
        mGifMovieMakerViewModel.bindRecorder();
        // The "ScreenOn" preference defaults to false when unset.
        view.setKeepScreenOn(mGifMovieMakerViewModel.getPreferences().getBoolean("ScreenOn", false));

        VoiceOverUtils.premiumUser(getContext());
        // Banner ads are disabled
        if (false) {
            BannerAds.getInstance().initAdsManager(getContext());
            BannerAds.getInstance().loadGIFMovieBanner(getContext(), fAdViewContainer);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observers use the view lifecycle owner, so they stop when the view is destroyed. The
        // amplitude stream also carries the negative error codes handled in
        // handleAudioRecorderError.
        mGifMovieMakerViewModel.recordingLiveData.observe(getViewLifecycleOwner(), this::updateGIFHolder);

        mGifMovieMakerViewModel.amplitudeLiveData.
                observe(getViewLifecycleOwner(), this::handleAudioRecorderError);

        mGifMovieMakerViewModel.stateLiveData.
                observe(getViewLifecycleOwner(), this::updateAudioRecorderView);
    }

    private void updateRecordingProgress(String time) {
        GIFMovieUtils.getGIFMovieSessionState();
    }

    /**
     * Remaining seconds come from the chronometer base. Example: a base set 12.4 s ago gives
     * toSeconds 12, so time is 18. At 30 s or more, time is 0 or less and recording is stopped and
     * unbound. The loop keeps rescheduling until a caller removes the runnable.
     */
    private void updateProgressBar() {
        long base = mChronometer.getBase();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long elapsedTime = elapsedRealtime - base;
        // Seconds remaining of the 30 second recording limit
        int time = 30 - (int) TimeUnit.MILLISECONDS.toSeconds(elapsedTime);
        if(time <= 0) {
            mGifMovieMakerViewModel.stopRecording();
            mGifMovieMakerViewModel.unbindRecorder();
        }
        // The record button's progress only moves in session state 1, so a paused take keeps its
        // last value.
        if(GIFMovieUtils.getGIFMovieSessionState() == 1)
            mGIFRecStart.setProgress(time);
        // Reschedules itself until the callback is removed.
        voHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY_MS);
    }

    //Updates UI on singular time schedule
    private final Runnable updatePositionRunnable = this::updateProgressBar;

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops the self-posting loop so it cannot touch the chronometer or button after the view
        // is gone.
        voHandler.removeCallbacks(updatePositionRunnable);
        super.onDestroyView();
    }

    /**
     * Maps ViewModel state codes to view updates: 1 start, 2 pause, 3 stop, 4 resume, 5 reset, 6
     * delete prompt. Other codes are ignored. The Integer is unboxed, so a null emission would
     * throw.
     */
    private void updateAudioRecorderView(Integer status) {
        switch (status) {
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
            case 6: {
                showRecordDeleteDialog();
                break;
            }
            default:
                break;
        }
    }

    private void updateViewStartRecording() {
        // After a reset timeWhenStopped is 0, so the base is now; a leftover negative offset would
        // make the start continue from that offset.
        mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
        mChronometer.start();
        recorderStartTime = SystemClock.elapsedRealtime();
        // Called directly so the first countdown value shows at once and the repost loop begins.
        updateProgressBar();
    }

    private void updateViewReset() {
        // 30 is the full countdown, the same limit updateProgressBar counts down from.
        mGIFRecStart.setProgress(30);
        voHandler.removeCallbacks(updatePositionRunnable);
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
    }

    private void updateViewResumeRecording() {
        mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
        mChronometer.start();
        updateProgressBar();
        flipImageButton(R.drawable.ic_record_pause_28dp);
    }

    private void updateViewPause() {
        // Must run before stop() so the offset reflects the exact pause moment used by
        // updateViewResumeRecording.
        timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
        mChronometer.stop();
        voHandler.removeCallbacks(updatePositionRunnable);
        // State 2 makes the next pause-button press open the delete prompt, matching the delete
        // icon shown next.
        GIFMovieUtils.setGIFMovieSessionState(2);
        flipImageButton(R.drawable.ic_delete_black_28dp);
    }

    private void updateViewRecorderStop() {
        // State 0 is set after a confirmed delete, so a stop arriving then leaves the view alone
        // instead of opening the editor.
        if(GIFMovieUtils.getGIFMovieSessionState() == 0)
            return;
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
        voHandler.removeCallbacks(updatePositionRunnable);
        mGIFRecStart.setProgress(30);
        mListener.showFragment("gif_movie_editing");
    }

    private void showRecordDeleteDialog() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        DeleteRecording reportDialog = DeleteRecording.newInstance();
        // Request code 1 routes the dialog's answer back to onActivityResult, which only acts on
        // code 1 with RESULT_OK.
        reportDialog.setTargetFragment(this, 1);
        reportDialog.show(getParentFragmentManager(), "Delete Recording");
    }

    private void updateGIFHolder(String url) {

        if(getContext() == null)
            return;

        // The ViewModel caches the GIF itself; Glide here skips its memory cache and leaves disk
        // caching to its automatic strategy, showing the placeholder until the image loads.
        mGifMovieMakerViewModel.loadGifIntoCache(url);

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .placeholder(R.drawable.ic_image_placeholder)
                .skipMemoryCache(true);

        Glide.with(getContext()).load(url).apply(options).into(mGifHolder);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the listener fails fast with a RuntimeException, since every navigation
        // call relies on mListener.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releases the recorder when the fragment leaves its activity; the ViewModel itself
        // outlives this fragment.
        mGifMovieMakerViewModel.unbindRecorder();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a confirmed delete the take is paused through the ViewModel, the loop and chronometer
        // are cleared, and the session goes to state 0 so a later stop is ignored. The icon flips
        // back to pause.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            //While delete confirm
            mGifMovieMakerViewModel.pauseRecording();
            voHandler.removeCallbacks(updatePositionRunnable);
            mChronometer.setBase(SystemClock.elapsedRealtime());
            timeWhenStopped = 0;
            GIFMovieUtils.setGIFMovieSessionState(0);
            flipImageButton(R.drawable.ic_record_pause_28dp);
        }
    }

    private void handleAudioRecorderError(Integer err) {

        if (getActivity() == null) {
            return;
        }

        // Only -4 to -1 are handled; any other value, such as an ordinary amplitude reading, falls
        // through. Each case shows a notice and cancels the take, and -4 also rebinds the recorder
        // so a new take can start.
        switch (err) {
            case -4:
                Notification.newInstance("Please record minimum 2 secs audio.").
                        show(getActivity().getSupportFragmentManager(), "Invalid File");
                mGifMovieMakerViewModel.cancelRecording();
                mGifMovieMakerViewModel.bindRecorder();
                break;
            case -3:
                Notification.newInstance("Audio recorder init failed.").
                        show(getActivity().getSupportFragmentManager(),
                                "Recorder not initialized");
                mGifMovieMakerViewModel.cancelRecording();
                break;
            case -2:
                Notification.newInstance("It seem microphone is used by other app").
                        show(getActivity().getSupportFragmentManager(), "Recorder busy");
                mGifMovieMakerViewModel.cancelRecording();
                break;
            case -1:
                Notification.newInstance("Audio recorder error.").
                        show(getActivity().getSupportFragmentManager(), "Recorder Error");
                mGifMovieMakerViewModel.cancelRecording();
                break;

        }

    }

    private  View.OnClickListener btnClickHandler = (v -> {

        switch (v.getId()) {
            case R.id.gif_movie_record: {
                        // Without the basic permissions a dialog explaining them is shown and
                        // recording is not toggled; the activity null check comes before the
                        // fragment manager is needed.
                        if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC)) {
                            if (getActivity() == null) {
                                return;
                            }

                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            NotifyPermissionStatus reportDialog = NotifyPermissionStatus
                                    .newInstance("VoiceOver need permission to record and file write to work properly. Allow VoiceOver permission",
                                            VoiceOverConstants.PERMISSIONS_BASIC);
                            reportDialog.show(fm, "VoiceOver Permission");
                            return;
                        }
                mGifMovieMakerViewModel.toggleRecording(3);
                break;
            }
            case R.id.gif_movie_stop: {
                // Unbinding right after stop matches the 30-second auto-stop in updateProgressBar.
                mGifMovieMakerViewModel.stopRecording();
                mGifMovieMakerViewModel.unbindRecorder();
                break;
            }
            case R.id.gif_movie_pause: {
                // While paused this button shows the delete icon, so a press asks to delete the
                // take instead of resuming it.
                if(GIFMovieUtils.getGIFMovieSessionState() == 2) {
                    showRecordDeleteDialog();
                    return;
                }
                mGifMovieMakerViewModel.togglePause();
                break;
            }
        }
    });

    /**
     * Two-phase flip: the button squeezes to zero width, its image is swapped in the end listener
     * while it is invisible, then it grows back. Both animators keep their default durations.
     */
    private void flipImageButton(final int newImageSrc) {
        final ObjectAnimator first = ObjectAnimator.ofFloat(mGIFRecPause, "scaleX", 1f, 0f);
        final ObjectAnimator second = ObjectAnimator.ofFloat(mGIFRecPause, "scaleX", 0f, 1f);

        first.setInterpolator(new DecelerateInterpolator());
        second.setInterpolator(new AccelerateDecelerateInterpolator());

        first.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mGIFRecPause.setImageResource(newImageSrc);
                second.start();
            }
        });

        first.start();
    }

}
