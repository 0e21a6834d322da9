/*
 * Lets the user pick two audio tracks, decode each into a fixed WAV file in the app cache, play
 * them back over waveform seek bars and mix them into one file. Track picks return through
 * onActivityResult, which fills the track map and the header views and starts a WorkManager decode
 * job. The mixer reads the same cache files that the players read, so the two decoded WAVs must be
 * in place before preview or mixing. Offset and per-track scale settings go into static
 * AudioSession fields rather than into the work request's data. Playback of the two tracks is
 * exclusive: starting one stops the other.
 */
package app.voiceover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.vo_track_selection;
import com.RK.voiceover.worker.AudioFullMixer;
import com.RK.voiceover.worker.WAVDecoder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.callbacks.RecorderListener;
import app.dialog.InfoDialog;
import app.dialog.MessageDialog;
import logging.Logger;
import mixer.AudioMixState;
import app.format.AlbumArtLookup;
import app.format.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Must be attached to a host that implements RecorderListener; any other host makes onAttach throw
 * before the view is built.
 */
public class MixAudioFragment extends Fragment {
    /**
     * The host activity, given tag strings through setTitle to change screens, such as the
     * permission request and the editor after a finished mix.
     */
    private RecorderListener listener;
    public  static String TAG = "MIX_AUDIO";

    /**
     * Plays the mixed preview file; it stays null until a preview is ready and is released and set
     * back to null by stopPreview.
     */
    private MediaPlayer previewPlayer;

    /**
     * Picker metadata for one slot; the slot number is the key it is stored under in the tracks
     * map.
     */
    private static class TrackInfo {
        String title, album, artist,  fileName;
    }

    /**
     * Sheet holding the offset bar and the preview and start-mixing buttons; the settings button
     * opens it.
     */
    private BottomSheetDialog optionsSheet;

    /**
     * Maps slot 0 (first track) and slot 1 (second track) to their metadata, so its size is the
     * count of chosen tracks; the next button needs at least 2 before it mixes.
     */
    private final HashMap<Integer, TrackInfo> tracks = new HashMap<>();

    /**
     * Each player is non-null only while its track is loaded for playback; a new one is created on
     * every play and released on every stop.
     */
    private MediaPlayer firstPlayer, secondPlayer;

    private ViewFlipper firstFlipper, secondFlipper;
    private TextView offsetLabel, offsetValue, track1VolumeLabel, track2VolumeLabel, premiumLabel;
    private TextView firstTitle, firstAlbum, firstArtist, secondTitle, secondAlbum, secondArtist;
    private ImageButton firstPlayButton, secondPlayButton, mixButton;
    private ImageView firstArt, secondArt;
    private WaveformSeekBar firstWaveform, secondWaveform;
    /**
     * Each handler drives one progress updater; both use the main looper, so the updaters can
     * touch the waveform views directly.
     */
    private Handler firstHandler, secondHandler;

    /**
     * Root of the volume sheet; the mix button and premium label are looked up in it so onResume
     * can switch between them.
     */
    View volumeView;

    private BottomSheetDialog volumeSheet;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
            super.onAttach(context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mix_audio_layout,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every page-level button goes to pageClickListener, which branches on the view id.
        view.findViewById(R.id.close).setOnClickListener(pageClickListener);
        view.findViewById(R.id.next).setOnClickListener(pageClickListener);
        view.findViewById(R.id.btn_choose).setOnClickListener(pageClickListener);
        view.findViewById(R.id.btn_choose2).setOnClickListener(pageClickListener);
        view.findViewById(R.id.firstremove).setOnClickListener(pageClickListener);
        view.findViewById(R.id.secondRemove).setOnClickListener(pageClickListener);
        view.findViewById(R.id.settings).setOnClickListener(pageClickListener);
        view.findViewById(R.id.volume).setOnClickListener(pageClickListener);

        firstFlipper = view.findViewById(R.id.first_flipper);
        firstArt = view.findViewById(R.id.icon1);
        firstAlbum = view.findViewById(R.id.album1);
        firstTitle = view.findViewById(R.id.title1);
        firstArtist = view.findViewById(R.id.artist1);

        secondFlipper = view.findViewById(R.id.second_flipper);
        secondArt = view.findViewById(R.id.icon2);
        secondAlbum = view.findViewById(R.id.album2);
        secondTitle = view.findViewById(R.id.title2);
        secondArtist = view.findViewById(R.id.artist2);

        firstWaveform = view.findViewById(R.id.viewWaveform);
        secondWaveform = view.findViewById(R.id.viewWaveform2);
        firstPlayButton = view.findViewById(R.id.play);
        secondPlayButton = view.findViewById(R.id.play2);
        firstPlayButton.setOnClickListener(this::onFirstPlayClick);
        secondPlayButton.setOnClickListener(this::onSecondPlayClick);
        // These handlers need the activity, so they are created here rather than at field
        // initialisation, when no activity is attached yet.
        firstHandler = new Handler(requireActivity().getMainLooper());
        secondHandler = new Handler(requireActivity().getMainLooper());



        // The sheet is inflated once per view and reused each time the settings button shows it.
        optionsSheet = new BottomSheetDialog(requireContext());
        View mOptionsSheetLayout = getLayoutInflater().inflate(R.layout.mix_audio_options_bs, null);
        SeekBar balanceBar = mOptionsSheetLayout.findViewById(R.id.balance_bar);
        offsetValue = mOptionsSheetLayout.findViewById(R.id.offset_value);
        offsetLabel = mOptionsSheetLayout.findViewById(R.id.offset_label);
        mOptionsSheetLayout.findViewById(R.id.preview_audio_button).setOnClickListener(optionsClickListener);
        mOptionsSheetLayout.findViewById(R.id.start_mixing).setOnClickListener(optionsClickListener);
        balanceBar.setOnSeekBarChangeListener(offsetSeekListener);

        optionsSheet.setContentView(mOptionsSheetLayout);

        // The volume sheet reuses a layout whose ids name speed and pitch; the labels set below
        // relabel those bars as track volumes.
        volumeSheet = new BottomSheetDialog(requireActivity());
        volumeView = getLayoutInflater().inflate(R.layout.mix_audio_scale_options_layout, null);
        volumeSheet.setContentView(volumeView);

        SeekBar seek1 = volumeView.findViewById(R.id.speed_seekbar);
        SeekBar seek2 = volumeView.findViewById(R.id.pitch_seekbar);
        TextView volume1LabelView = volumeView.findViewById(R.id.speed_label);
        TextView volume2LabelView = volumeView.findViewById(R.id.pitch_lable);
        track2VolumeLabel = volumeView.findViewById(R.id.badge1);
        track1VolumeLabel = volumeView.findViewById(R.id.badge);

        volume1LabelView.setText("Track 1 volume :");
        volume2LabelView.setText("Track 2 volume :");

        // Both bars share one listener, which tells them apart by view id.
        seek1.setOnSeekBarChangeListener(volumeSeekListener);
        seek2.setOnSeekBarChangeListener(volumeSeekListener);
        mixButton = volumeView.findViewById(R.id.btnok);
        premiumLabel = volumeView.findViewById(R.id.premium_label);
        volumeView.findViewById(R.id.btnpreview).setOnClickListener(sheetClickListener);
        mixButton.setOnClickListener(sheetClickListener);
        // The premium label takes the mix button's place for non-premium users and only shows a
        // toast when tapped.
        premiumLabel.setOnClickListener(sheetClickListener);


        // Only user drags seek the player; the updater's own setProgress calls arrive with
        // fromUser false, so they do not seek back into the player.
        firstWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    if(firstPlayer != null)
                        firstPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        secondWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if(fromUser){
                    if(secondPlayer != null)
                        secondPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Any previous selection is dropped whenever a view is built, so the map matches the empty
        // track headers of the new view.
        tracks.clear();
    }

    @Override
    public void onPause() {
        // Both players are released when the fragment leaves the foreground, which also ends their
        // progress updaters on the next tick.
        super.onPause();
        stopSecondPlayback();
        stopFirstPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Decided on each resume, so a change in premium status shows the next time the fragment
        // returns to the foreground.
        if(VoiceOverUtils.isPremiumUser(getContext())){
            premiumLabel.setVisibility(View.GONE);
            mixButton.setVisibility(View.VISIBLE);
        }else {
            premiumLabel.setVisibility(View.VISIBLE);
            mixButton.setVisibility(View.GONE);
        }
    }

    private void onFirstPlayClick(View v) {
        playFirstTrack();
    }

    private void onSecondPlayClick(View v) {
        playSecondTrack();
    }

    /**
     * On natural end the player is released and the button reset; stopFirstPlayback also puts the
     * waveform back to 0.
     */
    private void onFirstPlaybackComplete(MediaPlayer mediaPlayer) {
        stopFirstPlayback();

        firstPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
    }

    private void onSecondPlaybackComplete(MediaPlayer mediaPlayer) {
        stopSecondPlayback();

        secondPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
    }

    private void onPreviewPlaybackComplete(MediaPlayer mediaPlayer) {
        // Releasing the preview player also deletes the preview file that AudioSession.tempFile
        // points to.
        stopPreview();
    }

    /**
     * Copies the player position into the waveform every 10 ms while the track plays and stops
     * posting itself once the player is null or paused, so the loop ends on its own after a stop.
     */
    private final Runnable firstProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (firstPlayer != null && firstPlayer.isPlaying()) {
                int mCurrentPosition = firstPlayer.getCurrentPosition();
                firstWaveform.setProgress(mCurrentPosition);

                firstHandler.postDelayed(firstProgressUpdater, 10);
            } else {
                firstHandler.removeCallbacks(firstProgressUpdater);
            }
        }
    };

    /**
     * Second-track twin of firstProgressUpdater, using its own handler, player and waveform.
     */
    private final Runnable secondProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (secondPlayer != null && secondPlayer.isPlaying()) {
                int mCurrentPosition = secondPlayer.getCurrentPosition();
                secondWaveform.setProgress(mCurrentPosition);

                secondHandler.postDelayed(secondProgressUpdater, 10);
            } else {
                secondHandler.removeCallbacks(secondProgressUpdater);
            }
        }
    };

    /**
     * Feeds the decoded file to the waveform view and sets its max to the file duration, so the
     * player positions posted by the updaters and the seekTo calls in the listeners share one
     * scale; on an IO or null failure it prints the stack trace and leaves the bar as it was.
     */
    private void loadWaveform(WaveformSeekBar seekBar, File file) {
        if (seekBar == null) return;
        long fileDuration = AppUtils.getMediaDuration(file);
        try {
            seekBar.setAudio(new FileInputStream(file));
            seekBar.setShowTimeLabels(false);
            seekBar.setAudioDuration(fileDuration);
            // reset comes before setMax so the new maximum applies to the freshly loaded audio.
            seekBar.reset();
            seekBar.setMax((int) fileDuration);
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the processing in SPOperation first, then cancels the queued or running mixer job by
     * its id, then closes the progress dialog.
     */
    private static void onMixStopClicked(WorkManager workManager, OneTimeWorkRequest mRequest, DialogInterface dialog, int which) {
        SPOperation.stopFilterProcessing();
        workManager.cancelWorkById(mRequest.getId());
        dialog.dismiss();
    }

    private static void onMixCancelled(AlertDialog mixProgress, DialogInterface dialogInterface) {
        if (mixProgress.isShowing()) mixProgress.dismiss();
    }

    /**
     * Acts only on a work update whose output holds status -1; the lookup defaults to 0, so
     * updates without that key, such as those sent while the job is queued or running, change
     * nothing.
     */
    private void onMixFinished(AlertDialog mixProgress, File mixedFile, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            mixProgress.dismiss();
            // After a finished mix the mixed file becomes the session's vocal file, the record
            // state is set to 3 and the selection is cleared before the host switches to the
            // editor.
            listener.setTitle("FRAGMENT_TAG_EDITOR");
            AudioSession.getInstance().vocalFile = mixedFile;
            AudioSession.getInstance().mixedFile = null;
            VoiceOverUtils.setRecordState(3);
            tracks.clear();
            Toast.makeText(getActivity(), "audio mixed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same status -1 test as onMixFinished; on success the new preview file is stored in the
     * session so that playPreview can open it.
     */
    private void onPreviewReady(File previewFile, AlertDialog previewProgress, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            AudioSession.getInstance().tempFile = previewFile;
            playPreview();
            if(previewPlayer != null){
                // Replaces the completion listener that playPreview just set, so finishing the
                // preview also closes the progress dialog.
                previewPlayer.setOnCompletionListener(mp -> onPreviewFinished(previewProgress, mp));
            }
        }
    }

    private void onPreviewStopClicked(DialogInterface dialogInterface, int i) {
        stopPreview();
    }

    private void onPreviewCancelled(AlertDialog previewProgress,  DialogInterface dialog) {
        stopPreview();
        if (previewProgress.isShowing()) previewProgress.dismiss();
    }

    private void onPreviewFinished(AlertDialog previewProgress, MediaPlayer mp) {
        stopPreview();
        if (previewProgress.isShowing()) previewProgress.dismiss();
    }

    /**
     * Toggles preview playback: pauses a playing preview, resumes a paused one, or builds a new
     * player from AudioSession.tempFile when none exists; it does nothing when the session has no
     * preview file.
     */
    private void playPreview() {
        File previewFile = AudioSession.getInstance().tempFile;
        if (previewFile == null) return;

        if (previewPlayer != null && previewPlayer.isPlaying())
            previewPlayer.pause();
        else {
            if (previewPlayer != null) {
                previewPlayer.start();
            } else {
                previewPlayer = new MediaPlayer();
                try {
                    FileInputStream fis = new FileInputStream(previewFile);
                    previewPlayer.setDataSource(fis.getFD());
                    previewPlayer.prepare();
                    previewPlayer.start();
                } catch (IOException e) {
                    Logger.log("prepare() failed");
                }
            }
        }
        // Set on every call, including after a pause, so any path through here leaves the basic
        // completion handler in place.
        previewPlayer.setOnCompletionListener(this::onPreviewPlaybackComplete);
    }

    /**
     * Release order is stop, reset, release; the field is nulled so the next playPreview builds a
     * new player instead of using the released one.
     */
    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;

            // The preview file is removed only when a player existed, so a preview that never
            // played stays on disk.
            if (AudioSession.getInstance().tempFile != null)
                AudioSession.getInstance().tempFile.delete();
        }
    }

    /**
     * Both track players are stopped before the preview job starts, so the mixer and the players
     * do not use the same cache files at once.
     */
    private void showMixPreview() {
        stopSecondPlayback();
        stopFirstPlayback();

        Context context = getActivity();
        if (context == null) return;

        WorkManager workManager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder data = new Data.Builder();
        // These names must match the files the import jobs write, or the mixer gets no input.
        File audioFile = new File(context.getCacheDir(), "first_track.wav");
        File bgAudioFile = new File(context.getCacheDir(), "second_track.wav");
        File previewFile = new File(context.getCacheDir(), "mix_preview.wav");

        data.putString("key_output_path", previewFile.getAbsolutePath());
        data.putString("key_first_track", audioFile.getAbsolutePath());
        data.putString("key_second_track", bgAudioFile.getAbsolutePath());
        // The preview flag and a segment from 0 to -1 go to the mixer; the full mix in startMixing
        // sends the same segment with the flag off.
        data.putBoolean("key_generate_preview", true);
        data.putInt("key_segment_start", 0);
        data.putInt("key_segment_end", -1);


        WorkRequest mRequest = new OneTimeWorkRequest.Builder(AudioFullMixer.class).setInputData(data.build()).setConstraints(constraints).build();
        workManager.enqueue(mRequest);

        LiveData<WorkInfo> previewInfo = workManager.getWorkInfoByIdLiveData(mRequest.getId());
        View previewProgressView = LayoutInflater.from(getActivity()).inflate(R.layout.mix_audio_preview_progress_layout, null);
        // The dialog cannot be dismissed by back or outside taps; its STOP PREVIEW button is the
        // way out while the job runs.
        AlertDialog previewProgress = new AlertDialog.Builder(context)
                .setView(previewProgressView)
                .setCancelable(false)
                .setNegativeButton("STOP PREVIEW", (dialog, which) -> {
                    // Observers are removed before the job is cancelled, so a late status update
                    // cannot start the preview after the user stopped it.
                    previewInfo.removeObservers(getViewLifecycleOwner());
                    workManager.cancelWorkById(mRequest.getId());
                    onPreviewStopClicked(dialog, which);
                }).create();
        previewProgress.setOnCancelListener(dialog -> onPreviewCancelled(previewProgress, dialog));
        previewProgress.setTitle("Mix Audio");
        previewProgress.show();

        // Tied to the view lifecycle, so updates are dropped once the view is destroyed.
        previewInfo.observe(getViewLifecycleOwner(), workInfo -> onPreviewReady(previewFile, previewProgress, workInfo));
    }

    /**
     * Decodes the picked file into first_track.wav in the cache with decoder type 0; a null path
     * or a detached fragment returns before any dialog or job is created.
     */
    private void importFirstTrack(String inPath) {
        Context context = getActivity();
        if (inPath == null || context == null) return;

        MessageDialog previewProgress = MessageDialog.newInstanceWithMessage("Importing audio ..");
        previewProgress.show(getParentFragmentManager(), "CustomProgrssDialog");

        WorkManager workManager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder data = new Data.Builder();

        data.putString("key_in put_path", inPath);
        File outPath = new File(context.getCacheDir(), "first_track.wav");
        data.putString("key_output_path", outPath.getAbsolutePath());
        data.putInt("key_audio_decoder_type", 0);

        WorkRequest mRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class).setInputData(data.build()).setConstraints(constraints).build();
        workManager.enqueue(mRequest);

        // The import dialog stays open until the job reports status -1; then onFirstTrackLoaded
        // closes it and loads the waveform.
        workManager.getWorkInfoByIdLiveData(mRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onFirstTrackLoaded(previewProgress, outPath, workInfo));
    }

    /**
     * Same as importFirstTrack but writes second_track.wav and reports through
     * onSecondTrackLoaded.
     */
    private void importSecondTrack(String inPath) {
        Context context = getActivity();
        if (inPath == null || context == null) return;

        MessageDialog previewProgress = MessageDialog.newInstanceWithMessage("Importing audio ..");
        previewProgress.show(getParentFragmentManager(), "CustomProgrssDialog");

        WorkManager workManager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder data = new Data.Builder();

        data.putString("key_in put_path", inPath);
        File outPath = new File(context.getCacheDir(), "second_track.wav");
        data.putString("key_output_path", outPath.getAbsolutePath());
        data.putInt("key_audio_decoder_type", 0);

        WorkRequest mRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class).setInputData(data.build()).setConstraints(constraints).build();
        workManager.enqueue(mRequest);

        workManager.getWorkInfoByIdLiveData(mRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onSecondTrackLoaded(previewProgress, outPath, workInfo));
    }

    @Override
    public void onDestroy() {
        // Only the preview player is released here; the track players are already released in
        // onPause.
        super.onDestroy();
        stopPreview();
        tracks.clear();
    }

    /**
     * Safe to call when nothing plays; it resets the button and waveform and nulls the player so
     * the updater's next tick stops posting.
     */
    private void stopFirstPlayback(){
        if(firstPlayer == null)
            return;

        firstPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
        firstPlayer.stop();
        firstPlayer.release();
        firstPlayer = null;
        if(firstWaveform != null)
            firstWaveform.setProgress(0);
    }

    private void stopSecondPlayback(){
        if(secondPlayer == null)
            return;

        secondPlayButton.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
        secondPlayer.stop();
        secondPlayer.release();
        secondPlayer = null;
        if(secondWaveform != null)
            secondWaveform.setProgress(0);

    }

    /**
     * Acts as a toggle: a second tap while playing only stops the track; otherwise it opens
     * first_track.wav from the cache in a new player.
     */
    private void playFirstTrack(){

        // Stopping the other track first keeps at most one track playing at a time.
        stopSecondPlayback();

        if (firstPlayer != null && firstPlayer.isPlaying()) {
            stopFirstPlayback();
            return;
        }

        File audioFile = new File(requireActivity().getCacheDir(), "first_track.wav");
        firstPlayer = new MediaPlayer();

        try {
            FileInputStream fis = new FileInputStream(audioFile);
            firstPlayer.setDataSource(fis.getFD());
            firstPlayer.prepare();
            firstPlayer.start();
            firstPlayButton.setBackgroundResource(R.drawable.ic_pause_black_24dp);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        // The completion listener and updater are set up even if prepare failed, in which case the
        // player is not playing and the updater ends after its first tick.
        firstPlayer.setOnCompletionListener(this::onFirstPlaybackComplete);
        // Removing pending posts first keeps a single updater loop even when play is tapped again
        // quickly.
        firstHandler.removeCallbacks(firstProgressUpdater);
        firstHandler.postDelayed(firstProgressUpdater, 10);
    }

    /**
     * Mirror of playFirstTrack for second_track.wav, the second waveform and the second handler.
     */
    private void playSecondTrack(){

        stopFirstPlayback();

        if (secondPlayer != null && secondPlayer.isPlaying()) {
            stopSecondPlayback();
            return;
        }

        File audioFile = new File(requireActivity().getCacheDir(), "second_track.wav");
        secondPlayer = new MediaPlayer();

        try {
            FileInputStream fis = new FileInputStream(audioFile);
            secondPlayer.setDataSource(fis.getFD());
            secondPlayer.prepare();
            secondPlayer.start();
            secondPlayButton.setBackgroundResource(R.drawable.ic_pause_black_24dp);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        secondPlayer.setOnCompletionListener(this::onSecondPlaybackComplete);
        secondHandler.removeCallbacks(secondProgressUpdater);
        secondHandler.postDelayed(secondProgressUpdater, 10);
    }

    /**
     * Waits for status -1 like the other callbacks; the waveform is loaded only after decoding,
     * because it reads the output WAV.
     */
    private void onFirstTrackLoaded(MessageDialog p, File audioFile, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
           p.dismiss();
            loadWaveform(firstWaveform, audioFile);
        }
    }

    private void onSecondTrackLoaded(MessageDialog p, File audioFile, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            p.dismiss();
            loadWaveform(secondWaveform, audioFile);
        }
    }

    /**
     * Runs the full mix of both cached WAVs into rec_vocal.wav, shows a progress dialog with a
     * STOP button and hands the result to onMixFinished.
     */
    private void startMixing() {
        // stop any playback on both tracks
        stopFirstPlayback();
        stopSecondPlayback();


        Context context = getActivity();
        if (context == null) return;

        WorkManager workManager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder data = new Data.Builder();
        File firstTrack = new File(context.getCacheDir(), "first_track.wav");
        File secondTrack = new File(context.getCacheDir(), "second_track.wav");
        // The mix output has a fixed cache name, so each new mix writes over the previous output.
        File mixedAudio = new File(context.getCacheDir(), "rec_vocal.wav");

        data.putString("key_output_path", mixedAudio.getAbsolutePath());
        data.putString("key_first_track", firstTrack.getAbsolutePath());
        data.putString("key_second_track", secondTrack.getAbsolutePath());

        data.putBoolean("key_generate_preview", false);
        data.putInt("key_segment_start", 0);
        data.putInt("key_segment_end", -1);


        OneTimeWorkRequest mRequest = new OneTimeWorkRequest.Builder(AudioFullMixer.class).setInputData(data.build()).setConstraints(constraints).build();
        workManager.enqueue(mRequest);

        View mixProgressView = LayoutInflater.from(getActivity()).inflate(R.layout.mix_audio_mix_progress_layout, null);
        AlertDialog mixProgress = new AlertDialog.Builder(getActivity())
                .setView(mixProgressView)
                .setCancelable(false)
                .setNegativeButton("STOP", (dialog, which) -> onMixStopClicked(workManager, mRequest, dialog, which)).create();
        mixProgress.setTitle("Mixing audios");
        mixProgress.show();
        mixProgress.setOnCancelListener(dialog -> onMixCancelled(mixProgress, dialog));
        // Outside taps and back presses are blocked, so STOP or a finished job is what closes the
        // dialog.
        mixProgress.setCanceledOnTouchOutside(false);
        mixProgress.show();

        // Observed with the fragment as lifecycle owner, so the result can still arrive while the
        // view is being rebuilt.
        workManager.getWorkInfoByIdLiveData(mRequest.getId()).observe(this, workInfo -> onMixFinished(mixProgress, mixedAudio, workInfo));
    }


    /**
     * Buttons in the volume sheet: preview runs the mixer in preview mode, and the mix button
     * closes the sheet before mixing starts.
     */
    private final View.OnClickListener sheetClickListener = view -> {
        switch (view.getId()) {
            case R.id.btnpreview:
                showMixPreview();
                break;
            case R.id.btnok:
                volumeSheet.dismiss();
                startMixing();
                break;
            case R.id.premium_label:
                Toast.makeText(getContext(), "You stumbled upon a premium feature", Toast.LENGTH_SHORT).show();
                break;


        }
    };

    /**
     * Buttons in the options sheet; start closes the sheet before mixing so the progress dialog is
     * not shown behind it.
     */
    private final View.OnClickListener optionsClickListener = view -> {
        switch (view.getId()) {
            case R.id.preview_audio_button:
                showMixPreview();
                break;
            case R.id.start_mixing:
                optionsSheet.dismiss();
                startMixing();
                break;

        }
    };

    // The offset bar is centred at 2000, which stands for no offset.
    private final SeekBar.OnSeekBarChangeListener offsetSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the labels, showing the signed distance from 2000; for
            // example progress 2500 shows "500 ms" and "late by 500", and progress 1500 shows
            // "-500 ms" and "early by 500".
            if (fromUser) {
                offsetValue.setText(String.format(Locale.US, "%s ms", (seekBar.getProgress() - 2000)));
                if (seekBar.getProgress() - 2000 < 0)
                    offsetLabel.setText(String.format(Locale.US, "Background music start early by %s ms", Math.abs(seekBar.getProgress() - 2000)));
                else
                    offsetLabel.setText(String.format(Locale.US, "Background music start late  by %s ms", (seekBar.getProgress() - 2000)));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The offset is committed only when the drag ends, so AudioSession.frameCount
            // keeps its old value during the drag. Progress 2000 stores 0.
            AudioSession.frameCount = seekBar.getProgress() - 2000;
        }
    };

    /**
     * Each bar's progress p becomes the factor (p + 1) * 0.1 in AudioSession.scaleX or scaleY, and
     * its badge shows p + 1, so the lowest factor is 0.1, never zero.
     */
    private final SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.speed_seekbar:
                        // For example, progress 9 gives scaleX 1.0 and shows "10".
                        AudioSession.scaleX = (progress + 1) * .1f;

                        track1VolumeLabel.setText(String.format(Locale.US, "%d", (progress + 1)));
                        break;
                    case R.id.pitch_seekbar:


                        AudioSession.scaleY = (progress + 1) * .1f;


                        track2VolumeLabel.setText(String.format(Locale.US, "%d", (progress + 1)));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Page buttons: close, the two pickers, the two remove buttons, next, settings and volume.
     */
    private final View.OnClickListener pageClickListener = view -> {
        switch (view.getId()) {
            // Close clears the selection and the mixing and editor-recovery flags, sets the record
            // state to 0 and finishes the activity.
            case R.id.close:
                tracks.clear();
                AudioMixState.active = false;
                VoiceOverUtils.setRecordState(0);
                VoiceOverUtils.setEditorRecovery(getActivity(), false);
                requireActivity().finish();
                break;
            case R.id.btn_choose:
                // Without the audio read permission the picker is not opened; the host is sent the
                // permission tag instead and the click ends here.
                if (ContextCompat.checkSelfPermission(requireContext(), AppConstants.getAudioReadPermission()) != PackageManager.PERMISSION_GRANTED) {
                    listener.setTitle("FRAGMENT_TAG_AUDIO_READ_PERMISSION");
                    return;
                }
                try {
                    Intent i = new Intent(getContext(), vo_track_selection.class);
                    i.putExtra("TRACK_ID", 0);
                    i.putExtra("TITLE", "Select first track");
                    i.putExtra("DETAIL", "Select audio for mixing ...");
                    // Request code 0 and TRACK_ID 0 mark the first slot; onActivityResult uses the
                    // request code to pick which header and cache file to fill.
                    startActivityForResult(i, 0);
                } catch (Exception ex) {
                    Log.e(TAG, "Couldn't start recorder background picker " + ex);
                }
                break;
            case R.id.btn_choose2:
                if (ContextCompat.checkSelfPermission(requireContext(), AppConstants.getAudioReadPermission()) != PackageManager.PERMISSION_GRANTED) {
                    listener.setTitle("FRAGMENT_TAG_AUDIO_READ_PERMISSION");
                    return;
                }
                try {
                    Intent i = new Intent(getContext(), vo_track_selection.class);
                    i.putExtra("TRACK_ID", 1);
                    i.putExtra("TITLE", "Select second track");
                    i.putExtra("DETAIL", "Select audio for mixing ...");
                    startActivityForResult(i, 1);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't start recorder background picker " + e);
                }
                break;
            // Removing a track flips its header back to the picker child, drops its map entry and
            // stops its player; the decoded cache file stays on disk.
            case R.id.firstremove:
                firstFlipper.setDisplayedChild(0);
                tracks.remove(0);
                stopFirstPlayback();
                break;
            case R.id.secondRemove:
                secondFlipper.setDisplayedChild(0);
                tracks.remove(1);
                stopSecondPlayback();

                break;
            case R.id.next:
                Log.e(TAG, "Number of track added " + tracks.size());
                // Mixing starts only when both slots are filled; otherwise an info dialog asks for
                // two tracks.
                if (tracks.size() < 2)
                    InfoDialog.newInstance("Select minimum 2 tracks for mixing").show(requireActivity().getSupportFragmentManager(), "Notification");
                else
                    startMixing();
                break;
            case R.id.settings:
                optionsSheet.show();
                break;
            case R.id.volume:
                volumeSheet.show();
                break;
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Result of first track selection
        if (requestCode == 0) {
            // A cancelled or failed pick changes nothing; only RESULT_OK reads the title, album,
            // artist and file name extras.
            if (resultCode == Activity.RESULT_OK) {
                String title = data.getStringExtra("Title");
                String album = data.getStringExtra("Album");
                String artist = data.getStringExtra("Artist");
                String fname = data.getStringExtra("FileName");

                TrackInfo info = new TrackInfo();
                info.title = title;
                info.album = album;
                info.artist = artist;
                info.fileName = fname;
                tracks.put(0, info);

                firstTitle.setText(title);
                firstAlbum.setText(album);
                firstArtist.setText(artist);

                // Album art loads only when a URI is found; otherwise the image view keeps
                // whatever it showed before.
                Uri icon = AlbumArtLookup.getAlbumArtByPath(getContext(), fname);
                if (icon != null && getContext() != null) {
                    RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.drawable.ic_music_disk);
                    Glide.with(getContext())
                            .load(icon)
                            .apply(requestOptions)
                            .into(firstArt);
                }

                // Decoding starts before the header is flipped, so the track card shows while the
                // import dialog is still up.
                importFirstTrack(fname);
                firstFlipper.setDisplayedChild(1);
            }

        }
        // Result of second track selection
        else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String title = data.getStringExtra("Title");
                String album = data.getStringExtra("Album");
                String artist = data.getStringExtra("Artist");
                String fname = data.getStringExtra("FileName");

                TrackInfo info = new TrackInfo();
                info.title = title;
                info.album = album;
                info.artist = artist;
                info.fileName = fname;

                secondTitle.setText(title);
                secondAlbum.setText(album);
                secondArtist.setText(artist);

                Uri icon = AlbumArtLookup.getAlbumArtByPath(getContext(), fname);
                if (icon != null && getContext() != null) {
                    RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.drawable.ic_music_disk);
                    Glide.with(getContext())
                            .load(icon)
                            .apply(requestOptions)
                            .into(secondArt);
                }

                importSecondTrack(fname);
                // The second slot is added to the map after its import job is queued, so the next
                // button counts it from here on.
                tracks.put(1, info);
                secondFlipper.setDisplayedChild(1);
            }

        }
    }
}
