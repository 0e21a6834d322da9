/*
 * Drives a recording screen: view model LiveData delivers recorder status codes that start, finish
 * or reset a 30-second countdown, and a finished recording launches an AudioByteProcessor
 * WorkManager job whose completion loads the cached audioByte.wav into a waveform and plays it.
 * Playback uses one MediaPlayer at a time, with a handler loop moving the waveform progress and
 * user drags seeking the player. Share targets come from apps that accept audio sends. Tapping one
 * encodes the same cache file with AACEncoder, stores the result in AudioSession and sends it to
 * that app or to a generic chooser.
 */
package app.ui.recorder;

import app.dialog.InfoDialog;
import app.dialog.MessageDialog;

import androidx.core.content.FileProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import com.RK.voiceover.R;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.worker.AACEncoder;
import com.RK.voiceover.worker.AudioByteProcessor;
import com.airbnb.lottie.LottieAnimationView;

import app.voiceover.AudioSession;
import app.callbacks.RecorderListener;
import app.recorder2.RecorderViewModel;
import app.state2.SharedValue;
import app.format.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AudioRecorderFragment extends Fragment {
    
    
    public static String logTag = "AudioByte";
    
    /**
     * Runs timerTick on the looper of the thread that builds the fragment; the tick reposts itself
     * every 100 ms until showRecordingFinished or resetTimer removes it.
     */
    private final Handler timerHandler = new Handler();
    
    private ViewFlipper viewFlipper;
    private ImageButton recordButton,stopButton,playButton;
    private ProgressBar progressBar;
    private Chronometer timer;
    private LottieAnimationView animation;
    private WaveformSeekBar waveform;
    
    /**
     * Activity-scoped view model, so it is shared with the host activity and with anything else
     * asking the same activity's provider.
     */
    private RecorderViewModel viewModel;
    private RecorderListener listener;
    // play timer
    private final Handler playbackHandler = new Handler();
    /**
     * Non-null only after togglePlayback creates it, and until stopPlayback or a failed prepare
     * clears it; each start of playback builds a fresh one.
     */
    private MediaPlayer player;
    /**
     * Added to the chronometer base in startTimer; the shown code only ever sets it to 0, so each
     * start counts from zero.
     */
    private long pausedElapsed = 0;
    
    /**
     * ShareItem entries for the share menu; the adapter receives this same list instance, and
     * bindItem reads it directly.
     */
    private List shareItems = new ArrayList();

    /**
     * Wires the two LiveData streams: recordingState values go to showRecorderError and statusText
     * values go to onRecorderState, both tied to the view lifecycle so they stop when the view is
     * destroyed.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        viewModel.recordingState.observe(getViewLifecycleOwner(), recorderState -> {
            showRecorderError(recorderState);
        });
        
        viewModel.statusText.observe(getViewLifecycleOwner(), recorderState -> {
            onRecorderState(recorderState);
        });

    }

    /**
     * The host activity has to implement RecorderListener; any other context fails attachment with
     * a RuntimeException.
     */
    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        super.onAttach(context);
    }
    
    /**
     * Inflates the layout, binds controls, fetches the view model and binds its recording service,
     * then builds the share menu and the waveform seek handling.
     */
    @Override
    public View onCreateView (LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.recorder_fragment,container,false);
        // get views
        recordButton = rootView.findViewById(R.id.record_button);
        stopButton = rootView.findViewById(R.id.stop_button);
        progressBar = rootView.findViewById(R.id.progress_bar);
        viewFlipper = rootView.findViewById(R.id.status_flipper);
        waveform = rootView.findViewById(R.id.waveform);
        playButton = rootView.findViewById(R.id.playback);
        animation = rootView.findViewById(R.id.animation);
        
        rootView.findViewById(R.id.close_recorder).setOnClickListener(this::onCloseClick);
        animation.setOnClickListener(this::onRestartClick);
        timer = rootView.findViewById(R.id.timer);
        // bind click listeners
        recordButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);

        // Must be assigned before the onActivityCreated observers and the click handlers use it.
        viewModel = ViewModelProviders.of(getActivity()).get(RecorderViewModel.class);
        viewModel.bindRecordingService();
        // The ScreenOn preference keeps the display awake while this view is shown; it is off when
        // unset.
        boolean screenOn = viewModel.getPreferences().getBoolean("ScreenOn",false);
        rootView.setKeepScreenOn(screenOn);

        // Fills shareItems before the adapter is created with that list, so the first layout
        // already has every target.
        buildShareList();
        RecyclerView shareMenu = rootView.findViewById(R.id.share_menu);
        shareMenu.setHasFixedSize(true);

        ShareAdapter shareAdapter = new ShareAdapter(shareItems);
        shareMenu.setAdapter(shareAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // 0 is LinearLayoutManager.HORIZONTAL, so share targets scroll sideways.
        layoutManager.setOrientation(0);
        shareMenu.setLayoutManager(layoutManager);

        waveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged (SeekBar seekBar,int progress,boolean fromUser) {
                // Only user-driven changes seek the player, so programmatic progress updates from
                // progressUpdater do not move playback.
                if (fromUser) seekPlayer(progress);
            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar) {
            }
        });
        // play button click listener
        rootView.findViewById(R.id.playback).setOnClickListener(clickListener);
        
        return rootView;
    }
    
    /**
     * Drops the listener and unbinds the recording service; onStop also unbinds, so this call can
     * follow an earlier unbind.
     */
    @Override
    public void onDetach () {
        super.onDetach();

        listener = null;
        viewModel.unbindRecordingService();
    }

    /**
     * Unbinds whenever the fragment stops; the shown code binds only in onCreateView and in the
     * too-short error path.
     */
    @Override
    public void onStop () {
        super.onStop();

        viewModel.unbindRecordingService();
    }
    
    private void buildShareList(){
        Context ctx = getActivity();
        if(ctx == null)
            return;
            
        PackageManager pm = ctx.getPackageManager();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,"test");
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("audio/*");

        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(sendIntent,0);
        ApplicationInfo info;
        for (int i = 0;i < list.size();i++) {
            info = list.get(i).activityInfo.applicationInfo;
            shareItems.add(new ShareItem(
                    info.packageName,
                    info.loadLabel(pm).toString(),
                    info.loadIcon(pm))
            );
        }
        shareItems.add(new ShareItem("share.more","More",getResources().getDrawable(R.drawable.ic_dots)));
    }
    
    
    /**
     * Stops playback, shows a progress dialog, then queues a one-time AACEncoder job reading
     * audioByte.wav from the cache dir and writing audiobyte.m4a to the external cache dir.
     * onShareWorkDone receives each WorkInfo update for that job while the view lifecycle is
     * active. Does nothing without a context or activity.
     */
    private void shareAudio (String packageName) {
        if(getContext() == null ||
                    getActivity() == null){
            return;
        }
        
        // The player is released and the waveform rewound before the encoder reads the same cache
        // file.
        stopPlayback();

        MessageDialog progressDialog = MessageDialog.newInstance();
        progressDialog.show(getActivity().getSupportFragmentManager(),"CustomProgrssDialog");
        
        WorkManager workScheduler = WorkManager.getInstance(getContext());

        // No constraints are set, so the job can run as soon as WorkManager schedules it.
        Constraints constraints = new Constraints.Builder()
                    .build();

        Data.Builder dataBuilder = new Data.Builder();
        File inputFile = new File(getContext().getCacheDir(),"audioByte.wav");
        File outputFile = new File(getContext().getExternalCacheDir(),"audiobyte.m4a");
        dataBuilder.putString("key_in put_path",inputFile.getAbsolutePath());
        dataBuilder.putString("key_output_path",outputFile.getAbsolutePath());

        final WorkRequest request = new OneTimeWorkRequest.Builder(AACEncoder.class)
                    .setInputData(dataBuilder.build())
                    .setConstraints(constraints)
                    .build();
        workScheduler.enqueue(request);
        // The dialog, output file and chosen package are captured here and handed to
        // onShareWorkDone on every update.
        workScheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(),workResult -> this.onShareWorkDone(progressDialog,outputFile,packageName,workResult));
    }
    
    /**
     * Queues an AudioByteProcessor job with a random id; onProcessDone then loads the waveform and
     * starts playback when the job reports done.
     */
    private void runAudioProcessor () {
        androidx.fragment.app.FragmentActivity ctx = getActivity();
        if(ctx == null) return;
        
        // nextInt(15) yields 0 to 14, so the range check below leaves the value unchanged; for
        // example a draw of 7 is sent as key_audio_byte_id 7.
        int audioSeekId = new Random().nextInt(15);
        audioSeekId = (audioSeekId >= 15 || audioSeekId < 0) ? 0 : audioSeekId;


        WorkManager workScheduler = WorkManager.getInstance(ctx);

        Constraints constraints = new Constraints.Builder()
                    .build();

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("key_audio_byte_id",audioSeekId);

        final WorkRequest request = new OneTimeWorkRequest.Builder(AudioByteProcessor.class)
                    .setInputData(dataBuilder.build())
                    .setConstraints(constraints)
                    .build();
        workScheduler.enqueue(request);
        workScheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(),workResult -> this.onProcessDone(workResult));
    }

    /**
     * Maps negative recordingState codes to an info dialog and a view model reset; any other code
     * is ignored, and a null value would throw when unboxed for the switch. Nothing happens when
     * the fragment is detached.
     */
    private void showRecorderError (Integer recordingState) {
        if(getActivity() == null) return;

        switch (recordingState) {
            // Only this case rebinds the recording service after resetting.
            case -4:
                // recording too short
                InfoDialog.newInstance("Please record minimum 2 secs audio.").show(getActivity().getSupportFragmentManager(),"Invalid File");
                viewModel.resetState();
                viewModel.bindRecordingService();
                break;
            case -3:
                // recorder could not be initialized
                InfoDialog.newInstance("Audio recorder init failed.").show(getActivity().getSupportFragmentManager(),"Recorder not initialized");
                viewModel.resetState();
                break;
            case -2:
                // microphone busy
                InfoDialog.newInstance("It seem microphone is used by other app").show(getActivity().getSupportFragmentManager(),"Recorder busy");
                viewModel.resetState();
                break;
            case -1:
                // generic recorder error
                InfoDialog.newInstance("Audio recorder error.").show(getActivity().getSupportFragmentManager(),"Recorder Error");
                viewModel.resetState();
                break;
        }
    }

    /**
     * Acts only once the job's output data carries key_worker_status -1; updates without that key
     * read as 0 and return early, leaving the dialog open. On -1 it dismisses the dialog,
     * publishes the encoded file through AudioSession.exportFile and sends it.
     */
    private void onShareWorkDone (MessageDialog messageDialog, File outputFile, String sharePackage, WorkInfo workResult) {
        if (workResult == null ||
                    workResult.getOutputData().getInt("key_worker_status", 0) != -1) {
            return;
        }
        // dismissAllowingStateLoss avoids an exception if the update arrives after the activity
        // state has been saved.
        messageDialog.dismissAllowingStateLoss();
        AudioSession.getInstance().exportFile = outputFile;

        // The share.more entry added by buildShareList opens the system chooser; any other package
        // is targeted directly.
        if("share.more".equals(sharePackage)){
            shareGeneric();
        } else {
            shareToApp(getContext(), sharePackage);
        }
    }
    

    /**
     * Ignores every update until key_worker_status is -1, then shows the waveform and starts
     * playback.
     */
    private void onProcessDone (WorkInfo workResult) {
        if (workResult == null ||
                    workResult.getOutputData().getInt("key_worker_status", 0) != -1) {
            return;
        }

        // The waveform gets its audio and max before progressUpdater starts pushing player
        // positions into it.
        loadWaveform();
        togglePlayback();
    }
    
    
    /**
     * Single handler for the record, stop and playback buttons, chosen by view id. Record releases
     * any playback before asking the view model to start the recording service; stop forwards to
     * onRecordingStopped; playback toggles between play and stop.
     */
    private void onControlClick (View control) {
        switch (control.getId()) {
            case R.id.record_button:
                if(getActivity() == null) return;

                stopPlayback();
                viewModel.startRecordingService();

                break;
            case R.id.stop_button:
                viewModel.onRecordingStopped();
                break;
            case R.id.playback:
                togglePlayback();

                break;
        }
    }
    
    /**
     * When SharedValue reports 1 it resets the view model state, unbinds the service and clears
     * the countdown; in every case the host activity is then finished.
     */
    private void onCloseClick (View close) {
        if (SharedValue.getValue() == 1) {
            viewModel.resetState();
            viewModel.unbindRecordingService();
            resetTimer();
        }

        getActivity().finish();
    }
    
    /**
     * Tapping the animation stops playback, replays the animation and runs the processor again
     * with a new random id.
     */
    private void onRestartClick (View restart) {
        stopPlayback();
        animation.playAnimation();
        runAudioProcessor();
    }
    
    /**
     * Called by MediaPlayer at end of file; releases the player and rewinds the waveform, leaving
     * the play icon showing.
     */
    private void onPlaybackComplete (MediaPlayer mp) {
        stopPlayback();
        playButton.setBackgroundResource(R.drawable.ic_play);
    }
    
    /**
     * progress is on the waveform's scale and is passed to MediaPlayer.seekTo as milliseconds;
     * ignored when no player exists.
     */
    private void seekPlayer (int progress) {
        if(player == null) return;

        player.seekTo(progress);

    }

    /**
     * Sends the exported file to one package, returning early without a context or export file.
     * The file is exposed through the app's FileProvider authority with read permission granted.
     * If the package has no launch intent, its market details page opens instead of a share.
     */
    private void shareToApp(Context ctx, String packageName){
        if(ctx == null) return;
        if(AudioSession.getInstance().exportFile == null) return;
        
        Uri fileUri = FileProvider.getUriForFile(ctx, "com.RK.voiceover.provider", AudioSession.getInstance().exportFile);
        PackageManager pm = ctx.getPackageManager();
        Intent intentCheck = pm.getLaunchIntentForPackage(packageName);
        if (intentCheck != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setPackage(packageName);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The chooser wraps an intent already limited to one package.
            startActivity(Intent.createChooser(shareIntent,"share:"));
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            i.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(i);
        }
    }
    
    /**
     * Opens the system chooser for the exported file with no target package; requireContext throws
     * if the fragment is detached, and nothing happens when no file has been exported.
     */
    private void shareGeneric(){
        if(AudioSession.getInstance().exportFile == null) return;
        
        Uri audioUri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", AudioSession.getInstance().exportFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
    
    /**
     * Stops if a player is playing. Otherwise builds a new player on the cached audioByte.wav,
     * prepares it synchronously, starts it and switches the button to the pause icon. A failed
     * open or prepare releases that player and returns with player null, so no completion listener
     * or progress loop is set up.
     */
    private void togglePlayback () {
        if(getActivity() == null) return;

        if (player != null && player.isPlaying()) {
            stopPlayback();
            return;
        }
        
        File file = new File(getActivity().getCacheDir(),"audioByte.wav");

        player = new MediaPlayer();
        try {
            FileInputStream inputStream = new FileInputStream(file);
            player.setDataSource(inputStream.getFD());
            player.prepare();
            player.start();
            playButton.setBackgroundResource(R.drawable.ic_pause);
        } catch (IOException e) {
            Log.e(logTag,"prepare() failed");
            player.release();
            player = null;
            return;
        }

        // This is set only once preparing succeeded.
        player.setOnCompletionListener(this::onPlaybackComplete);
        
        // restart the waveform progress updates
        playbackHandler.removeCallbacks(progressUpdater);
        // Removing first keeps a single update loop; the zero delay runs its first pass on the
        // next handler turn.
        playbackHandler.postDelayed(progressUpdater,0);
    }
    
    /**
     * Resets the icon, stops and releases the player and rewinds the waveform; progressUpdater
     * then ends itself on its next pass because player is null. Does nothing when no player
     * exists.
     */
    private void stopPlayback () {
        if(player == null) return;
        
        playButton.setBackgroundResource(R.drawable.ic_play);
        player.stop();
        player.release();
        player = null;
        
        if(waveform != null)
            waveform.setProgress(0);
    }
    
    /**
     * Status codes from statusText: 1 starts the countdown, 3 ends it and processes the recording,
     * 5 clears it; other values do nothing, and null would throw on unboxing.
     */
    private void onRecorderState (Integer recordingState) {

        switch (recordingState) {
            case 1:
                startTimer();
                break;
            case 3:
                showRecordingFinished();
                break;
            case 5:
                resetTimer();
                break;
        }
    }
    
    
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the runnable that updateTimer
     * reposts.
     */
    private final Runnable timerTick = () -> updateTimer();
    
    
    /**
     * Feeds the cached audioByte.wav to the waveform, hides its time labels and sets both its
     * duration and max from AppUtils.getMediaDuration. IO errors and null pointers are logged
     * instead of thrown; it returns early when detached or when the waveform view is missing.
     */
    private void loadWaveform () {
        if(getActivity() == null) return;

        File audioFile = new File(getActivity().getCacheDir(),"audioByte.wav");
        if(waveform == null) return;
        
        long duration = AppUtils.getMediaDuration(audioFile);
        
        try {
            FileInputStream fis = new FileInputStream(audioFile);
            waveform.setAudio(fis);
            waveform.setShowTimeLabels(false);
            waveform.setAudioDuration(duration);
            waveform.reset();
            // Progress written by progressUpdater and read back from drags shares this max; a
            // duration above Integer.MAX_VALUE would wrap on the int cast.
            waveform.setMax((int) duration);
            
        } catch (IOException | NullPointerException fe){
            Log.e(logTag,"File input error" + fe);
            fe.printStackTrace();
        }
    }

    /**
     * Computes whole seconds since the chronometer base and shows what remains of 30 on the
     * progress bar. Example: a base set 12,400 ms ago gives cr 12400, sec 12 and time 18, so the
     * bar shows 18 of 30.
     */
    private void updateTimer () {
        long cr = SystemClock.elapsedRealtime() - timer.getBase();
        int sec = (int) TimeUnit.MILLISECONDS.toSeconds(cr);

        // remaining seconds of the 30 second limit
        int time = 30 - sec;

        // From 30 seconds on the recording is stopped; the loop keeps rescheduling, so this call
        // repeats each tick until status 3 or 5 cancels timerTick.
        if (time <= 0) {
            viewModel.onRecordingStopped();
        }

        // The bar is only updated while SharedValue reports 1.
        if (SharedValue.getValue() == 1) {
            progressBar.setProgress(time);
        }

        timerHandler.postDelayed(timerTick,100);
    }

    /**
     * Handles status 3: stops and rezeros the chronometer, cancels the tick loop, swaps stop back
     * to record, fills the bar, shows flipper child 1 and starts processing the recording.
     */
    private void showRecordingFinished () {

        timer.stop();
        timer.setBase(SystemClock.elapsedRealtime());
        pausedElapsed = 0;
        timerHandler.removeCallbacks(timerTick);
        recordButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
        progressBar.setProgress(30);
        
        viewFlipper.setDisplayedChild(1);

        runAudioProcessor();
    }

    /**
     * Handles status 5 and closing: fills the bar, cancels the tick loop and rezeros the
     * chronometer without changing button visibility.
     */
    private void resetTimer () {
        progressBar.setProgress(30);
        timerHandler.removeCallbacks(timerTick);
        timer.stop();

        timer.setBase(SystemClock.elapsedRealtime());
        pausedElapsed = 0;
    }

    /**
     * Handles status 1: starts the chronometer from now plus pausedElapsed, swaps record for stop
     * and runs updateTimer once, which then keeps itself going through timerHandler.
     */
    private void startTimer () {

        long base = SystemClock.elapsedRealtime() + pausedElapsed;

        timer.setBase(base);
        timer.start();

        SystemClock.elapsedRealtime();
        recordButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);

        updateTimer();
    }
    
    
    /**
     * Every 10 ms while the player is playing, copies its current position into the waveform; the
     * first pass that finds it stopped or null removes pending posts and ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (player != null && player.isPlaying()) {
                int mCurrentPosition = player.getCurrentPosition();
                waveform.setProgress(mCurrentPosition);
                playbackHandler.postDelayed(progressUpdater,10);
            } else {
                playbackHandler.removeCallbacks(progressUpdater);
            }
        }
    };

    /**
     * Shared by the record, stop and playback buttons.
     */
    private View.OnClickListener clickListener = view -> onControlClick(view);
    
    
    /**
     * Binds shareItems into icon-and-label rows. Tapping an icon shares through that item's
     * package; tapping the row itself only moves the selection.
     */
    public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> implements View.OnClickListener {

        private List items;
        /**
         * -1 means no selection; the first click notifies position -1 before recording the new
         * one.
         */
        private int selectedPosition = -1;

        ShareAdapter (List data) {
            items = data;
        }
        
        private void shareItem(ShareItem item, View icon) {
            shareAudio(item.packageName);
        }

        /**
         * Reads the outer shareItems, the same list given to the constructor.
         */
        public void bindItem (ShareViewHolder holder, int position) {

            final ShareItem data = (ShareItem) shareItems.get(position);
            holder.label.setText(data.label);
            holder.icon.setImageDrawable(data.icon);
            holder.icon.setOnClickListener(view -> shareItem(data,view));
        }


        @Override
        public ShareViewHolder onCreateViewHolder (ViewGroup parent,int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_share, parent, false);
            final ShareViewHolder viewHolder = new ShareViewHolder(view);
            // The holder is stored as the row's tag so onClick can look up its adapter position.
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.itemView.setTag(viewHolder);

            return viewHolder;
        }


        @Override
        public int getItemCount () {
            return items.size();
        }


        /**
         * Refreshes the previously selected row, then the clicked one, by adapter position.
         */
        @Override
        public void onClick (View p1) {
            final ShareViewHolder holder = (ShareViewHolder) p1.getTag();
            notifyItemChanged(selectedPosition);
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(selectedPosition);
        }

        @Override
        public void onBindViewHolder (ShareViewHolder holder,int p2) {
            bindItem(holder,p2);
        }


        /**
         * Holds the title and icon views of one share row.
         */
        class ShareViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            ImageView icon;

            ShareViewHolder (View view) {
                super(view);
                
                label = view.findViewById(R.id.movie_share_title);
                icon = view.findViewById(R.id.movie_share_target_icon);
            }
        }
    }
    
    /**
     * One share target: package name used for routing, display label and icon; share.more marks
     * the generic chooser entry.
     */
    static class ShareItem {
        String packageName;
        String label;
        Drawable icon;

        ShareItem (String packageName,String label,Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }
    
}
