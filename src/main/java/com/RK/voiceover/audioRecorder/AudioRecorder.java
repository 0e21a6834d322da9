/*
 * Drives the voice recording screen: button clicks go to VoiceOverViewModel, and the status, error
 * and playback-progress LiveData it exposes switch the views between the recording, paused,
 * stopped and reset layouts. The session state held by VoiceOverUtils decides what the home,
 * record and pause buttons do and what onResume restores. A Chronometer keeps elapsed time across
 * pauses through the timeWhenStopped offset, and an optional three-step countdown delays the first
 * recording start. Results from the delete dialog and the background-track picker arrive through
 * onActivityResult. The view model must exist from onCreateView before onActivityCreated attaches
 * its observers.
 */
package com.RK.voiceover.audioRecorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.VoiceOverViewModel;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.WaveformView;
import com.RK.voiceover.dialog.DeleteRecording;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.dialog.NotifyPermissionStatus;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.vo_Editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * This is container class for Recording sub activity to record user voice.
 */
public class AudioRecorder extends Fragment {

    private static final String TAG = "VO_RECORDER";

    /* Various Widgets */
    private ImageButton btnRecord;
    private ImageButton btnPlay;
    private ImageButton btnStop;
    private ImageButton btnPause;
    private Button recInd;
    private TextView recTimeElapsed;
    private Chronometer mChronometer;
    private ImageView mTimeToStart;
    /* Background track widgets */
    private ConstraintLayout lantaZoTrackInfo;
    private TextView mBackgroundTitle;
    private ImageView mBackgroundAlbumArt;
    private ImageButton mAudioSettings;

    /* Chronometer offset in millis kept while recording is paused */
    private long timeWhenStopped = 0;
    /**
     * Holds SystemClock.elapsedRealtime() taken each time recorder status 1 is delivered to
     * updateAudioRecorderView.
     */
    private long recorderStartTime = 0;
    /**
     * Read from the "Countdown" preference in onCreateView; the record click only consults it when
     * the session state is 0, so a resumed recording never counts down.
     */
    private boolean mCountDownEnabled;

    private ConstraintLayout recorderPlaybackWaveform;
    private ConstraintLayout recorderWaveformHolder;
    private ConstraintLayout mainRecorderLayout;
    private WaveformSeekBar playbackWaveformSeekBar;
    /**
     * Scoped to this fragment through ViewModelProviders.of(this); created in onCreateView, so
     * every observer and button handler depends on onCreateView having run first.
     */
    private VoiceOverViewModel mVoiceOverViewModel;

    /**
     * Set in onAttach; used to swap the visible fragment by tag (settings, editor, sing-along
     * editor).
     */
    private FragmentInteractionInterface mListener;
    /**
     * Blinking alpha animation built once in onCreateView, started on recInd while recording and
     * cleared on pause, stop and reset.
     */
    private Animation recIndicator = null;

    /**
     * Receives raw short sample arrays from the view model once recorder status 1 registers the
     * listener in setVisualizationDataListener.
     */
    private WaveformView mRealtimeWaveformView;

    /**
     * Dialog id to show recording background and Sing along selection dialog.
     */
    public static final int RECORDING_BACKGROUND_SELECT_DIALOG = 2;

    /**
     * @return : True if it is okay to clear app cache.
     */
    static public boolean canClearCache() {
        // Returns true for every session state except 1 and 3; the delete confirmation only clears
        // the ResourceBundle cache when this holds.
        return ((VoiceOverUtils.getVOSessionState() != 1) &&
                (VoiceOverUtils.getVOSessionState() != 3));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.vo_fragment_recorder, container, false);

//        mainRecorderLayout :
//          - recorderWaveformHolder : realTimeWaveFormHolder, recTimeElapsed, recIndicator
//          - lantaZoTrackInfo
//          - recorderPlaybackWaveform : played/recorded audio wave form and played time.

        mainRecorderLayout = view.findViewById(R.id.mainRecorderLayout);

//      recorderControls :
        btnRecord = view.findViewById(R.id.record);
        btnPlay = view.findViewById(R.id.recordPlay);
        btnStop = view.findViewById(R.id.recordStop);
        btnPause = view.findViewById(R.id.recordPause);
        recInd = view.findViewById(R.id.recIndicator);
        recorderPlaybackWaveform = view.findViewById(R.id.recorderPlaybackWaveform);
        recorderWaveformHolder = view.findViewById(R.id.recorderLiveWaveformHolder);
        playbackWaveformSeekBar = view.findViewById(R.id.playbackWaveformSeekBar);
        recTimeElapsed = view.findViewById(R.id.recTimeElapsed);

        //Background track.
        lantaZoTrackInfo = view.findViewById(R.id.lantaZoTrackInfo);
        mBackgroundAlbumArt = view.findViewById(R.id.backgroundMusicAlbumArt);
        mBackgroundTitle = view.findViewById(R.id.tvbackgroundMusicTrackName);

        //Initialize UI elements.
        mTimeToStart = view.findViewById(R.id.albumArt);
        mChronometer = view.findViewById(R.id.chronometer);
        mAudioSettings = view.findViewById(R.id.audio_settings);

        // All four recorder buttons share one listener that dispatches on the clicked view id.
        btnRecord.setOnClickListener(recorderBtnClick);
        btnPlay.setOnClickListener(recorderBtnClick);
        btnStop.setOnClickListener(recorderBtnClick);
        btnPause.setOnClickListener(recorderBtnClick);

        mAudioSettings.setOnClickListener((View v) -> mListener.loadFragmentByTag("FRAGMENT_AUDIO_SETTINGS"));

        // In session states 1 or 2 leaving needs the delete confirmation; in any other state the
        // activity simply finishes.
        view.findViewById(R.id.go_to_home).setOnClickListener(v -> {
            if (VoiceOverUtils.getVOSessionState() == 1 || VoiceOverUtils.getVOSessionState() == 2) {
                deleteCurrentRecordingSession();
            } else {
                getActivity().finish();
            }
        });

        // Both preferences default to false when never written, so a fresh install gets no
        // countdown and no forced screen-on.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        //Read user preference for countdown and Screen touch display
        boolean screenOn = sharedPreferences.getBoolean("ScreenOn", false);
        mCountDownEnabled = sharedPreferences.getBoolean("Countdown", false);

        view.setKeepScreenOn(screenOn);

        //Realtime Waveform holder
        mRealtimeWaveformView = view.findViewById(R.id.waveformView);

        //Recording indicator.
        recIndicator = new AlphaAnimation(0.0f, 1.0f);
        // 500 ms fade in, then reversed, repeated forever, so one full blink on and off takes
        // about one second.
        recIndicator.setDuration(500); //You can manage the blinking time with this parameter
        recIndicator.setStartOffset(20);
        recIndicator.setRepeatMode(Animation.REVERSE);
        recIndicator.setRepeatCount(Animation.INFINITE);

        playbackWaveformSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; setProgress calls from
                // updateAudioPlayerProgress also fire this callback, and acting on them would feed
                // player progress back into seeking.
                if (fromUser) {
                    mVoiceOverViewModel.seekAudioPlayer(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        //Create voice over view Model and bind.
        mVoiceOverViewModel = ViewModelProviders.of(this).get(VoiceOverViewModel.class);
        // The recording service binding is released in onDestroy, after the stop button and in the
        // delete confirmation.
        mVoiceOverViewModel.bindRecordingService();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionInterface; any other host fails
        // immediately with a RuntimeException.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * Display Countdown timer and start recording audio.
     */
    private void startCountDown() {

        // The Handler uses the looper of the calling thread, here the main thread of the record
        // click, so every countdown step can touch views.
        Handler handler = new Handler();
        mTimeToStart.setVisibility(View.VISIBLE);
        // An AtomicInteger lets the anonymous Runnable change the counter that it captures as a
        // final local.
        AtomicInteger n = new AtomicInteger(3);

        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Cases 3, 2 and 1 each show their digit with the timer_beat animation; the
                    // run with the counter at 0 shows nothing new.
                    switch (n.get()) {
                        case 3:
                            mTimeToStart.setBackgroundResource(R.drawable.ic_timer_3_92dp);
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.timer_beat);
                            mTimeToStart.startAnimation(animation);

                            break;
                        case 2:
                            mTimeToStart.setBackgroundResource(R.drawable.ic_timer_2_92dp);
                            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.timer_beat);
                            mTimeToStart.startAnimation(animation);
                            break;
                        case 1:
                            mTimeToStart.setBackgroundResource(R.drawable.ic_timer_1_92dp);
                            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.timer_beat);
                            mTimeToStart.startAnimation(animation);
                            break;
                        default:
                            break;
                    }
                    // Trace from 3: the runs see 3, 2, 1 and reschedule after 1000 ms each,
                    // leaving the counter at 0; the fourth run sees 0, hides the image and starts
                    // recording, about three seconds after the tap.
                    if (n.getAndDecrement() >= 1) {
                        handler.postDelayed(this, 1000);
                    } else {
                        mTimeToStart.setVisibility(View.GONE);
                        mVoiceOverViewModel.startAudioRecording(0);
                    }

                } catch (NullPointerException e) {
                    mTimeToStart.setVisibility(View.GONE);
                    Timber.e("NullPointerException %s", e.getMessage());
                }
            }
        }, 0);
    }


    @Override
    public void onResume() {
        super.onResume();
        //Update view depending on code state
        switch (VoiceOverUtils.getVOSessionState()) {
            case 1:
                updateViewRecording();
                break;
            case 2:
                updateViewPause();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped whenever the fragment leaves the foreground, so audio never keeps
        // playing behind another screen.
        mVoiceOverViewModel.stopAudioPlayer();
    }

    /**
     * Show the dialog asking the user to confirm deleting the recording.
     */
    private void showRecordDeleteDialog() {

        if (getActivity() == null) {
            return;
        }

        if (getActivity() == null){
            return;
        }

        // Request code 1 routes the dialog's result to case 1 of onActivityResult, where the
        // recording is actually deleted.
        DeleteRecording deleteRecordingDialog = DeleteRecording.newInstance();
        deleteRecordingDialog.setTargetFragment(this, 1);
        deleteRecordingDialog.show(getParentFragmentManager(), "Delete Recording");
    }

    /**
     * User request to delete current voice artist session. This will clear all current data and
     * go back recording controls
     */
    private void deleteCurrentRecordingSession() {

        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The confirmation is not cancelable, so only its Delete or Cancel button closes it.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_delete, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(view);
        // Delete tears the session down in order: editor input/output, the sing-along flag,
        // recorder state in the view model, the editor recovery flag, then a service reset before
        // unbinding, and finally the activity finishes.
        dialog.setCancelable(false).setPositiveButton("Delete", (DialogInterface dialog1, int id) -> {
            if (canClearCache()) {
                ResourceBundle.clearCache();
            }
            vo_Editor.resetInputOutput();
            LantaZoSettings.mLantaZoOn = false;
            mVoiceOverViewModel.updateRecorderStateOnReset();
            VoiceOverUtils.setEditorRecovery(activity, false);
            mVoiceOverViewModel.resetRecordingService();
            mVoiceOverViewModel.unBindRecordingService();
            activity.finish();

        }).setNegativeButton("Cancel", (DialogInterface dialog12, int id) -> dialog12.cancel());
        AlertDialog alert11 = dialog.create();
        alert11.show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observing with the view lifecycle owner ties the four observers to the fragment's view,
        // so they stop delivering once the view is destroyed.
        mVoiceOverViewModel.mAudioRecorderError.observe(this.getViewLifecycleOwner(), (Integer error) -> this.handleAudioRecorderError(error));
        mVoiceOverViewModel.mAudioRecorderStatus.observe(this.getViewLifecycleOwner(), (Integer status) -> this.updateAudioRecorderView(status));
        mVoiceOverViewModel.mAudioPlayerProgress.observe(this.getViewLifecycleOwner(), (Integer progress) -> this.updateAudioPlayerProgress(progress));
        mVoiceOverViewModel.mAudioPlayerStatus.observe(this.getViewLifecycleOwner(), (Integer status) -> this.updateAudioPlayerView(status));
    }


    private void updateAudioPlayerProgress(int progress) {
        //Update Seek bar
        playbackWaveformSeekBar.setProgress(progress);
        //Update play elapsed time text
        String timeElapsedString = String.format(Locale.US, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(progress),
                TimeUnit.MILLISECONDS.toSeconds(progress) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))
        );

        recTimeElapsed.setText(timeElapsedString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mVoiceOverViewModel.unBindRecordingService();
    }

    private void updateAudioPlayerView(int status){
        // Only player statuses 1 and 4 change the view; every other status is ignored.
        switch (status){

            case 1:
                updateAudioPlayerOnStart();
                break;
            case 4:
                updateAudioPlayerOnStop();
                break;
            default:
                break;
        }
    }


    private void updateAudioPlayerOnStart(){
        recTimeElapsed.setVisibility(View.VISIBLE);
        btnPlay.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_28dp);
    }

    private void updateAudioPlayerOnStop(){
        recTimeElapsed.setVisibility(View.GONE);
        btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
    }


    /**
     * Update Recorder related UI elements based on recording status
     *
     * @param recorderStatus : Recording status
     */
    private void updateAudioRecorderView(Integer recorderStatus){

        // Statuses 1 and 4 both restart the chronometer from the saved pause offset; only 1 also
        // registers the waveform listener and stamps recorderStartTime, while 4 flips the pause
        // button back to its pause icon.
        switch (recorderStatus){
            case 1:
                setVisualizationDataListener();
                // timeWhenStopped is zero or negative, so the base moves back by the time already
                // recorded; paused at 15 s (offset -15000) and resumed at realtime 40000, the base
                // becomes 25000 and the display continues at 0:15.
                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                mChronometer.start();
                recorderStartTime = SystemClock.elapsedRealtime();
                updateViewRecording();
                break;
            case 4:
                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                mChronometer.start();
                flipImageButton(R.drawable.ic_record_pause_28dp);
                updateViewRecording();
                break;
            case 2:
                updateViewPause();
                break;
            case 3:
                updateViewRecorderStop();
                break;
            case 5:
                updateViewReset();
                break;
            case 6:
                showRecordDeleteDialog();
                break;
            case 7:
                updateViewLantaZoStop();
                break;
            default:
                break;
        }

    }

    private void setVisualizationDataListener(){
        // Each sample buffer from the recorder is handed straight to the live waveform view.
        mVoiceOverViewModel.setAudioDataListener((short[] sampleData) -> mRealtimeWaveformView.setSamples(sampleData));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        /*
         * Delete confirmation code is 1 and Recorder background select code is 2. See
         * {@link #RECORDING_BACKGROUND_SELECT_DIALOG}
         */
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // Resetting the base and the offset together makes the next recording start
                    // its chronometer from zero.
                    mChronometer.setBase(SystemClock.elapsedRealtime());
                    timeWhenStopped = 0;
                    flipImageButton(R.drawable.ic_record_pause_28dp);
                    btnStop.setEnabled(false);
                    recorderPlaybackWaveform.setVisibility(View.GONE);
                    recorderWaveformHolder.setVisibility(View.VISIBLE);
                    mTimeToStart.setBackgroundResource(R.drawable.ic_timer_3_92dp);
                    // After deletion the session returns to state 0, so the next record click may
                    // run the countdown again.
                    mVoiceOverViewModel.deleteAudioRecording();
                    //Show menu settings
                    mAudioSettings.setVisibility(View.VISIBLE);
                    VoiceOverUtils.setVOSessionState(0);
                }
                break;
            case AudioRecorder.RECORDING_BACKGROUND_SELECT_DIALOG:
                String filePath;
                // The picked track is shown only when the dialog returned RESULT_OK and the
                // sing-along mode flag is on.
                if ((resultCode == Activity.RESULT_OK) && LantaZoSettings.mLantaZoOn) {
                    filePath = intent.getStringExtra("FileName");
                    if (filePath != null && !filePath.isEmpty()) {
                        lantaZoTrackInfo.setVisibility(View.VISIBLE);
                        recorderPlaybackWaveform.setVisibility(View.GONE);
                        LantaZoSettings.mLantaZoFile = new File(filePath);
                        // Reads the title and embedded cover art of the picked audio file; any
                        // exception switches to the fallback branch.
                        MediaMetadataRetriever data = new MediaMetadataRetriever();
                        try {
                            data.setDataSource(filePath);
                            byte[] rawArt;
                            rawArt = data.getEmbeddedPicture();

                            // When the file has no embedded picture getEmbeddedPicture yields
                            // null, rawArt.length throws, and the catch branch supplies a name and
                            // a thumbnail.
                            Bitmap bmp = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);

                            mBackgroundAlbumArt.setBackgroundResource(android.R.color.transparent);
                            mBackgroundAlbumArt.setImageBitmap(bmp);
                            String track = data.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            // Without a title tag the file's base name is used; "/music/song.mp3"
                            // shows as "song".
                            if (track == null) {
                                track = FilenameUtils.getBaseName(filePath);
                            }
                            mBackgroundTitle.setText(track);
                            // Horizontal scrolling plus selection makes a long title marquee in
                            // the single-line text view.
                            mBackgroundTitle.setHorizontallyScrolling(true);
                            mBackgroundTitle.setSelected(true);
                        } catch (Exception e) {
                            String track = FilenameUtils.getBaseName(filePath);
                            mBackgroundTitle.setText(track);
                            mBackgroundTitle.setHorizontallyScrolling(true);
                            mBackgroundTitle.setSelected(true);
                            Random random = new Random();
                            int index;
                            TypedArray icons;
                            icons = getResources().obtainTypedArray(R.array.thumbnail_array);
                            // nextInt(size) returns 0 to size - 1, so with 5 thumbnails size is 4
                            // and the index falls in 0 to 3.
                            int size = (icons.length()) - 1;
                            index = random.nextInt(size);
                            if (index >= size || index < 0) {
                                index = 0;
                            }
                            mBackgroundAlbumArt.setImageResource(R.drawable.mediapicker);
                            // The mediapicker drawable is drawn as the image over a randomly
                            // chosen thumbnail background.
                            mBackgroundAlbumArt.setBackgroundResource(icons.getResourceId(index, 0));
                            icons.recycle();
                        }

                        // The retriever is released whichever branch ran;
                        // MediaMetadataRetriever.release declares IOException, which is ignored
                        // here.
                        try { data.release(); } catch (IOException ignored) { }
                    }
                }
                break;
            default:
                break;
        }

    }

    /*
     * Show recorded audio as Waveform in Seek bar
     */

    private void setAudioWaveform(File file, long duration) {

        // Guards against a call after the view was destroyed; opening or reading the file failing
        // is only logged.
        if (playbackWaveformSeekBar == null) {
            return;
        }

        try {
            playbackWaveformSeekBar.setAudio(new FileInputStream(file));
            playbackWaveformSeekBar.setAudioDuration(duration);
            playbackWaveformSeekBar.reset();
            // The seek bar's max is the duration in milliseconds, so its progress and the player
            // progress passed to updateAudioPlayerProgress share one unit.
            playbackWaveformSeekBar.setMax((int) duration);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Update view while recording is in progress
     */
    private void updateViewRecording() {
        // Animates the visibility changes below as one layout transition.
        TransitionManager.beginDelayedTransition(mainRecorderLayout);
        recInd.startAnimation(recIndicator);
        btnStop.setEnabled(true);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.recording);
        btnRecord.startAnimation(animation);
        // While recording, the live waveform replaces the playback waveform and the background
        // track card is hidden if sing-along mode is on.
        recorderPlaybackWaveform.setVisibility(View.GONE);
        recorderWaveformHolder.setVisibility(View.VISIBLE);
        recorderPlaybackWaveform.setVisibility(View.GONE);
        if (LantaZoSettings.mLantaZoOn) {
            lantaZoTrackInfo.setVisibility(View.GONE);
        }
        recorderPlaybackWaveform.setVisibility(View.GONE);
        recorderPlaybackWaveform.setVisibility(View.GONE);
        // Audio settings stay hidden from the start of recording until stop or delete brings them
        // back.
        mAudioSettings.setVisibility(View.GONE);
    }

    /**
     * When recording is paused, audio Waveform and remaining UI elements are updated
     */
    private void updateViewPause() {
        btnRecord.clearAnimation();
        recInd.clearAnimation();
        flipImageButton(R.drawable.ic_delete_black_28dp);
        // Saves the chronometer offset as base minus now; with base 10000 and now 25000 it stores
        // -15000, which updateAudioRecorderView adds back on resume.
        timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
        mChronometer.stop();
        recorderPlaybackWaveform.setVisibility(View.VISIBLE);
        recorderWaveformHolder.setVisibility(View.GONE);
        //Recorded also stop state when paused
        btnStop.setEnabled(true);
        // Setting state 2 here is what lets the pause button act as delete and the home button ask
        // for confirmation.
        VoiceOverUtils.setVOSessionState(2);
        // The duration is read from the recorder output file itself, so the playback waveform and
        // the time label match what was written to disk.
        long finalDuration = vo_utilities.getFileDuration(AudioRecorderSettings.getInstance().mRecorderOutputFile);
        setAudioWaveform(AudioRecorderSettings.getInstance().mRecorderOutputFile, finalDuration);
        // Uses a two-digit minute field, unlike the playback label; 125000 ms shows as "02:05".
        String timeElapsedString = String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(finalDuration),
                TimeUnit.MILLISECONDS.toSeconds(finalDuration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finalDuration)));
        recTimeElapsed.setText(timeElapsedString);
    }

    /**
     * Update view widgets when recording is stopped and open the editor.
     */
    private void updateViewRecorderStop() {
        // Does nothing when no session is active, so a stop status arriving in state 0 never opens
        // the editor.
        if (VoiceOverUtils.getVOSessionState() == 0) {
            return;
        }
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
        btnRecord.clearAnimation();
        recInd.clearAnimation();
        btnStop.setEnabled(false);
        recorderWaveformHolder.setVisibility(View.VISIBLE);
        recorderPlaybackWaveform.setVisibility(View.GONE);
        // Opening the editor happens after the recorder widgets are reset, so returning to this
        // fragment shows a clean recorder.
        mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");
        //Show menu settings.
        mAudioSettings.setVisibility(View.VISIBLE);
    }

    /**
     * Update view widgets when sing along recording is stopped and open the sing along editor.
     */
    private void updateViewLantaZoStop() {
        // Same state 0 guard as updateViewRecorderStop, but this path opens the sing-along editor
        // and leaves the chronometer running.
        if (VoiceOverUtils.getVOSessionState() == 0) {
            return;
        }
        btnRecord.clearAnimation();
        recInd.clearAnimation();
        btnStop.setEnabled(false);
        recorderWaveformHolder.setVisibility(View.VISIBLE);
        recorderPlaybackWaveform.setVisibility(View.GONE);
        mListener.loadFragmentByTag("FRAGMENT_TAG_SA_EDITOR");
    }

    /**
     * Reset recorder view widgets.
     */
    private void updateViewReset() {
        // Puts the chronometer, animations, stop button and waveform panes back to their idle
        // state without touching the session state.
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
        btnRecord.clearAnimation();
        recInd.clearAnimation();
        btnStop.setEnabled(false);
        recorderWaveformHolder.setVisibility(View.VISIBLE);
        recorderPlaybackWaveform.setVisibility(View.GONE);
    }

    /**
     * @param status : status of audio recorder.
     */
    private void handleAudioRecorderError(Integer status) {

        if (getActivity() == null) {
            return;
        }

        // Each known error shows a notification, resets the recording service and resets the view;
        // unknown codes are ignored.
        switch (status) {

            case -4:
            Notification.newInstance("Please record minimum 2 secs audio.").show(getActivity().getSupportFragmentManager(), "Invalid File");
            mVoiceOverViewModel.resetRecordingService();
            updateViewReset();
            // Only the minimum-length case rebinds the recording service after resetting it.
            mVoiceOverViewModel.bindRecordingService();
            break;

            case -2:
            Notification.newInstance("It seem microphone is used by other app").show(getActivity().getSupportFragmentManager(), "Recorder busy");
            mVoiceOverViewModel.resetRecordingService();
            updateViewReset();
            break;
            case -3:
                Notification.newInstance("Audio recorder init failed.").show(getActivity().getSupportFragmentManager(), "Recorder not initialized");
                mVoiceOverViewModel.resetRecordingService();
                updateViewReset();
                break;
            case -1:
                Notification.newInstance("Audio recorder error.").show(getActivity().getSupportFragmentManager(), "Recorder Error");
                mVoiceOverViewModel.resetRecordingService();
                updateViewReset();
                break;
        }
    }

    public static class RecorderOutputProperty {

        public static File mRecorderOutputFile;
    }

    /**
     * Handles record, pause/delete, play and stop button clicks.
     */
    private View.OnClickListener recorderBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any layout changes caused by the click are animated as one transition.
            TransitionManager.beginDelayedTransition(mainRecorderLayout);
            switch (view.getId()) {
                case R.id.record:
                    // Without the basic permissions the user only gets a permission explanation
                    // dialog and recording does not start.
                    if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC)) {
                        if (getActivity() == null){
                            return;
                        }
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        NotifyPermissionStatus.newInstance("VoiceOver need permission to record and file write to work properly. Allow VoiceOver permission", VoiceOverConstants.PERMISSIONS_BASIC).show(fragmentManager, "VoiceOver Permission");
                    } else {
                        // The countdown runs only for a fresh session (state 0); resuming a paused
                        // one starts at once.
                        if (mCountDownEnabled) {
                            if (VoiceOverUtils.getVOSessionState() == 0) {
                                startCountDown(); // Timer start is handled in countdown
                            } else {
                                mVoiceOverViewModel.startAudioRecording(0);
                            }
                        } else {
                            mVoiceOverViewModel.startAudioRecording(0);
                        }
                    }
                    break;
                case R.id.recordPause:
                    // In paused state 2 the pause button shows the delete icon and asks to delete
                    // the recording; otherwise it pauses.
                    if (VoiceOverUtils.getVOSessionState() == 2) {
                        showRecordDeleteDialog();
                    } else {
                        mVoiceOverViewModel.pauseAudioRecording();
                    }
                    break;
                case R.id.recordStop:
                    // The service is unbound right after the stop request; the stop status still
                    // arrives through the observed LiveData.
                    mVoiceOverViewModel.stopAudioRecording();
                    mVoiceOverViewModel.unBindRecordingService();
                    break;
                case R.id.recordPlay:
                    // Playback progress and start/stop come back through the observed player
                    // LiveData.
                    mVoiceOverViewModel.startAudioPlayer();
                    break;
            }
        }
    };

    private void flipImageButton(int drawableId) {
        // Flips the pause button by scaling its width to zero, swapping its image, then scaling it
        // back.
        ObjectAnimator flipOut = ObjectAnimator.ofFloat(btnPause, "scaleX",
                1f, 0f);
        ObjectAnimator flipIn = ObjectAnimator.ofFloat(btnPause, "scaleX",
                0f, 1f);
        flipOut.setInterpolator(new DecelerateInterpolator());
        flipIn.setInterpolator(new AccelerateDecelerateInterpolator());
        flipOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The image is swapped only when the button is fully collapsed, so the change is
                // hidden mid-flip.
                btnPause.setImageResource(drawableId);
                flipIn.start();
            }
        });
        flipOut.start();
    }
}
