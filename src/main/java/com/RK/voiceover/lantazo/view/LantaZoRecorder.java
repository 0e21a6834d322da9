/*
 * Drives a sing-along recording screen: the user picks a backing track, records vocals over it,
 * pauses to review a waveform of the take, then stops to move to the editor or deletes the
 * session. Button clicks call into an activity-scoped LantazoViewModel, and the views change only
 * when that model's LiveData report recorder status, player status, player progress, errors or a
 * finished track selection. Progress through a session is shared through the numeric session state
 * in LantazoUtils (1 recording, 2 paused, 3 stopped, 0 after a reset), which onResume and the
 * click handler read to choose what to show. A Handler polls the backing player every 100 ms to
 * move the karaoke waveform, and a WorkManager job decodes the chosen track into a cached WAV that
 * the waveform draws.
 */
package com.RK.voiceover.lantazo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.AudioRecorderSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.WaveformView;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.dialog.NotifyPermissionStatus;
import com.RK.voiceover.lantazo.dialog.DeleteVocal;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.lantazo.utils.LantazoUtils;
import com.RK.voiceover.lantazo.viewmodels.LantazoViewModel;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.vo_Editor;
import com.RK.voiceover.worker.WAVDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

/**
 * Fragment that owns the recorder views; the hosting activity must implement
 * FragmentInteractionInterface, which is used to switch to the import, settings and editor screens
 * by tag.
 */
public class LantaZoRecorder extends Fragment {

    private static final String TAG = "LantaZoRecorder";
    /**
     * Set in onAttach from the host activity; every screen change in this fragment goes through
     * it.
     */
    private FragmentInteractionInterface mListener;
    private ImageButton btnRecord, btnPlay, btnPause, btnStop, mAudioSettings;
    /**
     * Read from the shared preferences on each onCreateView, so a change made on the settings
     * screen takes effect once this view is rebuilt.
     */
    private boolean mCountDownEnabled;

    private WaveformSeekBar playbackWaveformSeekBar, mKaraokeWaveform;
    private ConstraintLayout mainRecorderLayout, lantaZoTrackInfo;
    /**
     * The control and body flippers use child 1 for the track-loaded layout and the body flipper
     * uses child 2 for the paused review; the file-view flipper switches to child 1 whenever
     * recording starts.
     */
    private ViewFlipper mLantaZoControlFlipper, mLantaZoBodyFlipper, mLantaZoFileViewFlipper;

    private TextView recTimeElapsed, mBackgroundTitle;
    private Button recInd;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; it runs only the karaoke progress poll, which must be removed from it
     * whenever recording stops, resets or the fragment is destroyed.
     */
    private final Handler voHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vo_fragment_sa_recorder, container, false);
        // The ViewModel is taken from the activity rather than the fragment, so its recorder,
        // player and LiveData outlive this view and are shared with the other screens the host
        // loads.
        mLantazoViewModel = ViewModelProviders.of(getActivity()).get(LantazoViewModel.class);
        initView(view);

        btnRecord.setOnClickListener(recorderBtnClick);
        btnPlay.setOnClickListener(recorderBtnClick);
        btnStop.setOnClickListener(recorderBtnClick);
        btnPause.setOnClickListener(recorderBtnClick);
        view.findViewById(R.id.open_library).setOnClickListener((View view1) -> {
            mListener.loadFragmentByTag("FRAGMENT_TAG_SA_IMPORT");
        });

        mAudioSettings.setOnClickListener((View view1) -> {
            mListener.loadFragmentByTag("FRAGMENT_LANTAZO_SETTINGS");
        });

        // Leaving while a session is recording or paused goes through a confirmation that discards
        // it; otherwise the activity closes at once.
        view.findViewById(R.id.go_to_home).setOnClickListener((View view1) ->
        {
            // a recording (1) or paused (2) session has to be deleted before leaving
            if ((LantazoUtils.getLantaZoSessionState() == 1) ||
                    (LantazoUtils.getLantaZoSessionState() == 2)) {
                deleteCurrentRecordingSession();
            } else
                getActivity().finish();
        });

        // Both flags are read here only, so toggling them later has no effect until the view is
        // recreated.
        SharedPreferences preferences = mLantazoViewModel.getSharedPreferences();

        boolean screenOn = preferences.getBoolean("ScreenOn", false);
        mCountDownEnabled = preferences.getBoolean("Countdown", false);

        view.setKeepScreenOn(screenOn);

        mRealtimeWaveformView = (WaveformView) view.findViewById(R.id.waveformView);
        // Blinking recording dot: alpha fades 0 to 1 over 500 ms, then reverses, forever, until a
        // pause, stop or reset clears it.
        recIndicator = new AlphaAnimation(0.0f, 1.0f);
        recIndicator.setDuration(500);
        recIndicator.setStartOffset(20);
        recIndicator.setRepeatMode(Animation.REVERSE);
        recIndicator.setRepeatCount(Animation.INFINITE);

        playbackWaveformSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; setProgress calls made by
                // updateAudioPlayerProgress also land here with fromUser false, and forwarding
                // those would seek the player to where it already is on every progress tick.
                if (fromUser)
                    mLantazoViewModel.seekAudioPlayer(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The karaoke bar is display-only; its position comes from the backing player through
        // updateKaraokeWaveform, so touch input is turned off.
        mKaraokeWaveform.setEnabled(false);

        //bindService
        mLantazoViewModel.bindRecordingService();

        return view;

    }

    /**
     * Looks up every view once; onCreateView must call this before attaching listeners, since all
     * those fields stay null until then.
     */
    private void initView(View view) {
        mainRecorderLayout = (ConstraintLayout) view.findViewById(R.id.mainRecorderLayout);
        btnRecord = (ImageButton) view.findViewById(R.id.record);
        btnPlay = (ImageButton) view.findViewById(R.id.recordPlay);
        btnStop = (ImageButton) view.findViewById(R.id.recordStop);
        btnPause = (ImageButton) view.findViewById(R.id.recordPause);
        recInd = (Button) view.findViewById(R.id.recIndicator);
        playbackWaveformSeekBar = (WaveformSeekBar) view.findViewById(R.id.playbackWaveformSeekBar);
        recTimeElapsed = (TextView) view.findViewById(R.id.recTimeElapsed);
        lantaZoTrackInfo = (ConstraintLayout) view.findViewById(R.id.lantaZoTrackInfo);
        mBackgroundAlbumArt = (ImageView) view.findViewById(R.id.backgroundMusicAlbumArt);
        mBackgroundTitle = (TextView) view.findViewById(R.id.tvbackgroundMusicTrackName);
        mTimeToStart = (ImageView) view.findViewById(R.id.sa_countdown);
        mChronometer = (Chronometer) view.findViewById(R.id.chronometer);
        mAudioSettings = (ImageButton) view.findViewById(R.id.audio_settings);
        mLantaZoControlFlipper = (ViewFlipper) view.findViewById(R.id.lantazo_control_flipper);
        mLantaZoBodyFlipper = (ViewFlipper) view.findViewById(R.id.lantazo_body_flipper);
        mLantaZoFileViewFlipper = view.findViewById(R.id.lantazo_file_view);
        mKaraokeWaveform = (WaveformSeekBar) view.findViewById(R.id.sa_karaoke_waveform);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot take fragment navigation requests, since the home,
        // library, settings and stop paths all call mListener without a null check.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * One of these lines is shown as a toast each time the countdown starts.
     */
    private String[] inspireMe = new String[]{
            "Unleash Artist within you. Be Awesome!",
            "Let's create the melody!",
            "Close your eyes, and just Sing",
            "Feel the magic of music",
            "Sing your heart out",
            "Aspire ! Sing ! Sing ! Sing ! Success !",
            "Be yourself and keep singing",
            "Imagination creates reality",
            "The only thing better than singing is more singing",
            "The greatest respect an artist can pay to music is to give it life",
            "Without music, life would be a mistake",
            "If I cannot fly, let me sing"
    };

    /**
     * Shows 3, 2, 1 one second apart and then starts recording. The counter starts at 3; each run
     * shows the icon for the current value, and while getAndDecrement returns 1 or more it reposts
     * itself after 1000 ms. Trace: runs see 3, 2, 1 and then 0; the run that sees 0 matches no
     * case and getAndDecrement returns 0, so the else branch hides the timer and starts the
     * recorder, about three seconds after the first icon.
     */
    private void startCountDown() {
        final Handler handler = new Handler();
        Random random = new Random();
        int randomIndex = random.nextInt(inspireMe.length); // get random index from array
        if (randomIndex >= inspireMe.length || randomIndex < 0) {
            randomIndex = 0; //in case random is out of range
        }

        Toast.makeText(getActivity(), inspireMe[randomIndex], Toast.LENGTH_LONG).show();

        mTimeToStart.setVisibility(View.VISIBLE);
        // AtomicInteger lets the anonymous Runnable change the count it captures, since a captured
        // plain local must be effectively final.
        final AtomicInteger countDown = new AtomicInteger(3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    int time = countDown.get();

                    switch (time) {
                        case 3:
                            mTimeToStart.setBackgroundResource(R.drawable.ic_timer_3_92dp);
                            mTimeToStart.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.timer_beat));
                            break;

                        case 2:
                            mTimeToStart.setBackgroundResource(R.drawable.ic_timer_2_92dp);
                            mTimeToStart.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.timer_beat));
                            break;
                        case 1:
                            mTimeToStart.setBackgroundResource(R.drawable.ic_timer_1_92dp);
                            mTimeToStart.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.timer_beat));
                            break;
                    }

                    // Comparing the value before the decrement gives one extra tick after the "1"
                    // icon, which leaves that icon on screen for a full second before recording
                    // begins.
                    if (countDown.getAndDecrement() >= 1) {

                        handler.postDelayed(this, 1000);

                    } else {
                        //start recording
                        mTimeToStart.setVisibility(View.GONE);
                        // Switching the file view before starting matches the direct start paths
                        // in the click handler, so every way of starting recording shows the same
                        // layout.
                        mLantaZoFileViewFlipper.setDisplayedChild(1);
                        mLantazoViewModel.startAudioRecording();

                    }
                } catch (@NonNull NullPointerException e) {
                    mTimeToStart.setVisibility(View.GONE);
                    Timber.e("NullPointerException %s", e.getMessage());
                }
            }
        }, 0);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the recording or paused layout after the fragment returns, since the session
        // can outlive the view; a stopped or reset session needs no extra view work.
        switch (LantazoUtils.getLantaZoSessionState()) {
            case 1:
                updateViewRecording();
                break;
            case 2:
                updateViewPause();
                break;
            default:
                break;
        }

        updateLantaZoFileView();
    }

    private ImageView mBackgroundAlbumArt, mTimeToStart;
    private Chronometer mChronometer;
    private WaveformView mRealtimeWaveformView;

    /**
     * Shows the chosen backing track's artwork and title. On success the embedded picture and
     * title tag are used, falling back to the file's base name when the title is absent. A file
     * without an embedded picture gives null from getEmbeddedPicture, so reading its length throws
     * and the catch path runs instead: the base name becomes the title and a random background
     * from the thumbnail array sits behind a picker icon.
     */
    private void updateLantaZoFileView() {
        // Nothing is shown until a backing file has been selected.
        if (LantaZoSettings.mLantaZoFile == null)
            return;

        String filePath = LantaZoSettings.mLantaZoFile.getAbsolutePath();
        lantaZoTrackInfo.setVisibility(View.VISIBLE);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {
            mmr.setDataSource(filePath);

            byte[] imgByte = mmr.getEmbeddedPicture();
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
            mBackgroundAlbumArt.setBackgroundResource(android.R.color.transparent);
            mBackgroundAlbumArt.setImageBitmap(bitmap);

            String trackName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

            if (trackName == null) {
                trackName = FilenameUtils.getBaseName(filePath);
            }

            mBackgroundTitle.setText(trackName);
            mBackgroundTitle.setHorizontallyScrolling(true);
            mBackgroundTitle.setSelected(true);

        } catch (Exception e) {
            String trackName = FilenameUtils.getBaseName(filePath);
            mBackgroundTitle.setText(trackName);
            mBackgroundTitle.setHorizontallyScrolling(true);
            mBackgroundTitle.setSelected(true);

            Random random = new Random();
            TypedArray imgArray = getResources().obtainTypedArray(R.array.thumbnail_array); // load thumbnail from array

            // nextInt(length - 1) yields 0 to length - 2; with five thumbnails, for example, the
            // index is 0 to 3.
            int randomIndex = random.nextInt(imgArray.length() - 1); // get random index from array

            if (randomIndex >= imgArray.length() - 1 || randomIndex < 0) {
                randomIndex = 0; // in case random is out of range
            }

            mBackgroundAlbumArt.setImageResource(R.drawable.mediapicker);
            mBackgroundAlbumArt.setBackgroundResource(imgArray.getResourceId(randomIndex, 0));

            // TypedArray instances are pooled, so recycle returns this one once its resource id
            // has been read.
            imgArray.recycle();
        }

        // release is reached on both paths so the retriever's native resources are freed; its
        // checked IOException is ignored.
        try { mmr.release(); } catch (IOException ignored) { }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback of the recorded take is stopped whenever the screen leaves the foreground;
        // recording itself is not touched here.
        mLantazoViewModel.stopAudioPlayer();
    }

    /**
     * Shows the DeleteVocal dialog; it returns without action if the fragment is no longer
     * attached.
     */
    private void showRecordDeleteDialog() {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }

        DeleteVocal audioRecordDeleteDialog = DeleteVocal.newInstance();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        audioRecordDeleteDialog.show(fragmentManager, "Delete");
    }

    /**
     * Discards the whole session after confirmation, then closes the activity. The editor inputs,
     * the sing-along flag, the backing player, the recorder state, editor recovery and the
     * recording service are all reset before unbinding, so a later session starts clean. Cancel
     * closes only the dialog, and setCancelable(false) stops the back key or an outside tap from
     * dismissing it.
     */
    private void deleteCurrentRecordingSession() {
        View deleteMessageView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm_delete, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(deleteMessageView);
        builder.setCancelable(false)
                .setPositiveButton("Delete", (dialog, which) -> {
                    vo_Editor.resetInputOutput(); //reset vo_Editor for future project

                    LantaZoSettings.mLantaZoOn = false;

                    mLantazoViewModel.stopLantaZoPlayer(); //stop sing-along player

                    mLantazoViewModel.updateRecorderStateOnReset();

                    VoiceOverUtils.setEditorRecovery(getContext(), false);

                    mLantazoViewModel.resetRecordingService();

                    mLantazoViewModel.unBindRecordingService();

                    getActivity().finish();

                })
                .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());


        builder.create().show();
    }

    private Animation recIndicator = null;
    private LantazoViewModel mLantazoViewModel;
    /**
     * Negative elapsed time saved at pause: chronometer base minus the current elapsed realtime,
     * reused as an offset when the chronometer restarts.
     */
    private long timeWhenStopped = 0;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observers follow the view lifecycle. They are set here because mLantazoViewModel is
        // assigned in onCreateView, which runs first.
        mLantazoViewModel.mAudioRecorderError.observe(getViewLifecycleOwner(), errorCode -> handleAudioRecorderError(errorCode));

        // Every recorder status change, from starting to deletion, reaches the UI only through
        // this observer.
        mLantazoViewModel.mAudioRecorderStatus.observe(getViewLifecycleOwner(), this::updateAudioRecorderView);

        mLantazoViewModel.mAudioPlayerProgress.observe(getViewLifecycleOwner(), this::updateAudioPlayerProgress);

        // Player status arrives as an integer; only 1 and 4 change the view.
        mLantazoViewModel.mAudioPlayerStatus.observe(getViewLifecycleOwner(), progress -> updateAudioPlayerView((int) progress));

        // Fires once the user has picked a backing track; the track file is handed over for
        // decoding.
        mLantazoViewModel.mFileSelectionDone.observe(getViewLifecycleOwner(), this::updateViewOnKaraokeSelection);
    }

    /**
     * Reveals the track-loaded controls and body and starts decoding the chosen file for the
     * karaoke waveform.
     */
    private void updateViewOnKaraokeSelection(File outputPath){
        //update ui
        mLantaZoControlFlipper.setDisplayedChild(1);
        mLantaZoBodyFlipper.setDisplayedChild(1);
        mLantaZoFileViewFlipper.setVisibility(View.VISIBLE);

        //Start worker
        updateKaraokeWaveformView(outputPath);

    }

    /**
     * Queues a WAVDecoder job that reads the chosen file and writes karaoke.wav into the app
     * cache, then watches that job. The observer is tied to the view lifecycle, so it stops when
     * the view is destroyed. Output data reads 0 when the status key is absent, so only a job that
     * reports -1 loads the decoded file into the karaoke bar. It returns early without a file or
     * an attached activity.
     */
    private void updateKaraokeWaveformView(@Nullable final File path) {
        FragmentActivity activity = getActivity();
        if (path == null || activity == null)
            return;
        WorkManager mWorkManager = WorkManager.getInstance(activity);
        // An empty constraint set lets the job run as soon as WorkManager schedules it.
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putString("key_input_path", path.getAbsolutePath());

        final File outputFile = new File(activity.getCacheDir() + File.separator + "karaoke.wav");

        dataBuilder.putString("key_output_path", outputFile.getAbsolutePath());

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();

        mWorkManager.enqueue(request);

        mWorkManager.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), workInfo -> {
                    if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                        //Worker reported completion, show karaoke waveform
                        updateAudioWaveform(outputFile);
                    }
                }
        ); // Set a Observer on the return value of getWorkInfoById

    }

    /**
     * The karaoke bar's max is the file duration. updateKaraokeWaveform writes
     * getLantaZoPlayerProgress into the same bar, so both must use one unit.
     */
    private void updateAudioWaveform(@Nullable final File path) {
        // A failure to open the decoded file leaves the bar as it was; the error is only printed.
        if (mKaraokeWaveform == null || path == null) {
            return;
        }
        long duration = vo_utilities.getFileDuration(path);
        try {
            mKaraokeWaveform.setAudio(new FileInputStream(path));
            mKaraokeWaveform.setShowTimeLabels(false);
            mKaraokeWaveform.setAudioDuration(duration);
            mKaraokeWaveform.reset();
            // Duration is cast to int for the seek bar's maximum, so a value above
            // Integer.MAX_VALUE would wrap.
            mKaraokeWaveform.setMax((int) duration);
        } catch (@NonNull IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the playback bar and shows minutes and seconds of the position in milliseconds. For
     * 75,500 ms: toMinutes gives 1, toSeconds gives 75, minus 60 gives 15, shown as "1:15".
     */
    private void updateAudioPlayerProgress(int progress) {
        playbackWaveformSeekBar.setProgress(progress);
        String recordDuration = String.format(Locale.US, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(progress),
                TimeUnit.MILLISECONDS.toSeconds(progress) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))
        );
        recTimeElapsed.setText(recordDuration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the karaoke poll so the Handler no longer calls back into a destroyed fragment,
        // and unbinds the recording service.
        voHandler.removeCallbacks(updatePositionRunnable);
        mLantazoViewModel.unBindRecordingService();
    }

    /**
     * Only 1, which shows the elapsed time and the pause icon, and 4, which hides it and shows the
     * play icon, change the view; other statuses are ignored.
     */
    private void updateAudioPlayerView(int status) {
        switch (status) {
            case 1:
                updateAudioPlayerOnStart();
                break;
            case 4:
                updateAudioPlayerOnStop();
                break;
        }

    }

    private void updateAudioPlayerOnStart() {
        recTimeElapsed.setVisibility(View.VISIBLE);
        btnPlay.setBackgroundResource(R.drawable.ic_pause_circle_outline_black_28dp);
    }

    private void updateAudioPlayerOnStop() {
        recTimeElapsed.setVisibility(View.GONE);
        btnPlay.setBackgroundResource(R.drawable.ic_play_circle_outline_black_28dp);
    }

    /**
     * Maps recorder status to the view: 1 starts the waveform feed and chronometer and shows
     * recording, 2 shows the paused review, 3 stops the session and opens the editor, 4 restarts
     * the chronometer from the paused offset and turns the pause button back to its pause icon, 5
     * resets everything, and 6 opens the delete dialog. Other values are ignored.
     */
    private void updateAudioRecorderView(@NonNull Integer audioRecorderStatus) {
        switch (audioRecorderStatus) {
            case 1:
                setVisualizationDataListener();
                // Adding the saved offset makes the chronometer continue. If pause happened when
                // the base was 10,000 ms and elapsed realtime 25,000 ms, the offset is -15,000;
                // resuming at 40,000 ms sets base 25,000, so the display resumes at 0:15.
                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                mChronometer.start();
                recorderStartTime = SystemClock.elapsedRealtime();
                updateViewRecording();
                break;
            case 2:
                updateViewPause();
                break;
            case 3:
                updateViewLantaZoStop();
                break;
            case 4:
                mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
                mChronometer.start();
                flipImageButton(R.drawable.ic_record_pause_28dp);

                updateViewRecording();
                break;
            case 5:
                updateViewReset();
                break;
            case 6:
                showRecordDeleteDialog();
                break;
        }

    }

    private void setVisualizationDataListener() {
        // Each sample block the recorder delivers is drawn at once by the live waveform view.
        mLantazoViewModel.setAudioDataListener(mRealtimeWaveformView::setSamples);
    }

    /**
     * Held in a field so the same instance can be both posted and removed; removeCallbacks only
     * matches that instance.
     */
    private final Runnable updatePositionRunnable = this::updateKaraokeWaveform;

    /**
     * Shows the recording state with a layout transition, the blinking dot and the record-button
     * animation, hides the settings button so settings cannot change mid-session, and starts the
     * karaoke poll.
     */
    private void updateViewRecording() {

        TransitionManager.beginDelayedTransition(mainRecorderLayout);
        recInd.startAnimation(recIndicator);
        Animation startRecording = AnimationUtils.loadAnimation(getContext(), R.anim.recording);
        btnRecord.startAnimation(startRecording);
        mLantaZoBodyFlipper.setDisplayedChild(1);

        mAudioSettings.setVisibility(View.GONE);

        updateKaraokeWaveform();
    }

    /**
     * Builds the paused review. The pause button flips to a delete icon, which is why a tap on it
     * in state 2 opens the delete dialog. The elapsed time is saved as an offset before stopping
     * the chronometer, and the take so far is loaded into the playback bar with its length shown
     * as zero-padded minutes and seconds, such as "01:15" for 75,500 ms.
     */
    private void updateViewPause() {
        btnRecord.clearAnimation();
        recInd.clearAnimation();

        flipImageButton(R.drawable.ic_delete_black_28dp);
        mLantaZoBodyFlipper.setDisplayedChild(2);

        timeWhenStopped = mChronometer.getBase() - SystemClock.elapsedRealtime();
        mChronometer.stop();

        final long duration = vo_utilities.getFileDuration(AudioRecorderSettings.getInstance().mRecorderOutputFile);

        setAudioWaveform(AudioRecorderSettings.getInstance().mRecorderOutputFile, duration);
        String recordDuration = String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
        recTimeElapsed.setText(recordDuration);

    }

    private void updateViewLantaZoStop() {
        // Skips a repeat of the stop status, such as the last value LiveData hands a newly
        // attached observer, so the editor is not loaded twice.
        if ((LantazoUtils.getLantaZoSessionState() == 3))
            return;

        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
        btnRecord.clearAnimation();
        recInd.clearAnimation();

        // Ends the karaoke poll before leaving, since no further progress is shown for a stopped
        // session.
        voHandler.removeCallbacks(updatePositionRunnable);

        //mark session as stopped and move on to the editor
        LantazoUtils.setLantaZoSessionState(3);
        mListener.loadFragmentByTag("FRAGMENT_TAG_SA_EDITOR");

    }

    /**
     * Returns the screen to its pre-recording state. The chronometer and saved offset are zeroed,
     * animations cleared, the pause button restored, the countdown icon set back to 3 and hidden,
     * the poll stopped, the recording deleted, settings shown again, and the session state set to
     * 0, which lets the next record tap run the countdown.
     */
    private void updateViewReset() {
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;

        btnRecord.clearAnimation();
        recInd.clearAnimation();
        flipImageButton(R.drawable.ic_record_pause_28dp);
        mTimeToStart.setBackgroundResource(R.drawable.ic_timer_3_92dp);
        mLantaZoBodyFlipper.setDisplayedChild(1);
        voHandler.removeCallbacks(updatePositionRunnable);
        mTimeToStart.setVisibility(View.GONE);
        LantaZoSettings.mLantaZoOn = false;

        mLantazoViewModel.deleteAudioRecording();

        mAudioSettings.setVisibility(View.VISIBLE);
        LantazoUtils.setLantaZoSessionState(0);

    }

    /**
     * One listener serves all four recorder buttons, dispatching on view id; each tap starts a
     * layout transition first.
     */
    private View.OnClickListener recorderBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            TransitionManager.beginDelayedTransition(mainRecorderLayout);
            int id = view.getId();
            switch (id) {
                case R.id.record: {
                    // Without the basic permissions, a permission dialog is shown instead of
                    // recording.
                    if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC)) {
                        FragmentActivity activity = getActivity();
                        if (null == activity) {
                            return;
                        }
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        NotifyPermissionStatus.newInstance("VoiceOver need permission to record and file write to work properly. Allow VoiceOver permission", VoiceOverConstants.PERMISSIONS_BASIC).show(fragmentManager, "VoiceOver Permission");
                        return;
                    }

                    // count down only when starting a fresh session
                    if (mCountDownEnabled) {
                        if (LantazoUtils.getLantaZoSessionState() == 0) {
                            startCountDown();
                        } else {
                            mLantaZoFileViewFlipper.setDisplayedChild(1);
                            mLantazoViewModel.startAudioRecording();
                        }
                    } else {
                        mLantaZoFileViewFlipper.setDisplayedChild(1);
                        mLantazoViewModel.startAudioRecording();
                    }

                    break;
                }
                // While paused the button carries the delete icon, so it opens the delete dialog;
                // in any other state it pauses.
                case R.id.recordPause:
                    if (LantazoUtils.getLantaZoSessionState() == 2)
                        showRecordDeleteDialog();
                    else
                        mLantazoViewModel.pauseAudioRecording();
                    break;

                case R.id.recordPlay:
                    mLantazoViewModel.startAudioPlayer();
                    break;

                case R.id.recordStop:
                    // Stopping also unbinds the recording service; the editor is reached later
                    // through the status-3 observer.
                    mLantazoViewModel.stopAudioRecording();
                    mLantazoViewModel.unBindRecordingService();
                    break;
            }
        }
    };

    /**
     * Every listed code shows a notification, resets the recording service and resets the view;
     * only -4 binds the recording service again afterwards. Unknown codes are ignored.
     */
    private void handleAudioRecorderError(@NonNull Integer errorCode) {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        switch (errorCode) {
            case -1:
                Notification.newInstance("Audio recorder error.").show(activity.getSupportFragmentManager(), "Recorder Error");
                mLantazoViewModel.resetRecordingService();
                updateViewReset();
                break;
            case -3:
                Notification.newInstance("Audio recorder init failed.").show(activity.getSupportFragmentManager(), "Recorder not initialized");
                mLantazoViewModel.resetRecordingService();
                updateViewReset();
                break;
            case -4:
                Notification.newInstance("Please record minimum 2 secs audio.").show(activity.getSupportFragmentManager(), "Invalid File");
                mLantazoViewModel.resetRecordingService();
                updateViewReset();
                mLantazoViewModel.bindRecordingService();
                break;
            case -2:
                Notification.newInstance("It seem microphone is used by other app").show(activity.getSupportFragmentManager(), "Recorder busy");
                mLantazoViewModel.resetRecordingService();
                updateViewReset();
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With request code 1 and a positive result, the screen goes through the same steps as
        // updateViewReset, except that the chronometer is not stopped and the button animations
        // are not cleared, then the recording is deleted and the session returns to state 0.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            //reset ui

            mChronometer.setBase(SystemClock.elapsedRealtime());
            timeWhenStopped = 0;

            flipImageButton(R.drawable.ic_record_pause_28dp);
            mTimeToStart.setBackgroundResource(R.drawable.ic_timer_3_92dp);
            mLantaZoBodyFlipper.setDisplayedChild(1);
            voHandler.removeCallbacks(updatePositionRunnable);
            mTimeToStart.setVisibility(View.GONE);
            LantaZoSettings.mLantaZoOn = false;

            //delete current recording
            mLantazoViewModel.deleteAudioRecording();

            mAudioSettings.setVisibility(View.VISIBLE);
            LantazoUtils.setLantaZoSessionState(0);
        }
    }

    long recorderStartTime = 0;

    /**
     * Loads the given take into the playback bar with the duration as its maximum; a missing or
     * unreadable file is only printed.
     */
    private void setAudioWaveform(@Nullable final File path, long duration) {
        if (playbackWaveformSeekBar == null) {
            return;
        }

        try {
            playbackWaveformSeekBar.setAudio(new FileInputStream(path));
            playbackWaveformSeekBar.setAudioDuration(duration);
            playbackWaveformSeekBar.reset();
            playbackWaveformSeekBar.setMax((int) duration);
        } catch (@NonNull IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the pause button by shrinking its width to zero, swapping the icon while it is
     * invisible, then growing it back, so the icon change is hidden mid-flip.
     */
    private void flipImageButton(final int flipIcon) {

        final ObjectAnimator oa1 = ObjectAnimator.ofFloat(btnPause, "scaleX", 1f, 0f);
        final ObjectAnimator oa2 = ObjectAnimator.ofFloat(btnPause, "scaleX", 0f, 1f);
        oa1.setInterpolator(new DecelerateInterpolator());
        oa2.setInterpolator(new AccelerateDecelerateInterpolator());
        oa1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Change image
                btnPause.setImageResource(flipIcon);

                oa2.start();
            }
        });
        oa1.start();
    }

    /**
     * Moves the karaoke bar to the backing player's current position and reposts itself, so it
     * keeps running every UPDATE_FREQUENCY_MS until a removeCallbacks call on voHandler ends it.
     */
    private void updateKaraokeWaveform() {

        int progress = mLantazoViewModel.getLantaZoPlayerProgress();

        mKaraokeWaveform.setProgress(progress);

        voHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY_MS);
    }

    /**
     * 100 ms gives ten karaoke waveform updates per second.
     */
    private static final int UPDATE_FREQUENCY_MS = 100;
}
