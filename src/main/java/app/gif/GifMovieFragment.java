/*
 * Drives the screen shown after a recording: it plays the active audio with a moving waveform,
 * lists audio effects, and exports the result as a movie. Playback uses one MediaPlayer field that
 * is rebuilt for each play and cleared by stopPlayback, while a Handler loop polls its position
 * into the waveform. Picking an effect stops playback and asks the host listener to open that
 * filter. Export runs from a name dialog into a WorkManager job, and that job's WorkInfo updates
 * lead to onWorkFinished. onWorkFinished registers the file, sets the shared GIFMovieUtils session
 * state and switches the host to another fragment.
 */
package app.gif;

import app.dialog.InfoDialog;
import app.dialog.MessageDialog;

import listener.FragmentInteractionListener;

import app.recorder.RecorderViewModel;
import app.media.MediaStoreViewModel;
import app.voiceover.StorageDirectories;
import app.voiceover.VoiceOverUtils;
import app.voiceover.AudioSession;
import app.format.AppUtils;
import app.ads2.BannerAdManager;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import com.RK.voiceover.R;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.worker.GIFMovieEncoder;
import com.bumptech.glide.Glide;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class GifMovieFragment extends Fragment{
    private MediaStoreViewModel gifViewModel;
    private ImageView thumbnail;
    /**
     * Order here is the order of rows in the effect list; each id must also be a key in
     * EFFECT_LABELS, or its row is bound with a null label.
     */
    private int[] effectIds = new int[]{
      1, 0, 4, 5, 3
            , 7
    };
    /**
     * Maps effect id to the row label EffectAdapter shows; the map is a raw type, so lookups
     * return Object and are cast to CharSequence when bound.
     */
    private static final Map EFFECT_LABELS = ImmutableMap.builder()
            .put(1,"Equalizer")
            .put(0,"(( Echo ))")
            .put(4,"Reverb")
            .put(5,"Pitch")
            .put(3,"Volume")
            .put(7,"TimeStretch").build();
    /**
     * Null whenever nothing is playing: stopPlayback releases and clears it, and togglePlayback
     * builds a fresh player for each play.
     */
    private MediaPlayer mediaPlayer;
    private WaveformSeekBar waveform;
    private ImageButton recordButton;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that creates the
     * fragment; it runs the progressUpdater loop.
     */
    private final Handler handler = new Handler();
    private RecorderViewModel viewModel;
    private FragmentInteractionListener listener;

    /**
     * Stops preview playback, then builds a non-cancelable name dialog whose hint is a unique
     * movie name in the movies directory; OK hands the field, directory and dialog to
     * confirmFileName.
     */
    private void showSaveDialog() {
        stopPlayback();
        File moviesDir = StorageDirectories.getInstance()
                .resolveMoviesDir(getContext());

        // The unique name is only a hint; confirmFileName falls back to it when the field is left
        // empty.
        String uniqueGifMovie = AppUtils.getUniqueMovieName(moviesDir, 1);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.edittext_dialog,null);

        LinearLayout container = view.findViewById(R.id.adBannerContainer1);
        // Premium users get the dialog without its banner slot.
        if (VoiceOverUtils.isPremiumUser(getContext())){
            container.setVisibility(View.GONE);
        }

        AlertDialog.Builder mySaveDialog = new AlertDialog.Builder(getActivity());
        mySaveDialog.setView(view);
        EditText mySaveEditText =  view.findViewById(R.id.save_edit_text);
        mySaveEditText.setHint(uniqueGifMovie);
        mySaveEditText.setSelectAllOnFocus(true);

        // Not cancelable, so back press or an outside touch cannot close it; only the two buttons
        // do.
        mySaveDialog.setCancelable(false)
                .setPositiveButton(getString(R.string.ok_button),
                        (dialog, which) -> confirmFileName(mySaveEditText, moviesDir, dialog, which))
                .setNegativeButton(getString(R.string.cancel),
                        (GifMovieFragment::cancelDialog));
        mySaveDialog.create().show();
    }

    /**
     * Shows an InfoDialog only while the fragment has an activity, but the toast is shown in every
     * case.
     */
    private void showFileExistsWarning() {
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            InfoDialog id = InfoDialog.newInstance("File name already exist!");
            id.show(fm, "voEditor Warning");
        }
        Toast.makeText(getContext(),"File Name exist. Choose different file name",
                Toast.LENGTH_LONG).show();
    }

    private static void cancelDialog(DialogInterface dialogInterface, int id) {
        dialogInterface.cancel();
    }

    /**
     * Uses the typed text, or the hint when the field is empty, as the file name. A true result
     * from exportFile leads to the exists warning, and false starts encoding under that name. The
     * dialog is dismissed on both paths.
     */
    private void confirmFileName(EditText saveEditText, File recordingDir, DialogInterface dialog, int which) {
        String editTextEntered = saveEditText.getText().toString();
        String recFileName = "";

        if (editTextEntered.isEmpty()) {
            recFileName = saveEditText.getHint().toString();
        } else {
            recFileName = editTextEntered;
        }

        boolean checkForFileName = viewModel.exportFile(recordingDir, recFileName);
        if (checkForFileName) {
            dialog.dismiss();
            showFileExistsWarning();
        } else {
            dialog.dismiss();
            startGifEncoding(recFileName);
        }
    }


    /**
     * One listener serves the preview, export and undo buttons, dispatching on the clicked view's
     * id.
     */
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.previewButton:
                togglePlayback();
                break;
            case R.id.getGif:
                showSaveDialog();
                break;
            case R.id.undoButton:

                // Undo stops playback, sets the shared session state back to 0 and returns the
                // host to the recording screen.
                stopPlayback();

                GIFMovieUtils.setGIFMovieSessionState(0);
                listener.showFragment("gif_movie_recording");
                break;
        }

    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        stopPlayback();
        recordButton.setBackgroundResource(R.drawable.ic_play);

    }

    /**
     * Receives every WorkInfo update for the encoding job, and only an update whose output data
     * holds key_worker_status equal to -1 goes on. A null info is ignored, and so is an update
     * without that key, because it reads the default 0. The passing update dismisses the progress
     * dialog, adds the file to the media view model, sets session state 4 and shows the showroom
     * fragment.
     */
    private void onWorkFinished(String filePath, WorkInfo workResult) {
        if (workResult == null || workResult.getOutputData()
                .getInt("key_worker_status", 0) != -1) {
            return;
        }

        // Null unless startGifEncoding created it on this instance.
        if (progressDialog != null) {
             progressDialog.dismissAllowingStateLoss();
        }

        gifViewModel.addVideo(filePath);

        GIFMovieUtils.setGIFMovieSessionState(4);
        listener.showFragment("gif_movie_showroom");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Same activity-scoped RecorderViewModel that onCreateView fetched; each new file path
        // redraws the waveform. This runs after onCreateView, so waveform is already set when the
        // first value arrives.
        viewModel = new ViewModelProvider(requireActivity()).get(RecorderViewModel.class);
        viewModel.filePathLiveData.observe(getViewLifecycleOwner(), given -> {
            loadWaveform((File) given);
        });

    }

    /**
     * Seeking only applies to a live player; with none, a drag just moves the bar.
     */
    private void seekTo(int progress) {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.seekTo(progress);
    }

    /**
     * Stops when already playing; otherwise it opens the active audio file into a new MediaPlayer,
     * prepares it synchronously, starts it, swaps the button to the stop icon and starts the
     * progress loop.
     */
    private void togglePlayback() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
        }else {
             // Plays whatever AudioSession reports as active; with no active file the click does
             // nothing.
             File inputFile = AudioSession.getActiveFile();
            if (inputFile == null) {
                return ;
            }

            this.mediaPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(inputFile);
                this.mediaPlayer.setDataSource(fis.getFD());
                this.mediaPlayer.prepare();
                this.mediaPlayer.start();

                recordButton.setBackgroundResource(R.drawable.ic_stop_play);
            } catch (IOException e) {
                Log.e(TAG,"prepare() failed");
            }
            this.mediaPlayer.getCurrentPosition();

            this.mediaPlayer.setOnCompletionListener(mp -> {
                onPlaybackCompleted(mp);

            });

            // Removing first leaves only one progressUpdater pending, and the zero delay starts it
            // at once.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater,0);
        }
    }

    /**
     * Copies the player position into the waveform every 10 ms while playing. When the player is
     * null or no longer playing, it stops rescheduling itself.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int mPosition = mediaPlayer.getCurrentPosition();

                waveform.setProgress(mPosition);

                handler.postDelayed(progressUpdater,10);
            }else {
                handler.removeCallbacks(progressUpdater);
            }
        }
    };

    /**
     * Shows the interstitial, opens a progress dialog and enqueues a one-time GIFMovieEncoder job
     * with the active audio file as input and the named mp4 as output. The job's WorkInfo is
     * observed so that onWorkFinished can finish the flow. It returns early if the activity, the
     * movies directory or the input file is missing.
     */
    private void startGifEncoding(String recFileName) {
        this.listener.showInterstitialAd();

        FragmentActivity a = getActivity();
        if (a == null) {
            return;
        }
         progressDialog = MessageDialog.newInstance();
        progressDialog.show(a.getSupportFragmentManager(), "CustomProgrssDialog");

        WorkManager workManager = WorkManager.getInstance(getActivity());
        // Built empty, so the job has no network, charging or storage conditions to wait for.
        androidx.work.Constraints constraints = new androidx.work.Constraints
                .Builder()
                .build();

        Data.Builder data = new Data.Builder();

        File movieDir = StorageDirectories.getInstance()
                .resolveMoviesDir(getContext());
        if (movieDir == null) {
            Log.e(TAG,"startGIFMovieWorker: movieDir is null");
            Toast.makeText(getContext(),"Failed to create movie directory.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        File movieIn = AudioSession.getActiveFile();
        if (movieIn == null) {
            Log.e(TAG,"startGIFMovieWorker: inputFile is null");
            Toast.makeText(getContext(),"Failed to get input file.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Output sits in the movies directory with .mp4 appended; the name clip becomes movies
        // directory/clip.mp4.
        File movieOut = new File( movieDir +
                File.separator + recFileName + ".mp4");

        String movieOutPath = movieOut.getAbsolutePath();
        // Both paths go to the worker as absolute paths under these two keys.
        data.putString("key_in put_path",movieIn.getAbsolutePath());
        data.putString("key_output_path",movieOutPath);

        androidx.work.OneTimeWorkRequest request = new androidx.work.OneTimeWorkRequest
                .Builder(GIFMovieEncoder.class)
                .setInputData(data.build())
                .setConstraints(constraints)
                .build();
        workManager.enqueue(request);
        // Observed with getViewLifecycleOwner() as owner. Each update goes to onWorkFinished with the output path
        // captured here.
        workManager.getWorkInfoByIdLiveData(request.getId())
                .observe(getViewLifecycleOwner(),given -> {

              onWorkFinished(movieOutPath,(WorkInfo) given);
            });

        // Called right after enqueue, so the view model gets the output path before the encoder
        // has written the file.
        this.viewModel.onShareRequested(movieOutPath);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped, so listener calls must not happen after detach.
        this.listener = null;
    }

    public GifMovieFragment() {
        // Set here so the field holds a listener before onCreateView attaches it to the buttons.
        clickListener = this::onButtonClick;
    }

    /**
     * No-op without a player. Otherwise it restores the play icon, stops and releases the player
     * and nulls the field so the next toggle builds a new one. It also rewinds the waveform to 0
     * when that view exists.
     */
    private void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        recordButton.setBackgroundResource(R.drawable.ic_play);

        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        if (waveform != null) {
            waveform.setProgress(0);
        }
    }

    /**
     * Ignored until the view exists or when no file is given. It feeds the file's audio and
     * duration to the waveform and resets it, and any IO or null-pointer failure is only printed.
     */
    private void loadWaveform(File audioFile) {
        if (waveform == null || audioFile == null) {
            return;
        }
        long duration = AppUtils.getMediaDuration(audioFile);

        try {
            this.waveform.setAudio(new FileInputStream(audioFile));
            this.waveform.setShowTimeLabels(false);
            this.waveform.setAudioDuration(duration);
            this.waveform.reset();
            // progressUpdater sets progress from MediaPlayer positions, which are milliseconds, so
            // the bar reaches its end with the audio only if this duration uses the same unit.
            this.waveform.setMax((int) duration);
        } catch (IOException | NullPointerException th) {
            th.printStackTrace();
        }
    }

    /**
     * Loads the preview image at GIFMovieUtils.previewPath into the thumbnail with a placeholder,
     * centre-cropped, skipping the memory cache so each call decodes the file again.
     */
    private void loadThumbnail() {
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .centerCrop()
                .placeholder(R.drawable.ic_video_off)
                .skipMemoryCache(true);

        Glide.with(this)
                .load(GIFMovieUtils.previewPath)
                .apply(requestOptions)
                .into(thumbnail);

    }
    /**
     * Public, static and non-final; used here as the log tag.
     */
    public static String TAG = "gif_movie_landing";
    /**
     * Assigned by startGifEncoding and dismissed in onWorkFinished.
     */
    private MessageDialog progressDialog;
    private View.OnClickListener clickListener;

    /**
     * The host activity must implement FragmentInteractionListener; any other context throws a
     * RuntimeException during attach.
     */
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
     * Inflates the layout and sets up both view models, the horizontal effect list, the button
     * listeners, the keep-screen-on preference, the banner for non-premium users and the seek
     * listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_gif_generator, container, false);

        // Activity scope, so this is the same RecorderViewModel instance the recording screen
        // uses.
        this.viewModel = new ViewModelProvider(getActivity()).get(RecorderViewModel.class);
        // Fragment scope: this MediaStoreViewModel lives only as long as this fragment.
        this.gifViewModel = new ViewModelProvider(this).get(MediaStoreViewModel.class);

        RecyclerView effectList = v.findViewById(R.id.audio_effect_list);
        effectList.setHasFixedSize(true);
        EffectAdapter effectAdapter = new EffectAdapter(this.effectIds);
        effectList.setAdapter(effectAdapter);
        this.thumbnail = v.findViewById(R.id.video_preview);
        this.waveform = v.findViewById(R.id.editWaveform);
        this.recordButton = v.findViewById(R.id.previewButton);
        FrameLayout adContainer = v.findViewById(R.id.adBannerContainer2);
        // The export, undo and preview buttons all share clickListener, which sorts them by id in
        // onButtonClick.
        v.findViewById(R.id.getGif).setOnClickListener(this.clickListener);
        v.findViewById(R.id.undoButton).setOnClickListener(this.clickListener);
        this.recordButton.setOnClickListener(this.clickListener);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(0);
        effectList.setLayoutManager(llm);

        // Keeps the screen awake only if the ScreenOn preference is set; the default is false.
        boolean shouldKeepScreenOn = this
                .viewModel
                .getPreferences()
                .getBoolean("ScreenOn", false);
        v.setKeepScreenOn(shouldKeepScreenOn);

        if (!VoiceOverUtils.isPremiumUser(getContext())){
            BannerAdManager.getInstance().initializeAds(getContext());
            BannerAdManager.getInstance().loadMiddleBanner(getContext(),adContainer);
        }

        // Only drags by the user seek; progress that progressUpdater sets in code arrives with
        // fromUser false, so it never loops back into seekTo.
        this.waveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a changed preview file shows up when the user returns.
        loadThumbnail();
    }

    @Override
    public void onDestroyView() {
        // Stops the player and the progress loop before the views go, because progressUpdater
        // writes into the waveform.
        stopPlayback();
        handler.removeCallbacks(progressUpdater);
        super.onDestroyView();
    }

    /**
     * Shows one selectable row per effect id. A click marks the row selected, stops playback and
     * passes the id to the host's showFilter.
     */
    public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> implements View.OnClickListener {
        private int[] effectIds;
        /**
         * -1 means no row is selected yet.
         */
        private int selectedPosition = -1;
        int boundPosition = 0;

        EffectAdapter(int[] effectIds) {
            this.effectIds = effectIds;
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, int position) {
            // Label comes from EFFECT_LABELS keyed by the effect id at this position, not by the
            // position itself.
            holder.label.setText((CharSequence) GifMovieFragment.EFFECT_LABELS.get(this.effectIds[position]));
            this.boundPosition = position;
            // The selected row gets the selected state, a different text color and 17 instead of
            // 14 text. onClick rebinds both the old and the new row, so only one row stays
            // highlighted.
            holder.itemView.setSelected(this.selectedPosition == position);

            if (this.selectedPosition == position) {
                holder.label.setTextColor(-1);
                holder.label.setTextSize(1, 17.0f);
            } else {
                holder.label.setTextColor(-16777216);
                holder.label.setTextSize(1, 14.0f);
            }
        }


        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.editing_options_card_view, parent, false);
            EffectViewHolder vh = new EffectViewHolder(v);
            // The holder is stored as the item's tag so the one shared click listener can find the
            // clicked position.
            vh.itemView.setOnClickListener(this);
            vh.itemView.setTag(vh);
            return vh;
        }


        @Override
        public int getItemCount() {
            return this.effectIds.length;
        }

        @Override
        public void onClick(View v) {
            EffectViewHolder vh = (EffectViewHolder) v.getTag();
            // Redraws the old selection first (on the first click that is -1), then stores and
            // redraws the new position.
            notifyItemChanged(this.selectedPosition);
            int p = vh.getAdapterPosition();
            this.selectedPosition = p;
            notifyItemChanged(p);
            // Choosing any effect stops preview playback before the filter opens.
            stopPlayback();
            // Each of the six known ids is passed unchanged to showFilter; any other id does
            // nothing.
            int p2 = this.effectIds[vh.getAdapterPosition()];
            if (p2 == 0) {
                GifMovieFragment.this.listener.showFilter(0);
            } else if (p2 == 1) {
                GifMovieFragment.this.listener.showFilter(1);
            } else if (p2 == 3) {
                GifMovieFragment.this.listener.showFilter(3);
            } else if (p2 == 4) {
                GifMovieFragment.this.listener.showFilter(4);

            }  else if (p2 == 5) {
                GifMovieFragment.this.listener.showFilter(5);

            }  else if (p2 == 7) {
                GifMovieFragment.this.listener.showFilter(7);
            }
        }

        class EffectViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            EffectViewHolder(View itemView) {
                super(itemView);
                this.label = (TextView) itemView.findViewById(R.id.editing_options);
            }
        }
    }
}
