/*
 * Lets the user pick a background theme from a card slider, download it, play it alone, preview it
 * mixed with the active recording, and mix it in. Downloads and mixes run as WorkManager one-time
 * jobs. Their WorkInfo LiveData is observed with the view lifecycle, and each observer acts only
 * when the worker's output status is -1. The volume and offset sheets write their values into
 * static AudioSession fields, which this file only writes. A mix result goes to both
 * AudioSession.mixedFile and ThemeViewModel.mixedMusic. onCreateView must run first, because it
 * creates the views, sheets and voiceOverViewModel that onViewCreated, onResume and every click
 * handler use.
 */
package app.symphony2;

import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Constraints;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.cardslider.CardSliderLayoutManager;
import com.RK.voiceover.moment.DownloadMoment;
import com.RK.voiceover.worker.AudioMixer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;

import app.symphony.SymphonyAdapter;
import app.symphony.SymphonyEntity;

import app.theme2.ThemeViewModel;

import org.apache.commons.io.FilenameUtils;

import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class SymphonyFragment extends Fragment {

    /**
     * Receives the mix list through submitSounds whenever voiceOverViewModel's mix LiveData
     * changes; its listener callbacks drive select, sample, download and preview.
     */
    private SymphonyAdapter soundAdapter;
    private VoiceOverViewModel voiceOverViewModel;
    private ThemeViewModel themeViewModel;
    private ConstraintLayout rootLayout;
    private TextView premiumButton;
    /**
     * previewPlayer plays a downloaded theme file on its own, while themePlayer plays the mixed
     * preview file; each has its own start and stop path and dialog.
     */
    private MediaPlayer previewPlayer;
    private MediaPlayer themePlayer;
    /**
     * Set only by the adapter's onSelected callback and null until then; every preview and mix
     * entry point checks it before doing anything.
     */
    private SymphonyEntity selectedSound;
    private TextView offsetValueText;
    private TextView offsetHintText;
    /**
     * Shared by both volume seek bars and told apart by view id; only user drags (b true) change
     * AudioSession, so programmatic progress updates leave it alone.
     */
    private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (b) {
                switch (seekBar.getId()) {
                    case R.id.seek_bg_music_volume:
                        // Progress is shifted by one before scaling, so position 0 gives 0.1 and
                        // text "1", and position 9 gives 1.0 and text "10".
                        AudioSession.defaultPivotY = (seekBar.getProgress() + 1) * .1f;
                        musicVolumeText.setText(String.format(Locale.US, "%d", seekBar.getProgress() + 1));
                        break;
                    case R.id.seek_theme_music_volume:
                        AudioSession.defaultPivotX = (seekBar.getProgress() + 1) * .1f;
                        themeVolumeText.setText(String.format(Locale.US, "%d", seekBar.getProgress() + 1));
                        break;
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
     * Progress is read minus 2000 so the bar covers both directions: progress 1500 shows "-500 ms"
     * and "start early by 500 ms", progress 2300 shows "300 ms" and the late hint, and 2000 counts
     * as late by 0.
     */
    private SeekBar.OnSeekBarChangeListener offsetChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            if (b) {
                offsetValueText.setText(String.format(Locale.US, "%s ms", seekBar.getProgress() - 2000));
                if (seekBar.getProgress() - 2000 < 0) {
                    offsetHintText.setText(String.format(Locale.US, "Background music start early by %s ms", Math.abs(seekBar.getProgress() - 2000)));
                } else {
                    offsetHintText.setText(String.format(Locale.US, "Background music start late  by %s ms", seekBar.getProgress() - 2000));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // AudioSession.frameCount is written only when the drag ends, so it takes the released
            // position while the texts follow every step.
            AudioSession.frameCount = seekBar.getProgress() - 2000;
        }
    };
    private TextView themeVolumeText;
    private TextView musicVolumeText;
    View volumeView;
    private ImageButton mixButton;
    private BottomSheetDialog volumeSheet;
    private BottomSheetDialog offsetSheet;

    /**
     * Schedules a download for every entry in the current mix list that is not yet downloaded; if
     * the LiveData or its value is null, only the snackbar shows.
     */
    private void downloadAll() {
        Snackbar.make(rootLayout, "Downloading all background theme music!!", Snackbar.LENGTH_SHORT).show();

        if (voiceOverViewModel.getMixLive() != null && voiceOverViewModel.getMixLive().getValue() != null) {
            for (SymphonyEntity sound : (List<SymphonyEntity>) voiceOverViewModel.getMixLive().getValue()) {
                if (!sound.isDownloaded()) {
                    downloadMusic(sound);
                }
            }
        }
    }

    /**
     * Returns without scheduling when detached from a context. The target file is the backgrounds
     * dir plus the last URI segment, e.g. a URI ending "themes/rain.mp3" becomes
     * "<backgrounds>/rain.mp3", the same path playSample, previewMusic and startMixing read from.
     */
    private void downloadMusic(SymphonyEntity sound) {
        if (getContext() == null) {
            return;
        }

        WorkManager scheduler = WorkManager.getInstance(getContext());
        // The download waits until a network connection exists.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putInt("ID", sound.getId());
        dataBuilder.putString("Uri", sound.getUri());

        File musicDir = new File(VoiceOverUtils.getInstance().getBackgroundsDir(getContext()) + File.separator + FilenameUtils.getName(sound.getUri()));
        dataBuilder.putString("Output", musicDir.getAbsolutePath());
        OneTimeWorkRequest downloadTheme = new OneTimeWorkRequest.Builder(DownloadMoment.class).setInputData(dataBuilder.build()).setConstraints(constraints).build();

        scheduler.enqueue(downloadTheme);
        // Tied to the view lifecycle, so updates after the view is destroyed are dropped. It fires
        // on each state change, but only output Status -1 gets through; the ID read back from the
        // output then marks that entry downloaded.
        scheduler.getWorkInfoByIdLiveData(downloadTheme.getId()).observe(getViewLifecycleOwner(), new Observer<WorkInfo>() {

            @Override
            public void onChanged(WorkInfo voice) {
                if (voice == null || voice.getOutputData().getInt("Status", 0) != -1) {
                    return;
                }
                int id = voice.getOutputData().getInt("ID", -1);
                updateDownloadState(true, false, id);
            }
        });
    }

    /**
     * plays music with current audio file to preview how it feels
     *
     * @param sound which will be previewed
     */
    private void previewMusic(SymphonyEntity sound) {
        // processing is posted true before any check, so it is already set even when the method
        // returns early for a missing context or a missing active file.
        themeViewModel.processing.postValue(true);
        if (getContext() == null) {
            return;
        }

        WorkManager scheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder dataBuilder = new Data.Builder();

        File inputFile = AudioSession.getActiveFile();
        if (inputFile == null) {
            Snackbar.make(rootLayout, "Something went wrong!!", Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Fixed name in the cache dir, so each preview overwrites the last one; stopThemeMusic
        // deletes it through AudioSession.tempFile.
        String tempFileName = "audio_theme_preview.wav";
        File tempFile = new File(getContext().getCacheDir() + File.separator + tempFileName);
        View playerView = LayoutInflater.from(getActivity()).inflate(R.layout.player, null);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(playerView);
        // Back and outside taps can't cancel; STOP PREVIEW stops theme playback, and the dialog
        // closes itself as an AlertDialog button.
        AlertDialog dialog = b.setCancelable(false).setNegativeButton("STOP PREVIEW", this::onStopPreviewClicked).create();
        dialog.setOnCancelListener(dialogInterface -> onPreviewCancelled(dialog, dialogInterface));

        File destination = new File(VoiceOverUtils.getInstance().getBackgroundsDir(getContext()) + File.separator + FilenameUtils.getName(sound.getUri()));
        String backgroundPath = destination.getAbsolutePath();
        dialog.setTitle(FilenameUtils.getBaseName(sound.getUri()));
        dialog.show();

        // Same keys and mixer type as startMixing, except that key_generate_preview is true and
        // the output is the fixed preview file; the segment bounds come from the shared
        // ThemeViewModel.
        dataBuilder.putString("key_output_path", tempFile.getAbsolutePath());
        dataBuilder.putString("key_in put_path", inputFile.getAbsolutePath());
        dataBuilder.putString("key_background_path", backgroundPath);

        dataBuilder.putBoolean("key_generate_preview", true);
        dataBuilder.putInt("key_audio_mixer_type", 1);
        dataBuilder.putInt("key_segment_start", themeViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", themeViewModel.segmentEnd);

        OneTimeWorkRequest mixer = new OneTimeWorkRequest.Builder(AudioMixer.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints).build();
        scheduler.enqueue(mixer);

        // When the worker reports -1, the temp file is stored on AudioSession before
        // playThemeMusic runs, because playThemeMusic reads it from there and not from this
        // method.
        scheduler.getWorkInfoByIdLiveData(mixer.getId()).observe(getViewLifecycleOwner(), work ->

                {
                    if (work == null || work.getOutputData().getInt("key_worker_status", 0) != -1)
                        return;
                    AudioSession.getInstance().tempFile = tempFile;
                    playThemeMusic();

                    if (themePlayer != null) {
                        // Replaces the completion listener that playThemeMusic just set, so the
                        // end of the preview also closes the dialog.
                        themePlayer.setOnCompletionListener(b1 -> onPreviewCompleted(dialog, b1));
                    }
                }

        );
    }

    /**
     * Adapter callbacks: a remove request toggles the plain sample player, and a lock request
     * starts a mixed preview of that entry.
     */
    private SymphonyAdapter.SymphonyListener listener = new SymphonyAdapter.SymphonyListener() {
        @Override
        public void onSelected(SymphonyEntity entity) {
            selectedSound = entity;
        }

        @Override
        public void onRemoveRequested(SymphonyEntity entity) {
            playSample(entity);
        }


        @Override
        public void onDownloadRequested(SymphonyEntity entity) {
            downloadMusic(entity);
        }

        @Override
        public void onLockRequested(SymphonyEntity entity) {
            previewMusic(entity);
        }
    };
    private View.OnClickListener previewClickListener = this::onPreviewControlClick;
    private View.OnClickListener mixClickListener = this::onMixButtonClick;

    private void onStopPreviewClicked(DialogInterface dialogInterface, int i) {
        stopThemeMusic();
    }

    private void onPreviewCancelled(AlertDialog dialog, DialogInterface dialogInterface) {
        stopThemeMusic();
        if (dialog.isShowing())
            dialog.dismiss();
    }

    private void onPreviewCompleted(AlertDialog dialog, MediaPlayer b) {
        stopThemeMusic();
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Handles the offset sheet buttons: after the selection and download checks, bt_positive
     * starts a full mix and bt_negative starts a preview.
     */
    private void onPreviewControlClick(View view) {
        if (selectedSound == null) {
            showSnackbar("Please select downloaded background sound");
            return;
        }

        if (!selectedSound.isDownloaded()) {
            showSnackbar("Please download background sound first!!");
            return;
        }
        switch (view.getId()) {

            case R.id.bt_positive:
                startMixing();
                break;
            case R.id.bt_negative:
                previewMusic(selectedSound);
                break;
        }

    }

    /**
     * Handles the volume sheet buttons. processing is posted after the checks for all three ids,
     * including the premium toast.
     */
    private void onMixButtonClick(View view) {
        if (selectedSound == null) {
            showSnackbar("Please select background sound");
            return;
        }

        if (!selectedSound.isDownloaded()) {
            showSnackbar("Please download background sound first!!");
            return;
        }
        themeViewModel.processing.postValue(true);
        switch (view.getId()) {

            case R.id.bt_mix_audio:
                startMixing();
                break;
            case R.id.bt_preview:
                previewMusic(selectedSound);
                break;
            case R.id.bt_make_premium:
                Toast.makeText(getContext(), "You stumbled upon a premium feature", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void submitSounds(List<SymphonyEntity> sounds) {
        soundAdapter.setSymphonies(sounds);
    }

    private void onStopSampleClicked(DialogInterface dialogInterface, int i) {
        stopSamplePlayer();
    }

    private void onSampleCancelled(AlertDialog dialog, DialogInterface dialogInterface) {
        stopSamplePlayer();
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Only closes the dialog; previewPlayer stays referenced until onPause or the next playSample
     * call releases or replaces it.
     */
    private static void onSampleCompleted(AlertDialog dialog, MediaPlayer b) {
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Stops filter processing first, then cancels the worker by the captured request id, then
     * closes the dialog.
     */
    private static void onMixStopClicked(WorkManager scheduler, OneTimeWorkRequest mixer, DialogInterface dialogInterface, int i) {
        SPOperation.stopFilterProcessing();
        scheduler.cancelWorkById(mixer.getId());
        dialogInterface.dismiss();
    }

    private void onMixCancelled(AlertDialog dialog, DialogInterface dialogInterface) {
        stopThemeMusic();
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Called on every WorkInfo emission and returns until status -1. An output of length 0, which
     * File.length also gives for a missing file, falls back to the unmixed input, so mixedMusic
     * always receives a file.
     */
    private void onMixFinished(AlertDialog dialog, File outputFile, File fallback, WorkInfo work) {
        if (work == null || work.getOutputData().getInt("key_worker_status", 0) != -1) {
            return;
        }

        dialog.dismiss();
        if (outputFile.length() == 0)//outputFile fallback to the inputFile
        {
            AudioSession.getInstance().mixedFile = fallback;
            themeViewModel.mixedMusic.postValue(fallback);
        } else {
            AudioSession.getInstance().mixedFile = outputFile;
            themeViewModel.mixedMusic.postValue(outputFile);
        }
        showSnackbar("Theme music added!");

    }

    private void onThemePlaybackCompleted(MediaPlayer player) {
        stopThemeMusic();
    }

    private void showSnackbar(String message) {
        Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Works as a toggle: while a sample plays, the call only stops and releases it and plays
     * nothing new.
     */
    private void playSample(SymphonyEntity entity) {
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            releaseSamplePlayer();
            return;
        }
        File musicDir = new File(VoiceOverUtils.getInstance().getBackgroundsDir(getContext()) + File.separator + FilenameUtils.getName(entity.getUri()));
        previewPlayer = new MediaPlayer();

        // If the file is missing or unreadable the failure is logged, the player is released and
        // no dialog opens.
        try {
            FileInputStream inputStream = new FileInputStream(musicDir);
            previewPlayer.setDataSource(inputStream.getFD());
            previewPlayer.prepare();
            previewPlayer.start();
        } catch (IOException e) {
            Log.e("SymphonyFragment", "prepare() failed");
            previewPlayer.release();
            previewPlayer = null;
            return;
        }

        // The dialog is built only after playback has started, so a failed prepare shows nothing.
        View playerView = LayoutInflater.from(getActivity()).inflate(R.layout.audio_player, null);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(playerView);
        AlertDialog dialog = b.setCancelable(false).setNegativeButton("STOP", this::onStopSampleClicked).create();
        dialog.setOnCancelListener(dialogInterface -> onSampleCancelled(dialog, dialogInterface));
        previewPlayer.setOnCompletionListener((b1) -> onSampleCompleted(dialog, b1));

        dialog.setTitle(entity.getName());
        dialog.show();
    }

    /**
     * Repeats the selection and download checks because bt_add_theme calls this directly, without
     * the click handlers' checks.
     */
    private void startMixing() {
        if (selectedSound == null) {
            showSnackbar("Please select background sound");
            return;
        }

        if (!selectedSound.isDownloaded()) {
            showSnackbar("Please download background sound first!!");
            return;
        }
        themeViewModel.processing.postValue(true);

        if (getContext() == null) {
            return;
        }

        WorkManager scheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder dataBuilder = new Data.Builder();

        File inputFile = AudioSession.getActiveFile();
        if (inputFile == null) {
            return;
        }
        // The timestamp gives each mix its own cache file, so a result already posted to
        // mixedMusic is not overwritten by the next mix.
        File tempFile = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_mixer_temp_.wav");

        File destination = new File(VoiceOverUtils.getInstance().getBackgroundsDir(getContext()) + File.separator + FilenameUtils.getName(selectedSound.getUri()));
        String backgroundPath = destination.getAbsolutePath();


        dataBuilder.putString("key_output_path", tempFile.getAbsolutePath());
        dataBuilder.putString("key_in put_path", inputFile.getAbsolutePath());
        dataBuilder.putString("key_background_path", backgroundPath);

        dataBuilder.putBoolean("key_generate_preview", false);
        dataBuilder.putInt("key_audio_mixer_type", 1);
        dataBuilder.putInt("key_segment_start", themeViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", themeViewModel.segmentEnd);
        OneTimeWorkRequest mixer = new OneTimeWorkRequest.Builder(AudioMixer.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints).build();

        scheduler.enqueue(mixer);

        View playerView = LayoutInflater.from(getActivity()).inflate(R.layout.processing_alert, null);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(playerView);
        AlertDialog dialog = b.setCancelable(false).setNegativeButton("STOP", (dialogInterface, i) -> onMixStopClicked(scheduler, mixer, dialogInterface, i)).create();
        dialog.setTitle(FilenameUtils.getBaseName(selectedSound.getName()));
        dialog.show();
        dialog.setOnCancelListener(dialogInterface -> onMixCancelled(dialog, dialogInterface));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The observer gets the temp output as the result and the active input file as the
        // fallback for onMixFinished.
        scheduler.getWorkInfoByIdLiveData(mixer.getId()).observe(getViewLifecycleOwner(),

                work -> onMixFinished(dialog, tempFile, inputFile, work));

    }

    /**
     * Toggles playback: a playing player pauses, a paused one resumes, and with no player a new
     * one is prepared from AudioSession.tempFile; nothing happens without a temp file.
     */
    private void playThemeMusic() {

        File tempFile = AudioSession.getInstance().tempFile;
        if (tempFile == null) {
            return;
        }
        if (themePlayer != null && themePlayer.isPlaying()) {
            themePlayer.pause();
        } else {
            if (themePlayer != null) {
                themePlayer.start();
            } else {
                themePlayer = new MediaPlayer();
                try {
                    FileInputStream inputStream = new FileInputStream(tempFile);
                    themePlayer.setDataSource(inputStream.getFD());
                    themePlayer.prepare();
                    themePlayer.start();
                } catch (IOException e) {
                    Logger.log("prepare() failed");
                }

            }
        }
        // Reset on every call, so a natural end of playback always releases the player through
        // stopThemeMusic.
        themePlayer.setOnCompletionListener(this::onThemePlaybackCompleted);
    }

    /**
     * Full teardown plus deletion of the temp file; it does nothing when no player exists, so
     * repeated calls are harmless.
     */
    private void stopThemeMusic() {
        if (themePlayer != null) {
            themePlayer.stop();
            themePlayer.reset();
            themePlayer.release();
            themePlayer = null;
            if (AudioSession.getInstance().tempFile != null)
                AudioSession.getInstance().tempFile.delete();
        }

    }

    /**
     * Stop happens only while playing; the player is released and the reference cleared either way.
     */
    private void releaseSamplePlayer() {
        if (previewPlayer != null) {
            if (previewPlayer.isPlaying()) {
                previewPlayer.stop();
            }
            previewPlayer.release();

            previewPlayer = null;
        }
    }

    /**
     * Unlike releaseSamplePlayer, this stops without checking isPlaying and resets before release.
     */
    private void stopSamplePlayer() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    /**
     * A negative index is ignored, e.g. the -1 default read when the worker output has no ID.
     */
    private void updateDownloadState(boolean success, boolean exists, int index) {
        if (index < 0) {
            return;
        }
        voiceOverViewModel.updateMixSettings(success, exists, index);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Activity-scoped, so segment bounds, processing and mixedMusic are shared with other
        // fragments of the same activity.
        themeViewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);
        // voiceOverViewModel was created in onCreateView, which runs before this, so it is set
        // here.
        view.setKeepScreenOn(voiceOverViewModel.getPreferences().getBoolean("ScreenOn", false));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 6 with RESULT_OK triggers downloadAll; other results are ignored.
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            downloadAll();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_symphonies_fragment, container, false);
        rootLayout = view.findViewById(R.id.root);


        RecyclerView recyclerView = view.findViewById(R.id.background_chooser);

        soundAdapter = new SymphonyAdapter();

        CardSliderLayoutManager layoutManager = new CardSliderLayoutManager(200, 360, 32);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(soundAdapter);
        // Scoped to this fragment, unlike the activity-scoped ThemeViewModel.
        voiceOverViewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        voiceOverViewModel.getMixLive().observe(getViewLifecycleOwner(), symphonies -> submitSounds((List<SymphonyEntity>) symphonies));

        view.findViewById(R.id.bt_volume).setOnClickListener(sheetClickListener);
        view.findViewById(R.id.bt_offset).setOnClickListener(sheetClickListener);
        view.findViewById(R.id.bt_add_theme).setOnClickListener(sheetClickListener);

        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getContext());
        layoutManager1.setOrientation(RecyclerView.HORIZONTAL);
        soundAdapter
                .setListener(listener);

        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getContext());
        layoutManager2.setOrientation(RecyclerView.HORIZONTAL);
        // Both sheets are built once per view creation and only shown later by sheetClickListener.
        offsetSheet = new BottomSheetDialog(requireContext());
        View offsetView = inflater.inflate(R.layout.offset_sheet, null);
        SeekBar offsetSeekBar = offsetView.findViewById(R.id.seek_offset_audio_prev);
        offsetValueText = offsetView.findViewById(R.id.tv_offset);
        offsetHintText = offsetView.findViewById(R.id.tv_offset_hint);
        offsetView.findViewById(R.id.bt_negative).setOnClickListener(previewClickListener);
        offsetView.findViewById(R.id.bt_positive).setOnClickListener(previewClickListener);
        offsetSeekBar.setOnSeekBarChangeListener(offsetChangeListener);
        offsetSheet.setContentView(offsetView);

        volumeSheet = new BottomSheetDialog(requireActivity());
        volumeView = inflater.inflate(R.layout.volume_sheet, null);

        volumeSheet.setContentView(volumeView);

        SeekBar seekBar1 = volumeView.findViewById(R.id.seek_theme_music_volume);
        SeekBar seekBar2 = volumeView.findViewById(R.id.seek_bg_music_volume);
        musicVolumeText = volumeView.findViewById(R.id.tv_bg_music_volume);
        themeVolumeText = volumeView.findViewById(R.id.tv_theme_music_volume);
        seekBar1.setOnSeekBarChangeListener(volumeChangeListener);
        seekBar2.setOnSeekBarChangeListener(volumeChangeListener);

        // Both buttons live in the volume sheet; onResume picks which one is visible.
        mixButton = volumeView.findViewById(R.id.bt_mix_audio);
        premiumButton = volumeView.findViewById(R.id.bt_make_premium);

        volumeView.findViewById(R.id.bt_preview).setOnClickListener(mixClickListener);
        mixButton.setOnClickListener(mixClickListener);
        premiumButton.setOnClickListener(mixClickListener);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and frees the sample player when the fragment pauses; themePlayer is left to its
        // own dialog handlers.
        releaseSamplePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so exactly one of the premium and mix buttons shows and a
        // status change made elsewhere applies on return.
        if (VoiceOverUtils.isPremiumUser(getContext())) {
            premiumButton.setVisibility(View.GONE);
            mixButton.setVisibility(View.VISIBLE);
        } else {
            premiumButton.setVisibility(View.VISIBLE);
            mixButton.setVisibility(View.GONE);
        }
    }

    /**
     * Volume and offset open their sheets; add theme mixes right away and relies on startMixing's
     * own checks.
     */
    private View.OnClickListener sheetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.bt_volume:

                    volumeSheet.show();
                    break;

                case R.id.bt_offset:

                    offsetSheet.show();
                    break;
                case R.id.bt_add_theme:
                    startMixing();
                    break;
            }
        }
    };
}
