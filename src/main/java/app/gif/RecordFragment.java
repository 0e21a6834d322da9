/*
 * Runs the timed recording screen, capped at 30 seconds, for a GIF movie. The screen binds the
 * shared activity-scoped recorder and shows a Chronometer with a countdown ProgressBar. Button
 * clicks become view-model calls. State LiveData values are routed to start, pause, resume, edit,
 * reset and delete handlers, and error codes raise dialogs. The timer's pause offset, the handler
 * tick loop and the static GIFMovieUtils session state are shared by these handlers. Whether a
 * click pauses or deletes, and whether the tick loop may stop recording or draw progress, depends
 * on that session state.
 */
package app.gif;

import app.dialog.PermissionDialog;
import app.dialog.InfoDialog;
import app.dialog.ConfirmDeleteDialog;

import listener.FragmentInteractionListener;

import app.recorder.RecorderViewModel;
import app.voiceover.AppConstants;
import app.voiceover.VoiceOverUtils;
import app.ads2.BannerAdManager;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.RK.voiceover.R;
import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.concurrent.TimeUnit;

public class RecordFragment extends Fragment{
    private FragmentInteractionListener listener;
    private Chronometer timer;
    private RecorderViewModel viewModel;
    private ProgressBar progressBar;
    private ImageButton recordButton;
    private ImageButton stopButton;
    private ImageView thumbnail;
    /**
     * Runs the timerTick loop on the looper of the thread that created the fragment.
     */
    private final Handler handler = new Handler();
    long startTime = 0;
    /**
     * Chronometer base minus the current time, taken at pause, so it is zero or negative. Pausing
     * 10 s in stores -10000, and resume then puts the base 10 s in the past so the count carries
     * on from 0:10.
     */
    private long pausedOffset=0;

    /**
     * Makes a flip effect by shrinking the button's width to zero, swapping the icon once that
     * first animation ends, then growing it back. The swap waits for the first half, so the new
     * icon never shows at full width before the flip.
     */
    private void animateIconChange(int iconRes) {
        final ObjectAnimator oa = ObjectAnimator.ofFloat(recordButton, "scaleX", 1f, 0f);
        final ObjectAnimator oa2 = ObjectAnimator.ofFloat(recordButton, "scaleX", 0f, 1f);
        oa.setInterpolator(new DecelerateInterpolator());
        oa2.setInterpolator(new AccelerateDecelerateInterpolator());

        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                recordButton.setImageResource(iconRes);
                oa2.start();
            }
        });
        oa.start();
    }

    /**
     * Handles error codes from amplitudeLiveData: -1, -2, -3 and -4 each show an InfoDialog and
     * cancel the recording. Nothing is shown once the fragment has no activity.
     */
    private void handleRecorderError(Integer errCode) {
        if (getActivity() == null) {
            return;
        }
        switch (errCode) {
            case -1:
                InfoDialog.newInstance("Audio recorder error.")
                        .show(getActivity().getSupportFragmentManager(), "Recorder Error");
                this.viewModel.cancelRecording();
                return;
            case -4:
                InfoDialog.newInstance("Please record minimum 2 secs audio.")
                        .show(getActivity().getSupportFragmentManager(), "Invalid File");
                this.viewModel.cancelRecording();
                // Only the -4 case binds the recorder again after cancelling.
                this.viewModel.bindRecorder();
                return;
            case -3:
                InfoDialog.newInstance("Audio recorder init failed.")
                        .show(getActivity().getSupportFragmentManager(), "Recorder not initialized");
                this.viewModel.cancelRecording();
                return;
            case -2:
                InfoDialog.newInstance("It seem microphone is used by other app")
                        .show(getActivity().getSupportFragmentManager(), "Recorder busy");
                this.viewModel.cancelRecording();
                return;
            // Any other value is ignored, so ordinary readings on this LiveData pass through.
            default:
                return;
        }
    }


    /**
     * The pause button deletes in session state 2 and otherwise toggles pause. The progress ring
     * starts recording once the microphone permission is held, and stop ends the recording and
     * releases the recorder.
     */
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.pause:
                if (GIFMovieUtils.getGIFMovieSessionState() == 2) {
                    confirmDelete();
                    return;
                } else {
                    this.viewModel.togglePause();
                    return;
                }
            case R.id.progressBar_cyclic:
                // Recording needs RECORD_AUDIO; toggleRecording(3) is only called once the
                // permission is granted.
                int result = androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), "android.permission.RECORD_AUDIO");
                if (result == PackageManager.PERMISSION_GRANTED) {
                    this.viewModel.toggleRecording(3);
                    return;
                }else if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), "android.permission.RECORD_AUDIO")) {
                    androidx.core.app.ActivityCompat.requestPermissions(requireActivity(), AppConstants.recordAudioPermission, 1);
                    return;

                } else {
                    FragmentManager fm = requireActivity().getSupportFragmentManager();
                    PermissionDialog pd = PermissionDialog.newInstance("Lantazo feature needs permission to record Audio. Feature is unavailable without permission", AppConstants.readAudioPermissions);
                    pd.show(fm, "VoiceOver Permission");
                }

                return;
            case R.id.stop:
                this.viewModel.stopRecording();
                this.viewModel.unbindRecorder();
                return;

        }
    }

    private void onGetGifClick(View view) {
         // A recording still in session state 1 or 2 is cancelled, unbound and its timer reset
         // before the GIF screen opens.
         if (GIFMovieUtils.getGIFMovieSessionState() == 1 || GIFMovieUtils.getGIFMovieSessionState() == 2) {
            this.viewModel.cancelRecording();
            this.viewModel.unbindRecorder();
            resetRecording();
        }
        this.listener.showFragment("gif_movie_get_gif");
    }

    /**
     * Request code 1 on the target fragment is what onActivityResult checks to learn that the
     * delete was confirmed.
     */
    private void confirmDelete() {
        ConfirmDeleteDialog dialog = ConfirmDeleteDialog.newInstance();
        dialog.setTargetFragment(this, 1);
        dialog.show(getParentFragmentManager(), "Delete Recording");
    }

    /**
     * Maps each recorder state value 1 to 6 to its UI handler; any other value changes nothing.
     */
    private void onRecordStateChanged(Integer state) {
        switch (state) {
            case 1:
                startRecording();
                break;
            case 2:
                pauseRecording();
                break;
            case 3:
                startEditing();
                break;
            case 4:
                resumeRecording();
                break;
            case 5:
                resetRecording();
                break;
            case 6:
                confirmDelete();
                break;
        }
    }


    /**
     * Skipped once the fragment has no context. Otherwise it has the view model cache the GIF at
     * this path and loads it into the thumbnail through Glide without memory caching.
     */
    private void showThumbnail(String path) {
        if (getContext() == null) {
            return;
        }
        this.viewModel.loadGifIntoCache(path);

        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .placeholder(R.drawable.ic_video_off)
                .skipMemoryCache(true);

        Glide.with(getContext())
                .load(path)
                .apply(requestOptions)
                .into(thumbnail);
    }


    /**
     * Counts down from 30 whole seconds since the chronometer base. With a base 12.4 s ago,
     * toSeconds gives 12, so 18 remains and the ring shows 18. At 0 or below, while the session
     * state is 1, it stops and unbinds the recorder.
     */
    private void updateTimer() {
        long millis = SystemClock.elapsedRealtime() - this.timer.getBase();
        int secondsRemaining = 30 - ((int) TimeUnit.MILLISECONDS.toSeconds(millis));
        if (secondsRemaining <= 0 && GIFMovieUtils.getGIFMovieSessionState() == 1) {
            this.viewModel.stopRecording();
            this.viewModel.unbindRecorder();
        }
        if (GIFMovieUtils.getGIFMovieSessionState() == 1) {
            this.progressBar.setProgress(secondsRemaining);
        }
        // Reschedules every 5 ms whatever the state; the loop ends only through removeCallbacks in
        // startEditing, resetRecording or onDestroyView.
        this.handler.postDelayed(this.timerTick, 5);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // viewModel is assigned in onCreateView, which runs before this, so all three observers
        // have it; they are tied to the view lifecycle.
        this.viewModel.recordingLiveData.observe(getViewLifecycleOwner(), given -> showThumbnail((String) given));
        this.viewModel.amplitudeLiveData.observe(getViewLifecycleOwner(), given -> handleRecorderError((Integer) given));
        this.viewModel.stateLiveData.observe(getViewLifecycleOwner(), given -> onRecordStateChanged((Integer) given));
    }

    /**
     * Saves the offset before stopping the chronometer, sets session state 2 so the tick loop
     * stops drawing progress and the pause button turns into delete, then flips to the play icon.
     */
    private void pauseRecording() {
        pausedOffset = this.timer.getBase() - SystemClock.elapsedRealtime();
        this.timer.stop();
        GIFMovieUtils.setGIFMovieSessionState(2);
        animateIconChange(R.drawable.ic_play_circle_outline_24px);
    }

    /**
     * Ignored in session state 0. Otherwise it zeroes the timer and offset, stops the tick loop,
     * refills the ring to 30 and opens the editing screen.
     */
    private void startEditing() {
        if (GIFMovieUtils.getGIFMovieSessionState() == 0) {
            return;
        }
        this.timer.stop();
        this.timer.setBase(SystemClock.elapsedRealtime());
        pausedOffset = 0;
        this.handler.removeCallbacks(this.timerTick);
        this.progressBar.setProgress(30);
        listener.showFragment("gif_movie_editing");

    }

    /**
     * Fills the ring back to 30, stops the tick loop and puts the chronometer base and the pause
     * offset back to zero elapsed time.
     */
    private void resetRecording() {

        this.progressBar.setProgress(30);
        this.handler.removeCallbacks(this.timerTick);
        this.timer.stop();
        this.timer.setBase(SystemClock.elapsedRealtime());
        pausedOffset = 0;

    }
    private void resumeRecording() {

        // Adding the negative offset restarts the count from where pause left it, so time spent
        // paused is not counted toward the 30 s.
        this.timer.setBase(SystemClock.elapsedRealtime() + pausedOffset);
        this.timer.start();
        animateIconChange(R.drawable.ic_pause);

    }
    private void startRecording() {
        // After a reset the offset is 0, so the count starts from 0:00; updateTimer is called
        // straight away to start the tick loop.
        this.timer.setBase(SystemClock.elapsedRealtime() + pausedOffset);
        this.timer.start();
        this.startTime = SystemClock.elapsedRealtime();
        updateTimer();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the confirmed delete from confirmDelete (request code 1, RESULT_OK) reaches the
        // reset below.
        if (requestCode == 1 &&
                resultCode == Activity.RESULT_OK) {
            this.viewModel.pauseRecording();
            // Resetting
            this.timer.setBase(SystemClock.elapsedRealtime());
            pausedOffset = 0;
            // Session state 0 makes startEditing a no-op and stops the tick loop from treating the
            // session as recording.
            GIFMovieUtils.setGIFMovieSessionState(0);
            animateIconChange(R.drawable.ic_pause);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionListener) {
            this.listener = (FragmentInteractionListener) context;
            super.onAttach(context);
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }


    /**
     * Finds the views, wires the buttons, fetches the activity-scoped RecorderViewModel and binds
     * its recorder. It also applies the keep-screen-on preference and loads a banner for
     * non-premium users.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_gif_recorder, container, false);
        this.progressBar = view.findViewById(R.id.progressBar_cyclic);
        this.recordButton = view.findViewById(R.id.pause);
        this.stopButton = view.findViewById(R.id.stop);
        view.findViewById(R.id.undoButton).setOnClickListener(this::onGetGifClick);
        this.timer = view.findViewById(R.id.recorder_chronometer);
        this.thumbnail = view.findViewById(R.id.video_preview);
        FrameLayout adContainer = view.findViewById(R.id.adBannerContainer2);

        // The progress ring, the stop button and the pause button share one listener that
        // dispatches by id.
        this.progressBar.setOnClickListener(this.clickListener);
        this.stopButton.setOnClickListener(this.clickListener);
        this.recordButton.setOnClickListener(this.clickListener);

        this.viewModel = ViewModelProviders.of(getActivity()).get(RecorderViewModel.class);
        // The recorder is bound for this screen's lifetime and unbound again in onDetach.
        this.viewModel.bindRecorder();

        boolean shouldKeepScreenOn = this.viewModel
                .getPreferences()
                .getBoolean("ScreenOn", false);
        view.setKeepScreenOn(shouldKeepScreenOn);

        if (!VoiceOverUtils.isPremiumUser(getContext())){
            BannerAdManager.getInstance().initializeAds(getContext());
            BannerAdManager.getInstance().loadMiddleBanner(getContext(),adContainer);
        }

        return view;
    }
    /**
     * Field initializers run before onCreateView, so both are set by the time the buttons and the
     * tick loop use them.
     */
    private View.OnClickListener clickListener = this::onButtonClick;
    private Runnable timerTick = this::updateTimer;

    @Override
    public void onDestroyView() {
        // Stops the tick loop because updateTimer writes into this layout's timer and ring.
        this.handler.removeCallbacks(this.timerTick);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped, so listener calls must not happen after detach.
        this.listener = null;
        this.viewModel.unbindRecorder();
    }
}
