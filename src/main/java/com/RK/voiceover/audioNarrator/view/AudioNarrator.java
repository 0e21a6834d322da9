/*
 * Drives a narration screen whose record, pause and stop buttons call NarratorViewModel, which
 * reports back through LiveData status and error codes that update the chronometer, button icons
 * and animations, and navigation. A session state kept in a static field of NarratorUtils outlives
 * this view. That state decides whether the pause button pauses or asks to delete, whether the
 * home button confirms first, and how onResume restores the look. A ViewFlipper shows an info
 * panel or a WebView for reading text; the page address is saved in onPause and reloaded in
 * onResume. The view model must be assigned in onCreateView before onActivityCreated attaches
 * observers. The recording service is bound when the view is created and unbound on stop, on
 * confirmed delete and in onDestroy.
 */
package com.RK.voiceover.audioNarrator.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.audioNarrator.constant.NarratorConstant;
import com.RK.voiceover.audioNarrator.utils.NarratorUtils;
import com.RK.voiceover.audioNarrator.viewmodel.NarratorViewModel;
import com.RK.voiceover.dialog.DeleteRecording;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.dialog.NotifyPermissionStatus;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.vo_Editor;

public class AudioNarrator extends Fragment {

    /**
     * Tag
     */
    private static String TAG = NarratorConstant.TAG;

    /**
     * Audio record button view
     */
    private ImageButton btnRecord;
    /**
     * Audio stop button view
     */
    private ImageButton btnStop;
    /**
     * Audio pause button view
     */
    private ImageButton btnPause;
    /**
     * Narrator Chronometer
     */
    private Chronometer mChronometer;

    /**
     * Main ContraintLayout
     */
    private ConstraintLayout mainRecorderLayout;

    /**
     * Record button press start time
     */
    private long recorderStartTime = 0;

    /**
     * Recorder pause time
     */
    private long timeWhenStopped = 0;
    /**
     * Its checked state is saved under key_narrator_info, which the next onCreateView reads to
     * open the flipper on the info panel (child 0) or the web page (child 1).
     */
    private CheckBox warningDialog;
    /**
     * May be null-checked before use because every web helper guards on it; its address is saved
     * by keepHistory and reloaded by loadWebPage.
     */
    private WebView mWebText;
    /**
     * Child 0 is the info panel and child 1 the web page; goBack falls back to child 0 when the
     * WebView has no history left.
     */
    private ViewFlipper mNarratorFlipper;
    private ImageButton btnFullScreen;
    /**
     * Hidden in full-screen mode so the web page gets the space the recorder controls used.
     */
    private ConstraintLayout mNarratorAudioControl;
    /**
     * Changed only by setScreenSize and false at start, so the first tap on the fullscreen button
     * hides the controls.
     */
    private boolean isFullScreen;

    /**
     * Recorder buttons listener
     */
    private View.OnClickListener recorderBtnClick = view -> {
        // Any layout change the handlers cause, such as enabling the stop button, is animated from
        // here.
        TransitionManager.beginDelayedTransition(mainRecorderLayout);
        switch (view.getId()) {
            // Recording is started only when basic permissions are granted; the view is not
            // updated here but when the view model posts a status to mAudioRecorderStatus.
            case R.id.record:
                // check basic permission
                if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC)) {
                    // if permission ! available - show dialog popup with Allow permission button
                    if (getActivity() == null) {
                        // Without an activity there is no fragment manager for the permission
                        // dialog, so the tap is dropped.
                        return;
                    }
                    NotifyPermissionStatus.newInstance("VoiceOver need permission to record and file write to work properly. Allow VoiceOver permission", VoiceOverConstants.PERMISSIONS_BASIC).show(getActivity().getSupportFragmentManager(), "VoiceOver Permission");
                } else {
                    // nothing is started when countdown is enabled and state is #READY
                    if (this.mCountDownEnabled && NarratorUtils.getNarratorSessionState() == NarratorConstant.AUDIO_NARRATOR_SESSION_READY){

                    } else {
                        this.mNarratorViewModel.startAudioRecording();
                    }
                }
                break;
            // After stop and unbind, the status code 3 from the observer resets the chronometer
            // and opens the ID3 editor fragment.
            case R.id.recordStop:
                // stop recording and unbind the service
                this.mNarratorViewModel.stopAudioRecording();
                this.mNarratorViewModel.unBindRecordingService();
                break;
            case R.id.recordPause:
                // The pause button doubles as a delete button: updateViewPause swaps in the delete
                // icon and sets the PAUSED state, so a second tap opens the delete dialog instead
                // of pausing again.
                if (NarratorUtils.getNarratorSessionState() == NarratorConstant.AUDIO_NARRATOR_SESSION_PAUSED) {
                    showRecordDeleteDialog();
                } else {
                    this.mNarratorViewModel.pauseAudioRecording();
                }
                break;
        }
    };

    /**
     * Referencing respective fragments
     */
    private FragmentInteractionInterface mListener;

    /**
     * Narrator View Model
     */
    private NarratorViewModel mNarratorViewModel;

    /**
     * Count Down Timer
     */
    private boolean mCountDownEnabled;

    /**
     * Narrator instance
     */
    public AudioNarrator() {
        // Required empty public constructor
    }

    /**
     * Listeners are wired and preferences read here, but LiveData observers are attached later in
     * onActivityCreated, once mNarratorViewModel exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View mAudioNarrator = inflater.inflate(R.layout.fragment_narrator, container, false);

        // instantiate contraintLayout
        mainRecorderLayout = mAudioNarrator.findViewById(R.id.mainRecorderLayout);
        // Instantiate Buttons
        btnRecord = mAudioNarrator.findViewById(R.id.record);
        btnStop = mAudioNarrator.findViewById(R.id.recordStop);
        btnPause = mAudioNarrator.findViewById(R.id.recordPause);

        // Instantiate chronometer
        mChronometer = mAudioNarrator.findViewById(R.id.chronometer);
        mWebText = mAudioNarrator.findViewById(R.id.web_text);
        btnFullScreen = mAudioNarrator.findViewById(R.id.fullscreen);

        warningDialog = mAudioNarrator.findViewById(R.id.checkBox);
        mNarratorFlipper = mAudioNarrator.findViewById(R.id.mNarratorFlipper);
        mNarratorAudioControl = mAudioNarrator.findViewById(R.id.narrator_audio_control);

        // register button listener
        btnRecord.setOnClickListener(recorderBtnClick);
        btnStop.setOnClickListener(recorderBtnClick);
        btnPause.setOnClickListener(recorderBtnClick);

        // Moves from the info panel to the web page; whether the panel shows next time depends
        // only on the checkbox listener further down.
        mAudioNarrator.findViewById(R.id.ok).setOnClickListener(view -> {
            // DO NOT CARE FOR  SAVING DIALOG BOX VALUE
            mNarratorFlipper.setDisplayedChild(1);
        });

        //btnPause is hidden for sdk below 24 due missing API level
        if (Build.VERSION.SDK_INT < 24) {
            btnPause.setVisibility(View.GONE);
        }

        // Navigation goes through mListener, which onAttach guarantees is the host activity's
        // FragmentInteractionInterface.
        mAudioNarrator.findViewById(R.id.audio_settings).setOnClickListener(view -> mListener.loadFragmentByTag("FRAGMENT_TAG_NARRATOR_SETTING"));
        // go to vo home page
        mAudioNarrator.findViewById(R.id.go_to_home).setOnClickListener(view -> {

            // if recording state or pause state show confirm delete notification
            if (NarratorUtils.getNarratorSessionState() == NarratorConstant.AUDIO_NARRATOR_SESSION_RECORDING || NarratorUtils.getNarratorSessionState() == NarratorConstant.AUDIO_NARRATOR_SESSION_PAUSED) {

                // A recording or paused session is not abandoned silently; the confirmation dialog
                // resets and unbinds the service before finishing the activity.
                deleteCurrentRecordingSession();

                // else go to home page
            } else {
                // In ready or any other state the host activity is finished at once.
                getActivity().finish();
            }
        });

        // instantiate narrator view model
        mNarratorViewModel = ViewModelProviders.of(this).get(NarratorViewModel.class);
        SharedPreferences mPreferences = mNarratorViewModel.getSharedPreferences();
        // ScreenOn defaults to false; when true the screen stays awake while this view is
        // attached.
        boolean isScreenOn = mPreferences.getBoolean("ScreenOn", false);
        mAudioNarrator.setKeepScreenOn(isScreenOn);
        // Read only here, so the record handler sees the countdown setting as it was when this
        // view was created.
        mCountDownEnabled = mPreferences.getBoolean("Countdown", false);

        /*
         * ###################################################################
         * ###################################################################
         * SERVICE HANDLING
         * ###################################################################
         * */
        // Bind service
        mNarratorViewModel.bindRecordingService();

        // set home url
        mAudioNarrator.findViewById(R.id.search_text).setOnClickListener(view -> {
            // Always loads the fixed default address rather than the saved one; the saved address
            // is replaced on the next onPause.
            loadHomePage();
        });

        mAudioNarrator.findViewById(R.id.webview_back).setOnClickListener(view -> goBack());

        mAudioNarrator.findViewById(R.id.fullscreen).setOnClickListener(view -> setScreenSize());

        /*
         * ###################################################################
         * ####################    WARNING DIALOG CHOICE     ##################
         * ###################################################################
         * */

        if (mPreferences.getBoolean("key_narrator_info", false)) {
            // The info panel is skipped once the user has ticked the checkbox.
            mNarratorFlipper.setDisplayedChild(1);
        } else {
            mNarratorFlipper.setDisplayedChild(0);
        }

        // Each change is written with apply, so it is stored asynchronously and only affects the
        // flipper on the next onCreateView.
        warningDialog.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mPreferences.edit().putBoolean("key_narrator_info", isChecked).apply();
            if (isChecked) {
                mPreferences.edit().putBoolean("key_narrator_info", true).apply();
            } else {
                mPreferences.edit().putBoolean("key_narrator_info", false).apply();
            }
        });

        return mAudioNarrator;
    }

    /**
     * Toggles the audio controls and sets the button icon to the action the next tap will perform:
     * exit icon while full screen, enter icon otherwise.
     */
    private void setScreenSize() {
        if (isFullScreen) {
            mNarratorAudioControl.setVisibility(View.VISIBLE);
            flipImageButton(btnFullScreen, R.drawable.ic_fullscreen_white_24dp);
            isFullScreen = false;
        } else {
            mNarratorAudioControl.setVisibility(View.GONE);
            flipImageButton(btnFullScreen, R.drawable.ic_fullscreen_exit_28dp);
            isFullScreen = true;
        }
    }

    // Registers the context to the fragment listener for fragment switching
    @Override
    public void onAttach(@NonNull Context context) {
        // The host must implement FragmentInteractionInterface because mListener is used for
        // settings and for opening the ID3 editor after stop; any other context fails at attach
        // time.
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    // Resume from home resume same view as before
    @Override
    public void onResume() {
        super.onResume();
        // The static session state survives this view, so after returning from the background the
        // recording animation or paused look is rebuilt from it; READY and unknown values leave
        // the view as inflated.
        int mState = NarratorUtils.getNarratorSessionState();
        switch (mState) {
            case NarratorConstant.AUDIO_NARRATOR_SESSION_READY:
            default:
                break;
            case NarratorConstant.AUDIO_NARRATOR_SESSION_RECORDING:
                updateViewRecording();
                break;
            case NarratorConstant.AUDIO_NARRATOR_SESSION_PAUSED:
                updateViewPause();
                break;
        }
        // Reloads the page on every resume from the address keepHistory saved in onPause, or the
        // default address when none is stored.
        loadWebPage();

    }

    /**
     * Walks back through WebView history first; only when none is left does the flipper return to
     * the info panel.
     */
    private void goBack() {
        if (mWebText != null && mWebText.canGoBack()) {
            mWebText.goBack();
        } else {
            mNarratorFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here pairs with loadWebPage in onResume so the reader returns to the same page.
        keepHistory();
    }

    /**
     * Show the save recording or not display
     */
    private void showRecordDeleteDialog() {
        // With no activity attached there is nothing to show the dialog on, so the request is
        // dropped.
        if (getActivity() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        DeleteRecording newInstance = DeleteRecording.newInstance();
        // This fragment is set as the dialog's target with request code 1 before it is shown on
        // the parent fragment manager.
        newInstance.setTargetFragment(AudioNarrator.this, 1);
        newInstance.show(getParentFragmentManager(), "Delete Recording");
    }

    // Reset current recording session
    private void deleteCurrentRecordingSession() {
        // inflate dialog
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm_delete, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(inflate);
        // Not cancelable, so only Delete or Cancel close the dialog; back presses and outside taps
        // do not.
        builder.setCancelable(false)
                .setPositiveButton("Delete", (dialog, which) -> {
                    // reset input output file played status
                    vo_Editor.resetInputOutput();
                    // update recorder state
                    mNarratorViewModel.updateRecorderStateOnReset();
                    // Editor files, recorder state and service are reset and the service unbound
                    // before the activity is finished, as the final step.
                    mNarratorViewModel.resetRecordingService();
                    mNarratorViewModel.unBindRecordingService();
                    getActivity().finish();


                }).setNegativeButton("Cancel", (dialog, which) -> {
            // remove dialog
            dialog.cancel();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*
     * #####################################################################
     * ############################ SERVICE METHODS ########################
     * ####################################################################
     * */


    /**
     * Assign view model observer
     *
     * @param savedInstanceState bundle
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers are tied to the view lifecycle, so they are removed with each destroyed view
        // and re-added for the next one; errors go to handleAudioRecorderError, statuses to
        // updateAudioRecorderView.
        mNarratorViewModel.mAudioRecorderError.observe(getViewLifecycleOwner(), this::handleAudioRecorderError);
        mNarratorViewModel.mAudioRecorderStatus.observe(getViewLifecycleOwner(), this::updateAudioRecorderView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinding here covers leaving the fragment without pressing stop or confirming delete.
        mNarratorViewModel.unBindRecordingService();
    }

    /**
     * Update View Media recorder service
     *
     * @param status Object type
     */
    private void updateAudioRecorderView(Integer status) {
        Log.e(TAG, "updateAudioRecorderView " + status);
        // Codes not listed below leave the view unchanged.
        switch (status) {
            // recording
            case 1:
                // After a stop or reset timeWhenStopped is 0, so the base is now and the display
                // starts at 0:00.
                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                mChronometer.start();
                // Records the wall-clock start of this recording from the same elapsedRealtime
                // clock the chronometer uses.
                recorderStartTime = SystemClock.elapsedRealtime();
                updateViewRecording();
                break;
            // pause
            case 2:
                updateViewPause();
                break;
            // resume
            case 4:
                // timeWhenStopped is zero or negative; paused at 0:30 it holds about -30000 ms, so
                // the base becomes now minus 30 s and the display continues from 0:30.
                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                mChronometer.start();
                // Resuming turns the delete icon set by updateViewPause back into the pause icon.
                flipImageButton(btnPause, R.drawable.ic_record_pause_28dp);
                updateViewRecording();
                break;
            // stop
            case 3:
                updateViewRecorderStop();
                break;
            // reset
            case 5:
                updateViewReset();
                break;
            // delete while recording
            case 6:
                // A delete request from the service opens the same dialog as the pause button's
                // second tap.
                showRecordDeleteDialog();
                break;
        }
    }

    /*
    * ####################################################################
    * ####################################################################
    * UI METHODS
    * ####################################################################
    * */

    /**
     * Update view when recording
     */
    private void updateViewRecording() {
        // Used for both live status updates and onResume, so it only enables stop and restarts the
        // record button's animation, without touching the chronometer.
        TransitionManager.beginDelayedTransition(mainRecorderLayout);
        btnStop.setEnabled(true);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.recording);
        btnRecord.startAnimation(animation);
    }

    // *****************************************************************************************

    /**
     * Update view when pause
     */
    private void updateViewPause() {
        // Pausing stops the record animation and swaps the pause icon for the delete icon, which
        // changes what the next pause tap does.
        btnRecord.clearAnimation();
        flipImageButton(btnPause, R.drawable.ic_delete_black_28dp);
        // Base minus now gives the negative elapsed time, about -45000 ms if paused 45 s in, which
        // the resume case adds back to the new base.
        timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
        mChronometer.stop();
        btnStop.setEnabled(true);
        // The state is set here as well as by the service flow so the pause button handler reads
        // PAUSED and offers delete.
        NarratorUtils.setNarratorSessionState(NarratorConstant.AUDIO_NARRATOR_SESSION_PAUSED);
        vo_utilities.getFileDuration(AudioRecorderSettings.getInstance().mRecorderOutputFile).longValue();
    }

    // *****************************************************************************************

    /**
     * Update view when stop
     */
    private void updateViewRecorderStop() {
        // Reinitialize Chronometer
        mChronometer.stop();
        // Setting the base to now and clearing timeWhenStopped makes the next recording count from
        // zero.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;

        btnRecord.clearAnimation();
        btnStop.setEnabled(false);
        // After a stop the screen moves on to the ID3 editor fragment through the host activity.
        mListener.loadFragmentByTag("FRAGMENT_TAG_ID3EDITOR");
    }

    // *****************************************************************************************

    /**
     * Update view when reset
     */
    private void updateViewReset() {
        // Reinitialize Chronometer
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;

        btnRecord.clearAnimation();
        // Unlike stop, a reset stays on this screen with the stop button disabled until recording
        // starts again.
        btnStop.setEnabled(false);
    }

    // *****************************************************************************************

    /**
     * Audio Error
     *
     * @param error integer type
     */
    private void handleAudioRecorderError(Integer error) {
        // Notices need the activity's fragment manager, so errors arriving while detached are
        // dropped.
        if (getActivity() == null) {
            return;
        }
        // Each handled code shows a notice, resets the service and resets the view; codes outside
        // -1 to -4 are ignored.
        switch (error) {
            case -1:
                Notification.newInstance("Audio recorder error.").show(getActivity().getSupportFragmentManager(), "Recorder Error");
                mNarratorViewModel.resetRecordingService();
                updateViewReset();
                break;
            case -3:
                Notification.newInstance("Audio recorder init failed.").show(getActivity().getSupportFragmentManager(), "Recorder not initialized");
                mNarratorViewModel.resetRecordingService();
                updateViewReset();
                break;
            case -2:
                Notification.newInstance("It seem microphone is used by other app").show(getActivity().getSupportFragmentManager(), "Recorder busy");
                mNarratorViewModel.resetRecordingService();
                updateViewReset();
                break;
            case -4:
                Notification.newInstance("Please record minimum 2 secs audio.").show(getActivity().getSupportFragmentManager(), "Invalid File");
                mNarratorViewModel.resetRecordingService();
                updateViewReset();
                // Only the too-short recording case binds the service again after the reset.
                mNarratorViewModel.bindRecordingService();
                break;
        }
    }

    // *****************************************************************************************

    /**
     * Flip View icon
     *
     * @param view       image view
     * @param drawableId to set
     */
    private void flipImageButton(ImageButton view, int drawableId) {
        // Two-step flip on scaleX: shrink to zero width, swap the image while it is invisible,
        // then grow back, so the icon change is hidden inside the animation.
        ObjectAnimator objectAnimatorFlipOut = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f);
        ObjectAnimator objectAnimatorFlipIn = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
        objectAnimatorFlipOut.setInterpolator(new DecelerateInterpolator());
        objectAnimatorFlipIn.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorFlipOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setImageResource(drawableId);
                // The second half starts only once the first ends, so the new image is already set
                // when it becomes visible.
                objectAnimatorFlipIn.start();
            }
        });
        objectAnimatorFlipOut.start();
    }

    /**
     * A plain WebViewClient keeps clicked links inside this WebView, and JavaScript is enabled
     * before the saved or default address loads.
     */
    private void loadWebPage() {
        if (mWebText != null) {
            SharedPreferences mPreferences = mNarratorViewModel.getSharedPreferences();
            String mHome = mPreferences.getString("key_narrator_url", "http://www.google.com");
            mWebText.setWebViewClient(new WebViewClient());
            mWebText.getSettings().setJavaScriptEnabled(true);
            mWebText.loadUrl(mHome);
        }
    }
    /**
     * Same setup as loadWebPage but always with the fixed default address.
     */
    private void loadHomePage() {
        if (mWebText != null) {
            mWebText.setWebViewClient(new WebViewClient());
            mWebText.getSettings().setJavaScriptEnabled(true);
            mWebText.loadUrl("http://www.google.com");
        }
    }

    /**
     * Stores the WebView's current address under key_narrator_url, the key loadWebPage reads back.
     */
    private void keepHistory() {
        if (mWebText != null) {
            String mUrl = mWebText.getUrl();
            SharedPreferences mPreferences = mNarratorViewModel.getSharedPreferences();
            SharedPreferences.Editor mEditor = mPreferences.edit();
            mEditor.putString("key_narrator_url", mUrl);
            mEditor.apply();
        }
    }


}
