/*
 * Lets the user pick a background sound from a card list, download it, play a raw sample, preview
 * it mixed over the active recording, and create the final mix. Each action packs file paths into
 * a Data bundle, enqueues a one-time WorkManager request and observes its WorkInfo under the view
 * lifecycle, acting only when the worker's output status is -1. Volume and delay seek bars write
 * straight into static fields on AudioSession. The selected moment and the segment bounds in the
 * activity-scoped ThemeViewModel feed both mix requests. Preview and sample playback each own one
 * MediaPlayer field, which the stop helpers release and set back to null.
 */
package app.moment;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import app.theme2.ThemeViewModel;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.cardslider.CardSliderLayoutManager;
import com.RK.voiceover.moment.DownloadMoment;
import com.RK.voiceover.moment.Moment;
import com.RK.voiceover.moment.MomentAdapter;
import com.RK.voiceover.worker.AudioMixer;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import org.apache.commons.io.FilenameUtils;
import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.io.IOException;
import java.util.Locale;

public class MomentFragment extends Fragment {

    /**
     * Set only by a card tap in the adapter; the create, preview and download paths read it and
     * refuse or return when it is null or not yet downloaded.
     */
    private Moment selectedMoment;
    private TextView bgValue;
    private TextView delayValue;
    private TextView delayText;
    private TextView voiceValue;
    /**
     * Fragment-scoped view model that supplies the moment list and persists the downloaded and
     * looping flags.
     */
    private VoiceOverViewModel momentListViewModel;
    /**
     * Activity-scoped, so segment bounds, the processing flag and mixedMusic are shared with the
     * activity's other fragments; it is assigned in onViewCreated, after onCreateView, so nothing
     * may use it while the views are being built.
     */
    private ThemeViewModel mixerViewModel;
    /**
     * Non-null only while a preview is loaded; playPreview relies on null to tell a fresh start
     * from a resume.
     */
    private MediaPlayer previewPlayer;
    /**
     * Player for a downloaded moment's own sound; playSample treats a non-null, playing player as
     * a request to stop rather than start.
     */
    private MediaPlayer samplePlayer;
    private TextView premiumLabel;
    private ImageButton createButton;
    private ConstraintLayout snackbarParent;
    View mixView;
    private BottomSheetDialog mixDialog;
    private BottomSheetDialog backgroundDialog;
    /**
     * Shared by both mix seek bars: progress i maps to a factor of (i + 1) * 0.1 and a label of i
     * + 1, so progress 9 gives 1.0 and shows 10.
     */
    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            // Programmatic setProgress calls, as in resetMixDefaults, arrive with fromUser false
            // and are ignored here, which is why that method writes the labels itself.
            if (!fromUser) {
                return;
            }
            switch (seekBar.getId()) {
                case R.id.seekbar_voice_volume:
                    AudioSession.defaultPivotX = (i + 1) * 0.1F;
                    voiceValue.setText(String.format(Locale.US, "%d", i + 1));
                    break;
                case R.id.seekbar_bgVolume:
                    AudioSession.defaultPivotY = (i + 1) * 0.1F;
                    bgValue.setText(String.format(Locale.US, "%d", i + 1));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    // The seek bar is centred at 2000, so progress - 2000 is the offset in ms.
    private final SeekBar.OnSeekBarChangeListener frameCntListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            // Only the labels follow the thumb while dragging; progress 1500 gives an offset of
            // -500, shown as early by 500 ms, while 2300 shows late by 300 ms.
            if (fromUser) {
                delayValue.setText(String.format(Locale.US, "%s ms", seekBar.getProgress() - 2000));
                if (seekBar.getProgress() - 2000 < 0) {
                    delayText.setText(String.format(Locale.US, "Background music start early by %s ms", Math.abs(seekBar.getProgress() - 2000)));
                } else {
                    delayText.setText(String.format(Locale.US, "Background music start late  by %s ms", seekBar.getProgress() - 2000));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The offset reaches AudioSession only when the drag ends, so intermediate thumb
            // positions are never stored.
            AudioSession.frameCount = seekBar.getProgress() - 2000;
        }
    };

    /**
     * Handles the top-row buttons: it opens one of the two bottom sheets built in onCreateView, or
     * starts a mix or download directly.
     */
    private final View.OnClickListener topButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_create_audio:
                    createMoment();
                    break;
                case R.id.button_background:
                    backgroundDialog.show();
                    break;
                case R.id.btn_advance_setting:
                    mixDialog.show();
                    break;
                case R.id.btn_download_moment:
                    // Passes the current selection as is; downloadMoment returns silently when it
                    // is null.
                    downloadMoment(selectedMoment);
                    break;
            }
        }
    };
    private final View.OnClickListener backgroundClickListener = this::onBackgroundClicked;
    private final View.OnClickListener volumeClickListener = this::onVolumeClicked;

    /**
     * Calls stop only while playing, then releases the player and clears the field, so the next
     * playSample builds a fresh player.
     */
    private void stopSample() {
        if (samplePlayer != null) {
            if (samplePlayer.isPlaying()) {
                samplePlayer.stop();
            }
            samplePlayer.release();
            samplePlayer = null;
        }
    }

    /**
     * Tears down the preview player and deletes the temp file that AudioSession holds; when there
     * is no player, the file is left in place.
     */
    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.stop();
            previewPlayer.reset();
            previewPlayer.release();
            previewPlayer = null;
            if (AudioSession.getInstance().tempFile != null)
                AudioSession.getInstance().tempFile.delete();
        }
    }

    /**
     * Negative ids are dropped, which covers the default of -1 that onDownloadResult uses when the
     * worker output has no ID.
     */
    private void updateMomentStatus(boolean downloaded, boolean looping, int id) {
        if (id < 0) {
            return;
        }
        momentListViewModel.updateAudioSettings(downloaded, looping, id);
    }

    private void downloadMoment(Moment moment) {
        Context context = getContext();
        if (context == null || moment == null)
            return;
        final WorkManager scheduler = WorkManager.getInstance(context);
        // The download needs a connected network, so WorkManager holds the request until one is
        // available.
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder builder = new Data.Builder();
        builder.putInt("ID", moment.get_ID());
        builder.putString("Uri", moment.getUri());
        // The target is the moments directory plus the last path segment of the uri, so a uri
        // ending in rain.mp3 is saved there as rain.mp3; playSample, previewMoment and
        // createMoment rebuild this same path, so the naming must stay in step.
        builder.putString("Output", new File(VoiceOverUtils.getInstance().getMomentsDir(getContext()) + File.separator + FilenameUtils.getName(moment.getUri())).getAbsolutePath());

        final WorkRequest downloader = new OneTimeWorkRequest.Builder(DownloadMoment.class)
                .setInputData(builder.build()).setConstraints(constraints).build();

        scheduler.enqueue(downloader);
        // The observer is bound to the view lifecycle and fires on every state change;
        // onDownloadResult picks out the finished result.
        scheduler.getWorkInfoByIdLiveData(downloader.getId())
                .observe(getViewLifecycleOwner(), workStatus -> onDownloadResult(((WorkInfo) workStatus)));

    }

    private void previewMoment(Moment moment) {
        // Posted before any check, so the flag is raised even when the method returns early below.
        mixerViewModel.processing.postValue(true);
        Context context = getContext();
        if (context == null)
            return;
        // The voice recording to mix over; without one the user only sees a generic error.
        File input = AudioSession.getActiveFile();
        if (input == null) {
            Snackbar.make(snackbarParent, "Something went wrong!!", Snackbar.LENGTH_SHORT).show();
            return;
        }
        // Fixed cache name, so each preview overwrites the previous one; stopPreview deletes it
        // once onPreviewResult has registered it.
        File previewTemp = new File(context.getCacheDir() + File.separator + "moment_preview.wav");
        final WorkManager scheduler = WorkManager.getInstance(context);
        final Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder builder = new Data.Builder();
        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_preview, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(dialogView);
        // Not cancelable, so the STOP PREVIEW button is the way out before playback finishes on
        // its own.
        alert
                .setCancelable(false)
                .setNegativeButton("STOP PREVIEW", this::onPreviewStopClicked);
        AlertDialog dialog = alert.create();
        dialog.setOnCancelListener(dialogInterface -> onPreviewCancelled(dialog, dialogInterface));
        // Background path built the same way downloadMoment names its output.
        String bgFile = new File(VoiceOverUtils.getInstance().getMomentsDir(context) + File.separator + FilenameUtils.getName(moment.getUri())).getAbsolutePath();

        dialog.setTitle(FilenameUtils.getBaseName(moment.getUri()));
        dialog.show();

        // These keys and mixer type 2 are the input AudioMixer receives; key_generate_preview set
        // to true marks this run as a preview rather than a final mix.
        builder.putString("key_output_path", previewTemp.getAbsolutePath());
        builder.putString("key_in put_path", input.getAbsolutePath());

        builder.putString("key_background_path", bgFile);
        builder.putBoolean("key_generate_preview", true);
        builder.putInt("key_audio_mixer_type", 2);
        // Segment bounds are read from the shared view model at enqueue time, so later changes do
        // not affect this request.
        builder.putInt("key_segment_start", mixerViewModel.segmentStart);
        builder.putInt("key_segment_end", mixerViewModel.segmentEnd);

        final OneTimeWorkRequest mixer = new OneTimeWorkRequest.Builder(AudioMixer.class)
                .setInputData(builder.build()).setConstraints(constraints).build();

        scheduler.enqueue(mixer);
        // Captures the temp file and dialog so the result handler can start playback and close the
        // dialog when it ends.
        scheduler.getWorkInfoByIdLiveData(mixer.getId())
                .observe(getViewLifecycleOwner(), workStatus -> onPreviewResult(previewTemp, dialog, workStatus));

    }

    private void onDownloadResult(WorkInfo workResult) {
        // Only an output Status of -1 marks the moment downloaded; looping is reset to false in
        // the same update.
        if (workResult != null && workResult.getOutputData().getInt("Status", 0) == -1) {
            updateMomentStatus(true, false, workResult.getOutputData().getInt("ID", -1));
        }
    }

    private void onPreviewResult(File previewTemp, AlertDialog dialog, WorkInfo workResult) {
        // Any other status, including the intermediate states the observer also delivers, leaves
        // the dialog open and plays nothing.
        if (workResult != null && workResult.getOutputData().getInt("key_worker_status", 0) == -1) {
            // Registering the file here lets playPreview find it and stopPreview delete it.
            AudioSession.getInstance().tempFile = previewTemp;
            playPreview();
            // Replaces the completion listener that playPreview just set, so the end of playback
            // also dismisses the dialog; both listeners end in stopPreview.
            if (previewPlayer != null)
                previewPlayer.setOnCompletionListener(mediaPlayer -> onPreviewCompleted(dialog, mediaPlayer));
        }
    }

    private void onPreviewStopClicked(DialogInterface dialogInterface, int i) {
        stopPreview();
    }

    /**
     * Tears down playback first, then dismisses only if the dialog is still showing.
     */
    private void onPreviewCancelled(AlertDialog dialog, DialogInterface dialogInterface) {
        stopPreview();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onPreviewCompleted(AlertDialog dialog, @SuppressWarnings("unused") MediaPlayer mediaPlayer) {
        stopPreview();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Serves the advanced sheet's buttons; both guards run before the button is checked, so even
     * the unlock label needs a downloaded selection.
     */
    private void onBackgroundClicked(View view) {
        if (selectedMoment == null) {
            showToast("Please select background sound");
            return;
        } else if (!selectedMoment.isDownloaded()) {
            showToast("Please download background sound first!!");
            return;
        }
        // Raised here and again inside createMoment or previewMoment; nothing in this method
        // lowers it.
        mixerViewModel.processing.postValue(true);
        switch (view.getId()) {
            case R.id.button_create:
                createMoment();
                break;
            case R.id.button_preview:
                previewMoment(selectedMoment);
                break;
            case R.id.textView_unlock:
                Toast.makeText(getContext(), "You stumbled upon a premium feature", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Same guards as onBackgroundClicked, but for the delay sheet's buttons and reported in a
     * snackbar.
     */
    private void onVolumeClicked(View view) {
        if (selectedMoment == null) {
            showSnackbar("Please select downloaded background sound");
            return;
        } else if (!selectedMoment.isDownloaded()) {
            showSnackbar("Please download moment first!!");
            return;
        }
        switch (view.getId()) {
            case R.id.button_delay_create:
                createMoment();
                break;
            case R.id.button_delay_preview:
                previewMoment(selectedMoment);
                break;
        }
    }

    /**
     * Premium users keep their chosen volumes when the sheet closes; everyone else is reset to 1
     * and 0.5 on each dismissal.
     */
    private void resetMixDefaults(SeekBar voiceSeekbar, SeekBar bgSeekBar, DialogInterface dialogInterface) {
        if (!VoiceOverUtils.isPremiumUser(getContext())) {
            AudioSession.defaultPivotX = 1f;
            AudioSession.defaultPivotY = 0.5f;
            // setProgress reports fromUser false, so volumeChangeListener ignores it and the
            // labels are set by hand below.
            voiceSeekbar.setProgress(10);
            bgSeekBar.setProgress(5);
            bgValue.setText("5");
            voiceValue.setText("10");
        }
    }

    private void onSampleStopClicked(DialogInterface dialogInterface, @SuppressWarnings("unused") int i) {
        stopSample();
    }

    private void onSampleCancelled(AlertDialog dialog, DialogInterface dialogInterface) {
        stopSample();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Only closes the dialog; the player stays in samplePlayer until stopSample runs from the STOP
     * button or from onPause.
     */
    private static void onSampleCompleted(AlertDialog dialog, @SuppressWarnings("unused") MediaPlayer mediaPlayer) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Action of the snackbar shown for a selection that is not downloaded; it downloads whatever
     * is selected when tapped.
     */
    private void retryDownload(@SuppressWarnings("unused") View v) {
        downloadMoment(selectedMoment);
    }

    /**
     * Static, so it uses only the scheduler and request passed in; it halts processing through
     * SPOperation, cancels the mix by id, then closes the dialog.
     */
    private static void stopMixing(WorkManager scheduler, OneTimeWorkRequest mixer, DialogInterface dialogInterface, @SuppressWarnings("unused") int i) {
        SPOperation.stopFilterProcessing();
        scheduler.cancelWorkById(mixer.getId());
        dialogInterface.dismiss();
    }

    private void onMixCancelled(AlertDialog dialog, DialogInterface dialogInterface) {
        stopPreview();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * An output of length 0, which File.length also reports for a missing file, falls back to the
     * unmixed input, so mixedMusic always receives a file.
     */
    private void onMixResult(AlertDialog dialog, File tempFile, File input, WorkInfo workStatus) {
        if (workStatus != null && workStatus.getOutputData().getInt("key_worker_status", 0) == -1) {
            dialog.dismiss();
            if (tempFile.length() == 0) {
                AudioSession.getInstance().mixedFile = input;
                mixerViewModel.mixedMusic.postValue(input);
            } else {
                AudioSession.getInstance().mixedFile = tempFile;
                mixerViewModel.mixedMusic.postValue(tempFile);
            }
            showSnackbar("Moment added!");
        }
    }

    /**
     * Default completion handler from playPreview; releasing the player also deletes the temp
     * file.
     */
    private void onPreviewPlaybackEnded(@SuppressWarnings("unused") MediaPlayer mediaPlayer) {
        stopPreview();
    }

    private void showSnackbar(String message) {
        Snackbar.make(snackbarParent, message, Snackbar.LENGTH_SHORT).show();
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mixerViewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list and both bottom sheets once per view; the sheets are reused on every
        // show, so the TextView fields keep pointing at their views.
        View view = inflater.inflate(R.layout.fragment_moment, container, false);

        RecyclerView trackList = view.findViewById(R.id.momentList);
        trackList.setHasFixedSize(true);
        snackbarParent = view.findViewById(R.id.snackbar_parent);

        backgroundDialog = new BottomSheetDialog(requireContext());
        View backgroundView = inflater.inflate(R.layout.dialog_for_audio_volume, null);
        // Delay sheet: its preview and create buttons share volumeClickListener, and its seek bar
        // drives frameCntListener.
        SeekBar frameDelay = backgroundView.findViewById(R.id.seekbar_startFrameCount);
        delayValue = backgroundView.findViewById(R.id.delayValue);
        delayText = backgroundView.findViewById(R.id.delay_text);
        View preview = backgroundView.findViewById(R.id.button_delay_preview);
        View create = backgroundView.findViewById(R.id.button_delay_create);
        preview.setOnClickListener(volumeClickListener);
        create.setOnClickListener(volumeClickListener);
        frameDelay.setOnSeekBarChangeListener(frameCntListener);
        backgroundDialog.setContentView(backgroundView);

        // Advanced mix sheet, holding the two volume bars and the preview, create and unlock
        // controls.
        mixDialog = new BottomSheetDialog(requireActivity());

        mixView = inflater.inflate(R.layout.advance_setting_add_audio, null);
        mixDialog.setContentView(mixView);
        SeekBar voiceVolume = mixView.findViewById(R.id.seekbar_voice_volume);
        SeekBar bgVolume = mixView.findViewById(R.id.seekbar_bgVolume);
        bgValue = mixView.findViewById(R.id.textView_bgVolume);
        voiceValue = mixView.findViewById(R.id.textView_voiceVolume);
        voiceVolume.setOnSeekBarChangeListener(volumeChangeListener);
        bgVolume.setOnSeekBarChangeListener(volumeChangeListener);
        View mixPreview = mixView.findViewById(R.id.button_preview);
        createButton = mixView.findViewById(R.id.button_create);
        premiumLabel = mixView.findViewById(R.id.textView_unlock);
        mixPreview.setOnClickListener(backgroundClickListener);
        createButton.setOnClickListener(backgroundClickListener);
        premiumLabel.setOnClickListener(backgroundClickListener);

        final MomentAdapter adapter = new MomentAdapter();
        trackList.setAdapter(adapter);
        trackList.setLayoutManager(new CardSliderLayoutManager(200, 396, 32));
        // A card tap only records the selection; the other card actions start preview, download or
        // sample playback for that card's moment right away.
        adapter.setMomentAdapterClickListener(new MomentAdapter.MomentAdapterClickListener() {
            @Override
            public void onMomentClick(Moment moment) {
                selectedMoment = moment;
            }

            @Override
            public void onUnlockMomentClick(Moment moment) {
                previewMoment(moment);
            }

            @Override
            public void onDownloadMomentClick(Moment moment) {
                downloadMoment(moment);
            }

            @Override
            public void onPlayMomentClick(Moment moment) {
                playSample(moment);
            }
        });

        // Fragment-scoped, unlike mixerViewModel, so the list state lives only as long as this
        // fragment.
        momentListViewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        SharedPreferences preferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // Keeps the screen on when the ScreenOn preference is set, and off by default.
        view.setKeepScreenOn(preferences.getBoolean("ScreenOn", false));

        view.findViewById(R.id.btn_create_audio).setOnClickListener(topButtonListener);
        view.findViewById(R.id.button_background).setOnClickListener(topButtonListener);
        view.findViewById(R.id.btn_advance_setting).setOnClickListener(topButtonListener);
        VoiceOverUtils.getInstance().checkConnectivity(getContext());
        // Each emission from the database replaces the adapter's list.
        momentListViewModel.getRecordingsLive().observe(getViewLifecycleOwner(), data -> adapter.submitList((List<Moment>) data));
        // Every dismissal of the advanced sheet runs resetMixDefaults.
        mixDialog.setOnDismissListener(dialogInterface -> resetMixDefaults(voiceVolume, bgVolume, dialogInterface));
        return view;
    }

    /**
     * A tap while a sample plays stops it; otherwise it plays the downloaded file from the moments
     * directory in a dialog titled with the moment's name.
     */
    private void playSample(Moment mom) {
        mixerViewModel.processing.postValue(true);
        if (samplePlayer != null && samplePlayer.isPlaying()) {
            stopSample();
            return;
        }
        File file = new File(VoiceOverUtils.getInstance().getMomentsDir(getContext()) + File.separator + FilenameUtils.getName(mom.getUri()));
        samplePlayer = new MediaPlayer();
        // If opening or preparing the file fails, the error is only logged and the dialog still
        // appears, with a silent player.
        try {
            FileInputStream fis = new FileInputStream(file);
            samplePlayer.setDataSource(fis.getFD());
            samplePlayer.prepare();
            samplePlayer.start();
        } catch (IOException e) {
            Log.e("MomentFragment", "prepare() failed");
        }

        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_sample_play, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(dialogView);
        alert
                .setCancelable(false)
                .setNegativeButton("STOP", this::onSampleStopClicked);
        AlertDialog dialog = alert.create();
        dialog.setOnCancelListener(dialogInterface -> onSampleCancelled(dialog, dialogInterface));
        samplePlayer.setOnCompletionListener(mediaPlayer -> onSampleCompleted(dialog, mediaPlayer));
        dialog.setTitle(mom.getName());
        dialog.show();
    }

    /**
     * Needs a downloaded selection and an active recording; it writes the mix to a new cache file
     * and, on success, publishes that file as the mixed music.
     */
    private void createMoment() {
        if (selectedMoment == null) {
            showSnackbar("Please select moment");
            return;
        } else if (!selectedMoment.isDownloaded()) {
            // The snackbar's download action calls retryDownload, so the user can fetch the file
            // from here.
            Snackbar.make(snackbarParent, "Please download this moment first!!", Snackbar.LENGTH_LONG)
                    .setAction(R.string.download, this::retryDownload)
                    .show();
            return;
        }
        mixerViewModel.processing.postValue(true);
        Context context = getContext();
        if (context == null)
            return;
        final WorkManager scheduler = WorkManager.getInstance(context);
        final Constraints constraints = new Constraints.Builder()
                .build();
        Data.Builder builder = new Data.Builder();
        final File input = AudioSession.getActiveFile();
        if (input == null)
            return;
        // Prefixed with the current time in milliseconds so successive mixes get separate files,
        // unlike the single preview file.
        File output = new File(getContext().getCacheDir() + File.separator + System.currentTimeMillis() + "_moment_temp_.wav");
        String backName = new File(VoiceOverUtils.getInstance().getMomentsDir(getContext()) + File.separator + FilenameUtils.getName(selectedMoment.getUri())).getAbsolutePath();
        builder.putString("key_output_path", output.getAbsolutePath());
        builder.putString("key_in put_path", input.getAbsolutePath());
        builder.putString("key_background_path", backName);
        // false marks a full mix rather than a preview; the other keys match those in
        // previewMoment.
        builder.putBoolean("key_generate_preview", false);
        builder.putInt("key_audio_mixer_type", 2);
        builder.putInt("key_segment_start", mixerViewModel.segmentStart);
        builder.putInt("key_segment_end", mixerViewModel.segmentEnd);

        final OneTimeWorkRequest mixer = new OneTimeWorkRequest.Builder(AudioMixer.class)
                .setInputData(builder.build()).setConstraints(constraints).build();

        // Enqueued before the wait dialog is built, so the STOP handler can cancel this request by
        // its id.
        scheduler.enqueue(mixer);

        View dialogView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_please_wait, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(dialogView);
        alert
                .setCancelable(false)
                .setNegativeButton("STOP", (dialog1, id) -> stopMixing(scheduler, mixer, dialog1, id));
        AlertDialog dialog = alert.create();
        dialog.setTitle(FilenameUtils.getBaseName(selectedMoment.getName()));
        dialog.show();
        // A cancel goes through onMixCancelled, which also tears down any preview player.
        dialog.setOnCancelListener(dialogInterface -> onMixCancelled(dialog, dialogInterface));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Observed last; the result handler dismisses the wait dialog and posts the file once the
        // worker reports -1.
        scheduler.getWorkInfoByIdLiveData(mixer.getId())
                .observe(getViewLifecycleOwner(), workStatus -> onMixResult(dialog, output, input, workStatus));
    }

    /**
     * Three cases: a playing player is paused, an existing paused player resumes, and with no
     * player a new one is built from AudioSession's temp file.
     */
    private void playPreview() {
        File audio = AudioSession.getInstance().tempFile;
        if (audio == null)
            return;

        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
        } else {
            if (previewPlayer != null) {
                previewPlayer.start();
            } else {
                previewPlayer = new MediaPlayer();
                try {
                    FileInputStream fis = new FileInputStream(audio);
                    previewPlayer.setDataSource(fis.getFD());
                    previewPlayer.prepare();
                    previewPlayer.start();
                } catch (IOException e) {
                    Logger.log("prepare() failed");
                }
            }
        }
        // Set on every call; after the first call onPreviewResult replaces it so that finishing
        // also closes the dialog.
        previewPlayer.setOnCompletionListener(this::onPreviewPlaybackEnded);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the sample only if it is playing, but always tears down the preview and its temp
        // file.
        if (samplePlayer != null && samplePlayer.isPlaying()) {
            stopSample();
        }
        stopPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops any sample, while preview playback continues until onDestroy.
        stopSample();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on each resume, so a change in premium status swaps the create button and
        // the unlock label.
        if (VoiceOverUtils.isPremiumUser(getContext())) {
            premiumLabel.setVisibility(View.GONE);
            createButton.setVisibility(View.VISIBLE);
        } else {
            premiumLabel.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.GONE);
        }
    }
}
