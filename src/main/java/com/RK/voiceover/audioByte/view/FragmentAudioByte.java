package com.RK.voiceover.audioByte.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.audioByte.utils.AudioByteUtils;
import com.RK.voiceover.audioByte.viewmodels.AudioByteViewModel;
import com.RK.voiceover.dialog.CustomProgressDialog;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.dialog.NotifyPermissionStatus;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.worker.AACEncoder;
import com.RK.voiceover.worker.AudioByteProcessor;
import com.airbnb.lottie.LottieAnimationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class FragmentAudioByte extends Fragment {
    public static String TAG = "AudioByte";
    private FragmentInteractionInterface mListener;
    private ImageButton mAudioByteStart;
    private ImageButton mAudioByteStop;
    private Chronometer mChronometer;
    private ProgressBar mAudioByteRecordProgress;
    private LottieAnimationView mNextByte;
    private WaveformSeekBar mAudioByteWaveform;
    private ImageButton mAudioPlayerStart;
    private ViewFlipper mViewFlipper;
    /**
     * Drives the recording countdown chain; updateViewReset and updateViewRecorderStop remove the
     * runnable from it.
     */
    private final Handler voHandler = new Handler();
    /**
     * Drives the playback position updates posted by startAudioPlayer.
     */
    private final Handler mPlayerProgressHandler = new Handler();
    private AudioByteViewModel mAudioByteViewModel;
    private static final int UPDATE_FREQUENCY_MS = 100;
    /**
     * Offset added to the chronometer base when recording starts; it is only ever reset to 0, so
     * the base becomes the current time.
     */
    private long timeWhenStopped = 0;
    /**
     * Held as one instance so the same object can be both posted and removed from voHandler.
     */
    private final Runnable updatePositionRunnable = this::updateProgressBar;
    /**
     * Non-null only between startAudioPlayer and stopAudioPlayer, which releases it and sets it
     * back to null.
     */
    private MediaPlayer mAudioPlayer;
    /**
     * Filled by customSharing and handed to the adapter by reference, so the adapter's list and
     * this field are the same object.
     */
    private List<AppInfo> mCustomSharingApp=new ArrayList<>();

    /**
     * Unbinds the recording service whenever the fragment leaves the started state.
     */
    @Override
    public void onStop() {
        super.onStop();
        mAudioByteViewModel.unBindRecordingService();
    }

    /**
     * Wires all views, binds the recording service, builds the share row and applies the
     * "ScreenOn" preference (default false) as keep-screen-on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.audio_byte_recorder, container, false);
        mAudioByteStart = view.findViewById(R.id.audio_byte_record);
        mAudioByteStop = view.findViewById(R.id.audio_byte_stop);
        mAudioByteRecordProgress = view.findViewById(R.id.audio_byte_record_progress);
        mViewFlipper = view.findViewById(R.id.audio_byte_flipper);
        mAudioByteWaveform = view.findViewById(R.id.audio_byte_waveform);
        mAudioPlayerStart = view.findViewById(R.id.start_audio_player);
        mNextByte = view.findViewById(R.id.next_byte);
        // Home button: if a session is active (state 1) the service is reset, unbound and the
        // countdown UI cleared before the activity finishes.
        view.findViewById(R.id.home).setOnClickListener(view12 -> {
            if (AudioByteUtils.getAudioByteSessionState() == 1) {
                mAudioByteViewModel.resetRecordingService();
                mAudioByteViewModel.unBindRecordingService();
                updateViewReset();
            }
            getActivity().finish();
        });
        // Stops and releases current playback before requesting another byte, which replays its
        // animation.
        mNextByte.setOnClickListener(view1 -> {
            stopAudioPlayer();
            mNextByte.playAnimation();
            generateNextAudioByte();
        });

        mChronometer = view.findViewById(R.id.chronometer);
        mAudioByteStart.setOnClickListener(btnClickHandler);
        mAudioByteStop.setOnClickListener(btnClickHandler);
        // Scoped to the activity, so this fragment and anything else using the activity share one
        // view model.
        mAudioByteViewModel = ViewModelProviders.of(getActivity()).get(AudioByteViewModel.class);
        mAudioByteViewModel.bindRecordingService();
        boolean show = mAudioByteViewModel.getSharedPreferences().getBoolean("ScreenOn", false);
        view.setKeepScreenOn(show);
        // Must run before the adapter is built so the list already holds the share targets it
        // displays.
        customSharing();
        RecyclerView rvShowroomShare = view.findViewById(R.id.rvAudioByteShare);
        rvShowroomShare.setHasFixedSize(true);

        RecyclerView.Adapter adapter = new ShowroomSharingAppAdapter(mCustomSharingApp);
        rvShowroomShare.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvShowroomShare.setLayoutManager(layoutManager);
        mAudioByteWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek the player; setProgress calls from updateSeekBarTime arrive
                // with b false and are ignored here.
                if (b)
                    seekAudioPlayer(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        view.findViewById(R.id.start_audio_player).setOnClickListener(btnClickHandler);
        return view;
    }


    /**
     * Picks a random id from 0 to 14, passes it to AudioByteProcessor as "key_audio_byte_id", and
     * waits on the job's LiveData. The observer is bound to the view lifecycle, so it is dropped
     * when the view is destroyed.
     */
    private void generateNextAudioByte() {
        FragmentActivity ctx = getActivity();
        if (ctx == null)
            return;
        int ABYTE_COUNT = 15;
        Random r = new Random();
        int startAByte = r.nextInt(ABYTE_COUNT);
        // nextInt(15) yields 0 to 14; anything outside that range would fall back to 0.
        startAByte = startAByte >= ABYTE_COUNT || startAByte < 0 ? 0 : startAByte;

        WorkManager mWorkManager;
        OneTimeWorkRequest byteModifier;
        mWorkManager = WorkManager.getInstance(ctx);
        // An empty Constraints object lets the work run with no device conditions.
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder inputData = new Data.Builder();
        inputData.putInt("key_audio_byte_id", startAByte);
        byteModifier = new OneTimeWorkRequest.Builder(AudioByteProcessor.class).
                setInputData(inputData.build()).
                setConstraints(constraints).build();
        mWorkManager.enqueue(byteModifier);
        // getInt returns the default 0 while "key_worker_status" is absent, so only an output of
        // -1 loads the waveform and starts playback.
        mWorkManager.getWorkInfoByIdLiveData(byteModifier.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null)
                if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                    updateAudioWaveform();
                    startAudioPlayer();
                }
        });
    }

    /**
     * Acts as a play/stop toggle: a call while playing just stops. Otherwise it creates a player
     * for cache/audioByte.wav, prepares it synchronously, starts it and shows the stop icon.
     */
    private void startAudioPlayer() {
        if (getActivity() == null)
            return;
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            stopAudioPlayer();
            return;
        }
        File file = new File(getActivity().getCacheDir(), "audioByte.wav");
        mAudioPlayer = new MediaPlayer();
        try {
            FileInputStream mFileInputStream = new FileInputStream(file);
            mAudioPlayer.setDataSource(mFileInputStream.getFD());
            mAudioPlayer.prepare();
            mAudioPlayer.start();
            mAudioPlayerStart.setBackgroundResource(R.drawable.ic_stop_gray_36dp);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        // On natural end the player is released and the play icon restored.
        mAudioPlayer.setOnCompletionListener(mediaPlayer -> {
            stopAudioPlayer();
            mAudioPlayerStart.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
        });
        // Removing first keeps a single update chain even if playback is restarted quickly.
        mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
        mPlayerProgressHandler.postDelayed(updateSeekBarTime, 0);
    }

    /**
     * Loads cache/audioByte.wav into the waveform, hides time labels, clears progress and sets the
     * bar's max from the file's duration, so playback positions and drag seeks use the same bar.
     */
    private void updateAudioWaveform() {
        if (getActivity() == null)
            return;
        File file = new File(getActivity().getCacheDir(), "audioByte.wav");
        if (mAudioByteWaveform == null)
            return;
        long tDuration = vo_utilities.getFileDuration(file);
        try {
            mAudioByteWaveform.setAudio(new FileInputStream(file));
            mAudioByteWaveform.setShowTimeLabels(false);
            mAudioByteWaveform.setAudioDuration(tDuration);
            mAudioByteWaveform.reset();
            mAudioByteWaveform.setMax((int) tDuration);
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "File input error" + e);
            e.printStackTrace();
        }
    }

    /**
     * No-op when nothing is playing; otherwise restores the play icon, stops and releases the
     * player, and rewinds the waveform to 0.
     */
    private void stopAudioPlayer() {
        if (mAudioPlayer == null)
            return;
        mAudioPlayerStart.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
        mAudioPlayer.stop();
        mAudioPlayer.release();
        mAudioPlayer = null;
        if (mAudioByteWaveform != null)
            mAudioByteWaveform.setProgress(0);
    }

    /**
     * Seeks are ignored when no player exists, such as dragging before playback starts.
     */
    private void seekAudioPlayer(int seek) {
        if (mAudioPlayer == null)
            return;
        mAudioPlayer.seekTo(seek);
    }

    /**
     * Subscribes to recorder errors and status; relies on mAudioByteViewModel having been set in
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAudioByteViewModel.mAudioRecorderError.observe(getViewLifecycleOwner(), error -> handleAudioRecorderError(error));
        mAudioByteViewModel.mAudioRecorderStatus.observe(getViewLifecycleOwner(), recorder -> updateAudioRecorderView(recorder));
    }

    /**
     * Copies the player position to the waveform every 10 ms while playing, and stops reposting
     * once the player is null or not playing.
     */
    private final Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                int currentPosition = mAudioPlayer.getCurrentPosition();
                mAudioByteWaveform.setProgress(currentPosition);
                mPlayerProgressHandler.postDelayed(this, 10);
            } else {
                mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
            }
        }
    };
    private void customSharing() {
        Context context = getActivity();
        if (context == null)
            return;
        PackageManager pManager = context.getPackageManager();
        String text = "test";
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("audio/*");
        List resInfo = context.getPackageManager().queryIntentActivities(sharingIntent, 0);

        for (int i = 0; i < resInfo.size(); i++) {
            ApplicationInfo applicationInfo =
                    ((ResolveInfo) resInfo.get(i)).activityInfo.
                            applicationInfo;

            String packageName = applicationInfo.packageName;
            String title = applicationInfo.loadLabel(pManager).toString();
            Drawable appIcon = applicationInfo.loadIcon(pManager);
            mCustomSharingApp.add(new AppInfo(packageName, title, appIcon));

        }
        // "share.more" is a marker package that encodeFile routes to the general chooser instead
        // of a specific app.
        mCustomSharingApp.add( new AppInfo("share.more","More",
                getResources().getDrawable(R.drawable.ic_more_horiz_36dp)));
    }

    /**
     * One listener serves the record, stop and play buttons, dispatching on view id.
     */
    private View.OnClickListener btnClickHandler = view -> {
        switch (view.getId()) {
            case R.id.audio_byte_record:
                FragmentActivity ctx= getActivity();
                if (ctx == null)
                    return;
                // Playback is stopped before recording so the player and recorder are not active
                // together.
                stopAudioPlayer();
                VoiceOverUtils voiceOverUtils = VoiceOverUtils.getInstance();
                // Without the basic permissions a dialog explains the need and recording is not
                // started.
                if (!voiceOverUtils.hasBasicPermissions(ctx, VoiceOverConstants.PERMISSIONS_BASIC)) {
                    FragmentManager mGalleryFragmentManager = ctx.getSupportFragmentManager();
                    NotifyPermissionStatus notifyPermissionStatus = NotifyPermissionStatus.newInstance("VoiceOver need permission to record and file write to work properly. Allow VoiceOver permission", VoiceOverConstants.PERMISSIONS_BASIC);
                    notifyPermissionStatus.show(mGalleryFragmentManager, "VoiceOver Permission");
                } else
                    mAudioByteViewModel.startAudioRecording();
                break;
            case R.id.audio_byte_stop:
                mAudioByteViewModel.stopAudioRecording();
                break;
            case R.id.start_audio_player:
                startAudioPlayer();
                break;
        }
    };

    // counts down the remaining recording seconds, stops at zero; repeats every 100 ms
    private void updateProgressBar() {
        // Example: 12.4 s after the base, toSeconds gives 12, so 30 - 12 = 18 seconds remain. At
        // 30 s or more stopAudioRecording is called on every tick until the stop status removes
        // the runnable.
        long elapsedMillis = SystemClock.elapsedRealtime() - mChronometer.getBase();
        int recordedSec = 30 - (int) TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
        if (recordedSec <= 0)
            mAudioByteViewModel.stopAudioRecording();
        // The bar only moves while a session is active (state 1).
        if (AudioByteUtils.getAudioByteSessionState() == 1)
            mAudioByteRecordProgress.setProgress(recordedSec);
        voHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY_MS);
    }

    /**
     * Status 1 starts the recording UI, 3 handles a completed stop, 5 resets; any other value is
     * ignored.
     */
    private void updateAudioRecorderView(Integer recorderStatus) {
        switch (recorderStatus) {
            case 1:
                updateViewStartRecording();
                break;
            case 3:
                updateViewRecorderStop();
                break;
            case 5:
                updateViewReset();
                break;
            default:
                break;
        }
    }

    private void updateViewStartRecording() {
        // With timeWhenStopped at 0 the base is now, so updateProgressBar measures elapsed time
        // from this moment.
        mChronometer.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
        mChronometer.start();
        SystemClock.elapsedRealtime();
        mAudioByteStart.setVisibility(View.GONE);
        mAudioByteStop.setVisibility(View.VISIBLE);
        // Starts the tick chain directly; updateProgressBar then reposts itself every 100 ms.
        updateProgressBar();
    }

    /**
     * Refills the countdown to 30, stops the tick chain and chronometer; button visibility is left
     * unchanged.
     */
    private void updateViewReset() {
        mAudioByteRecordProgress.setProgress(30);
        voHandler.removeCallbacks(updatePositionRunnable);
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
    }

    /**
     * Clears the countdown, restores the record button, flips to the second page and immediately
     * requests a new byte to play.
     */
    private void updateViewRecorderStop() {
        mChronometer.stop();
        mChronometer.setBase(SystemClock.elapsedRealtime());
        timeWhenStopped = 0;
        voHandler.removeCallbacks(updatePositionRunnable);
        mAudioByteStart.setVisibility(View.VISIBLE);
        mAudioByteStop.setVisibility(View.GONE);
        mAudioByteRecordProgress.setProgress(30);
        mViewFlipper.setDisplayedChild(1);
        generateNextAudioByte();
    }

    /**
     * The host activity must implement FragmentInteractionInterface or attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface)
            mListener = (FragmentInteractionInterface) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        super.onAttach(context);
    }

    /**
     * Drops the host reference and unbinds the recording service.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mAudioByteViewModel.unBindRecordingService();
    }

    /**
     * Each known code shows a message and resets the service; -4 (clip too short) also rebinds so
     * recording can be retried. Unknown codes do nothing.
     */
    private void handleAudioRecorderError(Integer recorderError) {
        if (getActivity() == null)
            return;
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        switch (recorderError) {
            case -1:
                Notification noImageNotification = Notification.newInstance("Audio recorder error.");
                noImageNotification.show(supportFragmentManager, "Recorder Error");
                mAudioByteViewModel.resetRecordingService();
                break;
            case -4:
                Notification errorInvalidFile = Notification.newInstance("Please record minimum 2 secs audio.");
                errorInvalidFile.show(supportFragmentManager, "Invalid File");
                mAudioByteViewModel.resetRecordingService();
                mAudioByteViewModel.bindRecordingService();
                break;
            case -3:
                Notification resetAudioRecorder = Notification.newInstance("Audio recorder init failed.");
                resetAudioRecorder.show(supportFragmentManager, "Recorder not initialized");
                mAudioByteViewModel.resetRecordingService();
                break;
            case -2:
                Notification recorderBusy = Notification.newInstance("It seem microphone is used by other app");
                recorderBusy.show(supportFragmentManager, "Recorder busy");
                mAudioByteViewModel.resetRecordingService();
                break;

        }
    }
    /**
     * One share target: the package to send to, its label and icon.
     */
    static class AppInfo {
        String packageName;
        String appName;
        Drawable appIcon;
        AppInfo(String packageName, String appName,Drawable appIcon) {
            this.packageName = packageName;
            this.appName = appName;
            this.appIcon = appIcon;
        }
    }
    /**
     * Shows the share targets horizontally; a tap on a row tracks the selection, while a tap on
     * the icon starts encoding and sharing.
     */
    public class ShowroomSharingAppAdapter extends RecyclerView.Adapter<ShowroomSharingAppAdapter.SharingViewHolder> implements View.OnClickListener {
        private List<AppInfo> mAppList;
        /**
         * Starts with no row selected.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        ShowroomSharingAppAdapter(List<AppInfo> appList) {
            this.mAppList = appList;
        }

        @Override
        @NonNull
        public ShowroomSharingAppAdapter.SharingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_showroom_share, parent, false);
            SharingViewHolder svh = new SharingViewHolder(view);
            view.setOnClickListener(ShowroomSharingAppAdapter.this);
            view.setTag(svh);
            return svh;
        }

        @Override
        public void onBindViewHolder(@NonNull ShowroomSharingAppAdapter.SharingViewHolder holder, int position) {

            // Reads the outer list, which is the same object as mAppList.
            AppInfo appInfo = mCustomSharingApp.get(position);
            holder.mAppName.setText(appInfo.appName);
            holder.mAppIcon.setImageDrawable(appInfo.appIcon);
            // The icon has its own listener, so an icon tap goes to encodeFile for that package
            // rather than to the row's selection handler.
            holder.mAppIcon.setOnClickListener(vi->encodeFile(appInfo.packageName));

        }

        @Override
        public int getItemCount() {
            return mAppList.size();
        }

        @Override
        public void onClick(View v) {
            SharingViewHolder holder = (SharingViewHolder) v.getTag();
            // Updating old as well as new positions
            notifyItemChanged(selectedPos);
            // The adapter position of the tapped row becomes the new selection.
            selectedPos = holder.getAdapterPosition();
            notifyItemChanged(selectedPos);
        }

        class SharingViewHolder extends RecyclerView.ViewHolder {
            TextView mAppName;
            ImageView mAppIcon;

            SharingViewHolder(View itemView) {
                super(itemView);
                mAppName = itemView.findViewById(R.id.app_name);
                mAppIcon = itemView.findViewById(R.id.app_icon);
            }
        }
    }

    /**
     * If the package has a launch intent, sends the encoded file to that app through a chooser;
     * otherwise opens the store details page for the package. Returns early when no encoded file
     * has been stored yet.
     */
    private void shareAudioByte(Context context, String packageName) {

        if (context == null) {
            return;
        }

        File file = EditorSettings.getInstance().mAudioByteShareFile;
        if (file == null) {
            return;
        }
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        Uri fileUri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", EditorSettings.getInstance().mAudioByteShareFile);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        Intent sendIntent;
        if (launchIntent != null) {
            sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sendIntent.setPackage(packageName);
            sendIntent.setType("audio/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(sendIntent, "share:"));
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(sendIntent);
        }
    }

    /**
     * Sends the encoded file through the system chooser with no package restriction; does nothing
     * if no file is stored.
     */
    private void shareWithMoreOption() {

        File file = EditorSettings.getInstance().mAudioByteShareFile;
        if (file == null) {
            return;
        }
        Uri fileUri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", EditorSettings.getInstance().mAudioByteShareFile);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("audio/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }
    /**
     * Stops playback, shows a progress dialog and enqueues AACEncoder to turn cache/audioByte.wav
     * into audiobyte.m4a in the external cache. When the job reports -1 the dialog is dismissed,
     * the m4a is stored in EditorSettings, and the share goes to the chooser for "share.more" or
     * to the chosen package otherwise.
     */
    private  void encodeFile(String packageName){
        if (getContext()==null||getActivity()==null)
            return;
        stopAudioPlayer();
        CustomProgressDialog customProgressDialog = CustomProgressDialog.newInstance();
        customProgressDialog.show(getActivity().getSupportFragmentManager(), "CustomProgrssDialog");
        WorkManager mWorkManager;
        OneTimeWorkRequest byteModifier;
        mWorkManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder inputData = new Data.Builder();
        File audioByte = new File(getContext().getCacheDir(), "audioByte.wav");
        File encodedByte = new File(getContext().getExternalCacheDir(), "audiobyte.m4a");
        inputData.putString("key_input_path", audioByte.getAbsolutePath());
        inputData.putString("key_output_path", encodedByte.getAbsolutePath());
        byteModifier = new OneTimeWorkRequest.Builder(AACEncoder.class)
                .setInputData(inputData.build())
                .setConstraints(constraints)
                .build();
        mWorkManager.enqueue(byteModifier);
        mWorkManager.getWorkInfoByIdLiveData(byteModifier.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null)
                if (workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
                    // dismissAllowingStateLoss lets the dialog close even if the activity state
                    // has already been saved.
                    customProgressDialog.dismissAllowingStateLoss();
                    // Must be stored before sharing, because both share methods read the file from
                    // EditorSettings and return early on null.
                    EditorSettings.getInstance().mAudioByteShareFile = encodedByte;
                    if("share.more".equals(packageName)){
                        shareWithMoreOption();
                    }
                    else
                        shareAudioByte(getContext(),packageName);
                }
        });
    }
}
