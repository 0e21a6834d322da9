/*
 * Drives an audio editor screen: a background load turns a file posted to the shared
 * ThemeViewModel's mixedMusic into a MediaPlayer and a SoundFile drawn by a WaveformView, with
 * start and end markers that select a segment. Touch, fling, key and zoom callbacks from the
 * waveform and markers change pixel positions (startPosition, endPosition, scrollOffset), and
 * updatePlaybackUi turns them into waveform parameters, marker margins and the playback cursor.
 * The selected segment is stored, rounded, in segmentStart and segmentEnd on that view model,
 * which the WorkManager jobs for edits, effects and encoding read. Finished edit and effect jobs
 * send their output back through loadAudioFile or mixedMusic, so the waveform reloads; finished
 * saves record the new track in AudioSession and MediaStoreViewModel. A horizontal tab strip swaps
 * child fragments into a slide-up panel and decides which download controls show.
 */
package app.bravevel;

import androidx.core.content.ContextCompat;

import app.dialog.ClearDialog;
import app.dialog.InfoDialog;
import app.dialog.MessageDialog;

import com.RK.voiceover.moment.Moment;
import app.moment.MomentFragment;

import selvodor.SelvodorFragment;

import app.voiceover.EffectsFragment;
import app.voiceover.AudioSession;
import app.voiceover.StorageDirectories;
import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;

import app.symphony.SymphonyEntity;
import app.symphony2.SymphonyFragment;
import app.symphony2.SymphonyImportFragment;

import app.theme2.ThemeViewModel;
import app.media.MediaStoreViewModel;
import app.callbacks.RecorderListener;
import app.format.AppUtils;
import org.apache.commons.io.FilenameUtils;
import com.RK.voiceover.soundfile.SoundFile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.RK.voiceover.LauncherActivity;
import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.moment.DownloadMoment;
import com.RK.voiceover.waveform.view.MarkerView;
import com.RK.voiceover.waveform.view.WaveformView;
import com.RK.voiceover.worker.AACEncoder;
import com.RK.voiceover.worker.BraveVelFileEdit;
import com.RK.voiceover.worker.FilterProcessor;
import com.RK.voiceover.worker.MP3Encoder;
import com.RK.voiceover.worker.WAVEncoder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements both listener interfaces so the waveform and the two markers report touch, key, zoom
 * and draw events straight to this fragment.
 */
public class BraveVelFragment extends Fragment implements MarkerView.MarkerListener, WaveformView.WaveformListener {

    public static String LOG_TAG = "BraveVel";
    /**
     * Static, so the last tab chosen in any instance carries into the next one; showFragment
     * writes it, and updateToolVisibility and checkPremiumAndDownload switch on it. Defaults to
     * the filter tab.
     */
    private static String currentFragmentTag = "FRAGMENT_AUDIO_EDITOR_FILTER";
    ConstraintLayout rootLayout;
    ConstraintSet constraintSet;

    // view models
    private VoiceOverViewModel editorViewModel;
    private ThemeViewModel segmentViewModel;
    private MediaStoreViewModel metadataViewModel;

    // views
    TextView titleText;

    // recycler view
    RecyclerView tabRecycler;
    TabAdapter tabAdapter;

    // layouts
    ConstraintLayout panelLayout;
    ConstraintLayout secondaryLayout;
    ConstraintLayout editLayout;
    ConstraintLayout toolsLayout;

    // editor layout views
    private TextView downloadLabel;
    private ImageButton downloadButton;
    private ImageButton previewButton;

    // seek bar
    private WaveformSeekBar seekBar;

    // card
    private CardView previewCard;

    // audio player
    private MediaPlayer previewPlayer;
    private Handler previewHandler;

    private RecorderListener callbacks;

    /**
     * Summary of the loaded file built in onSoundFileLoaded; kept in a field so onViewCreated can
     * put it back into infoText when the view is created again.
     */
    private String soundInfo = "";
    /**
     * Filled by the getMixLive observer; downloadAllThemes walks it as SymphonyEntity items.
     */
    private final List momentList = new ArrayList<>();
    /**
     * Filled by the getRecordingsLive observer; downloadAllMoments walks it as Moment items.
     */
    private final List themeList = new ArrayList<>();
    /**
     * Tab definitions built by initFilterTabs; TabAdapter reads titles, icons and tags from it by
     * adapter position.
     */
    private final List filterTabs = new ArrayList<>();


    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    private Handler uiHandler;
    private SoundFile soundFile;
    private WaveformView waveformView;
    private MarkerView startMarker;
    private MarkerView endMarker;
    private TextView timeText;
    private TextView infoText;
    private TextView startTimeText;
    private TextView endTimeText;
    private ImageButton playButton;
    private MediaPlayer player;
    /**
     * True from a marker key step (markerLeft or markerRight) until markerKeyUp or markerFocus;
     * while set, waveformDraw does not start an update for a pending scroll-offset change.
     */
    private boolean markerDragging;
    /**
     * True while a finger is on the waveform or a marker; setScrollOffset ignores requests and
     * updatePlaybackUi skips its fling and easing steps while it is set.
     */
    private boolean scrolling;
    /**
     * Pixel offset of the waveform's left edge as currently drawn; lastScrollOffset below is the
     * target that updatePlaybackUi eases this value toward.
     */
    private int scrollOffset;
    /**
     * Measured waveform width, refreshed in waveformDraw; half of it is subtracted from a position
     * to centre that position in the view.
     */
    private int visibleWidth;
    private int lastScrollOffset;
    /**
     * Last positions written to the time labels by scrollRunnable; -1 forces its next tick to
     * rewrite them.
     */
    private int lastStartPosition;
    private int lastEndPosition;
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    private float touchStartX;
    private int scrollOffsetAtTouch;
    private long touchDownTime;
    /**
     * Playback window in milliseconds, set by playFrom; updatePlaybackUi pauses once the player
     * reaches playbackEnd, and rewind and forward clamp to these bounds.
     */
    private int playbackStart;
    private int playbackEnd;
    private boolean playing;
    /**
     * Fling speed with its sign flipped by waveformFling so a positive value scrolls forward;
     * updatePlaybackUi decays it to zero.
     */
    private int flingVelocity;
    /**
     * Segment bounds in waveform pixels at the current zoom, kept within 0..totalFrames by
     * clampToRange or explicit caps.
     */
    private int startPosition;
    private int endPosition;
    private int startAtTouch;
    private int endAtTouch;
    /**
     * Pixel length of the whole waveform at the current zoom (waveformView.maxPos()); 0 until a
     * file loads, which pins every clamp and scroll target to 0.
     */
    private int totalFrames;
    private float density;
    private int startMarkerMargin;
    private int endMarkerMargin;
    private int topMargin;
    private int bottomMargin;
    /**
     * Set when a load begins and cleared by cancelling the progress dialog or by onDestroyView;
     * updateLoadingProgress hands it back to SoundFile, and the loader thread checks it before
     * posting onSoundFileLoaded.
     */
    private boolean loadingActive;
    private long lastProgressTime;

    // threads
    private Thread loaderThread;
    private Thread playerThread;
    private Thread encoderThread;

    /**
     * Polls every 100 ms on uiHandler and rewrites a time label only when its position changed and
     * the label does not hold focus, so a focused label is left as it is.
     */
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Update start time text
            if (startPosition != lastStartPosition && !startTimeText.hasFocus()) {
                startTimeText.setText(formatFrameTime(startPosition));
                lastStartPosition = startPosition;
            }

            // Update end time text
            if (endPosition != lastEndPosition && !endTimeText.hasFocus()) {
                endTimeText.setText(formatFrameTime(endPosition));
                lastEndPosition = endPosition;
            }

            // Schedule next update
            uiHandler.postDelayed(this, 100);
        }
    };

    /**
     * The dialog is updated at most once per 100 ms; calls in between are dropped. For example,
     * max 100 and fraction 0.37 show 37. The return value goes back to the loader's callback and
     * turns false once loading is cancelled or onDestroyView runs.
     */
    private boolean updateLoadingProgress(double fractionComplete) {
        // currentTimeMillis reads a monotonic clock, so wall-clock changes do not disturb the
        // throttle interval.
        long now = currentTimeMillis();
        if (now - lastProgressTime > 100) {
            progressDialog.setProgress(
                    (int) (progressDialog.getMax() * fractionComplete));
            lastProgressTime = now;
        }
        return loadingActive;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootLayout = view.findViewById(R.id.rootContainer);
        constraintSet = new ConstraintSet();

        // title
        titleText = view.findViewById(R.id.title);

        //panel layout
        panelLayout = view.findViewById(R.id.panel_layout);
        secondaryLayout = view.findViewById(R.id.secondary_layout);

        //editor layout
        editLayout = view.findViewById(R.id.edit_layout);
        toolsLayout = view.findViewById(R.id.toolbar);

        // sec view
        downloadLabel = view.findViewById(R.id.download_label);
        downloadButton = view.findViewById(R.id.download_tab_button);

        // slide seek bar preview
        seekBar = view.findViewById(R.id.audio_seekbar);

        //preview button
        previewButton = view.findViewById(R.id.preview_effect_button);
        previewButton.setOnClickListener(this::onPreviewButtonClick);
        previewCard = view.findViewById(R.id.preview_effect_card);


        // Resets transient state so a new view starts with no player, no dialogs and no worker
        // threads.
        player = null;
        playing = false;
        alertDialog = null;
        progressDialog = null;
        loaderThread = null;
        playerThread = null;
        encoderThread = null;
        soundFile = null;
        markerDragging = false;

        // Main-looper handler for loader results and delayed marker and zoom updates;
        // scrollRunnable starts its 100 ms ticks here.
        uiHandler = new Handler(requireActivity().getMainLooper());
        uiHandler.postDelayed(scrollRunnable, 100);


        DisplayMetrics dm = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        // Marker margins scale with screen density: at density 2.0 the start margin is 92 px, the
        // end margin 96 px, and top and bottom 20 px each.
        startMarkerMargin = (int)(46 * density);
        endMarkerMargin = (int)(48 * density);
        topMargin = (int)(10 * density);
        bottomMargin = (int)(10 * density);

        startTimeText = view.findViewById(R.id.startText);
        endTimeText = view.findViewById(R.id.endText);

        // start
        playButton = view.findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);

        // rewind
        ImageButton rewindBtn = view.findViewById(R.id.rew);
        rewindBtn.setOnClickListener(rewindClickListener);

        // forward
        ImageButton forwardBtn = view.findViewById(R.id.ffwd);
        forwardBtn.setOnClickListener(forwardClickListener);

        view.findViewById(R.id.close_panel_button).setOnClickListener(this::onPanelCloseClick);

        view.findViewById(R.id.reset_button).setOnClickListener(toolbarClickListener);
        view.findViewById(R.id.save_button).setOnClickListener(toolbarClickListener);
        view.findViewById(R.id.play_button).setOnClickListener(toolbarClickListener);
        view.findViewById(R.id.stop_button).setOnClickListener(toolbarClickListener);
        view.findViewById(R.id.cancel_button).setOnClickListener(toolbarClickListener);

        timeText = view.findViewById(R.id.time);

        // Get a reference to the ViewModel
        editorViewModel = new ViewModelProvider(requireActivity()).get(VoiceOverViewModel.class);

        // ThemeViewModel and VoiceOverViewModel are scoped to the activity so sibling fragments
        // share them; MediaStoreViewModel is scoped to this fragment alone.
        segmentViewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);
        metadataViewModel = new ViewModelProvider(this).get(MediaStoreViewModel.class);

        updatePlayButton();

        waveformView = view.findViewById(R.id.waveform);
        waveformView.setListener(this);
        infoText = view.findViewById(R.id.info);
        infoText.setText(soundInfo);
        totalFrames = 0;
        // Starting both at -1 makes the first scrollRunnable tick write both labels.
        lastStartPosition = -1;
        lastEndPosition = -1;
        if (soundFile != null && !waveformView.hasSoundFile()) {
            waveformView.setSoundFile(soundFile);
            waveformView.setDensity(density);
            totalFrames = waveformView.maxPos();
        }
        startMarker = view.findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1.0f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = view.findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1.0f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        // The buttons with ids undo_audio_btn and redo_audio_btn act as zoom in and zoom out here;
        // each handler also updates the other button's icon.
        ImageButton zoomInButton = view.findViewById(R.id.undo_audio_btn);
        ImageButton zoomOutButton = view.findViewById(R.id.redo_audio_btn);
        zoomInButton.setOnClickListener(button -> onZoomInClick(zoomOutButton, button));
        zoomOutButton.setOnClickListener(button -> onZoomOutClick(zoomInButton, button));

        // Posts the cached rec_vocal.wav as the file to edit; postValue delivers on the main
        // thread later, and the mixedMusic observer registered at the end of this method receives
        // the latest value and starts loadAudioFile.
        File mixedFile = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
        segmentViewModel.mixedMusic.postValue(mixedFile);

        tabRecycler = view.findViewById(R.id.tab_recycler);
        tabRecycler.setHasFixedSize(true);

        tabAdapter = new TabAdapter();
        tabRecycler.setAdapter(tabAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tabRecycler.setLayoutManager(layoutManager);

        initFilterTabs();

        downloadButton.setOnClickListener(downloadClickListener);
        downloadLabel.setOnClickListener(downloadClickListener);

        // Each published list is copied into momentList or themeList, which the download-all
        // actions walk.
        editorViewModel.getMixLive().observe(getViewLifecycleOwner(), moments -> setMomentList((List) moments));
        editorViewModel.getRecordingsLive().observe(getViewLifecycleOwner(), themes -> setThemeList((List) themes));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Update the audio playback when the user moves the seekbar
                if (fromUser && previewPlayer != null) {
                    previewPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        previewHandler = new Handler(requireActivity().getMainLooper());

        // apply effects
        view.findViewById(R.id.extra_add).setOnClickListener(this::onEffectButtonClick);

        loadPreviewAudio();

        // Every non-null file posted to mixedMusic, by this or a sibling fragment, reaches
        // loadAudioFile; any change of the processing flag pauses playback.
        segmentViewModel.mixedMusic.observe(getViewLifecycleOwner(), this::loadAudioFile);
        segmentViewModel.processing.observe(getViewLifecycleOwner(), this::pausePlaybackOnChange);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brave_vel, container, false);
    }

    /**
     * Milliseconds derived from System.nanoTime, a monotonic clock, so the value is only
     * meaningful as a difference between two calls.
     */
    private long currentTimeMillis() {
        return System.nanoTime() / 1000000;
    }

    private void loadAudioFile(final File inputFile) {

        // Null is posted on reset, after a WAV save and in onDestroyView; it is ignored here so
        // those posts do not start a load.
        if (inputFile == null) {
            return;
        }

        // Arms the cancel flag and the progress throttle before the loader thread can call back.
        loadingActive = true;
        lastProgressTime = currentTimeMillis();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        // Cancelling the dialog clears loadingActive, which updateLoadingProgress returns to
        // SoundFile and which keeps the loader from posting onSoundFileLoaded.
        progressDialog.setOnCancelListener(this::onLoadingCancelled);
        progressDialog.show();

        final SoundFile.ProgressListener progressListener = this::updateLoadingProgress;

        // Waits for an earlier player thread so it cannot assign player after the old instance is
        // released just below; the join blocks the calling thread until then.
        joinThread(playerThread);
        if (player != null) {
            pausePlayback();
            player.release();
            player = null;
        }

        // Load the media player in a background thread
        playerThread = new Thread() {
            public void run() {
                try {
                    MediaPlayer newPlayer = new MediaPlayer();
                    newPlayer.setDataSource(inputFile.getAbsolutePath());
                    newPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    newPlayer.prepare();
                    player = newPlayer;
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error while creating media player", e);
                }
            }
        };
        playerThread.start();


        // Load the sound file in a background thread
        loaderThread = new Thread() {
            public void run() {
                // Load the sound file
                try {
                    soundFile = SoundFile.create(
                            inputFile.getAbsolutePath(),
                            progressListener);
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    uiHandler.post(() -> infoText.setText(e.toString()));
                    return;
                }

                // Show the waveform view
                if (loadingActive)
                    uiHandler.post(() -> onSoundFileLoaded());
            }
        };
        loaderThread.start();

        // Runs before either thread finishes, so it only redraws the waveform and markers with the
        // current positions.
        updatePlaybackUi();
    }

    /**
     * Defines the six tabs in display order; each tag is both the child-fragment tag used by
     * showFragment and the key updateToolVisibility switches on. Clearing first avoids duplicate
     * tabs when the view is created again.
     */
    private void initFilterTabs(){
        filterTabs.clear();
        filterTabs.add(new FilterTab("Filter","FRAGMENT_AUDIO_EDITOR_FILTER",R.drawable.ic_tab_filter));
        filterTabs.add(new FilterTab("Effect","FRAGMENT_AUDIO_EDITOR_EFFECT",R.drawable.ic_tab_effect));
        filterTabs.add(new FilterTab("Selvodor","FRAGMENT_AUDIO_EDITOR_SELVODOR",R.drawable.ic_tab_selvodor));
        filterTabs.add(new FilterTab("Background","FRAGMENT_AUDIO_EDITOR_BACKGROUND",R.drawable.ic_tab_background));
        filterTabs.add(new FilterTab("Moment","FRAGMENT_AUDIO_EDITOR_MOMENT",R.drawable.ic_tab_moment));
        filterTabs.add(new FilterTab("Import","FRAGMENT_AUDIO_EDITOR_IMPORT",R.drawable.ic_tab_import));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 7 belongs to the ClearDialog started from the cancel toolbar button; 5 and
        // 6 open the moment and background download dialogs. A resultCode of -1 is
        // Activity.RESULT_OK.
        switch (requestCode) {
            case 5:
                if (resultCode == -1) {
                    showMomentDownloadDialog();
                }
                break;
            case 6:
                if (resultCode == -1) {
                    showBackgroundDownloadDialog();
                }
                break;
            case 7:
                if (resultCode == -1) {
                    // Goes back to the unedited vocal file: posting it reloads the waveform, and
                    // clearing mixedFile drops the edited copy from the session.
                    segmentViewModel.mixedMusic.postValue(AudioSession.getInstance().vocalFile);
                    AudioSession.getInstance().mixedFile = null;
                }
                break;
        }
    }

    /**
     * Binds filterTabs to horizontal tab items; clicks are handled by each view holder rather than
     * by the adapter.
     */
    public class TabAdapter extends RecyclerView.Adapter {

        int lastBoundPosition = 0;
        private int selectedPosition = RecyclerView.NO_POSITION;

        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.editor_tab_item, parent, false);
            TabViewHolder holder = new TabViewHolder(view);
            view.setTag(holder);
            return holder;
        }

        /**
         * Reads the tab through holder.getAbsoluteAdapterPosition() rather than the position
         * argument; the two agree during a normal bind.
         */
        public void bindTab(TabViewHolder holder, int position) {


            holder.titleView.setText(((FilterTab) filterTabs.get(holder.getAbsoluteAdapterPosition())).title);
            holder.iconView.setBackgroundResource(((FilterTab) filterTabs.get(holder.getAbsoluteAdapterPosition())).iconResId);
            lastBoundPosition = holder.getAbsoluteAdapterPosition();
            holder.itemView.setSelected(selectedPosition == holder.getAbsoluteAdapterPosition());
        }

        @Override
        public int getItemCount() {
            return filterTabs.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTab((TabViewHolder) holder, position);
        }

        class TabViewHolder extends RecyclerView.ViewHolder {

            ImageButton iconView;
            TextView titleView;
            ConstraintLayout containerView;

            /**
             * Any of the three item views opens the panel; both the main and the preview player
             * are stopped first so audio does not continue behind the child fragment.
             */
            View.OnClickListener clickListener = v -> {
                panelLayout.setVisibility(View.VISIBLE);
                pausePlayback();
                stopPreview();
                transitionToTab((FilterTab) filterTabs.get(getAdapterPosition()));
            };

            TabViewHolder(View holderView) {
                super(holderView);
                titleView = holderView.findViewById(R.id.tab_title);
                iconView = holderView.findViewById(R.id.tab_icon);
                containerView = holderView.findViewById(R.id.tab_container);
                iconView.setOnClickListener(clickListener);
                titleView.setOnClickListener(clickListener);
                containerView.setOnClickListener(clickListener);
            }
        }
    }

    private void setMomentList(List moments) {
        momentList.clear();
        momentList.addAll(moments);
    }

    private void setThemeList(List themes) {
        themeList.clear();
        themeList.addAll(themes);
    }

    /**
     * Zooms first, then shows the zoom-in icon as disabled once canZoomIn is false; the zoom-out
     * icon is reset to enabled in both branches.
     */
    private void onZoomInClick(ImageButton zoomOutButton, View button) {
        if (waveformView != null) {
            waveformZoomIn();
            if (!waveformView.canZoomIn()) {
                button.setBackgroundResource(R.drawable.ic_zoom_in_disabled);
                zoomOutButton.setBackgroundResource(R.drawable.ic_zoom_out);
            } else {
                button.setBackgroundResource(R.drawable.ic_zoom_in);
                zoomOutButton.setBackgroundResource(R.drawable.ic_zoom_out);
            }
        }
    }

    private void onZoomOutClick(ImageButton zoomInButton, View button) {
        if (waveformView != null) {
            waveformZoomOut();
            if (!waveformView.canZoomOut()) {
                button.setBackgroundResource(R.drawable.ic_zoom_out_disabled);
                zoomInButton.setBackgroundResource(R.drawable.ic_zoom_in);
            } else {
                button.setBackgroundResource(R.drawable.ic_zoom_out);
                zoomInButton.setBackgroundResource(R.drawable.ic_zoom_in);
            }
        }
    }

    /**
     * The flag's value is ignored; any change, true or false, pauses playback.
     */
    private void pausePlaybackOnChange(Boolean isProcessing) {
        pausePlayback();
    }

    /**
     * Hides the editor views and re-anchors shc between the top of the root and panel_guideline,
     * with the panel below the guideline. beginDelayedTransition animates the change, and only
     * when it ends are the title set, the child fragment shown and the download controls updated.
     */
    private void transitionToTab(FilterTab tab) {
        editLayout.setVisibility(View.GONE);
        toolsLayout.setVisibility(View.GONE);
        previewCard.setVisibility(View.GONE);
        tabRecycler.setVisibility(View.GONE);

        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.shc, ConstraintSet.TOP, R.id.rootContainer, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.shc, ConstraintSet.BOTTOM, R.id.panel_guideline, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.panel_layout, ConstraintSet.TOP, R.id.panel_guideline, ConstraintSet.BOTTOM, 0);
        constraintSet.applyTo(rootLayout);

        TransitionSet transition = new AutoTransition();

        transition.addListener(new Transition.TransitionListener() {

            @Override
            public void onTransitionEnd(Transition transition) {
                titleText.setText(tab.title);
                showFragment(tab.tag);
                updateToolVisibility();
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
        TransitionManager.beginDelayedTransition(rootLayout, transition);
    }

    /**
     * Re-applies the download controls for the static current tab, which an earlier instance may
     * have set.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateToolVisibility();
    }

    /**
     * Only the background and moment tabs offer bulk download: premium users see the icon button,
     * others the label, which leads to the upsell snackbar in checkPremiumAndDownload. Every other
     * tab hides both.
     */
    private void updateToolVisibility() {
        switch (currentFragmentTag) {
            case "FRAGMENT_AUDIO_EDITOR_BACKGROUND":
            case "FRAGMENT_AUDIO_EDITOR_MOMENT":
                if (VoiceOverUtils.isPremiumUser(getContext())) {
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadLabel.setVisibility(View.GONE);
                } else {
                    downloadButton.setVisibility(View.GONE);
                    downloadLabel.setVisibility(View.VISIBLE);
                }
                break;
            default:
                downloadLabel.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Label and button share this path; non-premium users get a snackbar, premium users a
     * confirmation dialog. Tags other than background and moment do nothing.
     */
    private void checkPremiumAndDownload() {
        boolean isPremiumUser = VoiceOverUtils.isPremiumUser(getContext());

        if (!isPremiumUser) {
            switch (currentFragmentTag) {
                case "FRAGMENT_AUDIO_EDITOR_BACKGROUND":
                    showSnackbar("Premium user can download all themes in a click");
                    break;
                case "FRAGMENT_AUDIO_EDITOR_MOMENT":
                    showSnackbar("Premium user can download all moments in a click");
                    break;
            }
        } else {
            switch (currentFragmentTag) {
                case "FRAGMENT_AUDIO_EDITOR_BACKGROUND":
                    showBackgroundDownloadDialog();
                    break;
                case "FRAGMENT_AUDIO_EDITOR_MOMENT":
                    showMomentDownloadDialog();
                    break;
            }
        }
    }

    private void showSnackbar(String message) {
        com.google.android.material.snackbar.Snackbar
                .make(rootLayout, message, com.google.android.material.snackbar.Snackbar.LENGTH_SHORT)
                .show();
    }

    /**
     * Not cancelable by back or an outside tap, so the user must choose Reset or Cancel; Reset
     * runs onResetConfirmed.
     */
    private void showResetDialog() {
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_reset_session, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false)
                .setPositiveButton(getString(R.string.reset),
                        (p, n) -> onResetConfirmed(p, n))
                .setNegativeButton(getString(R.string.cancel),
                        (p, n) -> {
                            p.cancel();
                        });

        AlertDialog alert11 = dialogBuilder.create();
        alert11.show();
    }

    /**
     * Confirming runs downloadAllMoments; onActivityResult request 5 opens this same dialog.
     */
    private void showMomentDownloadDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage("Download all moments?").setCancelable(false)
                .setPositiveButton("Download", (dialogInterface, i) -> downloadAllMoments(dialogInterface, i)).
                setNegativeButton(getString(R.string.cancel), (dialogInterface12, i1) -> hideDialog(dialogInterface12));
        AlertDialog alert11 = dialogBuilder.create();
        alert11.show();
    }

    private static void hideDialog(DialogInterface dialogInterface12) {
        dialogInterface12.cancel();
    }

    private void showBackgroundDownloadDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(getString(R.string.download_all_backgrounds)).setCancelable(false)
                .setPositiveButton(getString(R.string.download_all), (dialogInterface, i) -> downloadAllThemes(dialogInterface, i)).
                setNegativeButton(getString(R.string.cancel), (dialogInterface12, i1) -> dismissDialog(dialogInterface12));
        AlertDialog alert11 = dialogBuilder.create();
        alert11.show();
    }

    private static void dismissDialog(DialogInterface dialogInterface12) {
        dialogInterface12.cancel();
    }

    /**
     * Queues one DownloadMoment worker for each item not yet downloaded; an empty list only shows
     * the snackbar.
     */
    private void downloadAllMoments(DialogInterface dialog, int id) {
        showSnackbar("Downloading all moments ...");

        if (themeList.size() > 0) {
            for (Moment moment : (List<Moment>) themeList) {
                if (!moment.isDownloaded()) {
                    downloadMoment(moment);
                }
            }
        }
    }

    /**
     * Same pattern for backgrounds: one worker per item not yet downloaded, nothing beyond the
     * snackbar for an empty list.
     */
    private void downloadAllThemes(DialogInterface dialog, int id) {
        showSnackbar(getString(R.string.downloading_all_backgrounds));
        if (momentList.size() > 0) {
            for (SymphonyEntity sym : (List<SymphonyEntity>) momentList) {
                if (!sym.isDownloaded()) {
                    downloadTheme(sym);
                }
            }
        }
    }

    /**
     * Pauses playback before any toolbar action so a dialog or job does not start while audio
     * plays.
     */
    private void onToolbarClick(View view) {
        pausePlayback();

        final int id = view.getId();
        switch (id) {
            case R.id.save_button: {
                // Build the audio file

                boolean permission = Build.VERSION.SDK_INT < 30 &&
                        !(ContextCompat
                                .checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED);
                if (permission) {
                    callbacks.setTitle("FRAGMENT_TAG_MEDIA_WRITE_PERMISSION");
                } else
                    showSaveDialog();
                break;
            }

            case R.id.reset_button: {
                showResetDialog();
                break;
            }

            // The play_button and stop_button ids start file edits 0 and 1 through applyEdit
            // rather than playback; the number reaches BraveVelFileEdit as key_file_edit_feat.
            case R.id.play_button: {
                applyEdit(0);
                break;
            }

            case R.id.stop_button: {
                applyEdit(1);
                break;
            }

            // Request code 7 routes the dialog's result to the matching branch of
            // onActivityResult.
            case R.id.cancel_button: {
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                ClearDialog clearDialog = ClearDialog.newInstance();
                clearDialog.setTargetFragment(this, 7);
                clearDialog.show(fragmentManager, "Reset Session");
                break;
            }
        }

    }

    private void onPanelCloseClick(View v) {
        panelLayout.setVisibility(View.GONE);
        showEditControls();
    }

    /**
     * Reverses transitionToTab: shc goes back between edit_layout and player_bar and the editor
     * views reappear, animated by a delayed transition.
     */
    private void showEditControls() {
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.shc, ConstraintSet.TOP,
                R.id.edit_layout, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(R.id.shc, ConstraintSet.BOTTOM,
                R.id.player_bar, ConstraintSet.TOP, 0);
        constraintSet.applyTo(rootLayout);
        editLayout.setVisibility(View.VISIBLE);
        toolsLayout.setVisibility(View.VISIBLE);
        previewCard.setVisibility(View.VISIBLE);
        tabRecycler.setVisibility(View.VISIBLE);

        TransitionManager.beginDelayedTransition(rootLayout);
    }

    private void onDownloadButtonClick(View v) {
        checkPremiumAndDownload();
    }

    private void showFileExistsWarning() {
        if (getActivity() == null)
            return;

        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        InfoDialog infoDialog = InfoDialog.newInstance("File name already exist!");
        infoDialog.show(fragmentManager, "voEditor Warning");
    }

    /**
     * Sets the easing target, not the drawn offset; updatePlaybackUi moves scrollOffset toward it.
     * The cap keeps the last pixel at mid-view: totalFrames 1000 and visibleWidth 400 allow at
     * most 800, and negatives become 0. Ignored during a touch so it does not fight the finger.
     */
    private void setScrollOffset(int offset) {
        if (scrolling) return;

        lastScrollOffset = offset;
        if (lastScrollOffset + (visibleWidth / 2) > totalFrames)
            lastScrollOffset = totalFrames - (visibleWidth / 2);
        if (lastScrollOffset < 0)
            lastScrollOffset = 0;
    }

    /**
     * Inclusive range 0..totalFrames; before a file loads totalFrames is 0, so every position
     * becomes 0.
     */
    private int clampToRange(int position) {
        if (position < 0)
            return 0;
        if (position > totalFrames)
            return totalFrames;
        return position;
    }

    /**
     * Synchronized with pausePlayback. Called from touch, key, zoom and draw callbacks; through
     * waveformDraw it repeats on each redraw while playing, flinging or easing, which makes it the
     * frame loop for scrolling and the playback cursor.
     */
    private synchronized void updatePlaybackUi() {
        // While playing, the cursor follows the player, the scroll target recentres on it, and
        // reaching playbackEnd pauses. The label shows minutes and leftover seconds: 75300 ms
        // gives 01:15.
        if (playing) {
            int now = player.getCurrentPosition();
            int frames = waveformView.millisecsToPixels(now);

            waveformView.setPlayback(frames);
            setScrollOffset(frames - (visibleWidth / 2));
            if (now >= playbackEnd) {
                pausePlayback();
            }

            timeText.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(now),
                    TimeUnit.MILLISECONDS.toSeconds(now) -
                            TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(now))));
        }

        // Playback tracking above still runs, but fling, easing, marker layout and redraw are
        // skipped unless the fragment is added, resumed and visible.
        if (!isAdded() || !isResumed() || isDetached() || isRemoving() || !isVisible()) {
            Log.w(LOG_TAG, "BraveVel Fragment is not in a valid state, skipping UI updates");
            return;
        }

        // Scroll the waveform
        if (!scrolling) {
            // Fling moves velocity/30 pixels per update and lowers the speed by 80 each time:
            // starting at 400 the steps are 13, 10, 8, 5 and 2, 38 pixels in all, then the speed
            // is 0. Hitting either end stops it at once.
            if (flingVelocity != 0) {
                int offsetDelta = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }

                scrollOffset += offsetDelta;
                if (scrollOffset + (visibleWidth / 2) > totalFrames) {
                    scrollOffset = totalFrames - (visibleWidth / 2);
                    flingVelocity = 0;
                }

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    flingVelocity = 0;
                }
                lastScrollOffset = scrollOffset;
            } else {
                // Easing closes a tenth of the gap per update, at least one pixel: gaps of 55, 7
                // and -25 give steps of 5, 1 and -2, so the view glides to lastScrollOffset.
                int offsetDelta = lastScrollOffset - scrollOffset;
                if (offsetDelta > 10)
                    offsetDelta /= 10;
                else if (offsetDelta > 0)
                    offsetDelta = 1;
                else if (offsetDelta < -10)
                    offsetDelta /= 10;
                else if (offsetDelta < 0)
                    offsetDelta = -1;
                else
                    offsetDelta = 0;

                scrollOffset += offsetDelta;
            }
        }

        // invalidate triggers the waveform's redraw, which calls back waveformDraw and may run
        // this method again.
        if (waveformView != null) {
            waveformView.setParameters(
                    startPosition, endPosition, scrollOffset);
            waveformView.invalidate();
        }

        // getResources throws IllegalStateException once the fragment is detached; only the
        // accessibility labels depend on it, so the error is logged and layout continues.
        try {
            if (startMarker != null)
                startMarker.setContentDescription(
                        getResources().getText(R.string.start_marker) + " " + formatFrameTime(startPosition));
            if (endMarker != null)
                endMarker.setContentDescription(
                        getResources().getText(R.string.end_marker) + " " + formatFrameTime(endPosition));
        } catch (IllegalStateException ex) {
            Log.e(LOG_TAG, "Error updating display", ex);
        }

        // Start marker x in view space: startPosition 300, scrollOffset 100 and a 92 px margin
        // give 108. Once the marker would lie wholly left of the edge it is faded out and parked
        // at 0.
        int ssw = startPosition - scrollOffset;
        ssw -= startMarkerMargin;
        if (startMarker != null && (ssw + startMarker.getWidth() >= 0)) {
            if (!startMarkerVisible) {
                // Delay this to avoid flicker
                uiHandler.postDelayed(() -> showStartMarker(), 0);
            }
        } else {
            if (startMarkerVisible) {
                if(startMarker!=null){
                    startMarker.setAlpha(0.0f);
                    startMarkerVisible = false;
                }
            }
            ssw = 0;
        }


        // The end marker's x subtracts its width and adds the end margin; the same left-edge test
        // hides it.
        int sew = endPosition - scrollOffset - endMarker.getWidth();
        sew += endMarkerMargin;
        if (endMarker != null && (sew + endMarker.getWidth() >= 0)) {
            if (!endMarkerVisible) {
                // Delay this to avoid flicker
                uiHandler.postDelayed(() -> showEndMarker(), 0);
            }
        } else {
            if (endMarkerVisible) {
                if(endMarker!=null) {
                    endMarker.setAlpha(0.0f);
                    endMarkerVisible = false;
                }
            }
            sew = 0;
        }

        // Markers are placed through margins on RelativeLayout params: the start marker topMargin
        // below the top, the end marker at the waveform's measured height minus its own height and
        // bottomMargin.
        if (startMarker != null && endMarker != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(
                    ssw,
                    topMargin,
                    -startMarker.getWidth(),
                    -startMarker.getHeight());
            startMarker.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(
                    sew,
                    waveformView.getMeasuredHeight()
                            - endMarker.getHeight() - bottomMargin,
                    -startMarker.getWidth(),
                    -startMarker.getHeight());
            endMarker.setLayoutParams(params);
        }
    }

    private void showStartMarker() {
        startMarkerVisible = true;
        startMarker.setAlpha(1.0f);
    }

    private void showEndMarker() {
        endMarkerVisible = true;
        endMarker.setAlpha(1.0f);
    }

    /**
     * Works with player null; setPlayback(-1) removes the cursor and the play icon returns to its
     * idle state.
     */
    private synchronized void pausePlayback() {
        if (player != null && player.isPlaying())
            player.pause();
        waveformView.setPlayback(-1);
        playing = false;

        updatePlayButton();
    }

    private void updatePlayButton() {
        if (playing) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            playButton.setContentDescription(getResources().getText(R.string.stop));
        } else {
            playButton.setImageResource(android.R.drawable.ic_media_play);
            playButton.setContentDescription(getResources().getText(R.string.play));
        }
    }

    /**
     * Records the finger x and both positions at touch start; each move applies its delta to these
     * saved values, so steps do not accumulate.
     */
    @Override
    public void markerTouchStart(MarkerView marker, float x) {
        scrolling = true;
        touchStartX = x;
        startAtTouch = startPosition;
        endAtTouch = endPosition;
    }

    @Override
    public void markerTouchMove(MarkerView marker, float x) {
        // Dragging the start marker shifts the whole segment by the delta, each end clamped on its
        // own; dragging the end marker moves only the end, never below the start. Start 100, end
        // 400 and delta 50 on the start marker give 150 and 450.
        float delta = x - touchStartX;
        if (marker == startMarker) {
            startPosition = clampToRange((int)(startAtTouch + delta));
            endPosition = clampToRange((int)(endAtTouch + delta));
        } else {
            endPosition = clampToRange((int)(endAtTouch + delta));
            if (endPosition < startPosition) {
                endPosition = startPosition;
            }
        }

        updatePlaybackUi();
    }

    /**
     * Releases the scroll lock, then recentres the view on the moved marker.
     */
    @Override
    public void markerTouchEnd(MarkerView marker) {
        scrolling = false;
        if (marker == startMarker) {
            alignToStartMarker();
        } else {
            alignToEndMarker();
        }
    }

    /**
     * Ends key-step mode and sets the scroll target to centre the marker without redrawing now;
     * the redraw follows 100 ms later on uiHandler.
     */
    @Override
    public void markerFocus(MarkerView marker) {
        markerDragging = false;
        if (marker == startMarker) {
           alignStartMarkerSilently();
        } else {
            alignEndMarkerSilently();
        }
        uiHandler.postDelayed(() -> updatePlaybackUi(), 100);
    }

    private void alignStartMarkerSilently() {
        setScrollOffset(startPosition - (visibleWidth / 2));
    }

    private void alignEndMarkerSilently() {
        setScrollOffset(endPosition - (visibleWidth / 2));
    }

    @Override
    public void markerEnter(MarkerView marker) {
    }

    @Override
    public void markerDraw() {
    }

    /**
     * keyCode is used directly as the pixel step. For the start marker the end follows by the
     * distance the start really moved: start 998, end 999, step 5 and totalFrames 1000 give start
     * 1000, and the end, moved by 2, is capped at 1000.
     */
    @Override
    public void markerRight(MarkerView marker, int keyCode) {
        markerDragging = true;

        if (marker == startMarker) {
            int saveStart = startPosition;
            startPosition += (keyCode);
            if (startPosition > totalFrames)
                startPosition = totalFrames;
            endPosition += (startPosition - saveStart);
            if (endPosition > totalFrames)
                endPosition = totalFrames;

            alignToStartMarker();
        }

        if (marker == endMarker) {
            endPosition += (keyCode);
            if (endPosition > totalFrames)
                endPosition = totalFrames;

            alignToEndMarker();
        }

        updatePlaybackUi();
    }

    /**
     * For the start marker the end moves by the distance the start really moved: start 10, end
     * 200, step 20 give start 0 and end 190. For the end marker, a segment of zero length moves
     * left as a whole; otherwise only the end moves.
     */
    @Override
    public void markerLeft(MarkerView marker, int keyCode) {
        markerDragging = true;

        if (marker == startMarker) {
            int saveStart = startPosition;
            startPosition = startPosition - (keyCode);
            startPosition = clampToRange(startPosition);
            endPosition = clampToRange(endPosition - (saveStart - startPosition));

            alignToStartMarker();
        }

        if (marker == endMarker) {
            if (endPosition == startPosition) {
                endPosition = startPosition = clampToRange(startPosition - (keyCode));
            } else {
                endPosition = clampToRange(endPosition - (keyCode));
            }

            alignToEndMarker();
        }

        updatePlaybackUi();
    }

    /**
     * Sets the scroll target that centres the marker, then refreshes at once.
     */
    private void alignToStartMarker() {
        seekToOffset(startPosition - (visibleWidth / 2));
    }

    private void alignToEndMarker() {
        seekToOffset(endPosition - (visibleWidth / 2));
    }

    private void seekToOffset(int offset) {
        setScrollOffset(offset);
        updatePlaybackUi();
    }

    /**
     * Blocks the caller until the thread ends; an interrupt is logged and the wait is given up.
     */
    private void joinThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Audio trim exception " + e);
            }
        }
    }

    /**
     * Zoom changes the pixel scale, so every pixel value is read back from the view; offset and
     * target are set equal so no easing follows.
     */
    @Override
    public void waveformZoomIn() {
        waveformView.zoomIn();
        startPosition = waveformView.getStart();
        endPosition = waveformView.getEnd();
        totalFrames = waveformView.maxPos();
        lastScrollOffset = waveformView.getOffset();
        scrollOffset = lastScrollOffset;
        updatePlaybackUi();
    }

    @Override
    public void waveformZoomOut() {
        waveformView.zoomOut();
        startPosition = waveformView.getStart();
        endPosition = waveformView.getEnd();
        totalFrames = waveformView.maxPos();
        lastScrollOffset = waveformView.getOffset();
        scrollOffset = lastScrollOffset;
        updatePlaybackUi();
    }

    /**
     * loadingActive is cleared first so the progress callback returns false and the loader does
     * not post onSoundFileLoaded; the joins then block until the background threads end, before
     * dialogs and the player are released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadingActive = false;

        joinThread(loaderThread);
        joinThread(playerThread);
        joinThread(encoderThread);

        loaderThread = null;
        playerThread = null;
        encoderThread = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        // Leaves null in the activity-scoped mixedMusic, which loadAudioFile ignores, so observers
        // do not reload the old file.
        segmentViewModel.mixedMusic.postValue(null);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Both the main and the preview player stop whenever the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
        stopPreview();
    }

    /**
     * Called as the waveform draws; keeps visibleWidth current and asks for another update only
     * while something moves (easing not blocked by key steps, playback, or a fling), so an idle
     * view stops redrawing.
     */
    @Override
    public void waveformDraw() {
        visibleWidth = waveformView.getMeasuredWidth();
        if (lastScrollOffset != scrollOffset && !markerDragging) {
            updatePlaybackUi();
        } else if (playing) {
            updatePlaybackUi();
        } else if (flingVelocity != 0) {
            updatePlaybackUi();
        }
    }

    /**
     * A touch stops any fling and locks scrolling; the time is kept so waveformTouchEnd can tell a
     * tap from a drag.
     */
    @Override
    public void waveformTouchStart(float x) {
        scrolling = true;
        touchStartX = x;
        scrollOffsetAtTouch = scrollOffset;
        flingVelocity = 0;
        touchDownTime = currentTimeMillis();
    }

    @Override
    public void waveformTouchMove(final float currentX) {
        // Dragging left raises the offset: offset 200 at touch and a finger moving from x 300 to
        // 250 give 250, clamped to 0..totalFrames.
        scrollOffset = clampToRange((int)(scrollOffsetAtTouch + (touchStartX - currentX)));
        updatePlaybackUi();
    }

    @Override
    public void waveformFling(float velocity) {
        scrolling = false;
        lastScrollOffset = scrollOffset;
        // Negated so a leftward fling, reported negative, scrolls forward; updatePlaybackUi then
        // runs the decay.
        flingVelocity = (int)(-velocity);
        updatePlaybackUi();
    }

    @Override
    public void markerKeyUp() {
        markerDragging = false;
        updatePlaybackUi();
    }

    @Override
    public void waveformTouchEnd() {
        if (waveformView == null) {
            return;
        }

        scrolling = false;
        lastScrollOffset = scrollOffset;
        // A touch shorter than 300 ms is a tap at pixel touchStartX + scrollOffset. While playing,
        // a tap inside the playback window seeks there and one outside pauses; when stopped,
        // playback starts from that pixel.
        if (currentTimeMillis() - touchDownTime < 300) {
            if (playing) {
                int offsetMillis = waveformView.pixelsToMillisecs(
                        (int)(touchStartX + scrollOffset));
                if (offsetMillis >= playbackStart && offsetMillis < playbackEnd) {
                    player.seekTo(offsetMillis);
                } else {
                    pausePlayback();
                }
            } else {
                playFrom((int)(touchStartX + (scrollOffset)));
            }
        }
    }

    /**
     * mm:ss from whole seconds after roundSeconds: 125.4 gives 02:05; minutes are not capped at
     * 59.
     */
    private String formatSeconds(double seconds) {
        int start = roundSeconds(seconds);
        return String.format(Locale.US, "%02d:%02d",
                start / 60, start % 60);
    }

    private void initSegmentFromDuration(double duration) {
        // A zero duration becomes 40.0 before conversion. The segment starts at pixel 0 and ends
        // at the converted duration; onSoundFileLoaded then caps the end at totalFrames and
        // rewrites the stored bounds.
        if (duration == 0.0) {
            duration = 40.0;
        }
        startPosition = waveformView.secondsToPixels(0);
        endPosition = waveformView.secondsToPixels(duration);

        int startTime = roundSeconds(waveformView.pixelsToMillisecs(startPosition));
        int endTime = roundSeconds(waveformView.pixelsToMillisecs(endPosition));

        segmentViewModel.segmentStart = startTime;
        segmentViewModel.segmentEnd = endTime;
    }

    /**
     * Truncates toward zero, rounds the fraction to hundredths and adds one only when that reaches
     * 100: 2.996 gives 3, 2.994 gives 2. Other fractions are dropped, not rounded to nearest.
     */
    private int roundSeconds(double seconds) {
        int snap = (int) (seconds);
        int frac = (int)((seconds - snap) * 100.0 + 0.5);
        if (frac >= 100) {
            snap++;
        }
        return snap;
    }

    /**
     * Converts a waveform pixel position to mm:ss through pixelsToSeconds; returns an empty string
     * until the view has a file, so labels stay blank before loading.
     */
    private String formatFrameTime(int currentMillis) {
        if (waveformView != null && waveformView.isInitialized()) {
            double seconds = waveformView.pixelsToSeconds(currentMillis);
            return formatSeconds(seconds);
        }
        return "";
    }

    private void playFrom(int startFrame) {
        if (waveformView == null) {
            return;
        }

        // Acts as a toggle: a call while playing only pauses.
        if (playing) {
            pausePlayback();
            return;
        }
        // The preview player is stopped so only one source plays.
        stopPreview();
        if (player == null) {
            // Not initialized yet
            return;
        }

        try {
            playbackStart = waveformView.pixelsToMillisecs(startFrame);

            // The stop point depends on where playback starts: before the segment it stops at the
            // segment start, after the segment it runs to the end of the file, inside it stops at
            // the segment end.
            if (startFrame < startPosition) {
                playbackEnd = waveformView.pixelsToMillisecs(startPosition);
            } else if (startFrame > endPosition) {
                playbackEnd = waveformView.pixelsToMillisecs(totalFrames);
            } else {
                playbackEnd = waveformView.pixelsToMillisecs(endPosition);
            }

            player.setOnCompletionListener(mediaPlayer -> onPlaybackCompleted(mediaPlayer));

            playing = true;

            player.seekTo(playbackStart);
            player.start();
            updatePlaybackUi();
            updatePlayButton();
        } catch (Exception ex) {
            showError(ex);
            return;
        }
    }

    private void showError(Exception ex) {
        showResultDialog(ex, getResources().getText(R.string.play_error));
    }

    /**
     * Failures are logged with their stack trace; the only button finishes the whole activity, so
     * a playback error closes this screen.
     */
    private void showResultDialog(Exception err, CharSequence message) {
        CharSequence title;
        if (err != null) {
            Log.e(LOG_TAG, "Error: " + message);
            Log.e(LOG_TAG, stackTraceToString(err));
            title = getResources().getText(R.string.alert_title_failure);
        } else {
            Log.v(LOG_TAG, "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, id) -> finishActivity(dialog, id))
                .setCancelable(false)
                .show();
    }

    private String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private void finishActivity(DialogInterface dialog, int id) {
        requireActivity().finish();
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        pausePlayback();
    }

    private final View.OnClickListener downloadClickListener = v -> onDownloadButtonClick(v);

    private final View.OnClickListener toolbarClickListener = v -> onToolbarClick(v);

    /**
     * Deletes cached audio, clears the shared file and AudioSession files, then navigates by
     * VoiceOverUtils.pendingAction: 0, 2, 3 and 6 ask the host for a fragment, 7 starts
     * LauncherActivity, other values stay here. Record state and editor recovery are reset in
     * every case.
     */
    private void onResetConfirmed(DialogInterface dialog, int id) {

        clearCache();

        segmentViewModel.mixedMusic.postValue(null);
        AudioSession.resetFiles();
        switch (VoiceOverUtils.pendingAction) {
            case 0:
                callbacks.setTitle("FRAGMENT_TAG_RECORDER");
                break;
            case 2:
                callbacks.setTitle("FRAGMENT_TAG_MERGE");
                break;
            case 3:
                callbacks.setTitle("FRAGMENT_TAG_IMPORT");
                break;
            case 6:
                callbacks.setTitle("FRAGMENT_TAG_AUDIO_MIXER");
                break;
            case 7:
                Intent intent = new Intent(getActivity(), LauncherActivity.class);
                startActivity(intent);
                break;
        }
        VoiceOverUtils.setRecordState(0);
        VoiceOverUtils.setEditorRecovery(getActivity(), false);
    }

    /**
     * Removes the internal and external cache trees, then the per-theme directories from getDir,
     * which creates a missing one first. Any exception is logged so the reset carries on.
     */
    public void clearCache() {
        try {
            File appDir = getContext().getCacheDir();
            if (appDir != null && appDir.isDirectory()) {
                deleteRecursive(appDir);
            }

            File externalAppDir = getContext().getExternalCacheDir();
            if (externalAppDir != null && externalAppDir.isDirectory()) {
                deleteRecursive(externalAppDir);
            }

            String[] themes = new String[]{"celebration", "inspiring", "nature", "other", "rock", "romantic", "sadness"};

            for (int cnt = 0; cnt < themes.length; cnt++) {
                getContext().getDir(themes[cnt], 0).delete();
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Clear Cache " + ex.toString());
        }
    }

    /**
     * Depth first: children are deleted before their directory, and the first failed deletion
     * stops the walk and returns false, leaving the rest in place.
     */
    public boolean deleteRecursive(File fileOrDir) {
        if (fileOrDir != null && fileOrDir.isDirectory()) {
            String[] children = fileOrDir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(fileOrDir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return fileOrDir.delete();
    }

    /**
     * Queues a DownloadMoment worker that waits for a network connection; its output path is the
     * backgrounds directory plus the last path segment of the URI. Status is observed with the
     * view lifecycle, so updates stop when the view is destroyed.
     */
    private void downloadTheme(SymphonyEntity sym) {

        if (getContext() == null)
            return;

        WorkManager workManager = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("ID", sym.getId());
        dataBuilder.putString("Uri", sym.getUri());
        dataBuilder.putString("Output",
                new File(VoiceOverUtils.getInstance().getBackgroundsDir(getContext())
                        + File.separator
                        + FilenameUtils.getName(sym.getUri())).getAbsolutePath());

        WorkRequest thmWorker =
                new OneTimeWorkRequest.Builder(DownloadMoment.class)
                        .setInputData(dataBuilder.build()).setConstraints(constraints).build();
        workManager.enqueue(thmWorker);
        workManager.getWorkInfoByIdLiveData(thmWorker.getId())
                .observe(getViewLifecycleOwner(), status -> onThemeDownloaded(status));

    }

    /**
     * Same worker as for backgrounds, writing into the moments directory; the moment itself is
     * captured only for the log line on success.
     */
    private void downloadMoment(Moment moment) {

        if (getContext() == null)
            return;

        WorkManager workManager = WorkManager.getInstance(getContext());

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putInt("ID", moment.get_ID());
        dataBuilder.putString("Uri", moment.getUri());
        dataBuilder.putString("Output",
                new File(VoiceOverUtils.getInstance().getMomentsDir(getContext())
                        + File.separator
                        + FilenameUtils.getName(moment.getUri())).getAbsolutePath());

        WorkRequest momentWorker =
                new OneTimeWorkRequest.Builder(DownloadMoment.class)
                        .setInputData(dataBuilder.build()).setConstraints(constraints).build();
        workManager.enqueue(momentWorker);
        workManager.getWorkInfoByIdLiveData(momentWorker.getId())
                .observe(getViewLifecycleOwner(), status -> onMomentDownloaded(moment, status));
    }

    /**
     * A Status of -1 in the output data marks success; a missing key reads 0, so unfinished states
     * are ignored. The ID reported by the worker, not the moment's own, updates the view model.
     */
    private void onMomentDownloaded(Moment moment, WorkInfo info) {
        if (info != null &&
                info.getOutputData().getInt("Status", 0) == -1) {
            setMomentState(true, false, info.getOutputData().getInt("ID", -1));
            Log.e(LOG_TAG, "Moment downloaded .... " + moment.getName());
        }
    }

    private void onThemeDownloaded(WorkInfo status) {
        if (status != null &&
                status.getOutputData().getInt("Status", 0) == -1) {
            setThemeState(true, false, status.getOutputData().getInt("ID", -1));
        }
    }

    /**
     * Negative IDs, including the -1 default for a missing key, are dropped.
     */
    private void setMomentState(boolean isDownloaded, boolean isActive, int theme) {
        if (theme < 0)
            return;
        else
            editorViewModel.updateAudioSettings(isDownloaded, isActive, theme);
    }

    private void setThemeState(boolean isDownloaded, boolean isActive, int theme) {
        if (theme < 0)
            return;
        else
            editorViewModel.updateMixSettings(isDownloaded, isActive, theme);
    }

    /**
     * The zoom level is read before super runs and restored 500 ms later, once the new layout has
     * measured; restoreZoom also refocuses the start marker and recentres on it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final int zoomLevel = waveformView.getZoomLevel();
        super.onConfigurationChanged(newConfig);
        uiHandler.postDelayed(() -> restoreZoom(zoomLevel), 500);
    }

    private void restoreZoom(int zoomLevel) {
        startMarker.requestFocus();
        markerFocus(startMarker);

        waveformView.setZoomLevel(zoomLevel);
        waveformView.setDensity(density);
        updatePlaybackUi();
    }

    private void onPreviewButtonClick(View v) {
        togglePreview();
    }

    /**
     * Pauses the main player first. A playing preview is stopped; otherwise a new player opens
     * AudioSession's vocalFile through a file descriptor and starts, and previewRunnable begins
     * moving the seek bar. With no vocal file nothing happens.
     */
    private void togglePreview() {
        pausePlayback();

        if (previewPlayer != null && previewPlayer.isPlaying()) {
            stopPreview();
        } else {
            File tempMusic = AudioSession.getInstance().vocalFile;

            if (tempMusic == null)
                return;

            previewPlayer = new MediaPlayer();

            try {
                FileInputStream inputStream = new FileInputStream(tempMusic);
                previewPlayer.setDataSource(inputStream.getFD());
                previewPlayer.prepare();
                previewPlayer.start();
                previewButton.setBackgroundResource(R.drawable.ic_preview_stop);
            } catch (IOException e) {
                Log.e(LOG_TAG, "prepare() failed");
            }

            int seek = previewPlayer.getCurrentPosition();

            previewPlayer.setOnCompletionListener(mediaPlayer -> onPreviewFinished(mediaPlayer));
            previewHandler.removeCallbacks(previewRunnable);
            previewHandler.postDelayed(previewRunnable, 10);
        }
    }

    /**
     * Every 10 ms copies the preview position in milliseconds into seekBar, whose max
     * loadPreviewAudio set to the duration; stops rescheduling once the player is gone or idle.
     */
    private final Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            if (previewPlayer != null && previewPlayer.isPlaying()) {
                int currentPosition = previewPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                previewHandler.postDelayed(this, 10);
            } else {
                previewHandler.removeCallbacks(previewRunnable);
            }
        }
    };

    private void onPreviewFinished(MediaPlayer mediaPlayer) {
        stopPreview();
        previewButton.setBackgroundResource(R.drawable.ic_preview_play);
    }

    /**
     * Releases and nulls the preview player and rewinds the seek bar; with no player it returns at
     * once, so repeated calls do nothing more.
     */
    private void stopPreview() {
        if (previewPlayer == null)
            return;

        previewButton.setBackgroundResource(R.drawable.ic_preview_play);
        previewPlayer.stop();
        previewPlayer.release();
        previewPlayer = null;

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
    }

    private void onEffectButtonClick(View v) {
        applyEffect();
    }

    private void applyEffect() {
        // Posted before anything else, so the processing observer pauses playback even if the
        // method returns early below.
        segmentViewModel.processing.postValue(true);

        if (getContext() == null) return;

        WorkManager workManager = WorkManager.getInstance(getContext());

        Constraints constraints = new Constraints.Builder().build();

        OneTimeWorkRequest filterWorker;
        Data.Builder dataBuilder = new Data.Builder();

        File sourceFile = AudioSession.getActiveFile();

        if (sourceFile == null)
            return;

        // The worker reads the active session file and writes a timestamped WAV in the cache, with
        // filter id 11, no preview, and the segment bounds last stored by onSegmentChanged.
        File targetFile = new File(getContext().getCacheDir() + File
                .separator + System.currentTimeMillis() + "_effect_temp_.wav");

        dataBuilder.putString("key_output_path", targetFile.getAbsolutePath());
        dataBuilder.putString("key_in put_path", sourceFile.getAbsolutePath());
        dataBuilder.putInt("key_filter_id", 11);
        dataBuilder.putBoolean("key_generate_preview", false);
        dataBuilder.putInt("key_segment_start", segmentViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", segmentViewModel.segmentEnd);

        filterWorker = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(dataBuilder.build()).setConstraints(constraints)
                .build();

        workManager.enqueue(filterWorker);

        final ProgressDialog progDialog = new ProgressDialog(getActivity());
        progDialog.setTitle(getString(R.string.processing));
        progDialog.setMessage(getString(R.string.please_wait));
        progDialog.setIndeterminate(true);
        progDialog.isIndeterminate();
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The Stop button halts native processing through SPOperation and cancels the work by its
        // ID.
        progDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.stop),
                (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                    cancelFilterProcessing(
                            workManager, filterWorker, progDialog, dialogInterface, i);
                });
        // Cancelling the dialog only closes it; the work keeps running and its observer can still
        // act on the result.
        progDialog.setOnCancelListener(dialogInterface -> dismissIfShowing(progDialog, dialogInterface));
        progDialog.show();
        progDialog.setCanceledOnTouchOutside(false);
        workManager.getWorkInfoByIdLiveData(filterWorker.getId())
                .observe(getViewLifecycleOwner(), status -> onFilterFinished(progDialog, targetFile, sourceFile, (WorkInfo) status));
    }


    private void onFilterFinished(
            final ProgressDialog progressDialog, final File targetFile,
            final File sourceFile, WorkInfo workResult) {
        // On a worker status of -1, an empty or absent target (File.length returns 0 for both)
        // means the source is reused; either way the chosen file becomes mixedFile and is posted
        // to mixedMusic, which reloads the waveform.
        if (workResult != null && workResult.getOutputData().getInt(
                "key_worker_status", 0) == -1) {
            progressDialog.dismiss();
            if (targetFile.length() == 0) {
                AudioSession.getInstance().mixedFile = sourceFile;
                segmentViewModel.mixedMusic.postValue(sourceFile);
                Toast.makeText(getActivity(), getString(R.string.effect_applied), Toast.LENGTH_SHORT).show();
            } else {
                AudioSession.getInstance().mixedFile = targetFile;
                segmentViewModel.mixedMusic.postValue(targetFile);
                Toast.makeText(getActivity(), getString(R.string.effect_applied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void dismissIfShowing(ProgressDialog progDialog, DialogInterface dialogInterface) {
        if (progDialog.isShowing()) {
            progDialog.dismiss();
        }
    }

    private static void cancelFilterProcessing(WorkManager workManager, OneTimeWorkRequest filterWorker, ProgressDialog progDialog, DialogInterface dialogInterface, int i) {
        SPOperation.stopFilterProcessing();
        workManager.cancelWorkById(filterWorker.getId());
        if (progDialog.isShowing()) {
            progDialog.dismiss();
        }
    }

    /**
     * Each edit writes a new timestamped cache file. The source comes from
     * AudioSession.getActiveFile.
     */
    private void applyEdit(int fileOp) {

        // Returns when detached, since WorkManager and getCacheDir need a context.
        if (getContext() == null || getActivity() == null)
            return;

        WorkManager workManager = WorkManager.getInstance(getContext());

        Constraints constraints =
                new Constraints.Builder().build();


        Data.Builder dataBuilder = new Data.Builder();
        File targetFile = new File(getActivity().getCacheDir() + File
                .separator + System.currentTimeMillis() + "_edit_temp_.wav");


        // fileOp selects the edit inside BraveVelFileEdit; the segment bounds are the rounded ones
        // last stored by onSegmentChanged.
        dataBuilder.putInt("key_file_edit_feat", fileOp);
        dataBuilder.putInt("key_segment_start", segmentViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", segmentViewModel.segmentEnd);

        File sourceFile = AudioSession.getActiveFile();

        if (sourceFile == null) {
            Log.e(LOG_TAG, "Encoder Input file is null");
            return;
        }

        dataBuilder.putString("key_in put_path", sourceFile.getAbsolutePath());
        dataBuilder.putString("key_output_path", targetFile.getAbsolutePath());

        WorkRequest fileEditWorker =
                new OneTimeWorkRequest.Builder(BraveVelFileEdit.class)
                        .setInputData(dataBuilder.build()).setConstraints(constraints).build();
        workManager.enqueue(fileEditWorker);
        workManager.getWorkInfoByIdLiveData(fileEditWorker.getId())
                .observe(getViewLifecycleOwner(), status -> onEffectFileReady(targetFile, (WorkInfo) status));

    }

    private void onEffectFileReady(File targetFile, WorkInfo workStatus) {
        // On success the waveform reloads from the new file directly, and that file becomes the
        // session's mixedFile.
        if (workStatus != null &&
                workStatus.getOutputData().getInt("key_worker_status", 0) == -1) {
            loadAudioFile(targetFile);
            AudioSession.getInstance().mixedFile = targetFile;
        }

    }

    private void showSaveDialog() {

        // Creates the audio directory if needed and suggests a unique name based on the
        // DefaultTrackTitle preference; the suggestion is only a hint, used when the field is left
        // empty. Premium users do not see the upsell block.
        File defaultDir = StorageDirectories.getInstance().resolveAudioDir(getContext());

        if (!defaultDir.exists()) {
            defaultDir.mkdirs();
        }

        SharedPreferences prefs = editorViewModel.getPreferences();
        String defaultName =
                AppUtils.getUniqueRecordingName(defaultDir,
                        prefs.getString("DefaultTrackTitle", "Untitled_VoiceOver"));

        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_save_audio, null);

        LinearLayout upsellLayout = dialogView.findViewById(R.id.upsell_layout);

        if (VoiceOverUtils.isPremiumUser(getContext()))
            upsellLayout.setVisibility(View.GONE);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        EditText inputView = dialogView.findViewById(R.id.dialog_input_title);
        inputView.setHint(defaultName);
        inputView.setSelectAllOnFocus(true);

        dialogBuilder.setCancelable(false).setPositiveButton(
                getString(R.string.save),
                (p, n) -> onSaveNameConfirmed(inputView, p, n))
                .setNegativeButton(getString(R.string.cancel),
                        (p, n) -> closeDialog(p, n));
        AlertDialog alert11 = dialogBuilder.create();
        alert11.show();


    }

    private static void closeDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }


    /**
     * An existing recording with that name shows a warning and nothing is saved; otherwise
     * encoding starts.
     */
    private void onSaveNameConfirmed(EditText inputView, DialogInterface dialogInterface, int i) {
        String name = inputView.getText().toString();
        if (name.isEmpty())
            name = inputView.getHint().toString();

        if (editorViewModel.hasExistingRecording(name))
            showFileExistsWarning();
        else {
            encodeAndSave(name);
        }
    }

    /**
     * Shows a progress dialog, keeps the source as backupFile, then picks the encoder from the
     * FileFormat preference: 0, the default, AAC to .m4a; 1 WAV; 2 MP3; any other value queues
     * nothing. Each encoder writes into the audio directory under the chosen name.
     */
    private void encodeAndSave(String fileName) {

        if (getContext() == null || getActivity() == null)
            return;

        callbacks.reset();
        MessageDialog progressDialog = MessageDialog.newInstance();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        progressDialog.show(fragmentManager, "CustomProgrssDialog");

        File outputFile;

        WorkManager workManager = WorkManager.getInstance(getContext());

        Constraints constraints =
                new Constraints.Builder().build();


        Data.Builder dataBuilder = new Data.Builder();

        File sourceFile = AudioSession.getActiveFile();

        if (sourceFile == null) {
            Log.e(LOG_TAG, "Encoder Input file is null");
            return;
        }

        AudioSession.getInstance().backupFile = sourceFile;
        dataBuilder.putString("key_in put_path", sourceFile.getAbsolutePath());

        SharedPreferences prefs = editorViewModel.getPreferences();

        switch (prefs.getInt("FileFormat", 0)) {
            case 1:
                outputFile = new File(StorageDirectories
                        .getInstance().getAudioDir(getContext()) + File.separator + fileName + ".wav");

                dataBuilder.putString("key_output_path", outputFile.getAbsolutePath());

                WorkRequest wavEncoder =
                        new OneTimeWorkRequest.Builder(WAVEncoder.class)
                                .setInputData(dataBuilder.build()).setConstraints(constraints).build();
                workManager.enqueue(wavEncoder);
                workManager.getWorkInfoByIdLiveData(wavEncoder.getId())
                        .observe(getViewLifecycleOwner(), status -> onWavSaved(progressDialog, outputFile, (WorkInfo) status));

                break;
            case 0:
                outputFile = new File(StorageDirectories
                        .getInstance().getAudioDir(getContext()) + File.separator + fileName + ".m4a");

                dataBuilder.putString("key_output_path", outputFile.getAbsolutePath());

                WorkRequest aacEncoder =
                        new OneTimeWorkRequest.Builder(AACEncoder.class)
                                .setInputData(dataBuilder.build()).setConstraints(constraints).build();
                workManager.enqueue(aacEncoder);
                workManager.getWorkInfoByIdLiveData(aacEncoder.getId())
                        .observe(getViewLifecycleOwner(), status -> onAacSaved(progressDialog, outputFile, (WorkInfo) status));

                break;
            case 2:
                outputFile = new File(StorageDirectories
                        .getInstance().getAudioDir(getContext()) + File.separator + fileName + ".mp3");

                dataBuilder.putString("key_output_path", outputFile.getAbsolutePath());

                WorkRequest mp3Encoder =
                        new OneTimeWorkRequest.Builder(MP3Encoder.class)
                                .setInputData(dataBuilder.build()).setConstraints(constraints).build();
                workManager.enqueue(mp3Encoder);
                workManager.getWorkInfoByIdLiveData(mp3Encoder.getId())
                        .observe(getViewLifecycleOwner(), status -> onMp3Saved(progressDialog, outputFile, (WorkInfo) status));
                break;
        }

    }

    /**
     * All three encoder handlers follow one shape: dismiss the dialog, reset record state, clear
     * mixedFile, make the output the current track, register it with the media store and select
     * it.
     */
    private void onMp3Saved(MessageDialog progressDialog, File outputFile,
                            WorkInfo status) {

        // A missing status key reads as 0 here, so it does not count as a finished save.
        if (status != null && status.getOutputData()
                .getInt("key_worker_status", 0) == -1) {

            progressDialog.dismissAllowingStateLoss();
            VoiceOverUtils.setRecordState(0);

            AudioSession.getInstance().mixedFile = null;
            AudioSession.getInstance().currentTrack = outputFile;

            saveTrackMetadata();
            callbacks.setQuality(1);
            editorViewModel.setSelectedFile(outputFile);
        }
    }

    private void onAacSaved(MessageDialog progressDialog, File outputFile,
                            WorkInfo status) {

        if (status != null && status.getOutputData()
                .getInt("key_worker_status", 0) == -1) {

            progressDialog.dismissAllowingStateLoss();
            VoiceOverUtils.setRecordState(0);

            AudioSession.getInstance().mixedFile = null;
            AudioSession.getInstance().currentTrack = outputFile;

            saveTrackMetadata();
            callbacks.setQuality(1);
            editorViewModel.setSelectedFile(outputFile);
        }
    }

    private void onWavSaved(MessageDialog progressDialog,
                            File outputFile, WorkInfo status) {
        if (status != null && status.getOutputData()
                .getInt("key_worker_status", 0) == -1) {

            progressDialog.dismissAllowingStateLoss();
            VoiceOverUtils.setRecordState(0);


            // Only the WAV handler also posts null to mixedMusic, which leaves the current
            // waveform as it is since loadAudioFile ignores null.
            segmentViewModel.mixedMusic.postValue(null);
            AudioSession.getInstance().mixedFile = null;
            AudioSession.getInstance().currentTrack = outputFile;

            saveTrackMetadata();
            callbacks.setQuality(1);
            editorViewModel.setSelectedFile(outputFile);
        }
    }

    /**
     * The title is the file name with its extension; artist and album come from the PREFERENCE
     * store, with defaults when unset.
     */
    private void saveTrackMetadata() {
        File track = AudioSession.getInstance().currentTrack;
        SharedPreferences preferences = requireContext()
                .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        String artist = preferences
                .getString("DefaultTrackArtist",
                        "VoiceOver");
        String album = preferences
                .getString("DefaultTrackAlbum",
                        "Recordings");
        String title = track.getName();
        metadataViewModel.addAudio(track.getAbsolutePath(), title, album, artist);
    }


    // -----------------------------
    // UI Callbacks
    // -----------------------------

    private final View.OnClickListener playClickListener = v -> playFrom(startPosition);

    /**
     * While playing, jumps 5 s back but not before playbackStart; when stopped, focuses the start
     * marker and scrolls it to the centre.
     */
    private final View.OnClickListener rewindClickListener = v -> {
        if (playing) {
            int newPos = player.getCurrentPosition() - 5000; // 5 seconds
            if (newPos < playbackStart)
                newPos = playbackStart;
            player.seekTo(newPos);
        } else {
            startMarker.requestFocus();
            markerFocus(startMarker);
        }
    };

    /**
     * While playing, jumps 5 s ahead but not past playbackEnd; when stopped, focuses the end
     * marker and scrolls it to the centre.
     */
    private final View.OnClickListener forwardClickListener = v -> {
        if (playing) {
            int newPos = player.getCurrentPosition() + 5000; // 5 seconds
            if (newPos > playbackEnd)
                newPos = playbackEnd;
            player.seekTo(newPos);
        } else {
            endMarker.requestFocus();
            markerFocus(endMarker);
        }
    };


    float playbackSpeed = 1.0f;

    private void onLoadingCancelled(DialogInterface dialog) {
        loadingActive = false;
    }

    /**
     * Runs on the main thread after a successful load: attaches the file to the view, resets
     * scroll and fling, builds the default segment and caps its end at totalFrames, then writes
     * the type, sample rate, bitrate and length summary before closing the progress dialog.
     */
    private void onSoundFileLoaded() {
        waveformView.setSoundFile(soundFile);
        waveformView.setDensity(density);

        totalFrames = waveformView.maxPos();
        lastStartPosition = -1;
        lastEndPosition = -1;
        scrolling = false;
        scrollOffset = 0;
        lastScrollOffset = 0;
        flingVelocity = 0;

        initSegmentFromDuration(AppUtils.getMediaDuration(soundFile.getFile()));

        if (endPosition > totalFrames) {
            endPosition = totalFrames;
        }

        soundInfo = soundFile.getFiletype() + ", " + soundFile.getSampleRate() + " Hz, " + soundFile.getAvgBitrateKbps() + " kbps, " +
                formatFrameTime(totalFrames) + " " + getResources().getString(R.string.time_seconds);

        infoText.setText(soundInfo);

        if (progressDialog.isShowing())
            progressDialog.dismiss();

        onSegmentChanged();
        updatePlaybackUi();
    }

    /**
     * Copies the current segment into segmentStart and segmentEnd, the values applyEdit and
     * applyEffect send to their workers; each bound passes through pixelsToMillisecs and then
     * roundSeconds.
     */
    @Override
    public void onSegmentChanged() {
        if (waveformView == null) return;

        int start = roundSeconds(waveformView.pixelsToMillisecs(startPosition));
        int end = roundSeconds(waveformView.pixelsToMillisecs(endPosition));

        segmentViewModel.segmentStart = start;
        segmentViewModel.segmentEnd = end;
    }

    /**
     * Feeds the vocal file to the seek bar and sets its max to the file's duration, the scale
     * previewRunnable works in. A null file makes the FileInputStream constructor throw
     * NullPointerException, caught with IOException, so only a stack trace is printed.
     */
    private void loadPreviewAudio() {
        previewCard.setVisibility(View.VISIBLE);
        if (seekBar == null)
            return;

        File mixedFile = AudioSession.getInstance().vocalFile;
        long duration = AppUtils.getMediaDuration(mixedFile);
        try {
            seekBar.setAudio(new FileInputStream(mixedFile));
            seekBar.setShowTimeLabels(false);
            seekBar.setAudioDuration(duration);
            seekBar.reset();
            seekBar.setMax((int) duration);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * A tab's label, its child-fragment tag and its icon resource.
     */
    class FilterTab {
        String title;
        String tag;
        int iconResId;  // resource ID for icon

        public FilterTab(String title, String tag, int iconResId) {
            this.title = title;
            this.tag = tag;
            this.iconResId = iconResId;
        }
    }

    /**
     * Reuses the child fragment already registered under the tag or builds a new one with slide
     * animations. Each switch goes on the child back stack and commits with state loss allowed, so
     * it also works after state saving. Two EffectsFragment classes from different packages back
     * the effect and filter tabs.
     */
    public void showFragment(String p_fragment_name) {
        Fragment frag = null;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        frag = getChildFragmentManager().findFragmentByTag(p_fragment_name);

        // Download controls are hidden during the switch; transitionToTab restores them through
        // updateToolVisibility right after this returns.
        downloadLabel.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);

        if (frag == null) {
            // Select fragment
            switch (p_fragment_name) {
                case "FRAGMENT_AUDIO_EDITOR_EFFECT":
                    frag = new EffectsFragment();
                    break;
                case "FRAGMENT_AUDIO_EDITOR_FILTER":
                    frag = new app.bravevel.EffectsFragment();
                    break;
                case "FRAGMENT_AUDIO_EDITOR_SELVODOR":
                    Snackbar.make(
                                    getContext(), rootLayout, "Use headset for better selvodor quality", com.google.android.material.snackbar.Snackbar.LENGTH_SHORT)
                            .show();
                    frag = new SelvodorFragment();
                    break;
                case "FRAGMENT_AUDIO_EDITOR_BACKGROUND":
                    frag = new SymphonyFragment();
                    break;
                case "FRAGMENT_AUDIO_EDITOR_MOMENT":
                    frag = new MomentFragment();
                    break;
                case "FRAGMENT_AUDIO_EDITOR_IMPORT":
                    frag = new SymphonyImportFragment();
                    break;
            }

            // An unknown tag logs and returns here, so currentFragmentTag keeps its old value.
            if (frag == null) {
                Log.e(LOG_TAG, "Failed to create fragment");
                return;
            } else {
                transaction.setCustomAnimations(R.anim.slide_up,
                        R.anim.slide_down);
                transaction.replace(R.id.fragment_container, frag, p_fragment_name);
                transaction.addToBackStack(p_fragment_name);
                transaction.commitAllowingStateLoss();
            }
        } else {
            transaction.replace(R.id.fragment_container, frag, p_fragment_name);
            transaction.addToBackStack(p_fragment_name);
            transaction.commitAllowingStateLoss();
        }

        currentFragmentTag = p_fragment_name;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RecorderListener; otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof RecorderListener) {
            callbacks =
                    (RecorderListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

}
