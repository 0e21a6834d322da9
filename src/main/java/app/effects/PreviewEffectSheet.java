/*
 * Runs one effect, FilterProcessor filter id 7, on AudioSession's active file. A slider sets
 * PreviewState.fadeLevel, and a button pair starts and stops a preview. Each onResume shows either
 * an apply toggle or a premium button, depending on VoiceOverUtils.isPremiumUser. Preview and
 * apply both enqueue a one-time WorkManager job and wait for key_worker_status -1 in its output. A
 * preview plays the cached result through the single mediaPlayer field. An apply replaces
 * AudioSession's mixedFile and passes it to onEffectApplied. The apply observer is bound to the
 * activity rather than to the sheet's view, because the sheet dismisses itself right after
 * enqueueing.
 */
package app.effects;

import app.recorder.RecorderViewModel;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;

import app.format.AppUtils;
import app.voiceover.PreviewState;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.FilterProcessor;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Subclasses can change only what happens to the applied file, by overriding onEffectApplied;
 * everything else is private.
 */
public class PreviewEffectSheet extends BottomSheetDialogFragment {

    /**
     * Visible only to premium users; onResume hides it for everyone else and shows premiumButton
     * instead.
     */
    private ImageButton toggleButton;
    /**
     * generatePreview shows child 2 and applyEffect shows child 1. stopPlayback and onEffectReady
     * return to child 0.
     */
    private ViewFlipper viewFlipper;
    private TextView premiumButton;

    private RecorderViewModel viewModel;
    private MediaPlayer mediaPlayer;

    /**
     * Switches to child 2 before the context and active-file checks. The output is the same fixed
     * cache file on every call, so each preview overwrites the last. The observer is bound to the
     * view lifecycle, so a job that finishes after the view is destroyed plays nothing.
     */
    private void generatePreview() {
        if (getContext() == null) return;
        viewFlipper.setDisplayedChild(2);
        WorkManager scheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        File sourceFile = AudioSession.getActiveFile();
        if (sourceFile == null) return;
        final long length = AppUtils.getMediaDuration(sourceFile);
        final File outputFile = new File(getContext().getCacheDir()+ File.separator+"enhancePreview.wav");
        builder
                .putString("key_output_path", outputFile.getAbsolutePath())
                .putString("key_in put_path", sourceFile.getAbsolutePath())
                .putInt("key_filter_id", 7)
                .putBoolean("key_generate_preview", true)
                .putInt("key_segment_start", 0)
                .putInt("key_segment_end", (int)length);


        final WorkRequest request = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        scheduler.enqueue(request);
        // playPreview installs onPlaybackCompleted, and this replaces it with onPreviewCompleted.
        // Both release the player through stopPlayback, which also resets the flipper.
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), res -> {
            if (res != null && res.getOutputData().getInt("key_worker_status", 0) == -1) {
                playPreview(outputFile);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(this::onPreviewCompleted);
                }
            }
        });

    }

    /**
     * Resets the flipper to child 0 as well, through stopPlayback.
     */
    private void onPreviewCompleted(MediaPlayer player) {
        stopPlayback();
    }

    /**
     * The toggle enqueues the effect before dismiss() runs. The premium button calls dismiss() before
     * showing the dialog.
     */
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.preview_effect_btn_toggle:
                applyEffect();
                dismiss();
                break;
            case R.id.preview_effect_btn_preview:
                generatePreview();
                break;
            case R.id.preview_effect_btn_stop:
                stopPlayback();
                break;
            case R.id.preview_effect_btn_premium:
                dismiss();
                FragmentManager manager = requireActivity().getSupportFragmentManager();
                PremiumDialogFragment.newInstance().show(manager, "GoPremium");
                break;
        }
    }

    /**
     * Runs on each WorkInfo update and acts only on status -1. host is passed in because the sheet
     * has usually been dismissed by then. The chosen file is either the source, when the output is
     * empty, or the output, after the source is handed to AudioSession.deleteTempFile.
     */
    private void onEffectReady(FragmentActivity host, File outputFile, File sourceFile, WorkInfo res) {
        if (res != null && res.getOutputData().getInt("key_worker_status", 0) == -1) {
            dismiss();
            // an empty output keeps the source file
            if (outputFile.length() == 0) {
                AudioSession.getInstance().mixedFile = sourceFile;
            } else {
                AudioSession.getInstance().mixedFile = outputFile;
                AudioSession.deleteTempFile(sourceFile);
            }

            onEffectApplied(host, AudioSession.getInstance().mixedFile);
            viewFlipper.setDisplayedChild(0);
        }
    }

    private void onPlaybackCompleted(MediaPlayer player) {
        stopPlayback();
    }

    public static PreviewEffectSheet newInstance() {
        return new PreviewEffectSheet();
    }

    /**
     * Publishes the applied file to the host's editor, which reloads it. The sheet has closed by
     * then, so host is the activity it was shown in. The cover maker's time-stretch sheet overrides
     * this with its own view model.
     */
    protected void onEffectApplied(FragmentActivity host, File file) {
        // postValue can be called from any thread; observers get the latest posted file on the
        // main thread.
        viewModel.filePathLiveData.postValue(file);
    }


    /**
     * Shared by the toggle, premium, preview and stop buttons.
     */
    private final View.OnClickListener clickListener = v -> onButtonClick(v);

    /**
     * The timestamped output name gives each apply its own cache file, apart from the fixed
     * preview file. key_generate_preview is false here.
     */
    private void applyEffect() {
        if (getContext() == null) return;
        viewFlipper.setDisplayedChild(1);
        WorkManager scheduler = WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        File sourceFile = AudioSession.getActiveFile();
        if (sourceFile == null) return;
        final File outputFile = new File(getContext().getCacheDir()+ File.separator+ System.currentTimeMillis()+ "_effect_temp_.wav");
        long length = AppUtils.getMediaDuration(sourceFile);
        builder
                .putString("key_output_path", outputFile.getAbsolutePath())
                .putString("key_in put_path", sourceFile.getAbsolutePath())
                .putInt("key_filter_id", 7)
                .putBoolean("key_generate_preview", false)
                .putInt("key_segment_start", 0)
                .putInt("key_segment_end", (int)length);


        final WorkRequest request = new OneTimeWorkRequest.Builder(FilterProcessor.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        scheduler.enqueue(request);
        // The activity is captured now, while the sheet is still attached, because the callback
        // can run after dismiss has detached the fragment.
        FragmentActivity host = requireActivity();
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(host, res -> onEffectReady(host, outputFile, sourceFile, res));

    }


    /**
     * Works as a toggle. A player that is playing is released and the new file is not started. An
     * existing player that is not playing is started again without loading file. A new player is
     * prepared synchronously from the file's descriptor and dropped again on IOException.
     */
    private void playPreview(final File file) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            mediaPlayer = new MediaPlayer();
            try {
                FileInputStream inputStream = new FileInputStream(file);
                mediaPlayer.setDataSource(inputStream.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
        }
        mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
    }

    /**
     * The flipper is reset even when there is no player, so the stop button and onPause always
     * return to child 0.
     */
    private void stopPlayback() {
        viewFlipper.setDisplayedChild(0);
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View contentView = requireActivity().getLayoutInflater().inflate(R.layout.preview_effect_sheet, null);
        toggleButton = contentView.findViewById(R.id.preview_effect_btn_toggle);
        viewFlipper = contentView.findViewById(R.id.preview_effect_sheet_view_flipper);

        // Both are locals captured by the listener below; only the listener reads them after
        // onCreateView returns.
        TextView label = contentView.findViewById(R.id.preview_channel_pitch_value);
        final SeekBar seekBar = contentView.findViewById(R.id.preview_channel_pitch_slider);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps progress to a level in steps of 0.1 starting at 0.5, e.g. progress 0
                    // gives 0.5 and progress 10 gives 1.5. Only user drags write
                    // PreviewState.fadeLevel. Locale.US keeps the dot as the decimal separator.
                    float pitch = ((progress * 0.10f) + 0.5f);
                    label.setText(String.format(Locale.US, "%.1f", pitch));
                    PreviewState.fadeLevel = pitch;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        // Scoped to the activity, so the posted file is still delivered after this sheet is
        // dismissed.
        viewModel = new ViewModelProvider(requireActivity()).get(RecorderViewModel.class);

        premiumButton = contentView.findViewById(R.id.preview_effect_btn_premium);
        premiumButton.setOnClickListener(clickListener);
        toggleButton.setOnClickListener(clickListener);

        contentView.findViewById(R.id.preview_effect_btn_preview).setOnClickListener(clickListener);
        contentView.findViewById(R.id.preview_effect_btn_stop).setOnClickListener(clickListener);

        // Every new view starts on child 0, the idle controls.
        viewFlipper.setDisplayedChild(0);

        return contentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // No player survives onPause, and stopPlayback also resets the flipper.
        stopPlayback();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Exactly one of the two buttons is visible. The check repeats on every onResume call, so a
        // change in premium status shows on return.
        if (VoiceOverUtils.isPremiumUser(getContext())) {
            premiumButton.setVisibility(View.GONE);
            toggleButton.setVisibility(View.VISIBLE);
        } else {
            premiumButton.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.GONE);
        }

    }
}
