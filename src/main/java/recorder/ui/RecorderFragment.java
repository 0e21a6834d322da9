/*
 * Runs the recording screen: record, stop, discard/resume and settings buttons drive
 * RecorderViewModel, and two LiveData streams from the model drive the UI back. Integers from
 * recordingState select one of the show…State methods, while values from amplitude go to the error
 * handler. A static narrator session state in NarratorUtils (0, 1 or 2) is shared across those
 * paths: showPausedState and the delete result write it, and the discard click, close button and
 * onResume read it. The model is created and the recorder service bound in onCreateView, observers
 * are registered in onViewCreated after that, and the service is unbound in onDestroy as well as
 * on the stop and delete paths.
 */
package recorder.ui;

import androidx.core.content.ContextCompat;

import app.dialog.ConfirmDeleteDialog;
import app.dialog.InfoDialog;
import app.callbacks.RecorderListener;
import app.recorder.ui.RecorderViewModel;
import app.voiceover.AudioSession;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.RK.voiceover.R;
import com.RK.voiceover.RecorderChronometer;

import com.RK.voiceover.audioNarrator.utils.NarratorUtils;

public class RecorderFragment extends Fragment {

    private ImageButton recordButton;
    private ImageButton stopButton;
    private ImageButton discardButton;
    private RecorderListener navigator;
    private ConstraintLayout rootLayout;
    private RecorderChronometer chronometer;
    private ImageButton settingsButton;

    private RecorderViewModel viewModel;
    /**
     * One listener serves all four buttons and dispatches on the view id; the delayed transition
     * starts first so any layout change made during the click animates.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TransitionManager.beginDelayedTransition(rootLayout);
            switch (v.getId()) {
                case R.id.btn_record:
                    // A missing permission sends the host a tag and returns without recording;
                    // e.g. on API 29 with the mic granted but storage denied, the second check
                    // sends the write-permission tag.
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        navigator.setTitle("FRAGMENT_TAG_AUDIO_RECORD_PERMISSION");
                        return;
                    }
                    //Below API 30 the storage write permission is also required
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            navigator.setTitle("FRAGMENT_TAG_MEDIA_WRITE_PERMISSION");
                            return;
                        }
                    }
                    viewModel.toggleRecording();
                    break;

                case R.id.btn_stop:
                    // discardRecording stops and keeps the take while the service is still
                    // bound; unbinding follows it.
                    viewModel.discardRecording();
                    viewModel.unbindRecorderService();
                    break;

                case R.id.btn_discard:
                    // State 2 is only set by showPausedState, so the delete dialog appears while
                    // paused and any other state resumes.
                    if(NarratorUtils.getNarratorSessionState()==2) {
                        showDeleteDialog(); //Show recording-delete dialog
                    }else {
                        viewModel.resumeRecording();
                    }
                    break;

                case R.id.btn_narrator_settings:
                    navigator.setTitle("FRAGMENT_TAG_NARRATOR_SETTING");
                    break;
            }
        }
    };

    /**
     * Shows recording discard dialog
     */
    private void showDiscardDialog(){
        // Inflated with a null parent because the dialog supplies its own container;
        // non-cancelable, so only Delete or the cancel button closes it.
        @SuppressLint("InflateParams") View customTitleView = LayoutInflater.from(getContext()).inflate(R.layout.dlg_discard_confirm,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(customTitleView);
        builder.setCancelable(false)
                .setPositiveButton("Delete",this::deleteRecordingAndExit)
                .setNegativeButton(getString(R.string.cancel),RecorderFragment::cancelDialog);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Animate the visibility (by scaling) icons
     * @param view View to apply animation
     * @param icon Icon value
     */
    private void animateIconChange(ImageButton view,int icon){
        // Half-flip: X scale goes 1 to 0, the icon is swapped when that ends, then 0 to 1, so the
        // new image appears while the button is edge-on.
        ObjectAnimator scaleDown = ObjectAnimator.ofFloat(view, "scaleX", 1f,0f);
        ObjectAnimator scaleUp = ObjectAnimator.ofFloat(view, "scaleX", 0f,1f);
        scaleDown.setInterpolator(new DecelerateInterpolator());
        scaleUp.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setImageResource(icon);
                scaleUp.start();
            }
        });
        scaleDown.start();
    }

    /**
     * Handles error on different errorCodes
     * @param errorCode ErrorCode (-1 to -4)
     */
    private void handleRecorderError(Integer errorCode){
        // Dialogs are shown through getActivity(), so nothing happens while it returns null.
        if(getActivity()==null) return;
        // Only -1 to -4 are handled; any other value, such as ordinary non-negative amplitude
        // readings, falls through and changes nothing. Each handled case stops recording and
        // resets the UI, and -4 also binds the service again.
        switch (errorCode) {
            case -4:
                InfoDialog.newInstance("Please record minimum 2 secs audio.")
                        .show(getActivity().getSupportFragmentManager(),"Invalid File");
                viewModel.stopRecording();
                showStoppedState();
                viewModel.bindRecorderService();
                break;

            case -1:
                InfoDialog.newInstance("Audio recorder error.")
                        .show(getActivity().getSupportFragmentManager(),"Recorder Error");
                viewModel.stopRecording();
                showStoppedState();
                break;

            case -3:
                InfoDialog.newInstance("Audio recorder init failed.")
                        .show(getActivity().getSupportFragmentManager(),"Recorder not initialized");
                viewModel.stopRecording();
                showStoppedState();
                break;
            case -2:
                InfoDialog.newInstance("It seem microphone is used by other app")
                        .show(getActivity().getSupportFragmentManager(),"Recorder busy");
                viewModel.stopRecording();
                showStoppedState();
                break;
        }
    }

    /**
     * Positive button of the discard dialog; ends the whole activity rather than just this screen.
     */
    private void deleteRecordingAndExit(DialogInterface dialogInterface,int which){
        // Files are reset, the state returns to 0 and the take is deleted before unbinding. The
        // activity is finished last.
        AudioSession.resetFiles();
        viewModel.onRecordingFinished();
        viewModel.stopRecording();
        viewModel.unbindRecorderService();
        requireActivity().finish();
    }

    /**
     * Static so it matches the DialogInterface.OnClickListener shape as a method reference.
     */
    private static void cancelDialog(DialogInterface iDialog,int which){
        iDialog.cancel();
    }

    /**
     * Close button onClick listener
     * @param view Close button view
     */
    private void onCloseClick(View view){
        // States 1 and 2 mean a take is in progress, so the user must confirm; state 0 or any
        // other closes the activity at once.
        if (NarratorUtils.getNarratorSessionState() == 1 ||
                NarratorUtils.getNarratorSessionState() == 2) {
            showDiscardDialog();
            return;
        }
        requireActivity().finish();
    }

    /**
     * Show delete dialog
     */
    private void showDeleteDialog(){
        ConfirmDeleteDialog confirmDialog = ConfirmDeleteDialog.newInstance();
        // The 1 here is the same value onActivityResult compares requestCode against.
        confirmDialog.setTargetFragment(this,1);
        // The parent fragment manager is used so the dialog can report back to this fragment as
        // its target.
        confirmDialog.show(getParentFragmentManager(),"Delete Recording");
    }

    /**
     * Handles all recorder state changes
     * @param state RecorderState
     */
    private void handleRecorderState(Integer state){
        // Mapping: 1 start, 2 pause, 3 editor, 4 resume, 5 stopped, 6 delete prompt; other values
        // are ignored. Only 1, 2, 3 and 4 touch the chronometer.
        switch (state){
            case 1:
                chronometer.start();
                showRecordingState();
                break;
            case 2:
                chronometer.pause();
                showPausedState();
                break;
            case 5:
                showStoppedState();
                break;
            case 3:
                chronometer.reset();
                showEditorState();
                break;
            case 6:
                showDeleteDialog();
                break;
            case 4:
                chronometer.resume();
                animateIconChange(discardButton,R.drawable.ic_delete_outline_24px);
                showRecordingState();
                break;
        }
    }

    /**
     * Shows paused state, manipulation the UI
     */
    private void showPausedState(){
        // Writing state 2 here is what later makes the discard button show the delete dialog and
        // lets onResume rebuild this paused UI.
        recordButton.clearAnimation();
        animateIconChange(discardButton,R.drawable.ic_play_circle_outline_24px);
        stopButton.setEnabled(true);
        NarratorUtils.setNarratorSessionState(2);
    }

    /**
     *Shows editor state, UI manipulation
     */
    private void showEditorState(){
        recordButton.clearAnimation();
        stopButton.setEnabled(false);
        settingsButton.setVisibility(View.VISIBLE);
        // Editor mode is a separate screen chosen by the host through this tag.
        navigator.setTitle("FRAGMENT_TAG_ID3EDITOR");
    }

    /**
     * Shows the currently recording state, manipulate the UI
     */
    private void showRecordingState(){
        // Loaded afresh on each call, so a repeated call restarts the heartbeat instead of
        // stacking two.
        TransitionManager.beginDelayedTransition(rootLayout);
        stopButton.setEnabled(true);
        settingsButton.setVisibility(View.INVISIBLE);
        Animation hbAnim = AnimationUtils.loadAnimation(getContext(), R.anim.heartbeat);
        recordButton.startAnimation(hbAnim);
    }

    /**
     * Displays the recording is currently stopped, manipulate the UI
     */
    private void showStoppedState(){
        // Leaves the narrator session state unchanged; only pause and the delete result write it.
        chronometer.reset();
        settingsButton.setVisibility(View.VISIBLE);
        recordButton.clearAnimation();
        stopButton.setEnabled(false);
    }

    /**
     * Register live-data observers after fragment's View is created
     * @param view fragment view
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Observers use the view lifecycle, so they stop when the view is destroyed; viewModel
        // must already be set in onCreateView.
        super.onViewCreated(view, savedInstanceState);
        //Register live-data observers/listeners
        viewModel.amplitude.observe(getViewLifecycleOwner(), this::handleRecorderError); //Observe error codes
        viewModel.recordingState.observe(getViewLifecycleOwner(),this::handleRecorderState); //Observe and update UI
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an OK result for request 1 deletes the take, resets the recorder to state 0 and
        // puts back the delete icon.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            viewModel.onRecordingFinished();
            viewModel.stopRecording();
            // Chronometer reset here because no stopped-state update is made on this path.
            chronometer.reset();
            //Reset state
            NarratorUtils.setNarratorSessionState(0);
            animateIconChange(discardButton,R.drawable.ic_delete_outline_24px);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RecorderListener) {
            navigator = (RecorderListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_record, container, false);
        rootLayout = view.findViewById(R.id.root); //Root layout
        recordButton = view.findViewById(R.id.btn_record);
        stopButton = view.findViewById(R.id.btn_stop);
        discardButton = view.findViewById(R.id.btn_discard);
        chronometer = view.findViewById(R.id.chrono_timer); //Chronometer view
        settingsButton = view.findViewById(R.id.btn_narrator_settings); //Narrator settings button
        //Attach onClick listeners
        recordButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
        discardButton.setOnClickListener(clickListener);
        settingsButton.setOnClickListener(clickListener);
        //Handles close button action
        view.findViewById(R.id.btn_close).setOnClickListener(this::onCloseClick);
        //Initializes ViewModel and properties
        viewModel = new ViewModelProvider(this).get(RecorderViewModel.class);
        // Keeps the display awake during this screen only when the ScreenOn preference is true;
        // default false.
        boolean keepScreenOn = viewModel.getPreferences().getBoolean("ScreenOn",false);
        view.setKeepScreenOn(keepScreenOn);
        //Initialize recorder and bind service
        viewModel.bindRecorderService();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewModel.unbindRecorderService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The narrator state outlives the view, so resume rebuilds the recording or paused UI from
        // it; state 0 leaves the layout as inflated.
        switch (NarratorUtils.getNarratorSessionState()){
            case 1:
                showRecordingState();
                break;
            case 2:
                showPausedState();
                break;
        }
    }
}
