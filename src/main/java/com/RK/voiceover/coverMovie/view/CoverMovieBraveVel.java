/*
 * A fragment that shows a cover image above the waveform of the current audio, plays and scrubs
 * that audio, offers a horizontal list of audio effects and saves the result as a movie. Two
 * LiveData streams on an activity-scoped RecordingViewModel refresh the waveform and the cover.
 * Playback uses a single MediaPlayer field that startAudioPlayer creates and stopAudioPlayer
 * releases. A Handler-posted runnable copies the playback position onto the waveform, and
 * onPause/onResume pause and restart playback through mResumePlayback. Saving asks for a name,
 * then enqueues a CoverMovieEncoder WorkManager job and watches its output to switch to the
 * showroom fragment.
 */
package com.RK.voiceover.coverMovie.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.voiceover.AudioSession;
import app.voiceover.StorageDirectories;
import com.RK.voiceover.R;
import app.voiceover.VoiceOverUtils;
import com.RK.voiceover.WaveformSeekBar;
import app.cover.callback.CoverMovieListener;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import recording.viewmodel.RecordingViewModel;
import app.dialog.MessageDialog;
import app.dialog.InfoDialog;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;
import app.format.AppUtils;
import com.RK.voiceover.worker.CoverMovieEncoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class CoverMovieBraveVel extends Fragment {

    //variable for audio player
    private final Handler mPlayerProgressHandler = new Handler();

    public static String TAG = "CoverMovieBraveVel";

    //list available for user for audio editing
    private int[] CoverMovieAudioFilterList = new int[]{
            0,
            1,
            4,
            5,
            3,
            7
    };

    //filter for displaying audio filter in cover movie audio editor
    private static final Map<Integer, String> mGIFAudioFilterMap = ImmutableMap.<Integer, String>builder()
            .put(0, "(( Echo ))")
            .put(1, "Equalizer")
            .put(4, "Reverb")
            .put(5, "Pitch")
            .put(3, "Volume")
            .put(7,  "TimeStretch")
            .build();

    /**
     * Non-null only between onAttach and onDetach; click handlers and the worker observer call it
     * without a null check.
     */
    private CoverMovieListener mListener;
    private RecordingViewModel mCoverMovieViewModel;
    private ImageView mCoverView;
    private ImageButton mPlayerStart;
    private WaveformSeekBar mCoverAudioWaveform;
    /**
     * Shown when the encoder job is enqueued and dismissed when the job reports status -1.
     */
    private MessageDialog customProgressDialog;
    private MediaPlayer mAudioPlayer;
    /**
     * Set only when onPause actually paused a playing player; onResume consumes it and always
     * clears it, so a player the user had stopped is not restarted.
     */
    private boolean mResumePlayback = false;

    public CoverMovieBraveVel() {
        // Required empty public constructor
    }


    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.cover_movie_audio_editor, container,
                false);

        // Scoped to the activity, so this fragment shares one RecordingViewModel instance with the
        // other fragments the same activity hosts.
        mCoverMovieViewModel = new ViewModelProvider(getActivity()).get(RecordingViewModel.class);

        RecyclerView recyclerView = rootView.findViewById(R.id.rvEffect);
        recyclerView.setHasFixedSize(true);
        // The adapter shows filters in the order of the id array, not the order of the label map.
        recyclerView.setAdapter(new EffectAdapter(CoverMovieAudioFilterList));
        mCoverView = rootView.findViewById(R.id.cover_holder);
        mCoverAudioWaveform = rootView.findViewById(R.id.cover_movie_waveform);
        mPlayerStart = rootView.findViewById(R.id.start_audio_player);


        //Toolbar actions
        rootView.findViewById(R.id.save).setOnClickListener(mCoverEditorClickListener);
        rootView.findViewById(R.id.back).setOnClickListener(mCoverEditorClickListener);
        mPlayerStart.setOnClickListener(mCoverEditorClickListener);

        //effectsRecycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The preference defaults to false, so the screen is kept on only when true has been
        // stored under "ScreenOn".
        boolean isScreenOn = mCoverMovieViewModel.getPreferences()
                .getBoolean("ScreenOn", false);
        rootView.setKeepScreenOn(isScreenOn);

        mCoverAudioWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player. Progress set by updateSeekBarTime
                // arrives with fromUser false, so it does not feed back into seekTo.
                if (fromUser) {
                    seekAudioPlayer(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and are registered again with each new view.
        mCoverMovieViewModel.selectedFile.observe(getViewLifecycleOwner(),
                CoverMovieBraveVel.this::updateAudioWaveform);
        mCoverMovieViewModel.coverFile.observe(getViewLifecycleOwner(),
                CoverMovieBraveVel.this::updateCoverHolder);
    }

    /**
     * Skips a null file and calls made before the waveform view exists. The duration is cast to
     * int for setMax, and the seek bar progress is later passed unchanged to MediaPlayer.seekTo.
     */
    private void updateAudioWaveform(File inputFile) {
        if (mCoverAudioWaveform == null || inputFile == null)
            return;

        long audioDuration = AppUtils.getMediaDuration(inputFile);

        // setup waveform from the current audio file
        try {
            mCoverAudioWaveform.setAudio(new FileInputStream(inputFile));
            mCoverAudioWaveform.setShowTimeLabels(false);
            mCoverAudioWaveform.setAudioDuration(audioDuration);
            mCoverAudioWaveform.reset();
            mCoverAudioWaveform.setMax((int) audioDuration);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is ignored; the cover always comes from CoverMovieUtils.mCover. With disk and
     * memory caching off, Glide decodes the file again each time, so a cover rewritten at the same
     * path shows its new content.
     */
    private void updateCoverHolder(File filterFile) {
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .placeholder(R.drawable.ic_image_placeholder)
                .skipMemoryCache(true);

        Glide.with(this)
                .load(CoverMovieUtils.mCover)
                .apply(requestOptions)
                .into(mCoverView);
    }


    /**
     * Back stops playback, resets the session state to 0 and returns to the recording fragment.
     * Play toggles playback through startAudioPlayer.
     */
    private final View.OnClickListener mCoverEditorClickListener = v -> {

        switch (v.getId()) {
            case R.id.save:
                createCoverMovie();
                break;
            case R.id.back:
                stopAudioPlayer();
                CoverMovieUtils.setCoverMovieSessionState(0);
                mListener.showFragment("cover_movie_recording");
                break;
            case R.id.start_audio_player:
                startAudioPlayer();
                break;
        }
    };

    /**
     * Stops playback before the dialog opens. A unique movie name in the movies directory becomes
     * the hint, and the hint is used when the field is left empty: a blank entry saves under that
     * default name.
     */
    private void createCoverMovie(){
        stopAudioPlayer();

        String defMovieName = AppUtils.getUniqueMovieName(StorageDirectories.getInstance().resolveMoviesDir(getContext()),
                0);

        //noinspection ConstantConditions
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_save_as, null);
        LinearLayout view = promptView.findViewById(R.id.saveDialogAds);

        boolean isPremiumUser = VoiceOverUtils.isPremiumUser(getContext());
        //Only display adds for free user
        if (isPremiumUser) {
            view.setVisibility(View.GONE);
        }

        //noinspection ConstantConditions
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(promptView);

        final EditText editText = promptView.findViewById(R.id.editTextDialogUserInput);
        editText.setHint(defMovieName);
        editText.setSelectAllOnFocus(true);

        // The dialog cannot be cancelled from outside, so only Save or Cancel closes it.
        alert.setCancelable(false).setPositiveButton("Save", (dialog, id) -> {
            String movie_name = editText.getText().toString();
            if (movie_name.isEmpty())
                movie_name = editText.getHint().toString();

            // When convertFile returns true the name is treated as taken: only the warning is
            // shown and no job starts. When it returns false, the encoder job is started under
            // that name.
            if (mCoverMovieViewModel.convertFile(StorageDirectories.getInstance().resolveMoviesDir(getContext()),
                    movie_name)) {
                dialog.dismiss();
                fileOverwriteWarning();
            } else {
                dialog.dismiss();

                startCoverMovieWorker(movie_name);
            }
        }).setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * The interstitial is requested before the activity check, so it is asked for even when the
     * fragment has already lost its activity.
     */
    @MainThread
    private void startCoverMovieWorker(String coverMovieName) {

        mListener.showInterstitialAd();

        //noinspection ConstantConditions
        if (getActivity() == null)
            return;

        customProgressDialog = MessageDialog.newInstance();

        customProgressDialog.show(getActivity().getSupportFragmentManager(),
                "CustomProgrssDialog");

        WorkManager workManager = WorkManager.getInstance(getActivity());

        Constraints constraint = new Constraints.Builder()
                .build();

        Data.Builder builder = new Data.Builder();

        // The output is the movies directory plus the name plus ".mp4", so the name "trip" gives
        // <moviesDir>/trip.mp4.
        String muxedMovieOutput = new File(StorageDirectories.getInstance().resolveMoviesDir(getContext())
                + File.separator + coverMovieName + ".mp4").getAbsolutePath();

        File audioProcessorOutput = AudioSession.getActiveFile();
        // When no active audio file exists, the method returns without enqueuing any work.
        if (audioProcessorOutput == null) return;
        String audioOutput = audioProcessorOutput.getAbsolutePath();
        builder.putString("key_in put_path", audioOutput);

        // The image key is added only when a cover exists, so the worker can receive input with no
        // image entry.
        if(CoverMovieUtils.mCover != null ){
            File cover = CoverMovieUtils.mCover;
            String coverPhoto = cover.getAbsolutePath();
            builder.putString("key_input_image", coverPhoto);
        }

        builder.putString("key_output_path", muxedMovieOutput);

        OneTimeWorkRequest encoderWorker = new OneTimeWorkRequest.Builder(CoverMovieEncoder.class)
                .setInputData(builder.build())
                .setConstraints(constraint)
                .build();

        workManager.enqueue(encoderWorker);
        // A missing status reads as 0, so only an output whose status is -1 triggers anything.
        // That result dismisses the progress dialog, sets session state 4 and opens the showroom.
        workManager.getWorkInfoByIdLiveData(encoderWorker.getId())
                .observe(getViewLifecycleOwner(), info -> {
                    if (info != null) {
                        int status = info.getOutputData().getInt("key_worker_status",0);
                        if (status == -1) {
                            if (customProgressDialog != null)
                                customProgressDialog.dismissAllowingStateLoss();

                            CoverMovieUtils.setCoverMovieSessionState(4);
                            mListener.showFragment("cover_movie_showroom");
                        }
                    }
                });
        // Runs right after the job is enqueued, before the movie file exists, and hands the final
        // output path to the ViewModel.
        mCoverMovieViewModel.onCoverChanged(muxedMovieOutput);
    }

    /**
     * Shows a dialog while attached to an activity, and always shows a long toast as well.
     */
    private void fileOverwriteWarning() {
        //noinspection ConstantConditions
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            InfoDialog notification = InfoDialog.newInstance("File name already exist!");
            notification.show(fragmentManager, "voEditor Warning");
        }
        Toast.makeText(getContext(), "File Name exist. Choose different file name",
                Toast.LENGTH_LONG).show();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement CoverMovieListener; any other host fails at attach with
        // a RuntimeException.
        if (context instanceof CoverMovieListener) {
            mListener = (CoverMovieListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the cover on every resume, so a cover changed while this fragment was hidden
        // still appears.
        updateCoverHolder(null);
        if (mResumePlayback && mAudioPlayer != null) {
            mAudioPlayer.start();
            // Removing the runnable first keeps a single copy looping; posting it with zero delay
            // restarts waveform updates at once.
            mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
            mPlayerProgressHandler.postDelayed(updateSeekBarTime, 0);
        }
        mResumePlayback = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only a player that is playing and records that, so onResume resumes only what was
        // interrupted here.
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
            mResumePlayback = true;
        }
        mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
    }

    @Override
    public void onDestroyView() {
        // Releases the player and stops the progress loop before the view goes away, so no
        // callback touches views that no longer exist.
        stopAudioPlayer();
        mResumePlayback = false;
        mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
        super.onDestroyView();
    }

    /**
     * Acts as a toggle: a tap while playing stops and releases the player. Otherwise it builds a
     * new MediaPlayer on the active audio file's descriptor and prepares it synchronously. An
     * IOException is only logged.
     */
    private void startAudioPlayer() {
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            stopAudioPlayer();
            return;
        }

        File editedOutputAudio = AudioSession.getActiveFile();
        if (editedOutputAudio == null) return;

        mAudioPlayer = new MediaPlayer();
        try {
            FileInputStream fileInputStream = new FileInputStream(editedOutputAudio);
            mAudioPlayer.setDataSource(fileInputStream.getFD());
            mAudioPlayer.prepare();
            mAudioPlayer.start();
            mPlayerStart.setBackgroundResource(R.drawable.ic_stop_gray_36dp);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        mAudioPlayer.getCurrentPosition();
        // On completion the player is released and the play icon restored, so the next tap builds
        // a fresh player.
        mAudioPlayer.setOnCompletionListener(mediaPlayer -> {
            stopAudioPlayer();
            mPlayerStart.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
        });

        // The progress loop starts right away and ends by itself once the player stops playing.
        mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
        mPlayerProgressHandler.postDelayed(updateSeekBarTime, 0);
    }

    private void stopAudioPlayer() {
        // Does nothing when no player exists. Otherwise it stops, releases and nulls the player,
        // so every later start builds a new one, and it resets the waveform to 0.
        if (null == mAudioPlayer) return;
        mPlayerStart.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
        mAudioPlayer.stop();
        mAudioPlayer.release();
        mAudioPlayer = null;
        if (mCoverAudioWaveform != null)
            mCoverAudioWaveform.setProgress(0);
    }

    private void seekAudioPlayer(int playerPosition) {
        // Drags made while nothing is playing or prepared are ignored.
        if (mAudioPlayer == null) return;
        mAudioPlayer.seekTo(playerPosition);
    }

    /**
     * Copies the player position to the waveform and reschedules itself every 10 ms while playing.
     * Once the player is null, paused or stopped, it cancels itself instead.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            //get current position
            if (null != mAudioPlayer && mAudioPlayer.isPlaying()) {
                int currentPosition = mAudioPlayer.getCurrentPosition();
                //update seek bar
                mCoverAudioWaveform.setProgress(currentPosition);

                //handler post delayed for 10 ms
                mPlayerProgressHandler.postDelayed(updateSeekBarTime, 10);
            } else {
                mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
            }
        }
    };


    /**
     * Keeps a single highlighted row in selectedPos. A click redraws the old and new rows, stops
     * playback and passes the chosen filter id to the listener's showFilter.
     */
    public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> implements View.OnClickListener {

        int mPosition = 0;
        /**
         * Starts as NO_POSITION, so no row is highlighted until the first click.
         */
        private int selectedPos = RecyclerView.NO_POSITION;
        private int[] mFilters;

        EffectAdapter(int[] filters) {
            mFilters = filters;
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_gif_filter, parent, false);
            EffectAdapter.EffectViewHolder effectViewHolder = new EffectViewHolder(view);
            //provide on click to the entire list item
            effectViewHolder.itemView.setOnClickListener(this);
            effectViewHolder.itemView.setTag(effectViewHolder);
            return effectViewHolder;
        }

        @Override
        public void onBindViewHolder(EffectViewHolder effectViewHolder, int i) {
            // Labels are found by filter id; an id with no entry in the map gets a null text.
            effectViewHolder.mTextView.setText(mGIFAudioFilterMap.get(mFilters[i]));
            mPosition = i;
            // Both branches set colour and size, so a recycled view never keeps the selected
            // style: the selected row is white at 17sp, the others black at 14sp.
            effectViewHolder.itemView.setSelected(selectedPos == i);
            if (selectedPos == i) {
                effectViewHolder.mTextView.setTextColor(Color.WHITE);
                effectViewHolder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            } else {
                effectViewHolder.mTextView.setTextColor(Color.BLACK);
                effectViewHolder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }

        @Override
        public int getItemCount() {
            return mFilters.length;
        }

        @Override
        public void onClick(View view) {
            // The tag set in onCreateViewHolder leads back to the view holder of the clicked row.
            EffectViewHolder effectViewHolder = (EffectViewHolder) view.getTag();
            // Updating old as well as new positions
            notifyItemChanged(selectedPos);
            selectedPos = effectViewHolder.getAdapterPosition();
            notifyItemChanged(selectedPos);
            stopAudioPlayer();
            // Each listed id is forwarded to showFilter unchanged; an id missing from the switch
            // is highlighted but opens nothing.
            switch (mFilters[effectViewHolder.getAdapterPosition()]) {
                case (0):
                    mListener.showFilter(0);
                    break;
                case (5):
                    mListener.showFilter(5);
                    break;
                case (3):
                    mListener.showFilter(3);
                    break;
                case (1):
                    mListener.showFilter(1);
                    break;
                case (7):
                    mListener.showFilter(7);
                    break;
                case (4):
                    mListener.showFilter(4);
                    break;
            }
        }

        /**
         * Holds the label view of one effect row.
         */
        class EffectViewHolder extends RecyclerView.ViewHolder {
            TextView mTextView;

            EffectViewHolder(View view) {
                super(view);
                mTextView = view.findViewById(R.id.app_name);
            }
        }
    }

}
