/*
 * Records a voice track over a chosen cover image, with a chronometer showing the recording time.
 * Button taps go to a RecordingViewModel shared through the activity. The view model's LiveData
 * values come back into the fragment: state values start, pause, resume or reset the timer and
 * flip the toggle icon, and error values show dialogs. A static session state in CoverMovieUtils,
 * set to 2 on pause and to 0 after a confirmed delete, decides what the toggle, the image picker
 * and restartEditing do. Other screens are reached through
 * FragmentInteractionListener.showFragment with string keys, and a ViewFlipper switches between a
 * main page and an edit page.
 */
package app.cover;

import com.RK.voiceover.R;
import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

import app.dialog.ConfirmDeleteDialog;
import app.dialog.InfoDialog;
import app.dialog.PermissionDialog;

import app.voiceover.AppConstants;

import recording.viewmodel.RecordingViewModel;

import listener.FragmentInteractionListener;

import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;

public class VoiceRecordFragment extends Fragment {

    private RecordingViewModel viewModel;

    private FragmentInteractionListener listener;

    private ImageButton recordButton;

    private ImageButton resetButton;

    private ImageButton toggleButton;

    private ImageButton cancelButton;

    private ViewFlipper flipper;

    private Chronometer timer;

    /**
     * Equals the timer base minus the elapsed time at the moment of pausing, so it is zero or a
     * negative number of milliseconds. Adding it to the clock on resume continues the count from
     * where it stopped.
     */
    private long elapsedOffset = 0;

    private ImageView coverImage;

    long lastResumeTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

         super.onCreate(savedInstanceState);

         View root = inflater.inflate(R.layout.cover_movie_fragment,parent,false);

         recordButton = root.findViewById(R.id.x_record_btn);
         resetButton = root.findViewById(R.id.x_reset_btn);
         toggleButton = root.findViewById(R.id.x_toggle_btn);

         ViewFlipper flipper = root.findViewById(R.id.x_view_flipper);
         this.flipper = flipper;

         root.findViewById(R.id.x_import_btn).setOnClickListener(v -> onCoverImageClick(v));
         root.findViewById(R.id.x_edit_btn).setOnClickListener(v -> showEditPage(v));
         root.findViewById(R.id.x_complete_btn).setOnClickListener(v -> onImportClick(v));
         cancelButton = root.findViewById(R.id.x_cancel_btn);
         // Cancel returns the flipper to page 0. startRecording hides this button once recording
         // begins.
         cancelButton.setOnClickListener(v -> showMainPage(v));

         Chronometer timer = root.findViewById(R.id.x_timer);
         this.timer = timer;

         ImageView coverView = root.findViewById(R.id.x_cover_image);
         this.coverImage = coverView;

         this.recordButton.setOnClickListener(clickListener);
         this.resetButton.setOnClickListener(clickListener);
         this.toggleButton.setOnClickListener(clickListener);

         // The view model is obtained with getActivity() as its owner, not this fragment. The recorder
         // service is bound every time the view is created.
         this.viewModel = new ViewModelProvider(getActivity()).get(RecordingViewModel.class);
         this.viewModel.bindRecorderService();

         boolean isScreenOn = this.viewModel.getPreferences().getBoolean("ScreenOn",false);
         root.setKeepScreenOn(isScreenOn);            //Keep screen on, if setting is true

         return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);

        if (context instanceof FragmentInteractionListener) {
           this.listener = (FragmentInteractionListener) context;     //Acquires a handle to owner activity
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The observers use the view lifecycle owner, so they stop with the view and a recreated
        // view registers new ones. This depends on viewModel, which onCreateView sets first.
        this.viewModel.cover.observe(this.getViewLifecycleOwner(),this::setCoverImage);
        this.viewModel.duration.observe(this.getViewLifecycleOwner(),this::loadCoverImage);
        this.viewModel.format.observe(this.getViewLifecycleOwner(),this::displayCoverImage);
        this.viewModel.error.observe(this.getViewLifecycleOwner(),this::onRecorderError);
        this.viewModel.state.observe(this.getViewLifecycleOwner(),this::onRecorderStateChanged);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches setTargetFragment(this,1) in confirmDelete, so this runs when the
        // delete dialog returns RESULT_OK.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK){

               this.viewModel.pauseRecording();
               this.timer.setBase(SystemClock.elapsedRealtime());
               this.elapsedOffset = 0;
               // Session state 0 makes restartEditing return early and makes the toggle resume
               // instead of asking to delete again.
               CoverMovieUtils.setCoverMovieSessionState(0);
               this.animateIcon(R.drawable.ic_control_pause);
         }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Clears both LiveData values on every resume, including the first.
        this.viewModel.selectedFile.setValue(null);
        this.viewModel.outputFile.setValue(null);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        this.listener = null;
        // viewModel is only set in onCreateView, so it is null if the view was never created.
        if (this.viewModel != null) this.viewModel.unbindRecorderService();

    }

    /**
     * One listener is shared by the record, reset and toggle buttons; onControlClick tells them
     * apart by view id.
     */
    private final View.OnClickListener clickListener = v -> this.onControlClick(v);

    private void onCoverImageClick(View v) {

        // In session state 1 or 2, the current recording is cancelled, the service unbound and the
        // timer zeroed before switching to the image picker.
        if (CoverMovieUtils.getCoverMovieSessionState() == 1 || CoverMovieUtils.getCoverMovieSessionState() == 2) {

            this.viewModel.cancelRecording();
            this.viewModel.unbindRecorderService();
            this.resetTimer();
        }

        this.listener.showFragment("cover_movie_get_image");
    }


    private void animateIcon(@DrawableRes int newIcon) {

        // The first animator shrinks the button's width to zero and the second grows it back. The
        // icon is swapped in the first animator's end callback, so the change happens while the
        // button is flat.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(toggleButton,"scaleX",1f,0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(toggleButton,"scaleX",0f,1f);

        animator1.setInterpolator(new DecelerateInterpolator());
        animator2.setInterpolator(new AccelerateDecelerateInterpolator());

        animator1.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                super.onAnimationEnd(animation);
                toggleButton.setImageResource(newIcon);
                animator2.start();
            }
        });

        animator1.start();
    }

    private void onRecorderError(Integer error) {

        // Dialogs need the activity's fragment manager, so errors that arrive while detached are
        // dropped.
        if (getActivity() == null) return;

        switch (error) {

            // Only this case binds the recorder service again after cancelling. Codes other than
            // -1 to -4 do nothing.
            case -4:

                InfoDialog.newInstance("Please record minimum 2 secs audio.")
                        .show(getActivity().getSupportFragmentManager(),"Invalid File");

                this.viewModel.cancelRecording();
                this.viewModel.bindRecorderService();
                break;

            case -3:

                InfoDialog.newInstance("Audio recorder init failed.")
                        .show(getActivity().getSupportFragmentManager(),"Recorder not initialized");

                this.viewModel.cancelRecording();
                break;

            case -2:

                InfoDialog.newInstance("It seem microphone is used by other app")
                        .show(getActivity().getSupportFragmentManager(),"Recorder busy");

                this.viewModel.cancelRecording();
                break;

            case -1:

                InfoDialog.newInstance("Audio recorder error.")
                        .show(getActivity().getSupportFragmentManager(),"Recorder Error");

                this.viewModel.cancelRecording();
                break;
        }
    }

    private void onControlClick(View btn_ref) {

        switch (btn_ref.getId()) {

            case R.id.x_toggle_btn:

                // After pauseRecording stores 2, a tap on the toggle asks to delete instead of
                // resuming.
                if (CoverMovieUtils.getCoverMovieSessionState() == 2) this.confirmDelete();

                else this.viewModel.resumeRecording();
                break;

            case R.id.x_record_btn:

                 // Without RECORD_AUDIO the method returns before toggleRecording, so the user
                 // must tap again once the permission is granted.
                 int status = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO);

                 if (status != PackageManager.PERMISSION_GRANTED) {

                     if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.RECORD_AUDIO)) {

                         // The rationale dialog is shown when the platform reports an earlier
                         // denial; otherwise the permission is requested directly with request
                         // code 1.
                         PermissionDialog.newInstance("Lantazo feature needs permission to record Audio. Feature is unavailable without permission", AppConstants.readAudioPermissions)
                                 .show(requireActivity().getSupportFragmentManager(), "VoiceOver Permission");

                     } else ActivityCompat.requestPermissions(requireActivity(), AppConstants.recordAudioPermission, 1);

                     return;
                 }

                 this.viewModel.toggleRecording(3);
                 break;

            case R.id.x_reset_btn:

                  // The recorder is reset first and then unbound. Within this class, the service
                  // is bound again only when the view is created or on error -4.
                  this.viewModel.resetRecorder();
                  this.viewModel.unbindRecorderService();
                  break;
        }
    }

    private void showEditPage(View view) {

        this.flipper.setDisplayedChild(1);
    }

    private void onImportClick(View view) {

        this.listener.showFragment("cover_movie_import");
    }

    private void showMainPage(View v) {

        this.flipper.setDisplayedChild(0);
    }

    private void confirmDelete() {

        if (this.getActivity() == null) return;

        ConfirmDeleteDialog deleteDialog = ConfirmDeleteDialog.newInstance();
        // onActivityResult checks request code 1 and receives the dialog's result.
        deleteDialog.setTargetFragment(this,1);
        deleteDialog.show(getParentFragmentManager(),"Delete Recording");

    }

    private void onRecorderStateChanged(Integer state) {

        // Each state value maps to one handler. State 6 opens the same delete confirmation as the
        // toggle, and unknown values are ignored.
        switch (state) {

            case 1:

                this.startRecording();
                break;

            case 5:

                this.resetTimer();
                break;

            case 3:

                this.restartEditing();
                break;

            case 2:

                this.pauseRecording();
                break;

            case 4:

                this.resumeRecording();
                break;

            case 6:

                this.confirmDelete();
                break;

        }
    }

    /**
     * Observes duration; the value is passed to Glide as the load model without conversion.
     */
    private void loadCoverImage(String format) {

        if (this.getContext() == null) return;

        // Disk and memory caches are both skipped, so a file rewritten at the same path is decoded
        // again instead of being shown from cache.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .placeholder(R.drawable.screen_background_light_transparent)
                .skipMemoryCache(true);

        Glide.with(this.getContext())
                .load(format)
                .apply(options)
                .into(this.coverImage);
    }

    private void setCoverImage(String path) {

        if (this.getContext() == null) return;

        // Unlike the other two loaders, this one stores the path in the view model before loading.
        this.viewModel.setCoverPath(path);

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .placeholder(R.drawable.screen_background_light_transparent)
                .skipMemoryCache(true);

        Glide.with(this.getContext())
                .load(path)
                .apply(options)
                .into(this.coverImage);
    }

    private void displayCoverImage(String path){

        // Observes format. It uses the same options and target as the other two loaders, so
        // whichever value arrives last decides the image shown.
        if (this.getContext() == null) return;

        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .placeholder(R.drawable.screen_background_light_transparent)
                .skipMemoryCache(true);

        Glide.with(this.getContext())
                .load(path)
                .apply(options)
                .into(this.coverImage);
    }

    private void pauseRecording() {

        // Example: with base 10000 ms and a pause at 15000, the offset is -5000. A resume at 20000
        // sets the base to 15000, and the chronometer shows 5 s again.
        this.elapsedOffset = this.timer.getBase() - SystemClock.elapsedRealtime();
        this.timer.stop();

        // The stored state 2 is what the toggle and onCoverImageClick check.
        CoverMovieUtils.setCoverMovieSessionState(2);
        this.animateIcon(R.drawable.ic_control_stop);
    }

    private void restartEditing() {

        // Returns when a confirmed delete has set the session to 0.
        if (CoverMovieUtils.getCoverMovieSessionState() == 0) return;

        this.timer.stop();
        this.timer.setBase(SystemClock.elapsedRealtime());

        this.elapsedOffset = 0;

        this.listener.showFragment("cover_movie_editing");
    }

    private void resetTimer() {

        this.timer.stop();
        this.timer.setBase(SystemClock.elapsedRealtime());

        this.elapsedOffset = 0;
    }

    private void resumeRecording() {

        // The base is shifted back by the paused offset, so time spent paused is not counted.
        this.timer.setBase(SystemClock.elapsedRealtime() + this.elapsedOffset);
        this.timer.start();
        this.animateIcon(R.drawable.ic_control_pause);
    }

    private void startRecording() {

        // Uses the same formula as resumeRecording. After resetTimer the offset is 0, so counting
        // starts from zero.
        Long time = SystemClock.elapsedRealtime() + this.elapsedOffset;

        this.timer.setBase(time);
        this.timer.start();

        this.lastResumeTime = SystemClock.elapsedRealtime();
        // Once recording starts the cancel button is hidden, and nothing in this class shows it
        // again.
        this.cancelButton.setVisibility(View.GONE);
    }

}
