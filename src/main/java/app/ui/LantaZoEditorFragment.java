/*
 * Runs an audio editor screen. It decodes the current track into a scrollable waveform with
 * draggable start and end markers, plays the selected span, and sends filter, edit and save jobs
 * to WorkManager workers. Slider listeners write effect settings into static fields of
 * PreviewState and AudioMixState, and filter buttons then enqueue a LantaZoFilterProcessor request
 * that carries only a filter id and the selected segment. Finished filters post their result file
 * to sharedViewModel.mixedMusic, and its observer reloads the waveform and players through
 * loadFromFile. Scrolling is animated by a loop: updateWaveform invalidates the view, and
 * waveformDraw calls back while a fling, an eased scroll or playback is still running.
 */
package app.ui;

import com.RK.voiceover.R;
import mixer.AudioMixState;
import app.callbacks.RecorderListener;
import app.voiceover.PreviewState;
import app.voiceover.AudioSession;
import app.voiceover.StorageDirectories;
import app.voiceover.VoiceEffectsPanel;
import app.voiceover.VoiceOverUtils;
import app.voiceover.VoiceOverViewModel;
import app.dialog.AudioMixDialog;
import app.dialog.InfoDialog;
import app.dialog.MessageDialog;
import app.dialog.OpenSettingsDialog;
import app.lantazo.LantaZoViewModel;
import app.theme2.ThemeViewModel;
import com.RK.voiceover.soundfile.SoundFile;
import app.format.AppUtils;
import app.format.PreferenceStore;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.OneTimeWorkRequest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.work.Data;

import com.RK.voiceover.SPOperation;
import com.RK.voiceover.WaveformSeekBar;
import com.RK.voiceover.waveform.view.MarkerView;
import com.RK.voiceover.waveform.view.WaveformView;
import com.RK.voiceover.widget.VerticalSeekBar;
import com.RK.voiceover.worker.AACEncoder;
import com.RK.voiceover.worker.BraveVelFileEdit;
import com.RK.voiceover.worker.MP3Encoder;
import com.RK.voiceover.worker.LantaZoFilterProcessor;
import com.RK.voiceover.worker.WAVEncoder;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LantaZoEditorFragment extends Fragment implements MarkerView.MarkerListener, WaveformView.WaveformListener {



    ConstraintLayout rootLayout;
    /**
     * Reused scratch object. showFilterList and switchFilterPage each clone rootLayout's current
     * constraints into it, re-anchor R.id.shc, and apply the result back.
     */
    ConstraintSet constraintSet;

    ConstraintLayout editorLayout;
    ConstraintLayout recorderLayout;
    ConstraintLayout filterLayout;
    /**
     * switchFilterPage shows the child at FilterEntry.index, so the flipper's child order must
     * match the keys 0 to 9 of the filter maps.
     */
    ViewFlipper viewFlipper;
    TextView titleText;

    private TextView vocalVolumeText;
    private TextView backgroundVolumeText;

    private TextView speedValue;
    private TextView pitchValue;
    private TextView backgroundVolumeValue;

    private TextView gainValueText;
    private TextView decayValueText;
    private TextView rateValueText;

    private TextView band1Value;
    private TextView band2Value;
    private TextView band3Value;
    private TextView band4Value;
    private TextView band5Value;


    /**
     * Shows AudioMixState.chorusLevel as chorusChangeListener writes it.
     */
    private TextView trackValueText;

    private TextView elapsedTimeText;
    /**
     * Its progress is a position in previewPlayer. previewProgressTask sets it from
     * getCurrentPosition, and user drags are passed to seekTo, so both sides are in milliseconds.
     */
    private WaveformSeekBar previewWaveform;

    /**
     * Six numbered effect buttons. effectClickListener enlarges and selects the pressed one and
     * stores its number, 0 to 5, in PreviewState.peakCount.
     */
    private Button effectButton0;
    private Button effectButton1;
    private Button effectButton2;
    private Button effectButton3;
    private Button effectButton4;
    private Button effectButton5;

    /**
     * Equalizer preset buttons. presetClickListener applies their gain arrays, and
     * resetEffectButtons restores the 14 dp unselected look.
     */
    private Button presetBassButton;
    private Button presetLowCutButton;
    private Button presetTrebleButton;
    private Button presetMidCutButton;
    private Button presetFlatButton;
    private ConstraintLayout presetMoreLayout;

    private TextView delayLabel;
    private TextView delayHint;
    private ImageButton playButton;
    private TextView premiumNotice;
    private ImageButton premiumIcon;
    /**
     * Gain sliders inside the preset bottom sheet. Their progress is the band gain plus 42.
     */
    private VerticalSeekBar band1Slider;
    private VerticalSeekBar band2Slider;
    private VerticalSeekBar band3Slider;
    private VerticalSeekBar band4Slider;
    private VerticalSeekBar band5Slider;

    /**
     * Disabled mirror sliders on the main page. They copy the progress of the matching band slider
     * so the current curve is visible without opening the sheet.
     */
    private VerticalSeekBar meter1Slider;
    private VerticalSeekBar meter2Slider;
    private VerticalSeekBar meter3Slider;
    private VerticalSeekBar meter4Slider;
    private VerticalSeekBar meter5Slider;

    private TextView premiumLabel;
    private ImageButton premiumBadge;

    private CardView cardView;

    private TextView infoText;
    /**
     * Decoded audio. A background thread in loadFromFile assigns it, and the UI thread reads it
     * only after onSoundFileLoaded is posted.
     */
    private SoundFile soundFile;

    private WaveformView waveformView;
    private MarkerView startMarker;
    private MarkerView endMarker;

    private TextView startTimeText;
    private TextView endTimeText;

    /**
     * Plays the filter preview file that a preview job produces. playSample creates it, and
     * releasePreview frees it and deletes that file.
     */
    private MediaPlayer samplePlayer;
    /**
     * Plays the loaded track behind the waveform editor. It is created and prepared on loadThread,
     * and stays null if preparing fails.
     */
    private MediaPlayer editPlayer;
    private ImageButton previewButton;

    /**
     * True while editPlayer plays the selection. It decides the play icon, whether rewind and
     * forward seek or move focus, and whether a tap on the waveform seeks or starts playback.
     */
    private boolean isPlayingEdit;

    /**
     * Main-looper handler that drives previewProgressTask every 10 ms while previewPlayer is
     * playing.
     */
    private Handler previewHandler;

    private TextView pitchOffsetText;

    /**
     * Main-looper handler for updateTask, results posted back from the decode thread, marker
     * fade-ins and delayed redraws. onDestroyView removes everything posted to it.
     */
    private Handler uiHandler;
    /**
     * Based on System.nanoTime, which is monotonic, so the tap timing and the progress throttling
     * that subtract two readings are not affected by wall-clock changes.
     */
    private long currentTimeMillis() {
        return System.nanoTime() / 1000000L;
    }
    /**
     * Time of the last progress-bar update during loading, used by onLoadProgress to throttle
     * updates to one every 100 ms.
     */
    private long lastProgressTime;

    /**
     * Request code passed to AudioMixDialog and matched again in onActivityResult.
     */
    private static final int REQUEST_RESET_SESSION = 8;

    private VoiceOverViewModel viewModel;

    /**
     * The loading dialog created by loadFromFile. applyFilter builds its own local ProgressDialog,
     * which is separate from this field.
     */
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private Thread loadThread;
    private Thread decodeThread;
    private String infoString = "";
    /**
     * Set by loadFromFile and cleared by cancelling the loading dialog or by onDestroyView. The
     * decode thread posts results only while it is true, and onLoadProgress returns it to the
     * decoder.
     */
    private boolean isLoading;
    private Thread workerThread;

    // Panning
    private boolean isScrolling;
    /**
     * X of the touch that started a waveform scroll or a marker drag. Both gestures measure their
     * movement from it.
     */
    private float dragStartX;
    private long dragStartTime;
    /**
     * Pixel offset of the waveform's left edge within the whole track, at the current zoom. It is
     * passed to waveformView.setParameters on each updateWaveform.
     */
    private int scrollOffset;
    /**
     * updateWaveform eases scrollOffset toward this value when no fling is active. setTargetOffset
     * clamps it into the scrollable range.
     */
    private int targetOffset; // Target for smooth scrolling
    /**
     * Pixels-per-frame momentum, scaled by 30. updateWaveform spends it and cuts it by 80 per
     * step.
     */
    private int flingVelocity; // Momentum scrolling

    /**
     * Selection bounds in waveform pixels at the current zoom. They are converted with
     * pixelsToMillisecs or pixelsToSeconds wherever time is needed, and zooming reads them back
     * from waveformView.
     */
    private int startFrame;
    private int endFrame;
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    /**
     * Last values written to the start and end time labels. Setting them to -1 makes updateTask
     * refresh both labels on its next tick.
     */
    private int lastStartFrame;
    private int lastEndFrame;
    /**
     * Marker margins in pixels, computed in onViewCreated from 10 dp and screenDensity.
     */
    private int markerBottomMargin;
    private int markerTopMargin;
    private int viewWidth;
    /**
     * Selection at the moment a marker drag began. markerTouchMove adds the drag distance to these
     * rather than to the live values.
     */
    private int startFrameAtDrag;
    private int endFrameAtDrag;
    /**
     * Horizontal pixel shifts from 46 dp and 48 dp that line each marker's handle up with its
     * frame.
     */
    private int startMarkerOffset;
    private int endMarkerOffset;
    private com.google.android.material.bottomsheet.BottomSheetDialog presetSheet;
    private com.google.android.material.bottomsheet.BottomSheetDialog filterSheet;
    /**
     * scrollOffset when a waveform touch began. waveformTouchMove adds the finger's travel to it.
     */
    private int startScrollOffset;
    /**
     * Set by marker key presses and cleared by markerKeyUp or markerFocus. While set, waveformDraw
     * does not ease toward targetOffset.
     */
    private boolean isDragging;
    private float screenDensity;
    /**
     * Bounds of the current editPlayer run, in milliseconds. onPlay sets them, and rewind,
     * forward, tap-seek and the stop test in updateWaveform compare player positions against them.
     */
    private int playbackStartFrame;
    private int playbackEndFrame;
    /**
     * Width of the whole waveform in pixels, from waveformView.maxPos. trap and the scroll clamps
     * use it as the upper bound, and it is 0 until a file is decoded.
     */
    private int totalFrames;

    /**
     * Five band gains in dB per preset. Slider progress is gain plus 42, so the 12 in presetBass
     * becomes progress 54.
     */
    static int[] presetBass = {6, 12, 6, 0, 0};
    static int[] presetTreble = {0, 0, 6, 12, 6};
    static int[] presetLowCut = {-6, -12, -6, 0, 0};
    static int[] presetMidCut = {0, 0, -10, -12, -5};
    static int[] presetFlat = {0, 0, 0, 0, 0};
    static int[] presetSlope = {15, 8, 0, -5, -10};


    public static String TAG = "LantazoEditor";

    /**
     * Both maps are static, so they are shared by every instance. They are cleared and refilled in
     * onViewCreated before being handed to the adapter.
     */
    private static final Map filterTabs = new HashMap<Integer, FilterEntry>();
    /**
     * Holds the eight tabs plus Sync at 8 and Volume at 9. applyFilter, applyPreviewFilter and
     * onFilterApplied look up dialog titles and toast text here by filter id, so every id they are
     * given must be a key.
     */
    private static final Map allFilters = new HashMap<Integer, FilterEntry>() {};

    private ThemeViewModel sharedViewModel;

    FilterAdapter filterAdapter;
    private MediaPlayer previewPlayer;


    /**
     * The host activity, set in onAttach, which throws if the host does not implement
     * RecorderListener. setTitle with a tag string asks it to switch screens.
     */
    private RecorderListener fragmentListener;
    private LantaZoViewModel sessionViewModel;

    private final View.OnClickListener editorClickListener = clickedView -> onEditorClick(clickedView);
    /**
     * resetEffectButtons clears all five preset highlights first, so only the pressed preset ends
     * up enlarged and selected. The buttonequalizer press only opens the sheet, but it still
     * clears the highlights.
     */
    private View.OnClickListener presetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            resetEffectButtons();
            switch (clickedView.getId()) {
                case R.id.eqPreset3:
                    presetLowCutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    // The same gains go into PreviewState.bandLevels and into the sheet's sliders,
                    // labels and mirror meters.
                    setBandGains(presetLowCut);
                    setEqualizerValues(presetLowCut);
                    break;
                case R.id.eqPreset1:
                    clickedView.setSelected(true);
                    presetBassButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    setBandGains(presetBass);
                    setEqualizerValues(presetBass);
                    break;
                case R.id.buttonequalizer:
                    presetSheet.show();

                    break;
                case R.id.eqPreset5:
                    presetFlatButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    setBandGains(presetFlat);
                    setEqualizerValues(presetFlat);
                    break;
                case R.id.eqPreset2:
                    presetMidCutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    setBandGains(presetMidCut);
                    setEqualizerValues(presetMidCut);
                    break;
                case R.id.eqPreset4:
                    presetTrebleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    setBandGains(presetTreble);
                    setEqualizerValues(presetTreble);
                    break;
            }
        }

    };
    /**
     * Seek progress is offset by 2000, so progress 1500 shows "-500 ms" and progress 2300 shows
     * "300 ms".
     */
    private final SeekBar.OnSeekBarChangeListener syncDelayListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label and hint update live while the finger drags, but
            // AudioMixState.backgroundOffset is written only in onStopTrackingTouch.
            if (fromUser) {
                delayLabel.setText(String.format(Locale.US, "%s ms", seekBar.getProgress() - 2000));

                if (AudioMixState.backgroundOffset < 0)
                    delayHint.setText(String.format(Locale.US, "Background music start early by %s ms", Math.abs(seekBar.getProgress() - 2000)));
                else {
                    delayHint.setText(String.format(Locale.US, "Background music start late  by %s ms", seekBar.getProgress() - 2000));
                }


            }


        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The value is committed once per drag, when the finger lifts.
            AudioMixState.backgroundOffset = seekBar.getProgress() - 2000;

        }
    };

    /**
     * Both mixer sliders map progress 0 to 9 onto 0.1 to 1.0 and show the value one-based.
     * Progress 4 gives volume 0.5 and the text "5".
     */
    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.vocal_track_bar:

                        AudioMixState.vocalVolume = (progress + 1) * 0.1f;
                        vocalVolumeText.setText(String.format(Locale.US, "%d", progress + 1));

                        break;
                    case R.id.background_track_bar:

                        AudioMixState.backgroundVolume = (progress + 1) * 0.1f;
                        backgroundVolumeText.setText(String.format(Locale.US, "%d", progress + 1));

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
     * Re-shows a marker that updateWaveform hid after it scrolled past the left edge. The visible
     * flag stops updateWaveform from posting another fade-in on every frame.
     */
    private void showStartMarker() {
        startMarkerVisible = true;
        startMarker.setAlpha(1.0f);
    }

    private void showEndMarker() {
        endMarkerVisible = true;
        endMarker.setAlpha(1.0f);
    }

    /**
     * Volume page buttons. They route to onVolumeClick, which uses filter id 9, "Volume" in
     * allFilters.
     */
    private final View.OnClickListener volumeClickListener = clickedView -> onVolumeClick(clickedView);



    private final View.OnClickListener effectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            // All six effect highlights are cleared on every press, including the preview, apply
            // and premium-notice presses. Each numbered button stores its own number, 0 to 5, in
            // PreviewState.peakCount.
            clearEffectSelection();

            switch (clickedView.getId()) {
                // The locked variant only shows a snackbar. onResume hides it and shows
                // startAutoTune for premium users.
                case R.id.buttonAutoTuneLock:
                    showPremiumMessage("You stumbled upon a premium feature");

                    break;
                case R.id.startAutoTune:
                    // Filter id 2, which allFilters names "Preset", is applied using the peakCount
                    // chosen with the numbered buttons.
                    applyFilter(2);
                    break;
                case R.id.previewAutoTune:
                    // The preview press stays highlighted until the next press on this listener
                    // clears it.
                    applyPreviewFilter(2);
                    clickedView.setSelected(true);
                    break;
                case R.id.buttonAutoTune:
                    effectButton5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    PreviewState.peakCount = 5;
                    break;
                case R.id.buttonP0:
                    clickedView.setSelected(true);
                    effectButton0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    PreviewState.peakCount = 0;
                    break;
                case R.id.buttonP1:
                    effectButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    PreviewState.peakCount = 1;
                    break;
                case R.id.buttonP4:
                    effectButton4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    PreviewState.peakCount = 4;
                    break;
                case R.id.buttonP2:
                    effectButton2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    PreviewState.peakCount = 2;
                    break;
                case R.id.buttonP3:
                    effectButton3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                    clickedView.setSelected(true);
                    PreviewState.peakCount = 3;
                    break;
            }
        }

    };

    /**
     * Slider progress becomes a gain by subtracting 42, so progress 54 stores 12 dB and progress
     * 30 stores -12 dB. The matching mirror meter is moved to the same progress.
     */
    private SeekBar.OnSeekBarChangeListener bandChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Programmatic setProgress calls, such as those in setEqualizerValues, arrive with
            // fromUser false and are ignored here.
            if (fromUser) {
                if (progress > 80) {
                    progress = 79;
                }

                if (progress < 0) {
                    progress = 0;
                }

                switch (seekBar.getId()) {
                    case R.id.band1Bar:
                        PreviewState.bandLevels[0] = progress - 42;
                        meter1Slider.setProgress(progress);
                        band1Value.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[0]));
                        break;
                    case R.id.band2Bar:
                        PreviewState.bandLevels[1] = progress - 42;
                        meter2Slider.setProgress(progress);
                        band2Value.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[1]));

                        break;
                    case R.id.band3Bar:
                        PreviewState.bandLevels[2] = progress - 42;
                        meter3Slider.setProgress(progress);
                        band3Value.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[2]));

                        break;
                    case R.id.band4Bar:
                        PreviewState.bandLevels[3] = progress - 42;
                        meter4Slider.setProgress(progress);
                        band4Value.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[3]));

                        break;
                    case R.id.band5Bar:
                        PreviewState.bandLevels[4] = progress - 42;
                        meter5Slider.setProgress(progress);
                        band5Value.setText(String.format(Locale.US, "%d dB", PreviewState.bandLevels[4]));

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
     * depthBar and rateBar store a tenth of the progress, so 15 becomes 1.5. flangerOffsetBar
     * stores progress plus one, so 0 becomes 1.
     */
    private final SeekBar.OnSeekBarChangeListener playbackChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.depthBar:
                        pitchValue.setText(String.format(Locale.US, "%.1f", progress * 0.1f));
                        PreviewState.balance = progress * 0.1f;
                        break;
                    case R.id.flangerOffsetBar:
                        backgroundVolumeValue.setText(String.format(Locale.US, "%d", progress + 1));
                        PreviewState.scaleFactor = progress + 1;
                        break;
                    case R.id.rateBar:
                        speedValue.setText(String.format(Locale.US, "%.1f", progress * 0.1f));
                        PreviewState.midpoint = progress * 0.1f;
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

    private final View.OnClickListener premiumFilterClickListener = clickedView -> onPremiumFilterClick(clickedView);

    /**
     * Runs every 100 ms for the life of the view. It rewrites a time label only when its frame
     * changed, and skips a label that has focus so text being typed there is not overwritten.
     */
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (startFrame != lastStartFrame && !startTimeText.hasFocus()) {
                startTimeText.setText(formatFrameTime(startFrame));
                lastStartFrame = startFrame;
            }
            if (endFrame != lastEndFrame && !endTimeText.hasFocus()) {
                endTimeText.setText(formatFrameTime(endFrame));
                lastEndFrame = endFrame;
            }
            // It reschedules itself, and only onDestroyView's removeCallbacksAndMessages ends the
            // loop.
            uiHandler.postDelayed(updateTask, 100L);
        }
    };

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            // onPlay treats a second press as stop, so this one button both starts and stops
            // playback of the selection.
            onPlay(startFrame);
        }
    };

    /**
     * During playback it jumps back 5000 ms but not before the run's start. Position 3200 with
     * playbackStartFrame 1000 gives -1800, which is clamped to 1000. When stopped, it focuses the
     * start marker and centres the view on it.
     */
    private View.OnClickListener rewindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            if (isPlayingEdit) {
                int newPos = editPlayer.getCurrentPosition() - 5000;
                if (newPos < playbackStartFrame) {
                    newPos = playbackStartFrame;
                }
                editPlayer.seekTo(newPos);
            } else {
                startMarker.requestFocus();
                markerFocus(startMarker);
            }
        }
    };

    /**
     * Mirror of rewind. It jumps ahead 5000 ms during playback, capped at playbackEndFrame, and
     * otherwise focuses and centres the end marker.
     */
    private View.OnClickListener forwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            if (isPlayingEdit) {
                int newPos = editPlayer.getCurrentPosition() + 5000;
                if (newPos > playbackEndFrame) {
                    newPos = playbackEndFrame;
                }
                editPlayer.seekTo(newPos);
            } else {
                endMarker.requestFocus();
                markerFocus(endMarker);
            }
        }
    };

    /**
     * volumeBar stores progress plus 60 as maxDuration, so 40 gives 100.0. offsetBar stores
     * (progress + 125) / 1000 as smoothing, so 375 gives 0.500. dryrateBar stores progress / 10 as
     * gainOffset, so 7 gives 0.70.
     */
    private SeekBar.OnSeekBarChangeListener echoChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.volumeBar:
                        float echoDuration = progress + 60;
                        rateValueText.setText(String.format(Locale.US, "%.1f", echoDuration));
                        PreviewState.maxDuration = echoDuration;

                        break;
                    case R.id.offsetBar:
                        float echoDecay = (progress + 125) / 1000f;
                        decayValueText.setText(String.format(Locale.US, "%.3f", echoDecay));
                        PreviewState.smoothing = echoDecay;
                        break;

                    case R.id.dryrateBar:
                        float echoVolume = progress / 10f;
                        gainValueText.setText(String.format(Locale.US, "%.2f", echoVolume));
                        PreviewState.gainOffset = echoVolume;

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

    private final View.OnClickListener echoClickListener = clickedView -> onEchoClick(clickedView);
    private final View.OnClickListener equalizerClickListener = clickedView -> onEqualizerClick(clickedView);
    private final View.OnClickListener syncClickListener = clickedView -> onSyncClick(clickedView);

    /**
     * Process and preview buttons exist both on the page and in the reverb sheet. The process path
     * closes the sheet before the progress dialog appears. Filter id 4 is "Reverb" in allFilters.
     */
    private final View.OnClickListener reverbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            switch (clickedView.getId()) {

                case R.id.reverb_button:
                case R.id.reverb_process:
                    if (filterSheet != null && filterSheet.isShowing()) {
                        filterSheet.dismiss();
                    }
                    applyFilter(4);
                    break;
                case R.id.preview_button:
                case R.id.reverb_preview:
                    applyPreviewFilter(4);
                    break;
                case R.id.advanced:
                    filterSheet.show();
                    break;
            }
        }
    };
    /**
     * Stores progress minus 12 as the pitch offset, so progress 15 stores 3 and progress 0 stores
     * -12.
     */
    private final SeekBar.OnSeekBarChangeListener pitchChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                pitchOffsetText.setText(String.format(Locale.US, "%d", progress - 12));
                PreviewState.bufferIndex = progress - 12;

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private View.OnClickListener pitchClickListener = clickedView -> onPitchClick(clickedView);

    /**
     * Chorus level is progress plus one, so the lowest slider position stores 1.
     */
    private SeekBar.OnSeekBarChangeListener chorusChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                AudioMixState.chorusLevel = (progress + 1);
                trackValueText.setText(String.format(Locale.US, "%d", AudioMixState.chorusLevel));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private View.OnClickListener chorusClickListener = clickedView -> onChorusClick(clickedView);
    /**
     * Moves the preview seek bar every 10 ms. It stops itself once previewPlayer is gone or no
     * longer playing, so normal completion needs no explicit cancel.
     */
    private final Runnable previewProgressTask = new Runnable() {
        @Override
        public void run() {
            if (previewPlayer == null || !previewPlayer.isPlaying()) {
                previewHandler.removeCallbacks(previewProgressTask);

                return;
            }

            int currentPosition = previewPlayer.getCurrentPosition();
            previewWaveform.setProgress(currentPosition);


            previewHandler.postDelayed(previewProgressTask, 10L);
        }
    };

    private void onWavSaved(MessageDialog progressDialog, File outputFile, WorkInfo workInfo) {
        // Save workers report completion as "Status" == -1 once the work has succeeded. The
        // default is also -1, so succeeded work without that key counts as finished too. The WAV
        // path also clears mixedMusic and mixedOutput before switching screens.
        if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED && workInfo.getOutputData().getInt("Status", -1) == -1) {
            progressDialog.dismissAllowingStateLoss();

            sharedViewModel.mixedMusic.postValue(null);
            VoiceOverUtils.setRecordState(0);
            AudioMixState.editedTrack = null;
            AudioMixState.mixedTrack = null;

            // The saved file becomes the session's current track before the host switches to the
            // ID3 editor screen.
            AudioSession.getInstance().currentTrack = outputFile;
            fragmentListener.setTitle("FRAGMENT_TAG_ID3EDITOR");
        }
    }

    /**
     * Same completion test as onWavSaved. This path clears only editedTrack and leaves mixedMusic
     * and mixedTrack as they are.
     */
    private void onM4aSaved(MessageDialog aVar, File m4aPath, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED && workInfo.getOutputData().getInt("Status", -1) == -1) {
            aVar.dismissAllowingStateLoss();

            VoiceOverUtils.setRecordState(0);
            AudioMixState.editedTrack = null;
            AudioSession.getInstance().currentTrack = m4aPath;
            fragmentListener.setTitle("FRAGMENT_TAG_ID3EDITOR");
        }
    }

    /**
     * Same completion handling as onM4aSaved, for the MP3 output.
     */
    private void onMp3Saved(MessageDialog aVar, File mp3File, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED && workInfo.getOutputData().getInt("Status", -1) == -1) {
            aVar.dismissAllowingStateLoss();

            VoiceOverUtils.setRecordState(0);
            AudioMixState.editedTrack = null;
            AudioSession.getInstance().currentTrack = mp3File;
            fragmentListener.setTitle("FRAGMENT_TAG_ID3EDITOR");
        }

    }

    /**
     * Completion handler set by playSample. It rewinds, then releasePreview frees the player and
     * deletes the file, so a finished sample cannot be replayed without a new preview job.
     */
    private void restartPreview(File newFile, MediaPlayer mediaPlayer) {
        samplePlayer.seekTo(0);
        releasePreview(newFile);
    }

    /**
     * Stop button of the applyFilter progress dialog. It calls SPOperation.stopFilterProcessing
     * and then cancels the request by its id.
     */
    private static void cancelFilterWork(WorkManager workManager, OneTimeWorkRequest work, DialogInterface dialogInterface, int which) {
        SPOperation.stopFilterProcessing();
        workManager.cancelWorkById(work.getId());
    }

    /**
     * Cancel handler for the filter progress dialog. It closes the dialog only if it is still
     * showing.
     */
    private static void dismissProgressDialog(ProgressDialog progressDialog, DialogInterface dialogInterface) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Observer for a filter job. It runs on each WorkInfo change but acts only when the output
     * holds -1 under key_worker_status. A missing key reads as 0, so running or empty states are
     * ignored.
     */
    private void onFilterApplied(ProgressDialog progressDialog, int id, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            progressDialog.dismiss();

            // Posting to mixedMusic triggers onMixedMusicChanged, which reloads the waveform and
            // editPlayer from the processed file.
            if (AudioMixState.hasBackgroundTrack) {
                sharedViewModel.mixedMusic.postValue(AudioMixState.mixedTrack);
            } else {
                sharedViewModel.mixedMusic.postValue(AudioMixState.editedTrack);
            }

            updatePreviewWaveform();

            // The name comes from allFilters by id, so id 3 shows "Echo applied!".
            Toast.makeText(getActivity(), ((FilterEntry) allFilters.get(id)).name + " applied!", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Blocks the caller, which is the UI thread here, until the thread ends. An interrupt is
     * logged and the wait is abandoned.
     */
    private void joinThread(Thread thread_) {
        if (thread_ != null && thread_.isAlive()) {
            try {
                thread_.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Audio trim exception " + e);
            }
        }
    }


    /**
     * Anchors the shc view below recorder_layout and above list_guideline, makes recorderLayout
     * visible, and asks for the layout change to be animated.
     */
    private void showFilterList() {
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.shc, 3, R.id.recorder_layout, 4, 0);
        constraintSet.connect(R.id.shc, 4, R.id.list_guideline, 3, 0);
        constraintSet.applyTo(rootLayout);

        recorderLayout.setVisibility(View.VISIBLE);
        TransitionManager.beginDelayedTransition(rootLayout);
    }

    /**
     * Reads exactly five entries, so a shorter array throws ArrayIndexOutOfBoundsException.
     */
    private void setBandGains(int[] data) {
        PreviewState.bandLevels[0] = data[0];
        PreviewState.bandLevels[1] = data[1];
        PreviewState.bandLevels[2] = data[2];
        PreviewState.bandLevels[3] = data[3];
        PreviewState.bandLevels[4] = data[4];


    }

    /**
     * A null file is ignored. Otherwise it starts two threads: one prepares a fresh editPlayer and
     * the other decodes the SoundFile. Only the decoder reports back, through onSoundFileLoaded on
     * the UI thread.
     */
    private void loadFromFile(File f) {
        if (f == null) {
            return;
        }

        lastProgressTime = currentTimeMillis();
        isLoading = true;

        // A new loading dialog is built for every load and replaces the field.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(di -> onLoadCancelled(di));
        progressDialog.show();

        // The decoder calls this with the fraction done. Its return value tells the decoder
        // whether to keep going.
        final SoundFile.ProgressListener progressListener = fractionComplete -> onLoadProgress(fractionComplete);

        final File file = f;
        // Playback stops before the old player is released below.
        stopPlayback();
        // Waits for the previous prepare thread so it cannot assign editPlayer after the release
        // that follows.
        joinThread(loadThread);
        if (editPlayer != null) {
            editPlayer.release();
            editPlayer = null;
        }
        loadThread = new Thread() {
            @Override
            public void run() {
                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(file.getAbsolutePath());
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.prepare();
                    // Assigned only after prepare succeeds. On IOException editPlayer stays null,
                    // and onPlay returns without playing.
                    editPlayer = mp;
                } catch (IOException e) {
                    Log.e(TAG, "Error while creating media player", e);
                }
            }
        };
        loadThread.start();

        new Thread() {
            @Override
            public void run() {
                try {
                    soundFile = SoundFile.create(file.getAbsolutePath(), progressListener);
                } catch (final Exception e) {
                    // A decode failure replaces the info text with the exception text, unless
                    // loading was cancelled in the meantime.
                    if (isLoading) {
                        uiHandler.post(() -> {
                            progressDialog.dismiss();
                            infoText.setText(e.toString());
                        });
                    }
                    return;
                }
                if (isLoading) {
                    uiHandler.post(() -> onLoaded());
                }
            }

            private void onLoaded() {
                onSoundFileLoaded();
            }
        }.start();

        // This redraw runs before decoding finishes. The full redraw comes from onSoundFileLoaded.
        updateWaveform();
    }

    /**
     * Eight tabs, 0 to 7, shown when there is no background track. Each key equals its
     * FilterEntry.index and its adapter position, because onBindFilter and onItemClick look
     * entries up by position.
     */
    private void initFilterTabs() {
        filterTabs.clear();
        filterTabs.put(0, new FilterEntry("Edit", 0, R.drawable.ic_tab_edit));

        filterTabs.put(1, new FilterEntry("Equalizer", 1, R.drawable.ic_tab_equalizer));

        filterTabs.put(2, new FilterEntry("Preset", 2, R.drawable.ic_tab_preset));

        filterTabs.put(3, new FilterEntry("Echo", 3, R.drawable.ic_tab_echo));
        filterTabs.put(4, new FilterEntry("Reverb", 4, R.drawable.ic_tab_reverb));

        filterTabs.put(5, new FilterEntry("Pitch", 5, R.drawable.ic_tab_pitch));

        filterTabs.put(6, new FilterEntry("Flanger", 6, R.drawable.ic_tab_flanger));

        filterTabs.put(7, new FilterEntry("Chorus", 7, R.drawable.ic_tab_chorus));


    }

    private void showPremiumMessage(String message) {
        // Short snackbar anchored to the root layout.
        Snackbar.make(rootLayout, message, -1).show();

    }

    /**
     * Keys 0 to 9. It is used as the tab list when a background track exists, and it is always
     * used for filter name lookups.
     */
    private void initAllFilterTabs() {
        allFilters.clear();

        allFilters.put(0, new FilterEntry("Edit", 0, R.drawable.ic_tab_edit));

        allFilters.put(1, new FilterEntry("Equalizer", 1, R.drawable.ic_tab_equalizer));

        allFilters.put(2, new FilterEntry("Preset", 2, R.drawable.ic_tab_preset));

        allFilters.put(3, new FilterEntry("Echo", 3, R.drawable.ic_tab_echo));
        allFilters.put(4, new FilterEntry("Reverb", 4, R.drawable.ic_tab_reverb));

        allFilters.put(5, new FilterEntry("Pitch", 5, R.drawable.ic_tab_pitch));

        allFilters.put(6, new FilterEntry("Flanger", 6, R.drawable.ic_tab_flanger));

        allFilters.put(7, new FilterEntry("Chorus", 7, R.drawable.ic_tab_chorus));

        allFilters.put(8, new FilterEntry("Sync", 8, R.drawable.ic_tab_sync));
        allFilters.put(9, new FilterEntry("Volume", 9, R.drawable.ic_tab_volume));

    }

    /**
     * startX is a waveform pixel. The run ends at the start marker when startX is before the
     * selection, at the track end when it is after it, and at the end marker otherwise. With a
     * selection of 100 to 400, a tap at 50 plays 50 to 100, 250 plays 250 to 400, and 500 plays to
     * totalFrames.
     */
    private synchronized void onPlay(int startX) {

        if (isPlayingEdit) {
            // We are already playing, so stop
            stopPlayback();
            return;
        }

        // The whole-track preview is stopped so the two players never sound together.
        stopPreview();

        // editPlayer is null until loadThread finishes preparing, or if preparing failed.
        if (editPlayer == null) {
            // not initialized
            return;
        }

        try {
            playbackStartFrame = waveformView.pixelsToMillisecs(startX);
            if (startX < startFrame) {
                playbackEndFrame = waveformView.pixelsToMillisecs(startFrame);
            } else if (startX > endFrame) {
                playbackEndFrame = waveformView.pixelsToMillisecs(totalFrames);
            } else {
                playbackEndFrame = waveformView.pixelsToMillisecs(endFrame);
            }

            // The completion listener covers a run that reaches the end of the file. Runs that end
            // inside the file are stopped by updateWaveform's playbackEndFrame check.
            editPlayer.setOnCompletionListener(mediaPlayer -> onPreviewCompleted(mediaPlayer));
            isPlayingEdit = true;

            editPlayer.seekTo(playbackStartFrame);
            editPlayer.start();
            updateWaveform();
            updatePlayButton();
        } catch (Exception e) {
            handleFatalError(e);
        }
    }

    /**
     * Non-cancelable confirm. Only the positive button resets the session, through
     * onResetConfirmed.
     */
    private void confirmResetSession() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setCancelable(false).setTitle(getString(R.string.reset_session)).
                setMessage(R.string.reset_session_message).setPositiveButton(getString(R.string.reset_session), (di, which) -> onResetConfirmed(di, which))
                .setNegativeButton(getString(R.string.cancel), (di, which) -> onCancelClicked(di, which));

        alertDialogBuilder.create().show();
    }

    /**
     * Sends the selected segment through BraveVelFileEdit with the given index as
     * key_file_edit_feat. The output goes to a time-stamped WAV in the cache directory, and
     * onEditWorkDone loads it. It returns early without a context or an input file.
     */
    private void editFile(final int index) {
        if (getContext() == null || getActivity() == null) return;

        final WorkManager workManager = WorkManager.getInstance(getContext());
        androidx.work.Constraints constraint = new androidx.work.Constraints.Builder()
                .build();
        Data.Builder data = new Data.Builder();

        File outputFile = new File(getActivity().getCacheDir() + File.separator + System.currentTimeMillis() + "_edit_temp_.wav");

        data.putInt("key_file_edit_feat", index);
        data.putInt("key_segment_start", sharedViewModel.segmentStart);
        data.putInt("key_segment_end", sharedViewModel.segmentEnd);

        File inputFile = AudioMixState.getInputFile();

        if (inputFile == null) {
            Log.e(TAG, "Encoder Input file is null");
            return;
        }
        // The input key string, space included, is the same one saveRecording uses.
        data.putString("key_in put_path", inputFile.getAbsolutePath());
        data.putString("key_output_path", outputFile.getAbsolutePath());

        final WorkRequest workRequest = new OneTimeWorkRequest.Builder(BraveVelFileEdit.class)
                .setInputData(data.build())
                .setConstraints(constraint)
                .build();

        workManager.enqueue(workRequest);

        // The observer is tied to the view lifecycle, so a result that arrives after the view is
        // destroyed is not delivered here.
        workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), given -> onEditWorkDone(outputFile, (WorkInfo) given));
    }

    /**
     * Switches the icon and the accessibility description between pause and play according to
     * isPlayingEdit.
     */
    private void updatePlayButton() {
        if (isPlayingEdit) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            playButton.setContentDescription(getResources()
                    .getText(R.string.stop));
        } else {
            playButton.setImageResource(android.R.drawable.ic_media_play);
            playButton.setContentDescription(getResources()
                    .getText(R.string.play));
        }
    }

    /**
     * Unselected buttons use 14 dp text and the selected one 17 dp.
     */
    private void clearEffectSelection() {

        effectButton0.setSelected(false);
        effectButton0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        effectButton1.setSelected(false);
        effectButton1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        effectButton2.setSelected(false);
        effectButton2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        effectButton3.setSelected(false);
        effectButton3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        effectButton4.setSelected(false);
        effectButton4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        effectButton5.setSelected(false);
        effectButton5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

    }

    private void showSaveDialog() {

        File file = StorageDirectories.getInstance().getAudioDir(getContext());
        // The audio folder is created if missing before getUniqueRecordingName looks in it for clashes.
        if (!file.exists()) {
            file.mkdirs();
        }

        // The stored default title, or "Untitled_VoiceOver", made unique within the audio folder.
        // It is shown as the hint, so an empty field falls back to it.
        String defaultName2 = AppUtils.getUniqueRecordingName(file, viewModel.getPreferences().getString("DefaultTrackTitle", "Untitled_VoiceOver"));

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialog = layoutInflater.inflate(R.layout.dialog_save_audio, null);
        LinearLayout linearLayout = dialog.findViewById(R.id.upsell_layout);

        // Premium users do not see the upsell section.
        if (VoiceOverUtils.isPremiumUser(getContext())) {
            linearLayout.setVisibility(View.GONE);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialog);

        final EditText userTextInput = dialog.findViewById(R.id.dialog_input_title);
        userTextInput.setHint(defaultName2);
        userTextInput.setSelectAllOnFocus(true);

        dialogBuilder.setCancelable(false)
                .setPositiveButton(getString(R.string.save), (dialog1, id) -> onSaveNameConfirmed(userTextInput, dialog1, id))
                .setNegativeButton(getString(R.string.cancel), (dialog12, id) -> onCancelDialog(dialog12, id));


        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Selects the whole track, from pixel 0 to the pixel of totalSeconds, and stores both ends in
     * sharedViewModel as whole numbers rounded by toRoundedSeconds.
     */
    private void initSelection(double totalSeconds) {
        // Fall back to 40 seconds when the duration is unknown
        if (totalSeconds == 0) {
            totalSeconds = 40.0;
        }

        startFrame = waveformView.secondsToPixels(0.0);
        endFrame = waveformView.secondsToPixels(totalSeconds);

        // The rounding helper is applied to the pixelsToMillisecs results, so the stored segment
        // values follow that conversion's unit.
        int startSeconds = toRoundedSeconds(waveformView.pixelsToMillisecs(startFrame));
        int endSeconds = toRoundedSeconds(waveformView.pixelsToMillisecs(endFrame));
        sharedViewModel.segmentStart = startSeconds;

        sharedViewModel.segmentEnd = endSeconds;
    }

    /**
     * Warning shown by onSaveNameConfirmed when the chosen name already exists. It does nothing
     * once the fragment is detached.
     */
    private void showNameExistsDialog() {
        if (getActivity() == null) {
            return;
        }
        androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        InfoDialog.newInstance("File name already exist!").show(fragmentManager, "voEditor Warning");
    }

    /**
     * Sets the clamped target and redraws at once, so easing toward the target starts in the same
     * frame.
     */
    private void scrollToAndUpdate(int offset) {
        setTargetOffset(offset);
        updateWaveform();
    }

    /**
     * Runs on the UI thread after decoding. It binds the waveform, resets scrolling, selects the
     * whole track, and fills the info text, for example "<type>, 44100 Hz, 128 kbps, 01:05"
     * followed by the seconds label.
     */
    private void onSoundFileLoaded() {
        waveformView.setSoundFile(soundFile);
        waveformView.setDensity(screenDensity);
        totalFrames = waveformView.maxPos();
        // -1 forces updateTask to rewrite both time labels for the new file.
        lastStartFrame = -1;
        lastEndFrame = -1;
        isScrolling = false;
        scrollOffset = 0;
        targetOffset = 0;
        flingVelocity = 0;
        initSelection(AppUtils.getMediaDuration(soundFile.getFile()).longValue());
        // Keeps the initial selection inside the decoded waveform's width.
        if (endFrame > totalFrames) {
            endFrame = totalFrames;
        }
        infoString = soundFile.getFiletype() + ", " + soundFile.getSampleRate() + " Hz, "
                + soundFile.getAvgBitrateKbps() + " kbps, " + formatFrameTime(totalFrames) + " "
                + getResources().getString(R.string.time_seconds);
        infoText.setText(infoString);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Pushes the clamped selection to sharedViewModel so filter and edit jobs use it.
        onSegmentChanged();
        updateWaveform();
    }

    /**
     * Puts the end marker at the centre of the view, within setTargetOffset's limits.
     */
    private void scrollToEnd() {
        scrollToAndUpdate(endFrame - viewWidth / 2);
    }

    /**
     * Rounds the fraction to hundredths and carries into the whole number only when it reaches
     * 100. 12.996 gives 100.1, which truncates to 100 and returns 13, while 12.7 gives 70 and
     * returns 12, so in effect it truncates except for fractions of 0.995 or more.
     */
    private int toRoundedSeconds(double startSeconds) {
        int newStartTime = (int) startSeconds;

        int millisecond = (int) ((startSeconds - newStartTime) * 100 + 0.5);

        if (millisecond >= 100) {
            newStartTime++;
        }

        return newStartTime;
    }

    /**
     * Sets only the target. markerFocus posts the redraw that starts the easing.
     */
    private void centerOnEnd() {
        setTargetOffset(endFrame - viewWidth / 2);
    }

    /**
     * Returns an empty string until the waveform has a decoded file, so updateTask can run before
     * loading finishes.
     */
    private String formatFrameTime(final int pixels) {
        if (waveformView != null && waveformView.isInitialized()) {
            return formatTime(waveformView.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }

    /**
     * Ignored during a touch scroll so the finger keeps control. Otherwise it clamps so the
     * track's last pixel can reach the view centre but not pass it. With totalFrames 1000 and
     * viewWidth 400, a request of 900 becomes 800. The zero check runs last, so a track shorter
     * than half the view pins the offset at 0.
     */
    private void setTargetOffset(int offset) {
        if (isScrolling) {
            return;
        }
        targetOffset = offset;
        if (targetOffset + viewWidth / 2 > totalFrames) {
            targetOffset = totalFrames - viewWidth / 2;
        }
        if (targetOffset < 0) {
            targetOffset = 0;
        }
    }

    /**
     * Same job as applyFilter, but with key_generate_preview true. A dialog with a Stop button
     * stays up while onPreviewReady plays AudioMixState.previewFile. processing is posted before
     * the context check so editor playback stops either way.
     */
    private void applyPreviewFilter(int filterId) {
        sharedViewModel.processing.postValue(true);
        if (getContext() == null) return;

        WorkManager workScheduler = WorkManager.getInstance(getContext());
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().build();
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putInt("key_filter_id", filterId);
        dataBuilder.putBoolean("key_generate_preview", true);
        dataBuilder.putInt("key_segment_start", sharedViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", sharedViewModel.segmentEnd);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_preview, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false).setNegativeButton(getString(R.string.stop), (di, which) -> onPreviewCancelled(di, which));
        AlertDialog dialog = builder.create();
        // The title comes from allFilters, so the id must be a key there.
        dialog.setTitle(((FilterEntry) allFilters.get(filterId)).name);
        dialog.show();

        WorkRequest workRequest = new OneTimeWorkRequest.Builder(LantaZoFilterProcessor.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();
        workScheduler.enqueue(workRequest);

        workScheduler.getWorkInfoByIdLiveData(workRequest.getId())
                .observe(getViewLifecycleOwner(), workInfo -> onPreviewReady(dialog, (WorkInfo) workInfo));
    }

    /**
     * Puts the start marker at the centre of the view and redraws.
     */
    private void scrollToStart() {
        scrollToAndUpdate(startFrame - viewWidth / 2);
    }

    private void centerOnStart() {
        setTargetOffset(startFrame - viewWidth / 2);
    }

    /**
     * Turns the full stack trace into text for logging in showFinalAlert.
     */
    private String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Clears all five preset highlights before presetClickListener selects one.
     */
    private void resetEffectButtons() {
        presetTrebleButton.setSelected(false);
        presetTrebleButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        presetMidCutButton.setSelected(false);
        presetMidCutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        presetBassButton.setSelected(false);
        presetBassButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        presetLowCutButton.setSelected(false);
        presetLowCutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        presetFlatButton.setSelected(false);
        presetFlatButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

    }

    /**
     * Takes seconds and prints minutes and seconds. 125.4 becomes 125 and then "02:05". Minutes
     * are not capped, so 3600 seconds prints "60:00".
     */
    private String formatTime(final double frames) {
        int totalSeconds = toRoundedSeconds(frames);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;

        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Shows the play-error alert. Its OK button finishes the activity.
     */
    private void handleFatalError(final Exception e) {
        showFinalAlert(e, getResources().getText(R.string.play_error));

    }

    /**
     * Every value posted to processing, true or false, stops editor playback, so a filter job
     * never runs while the selection is playing.
     */
    private void onProcessingChanged(Boolean isProcessing) {
        stopPlayback();
    }

    /**
     * A null exception gives the success title and a non-null one the failure title. In both cases
     * the dialog cannot be cancelled, and OK finishes the whole activity.
     */
    private void showFinalAlert(final Exception e, final CharSequence message) {

        final CharSequence title;
        if (e != null) {
            Log.e(TAG, "Error: " + message);
            Log.e(TAG, stackTraceToString(e));
            title = getResources().getText(R.string.alert_title_failure);
        } else {
            Log.v(TAG, "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }

        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.ok,
                        (dialog, whichButton) -> onExitConfirmed(dialog, whichButton)).setCancelable(false)
                .show();
    }

    /**
     * Uses pause rather than stop, so editPlayer stays prepared and the next onPlay can seek and
     * start it again. setPlayback(-1) removes the cursor.
     */
    private synchronized void stopPlayback() {
        if (editPlayer != null && editPlayer.isPlaying()) {
            editPlayer.pause();
        }
        waveformView.setPlayback(-1);
        isPlayingEdit = false;
        updatePlayButton();
    }

    /**
     * Plays the mixed file when a background track exists and the recorded track otherwise. A
     * second press stops it. Each start builds a new MediaPlayer, and editor playback is stopped
     * first.
     */
    private void togglePreview() {

        stopPlayback();

        if (previewPlayer != null && previewPlayer.isPlaying()) {
            stopPreview();
            return;
        }

        File file = null;
        if (AudioMixState.hasBackgroundTrack) {
            file = AudioMixState.mixedFile;
        } else {
            file = AudioMixState.recordedTrack;
        }
        if (file == null) return;

        previewPlayer = new MediaPlayer();

        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            previewPlayer.setDataSource(fileInputStream.getFD());
            previewPlayer.prepare();
            previewPlayer.start();
            previewButton.setBackgroundResource(R.drawable.ic_preview_stop);

        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        previewPlayer.getCurrentPosition();
        previewPlayer.setOnCompletionListener(mp -> onPlaybackFinished(mp));

        previewHandler.removeCallbacks(previewProgressTask);
        previewHandler.postDelayed(previewProgressTask, 10L);

    }

    /**
     * Premium users and a missing context pass without spending a trial. Otherwise the
     * "filter_lock" counter is lowered on every call and the count before lowering decides. 2
     * stores 1 and returns true, 0 stores -1 and returns false, and an absent key reads -1, stores
     * -2 and returns false.
     */
    private boolean consumeFilterTrial() {
        Context context = getContext();
        if (context == null) return true;

        if (VoiceOverUtils.isPremiumUser(getContext())) return true;

        int remainingCount = PreferenceStore.getInstance().getInt(getContext(), "filter_lock", -1);
        PreferenceStore.getInstance().putInt(getContext(), "filter_lock", remainingCount - 1);

        return remainingCount > 0;
    }

    /**
     * Encodes the current encoder input into the audio folder in the format stored under
     * "FileFormat": 0 for M4A through AACEncoder, 1 for WAV and 2 for MP3. A matching onXxxSaved
     * observer closes the progress dialog and moves to the ID3 editor.
     */
    private void saveRecording(String filename) {
        if (getContext() == null || getActivity() == null) return;

        // The host is reset before the progress dialog appears.
        fragmentListener.reset();

        final MessageDialog aVar = MessageDialog.newInstance();
        aVar.show(getActivity().getSupportFragmentManager(), "CustomProgrssDialog");

        final WorkManager workManager = WorkManager.getInstance(getContext());
        androidx.work.Constraints constraint = new androidx.work.Constraints.Builder()
                .build();

        Data.Builder data = new Data.Builder();

        File inputFile = AudioMixState.getEncoderInputFile();
        if (inputFile == null) {
            Log.e(TAG, "Encoder Input file is null");
            return;
        }
        // The encoder's input is kept on the session before encoding starts.
        AudioSession.getInstance().backupFile = inputFile;
        data.putString("key_in put_path", inputFile.getAbsolutePath());
        int saveFormat = viewModel.getPreferences().getInt("FileFormat", 0);

        File audioDir = StorageDirectories.getInstance().resolveAudioDir(getContext());

        switch (saveFormat) {
            case 0: {
                File m4aFile = new File(audioDir + File.separator + filename + ".m4a");
                data.putString("key_output_path", m4aFile.getAbsolutePath());

                WorkRequest workRequest = new OneTimeWorkRequest.Builder(AACEncoder.class)
                        .setInputData(data.build())
                        .setConstraints(constraint)
                        .build();

                workManager.enqueue(workRequest);

                workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onM4aSaved(aVar, m4aFile, (WorkInfo) workInfo));

                break;
            }

            case 1: {
                File wavFile = new File(audioDir + File.separator + filename + ".wav");
                data.putString("key_output_path", wavFile.getAbsolutePath());

                WorkRequest workRequest = new OneTimeWorkRequest.Builder(WAVEncoder.class)
                        .setInputData(data.build())
                        .setConstraints(constraint)
                        .build();

                workManager.enqueue(workRequest);

                workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onWavSaved(aVar, wavFile, (WorkInfo) workInfo));

                break;
            }
            case 2: {
                File mp3File = new File(audioDir + File.separator + filename + ".mp3");
                data.putString("key_output_path", mp3File.getAbsolutePath());

                WorkRequest workRequest = new OneTimeWorkRequest.Builder(MP3Encoder.class)
                        .setInputData(data.build())
                        .setConstraints(constraint)
                        .build();

                workManager.enqueue(workRequest);

                workManager.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> onMp3Saved(aVar, mp3File, (WorkInfo) workInfo));

                break;
            }
        }


    }



    /**
     * Clears the session files and mix state, posts null to mixedMusic, stops the session view
     * model, turns off editor recovery, and returns the host to the recorder screen.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        AudioSession.resetFiles();

        AudioMixState.active = false;
        AudioMixState.reset();

        sharedViewModel.mixedMusic.postValue(null);

        sessionViewModel.stopAll();

        VoiceOverUtils.setEditorRecovery(getContext(), false);

        fragmentListener.setTitle("FRAGMENT_TAG_SA_RECORDER");

    }

    /**
     * Acts as a toggle. A playing sample is paused, a paused one resumes, and when there is none a
     * new player is prepared asynchronously and starts once prepared. On a prepare error the
     * player is released and a toast is shown.
     */
    private void playSample(File playbackFile) {
        if (playbackFile == null) return;

        if (samplePlayer != null && samplePlayer.isPlaying()) {

            samplePlayer.pause();
        } else {
            if (samplePlayer != null) {
                samplePlayer.start();
            } else {
                samplePlayer = new MediaPlayer();
                try {
                    FileInputStream fileInputStream = new FileInputStream(playbackFile);
                    samplePlayer.setDataSource(fileInputStream.getFD());
                    samplePlayer.prepareAsync();
                    samplePlayer.setOnPreparedListener(MediaPlayer::start);

                } catch (IOException | IllegalStateException e) {
                    Log.e(TAG, "prepare() failed");
                    Toast.makeText(getActivity(), R.string.play_error, Toast.LENGTH_SHORT).show();
                    if (samplePlayer != null) {
                        samplePlayer.release();
                        samplePlayer = null;
                    }
                }
            }
        }
        if (samplePlayer != null) {
            // This default completion handler releases the player and deletes the file.
            // onPreviewReady replaces it with one that also closes the preview dialog.
            samplePlayer.setOnCompletionListener(mediaPlayer -> restartPreview(playbackFile, mediaPlayer));
        }
    }

    private static void onCancelClicked(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Enqueues LantaZoFilterProcessor for the selected segment with key_generate_preview false and
     * shows a spinner until onFilterApplied sees success. Stop cancels the work, and an outside
     * touch is ignored.
     */
    private void applyFilter(int filterId) {
        sharedViewModel.processing.postValue(true);
        if (getContext() == null) return;

        WorkManager workScheduler = WorkManager.getInstance(getContext());
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().build();
        Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putInt("key_filter_id", filterId);
        dataBuilder.putBoolean("key_generate_preview", false);
        dataBuilder.putInt("key_segment_start", sharedViewModel.segmentStart);
        dataBuilder.putInt("key_segment_end", sharedViewModel.segmentEnd);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(LantaZoFilterProcessor.class)
                .setInputData(dataBuilder.build())
                .setConstraints(constraints)
                .build();
        workScheduler.enqueue(workRequest);

        // This local dialog is separate from the loading dialog held in the field of the same
        // name.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(((FilterEntry) allFilters.get(filterId)).name);
        progressDialog.setMessage("Processing ...");
        progressDialog.setIndeterminate(true);
        progressDialog.isIndeterminate();
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.stop), (di, which)
                -> cancelFilterWork(workScheduler, workRequest, di, which));

        progressDialog.setOnCancelListener(di -> dismissProgressDialog(progressDialog, di));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);


        workScheduler.getWorkInfoByIdLiveData(workRequest.getId())
                .observe(getViewLifecycleOwner(), workInfo -> onFilterApplied(progressDialog, filterId, (WorkInfo) workInfo));

    }

    /**
     * An empty field falls back to the hint, which showSaveDialog filled with a name made unique
     * by getUniqueRecordingName. A name that hasExistingRecording reports is refused with a warning
     * instead of being overwritten.
     */
    private void onSaveNameConfirmed(EditText userTextInput, DialogInterface dialog, int id) {

        // The hint is used when the field is empty. It is filled only from the unique default
        // name, so it is never null here.
        String filename = userTextInput.getText().toString();

        if (filename.isEmpty()) {
            filename = userTextInput.getHint().toString();
        }

        if (viewModel.hasExistingRecording(filename)) {
            showNameExistsDialog();
        } else {
            // The name entered by user is unique. Proceed with encoding the file
            saveRecording(filename);

        }
    }

    /**
     * Releases previewPlayer, so the next togglePreview builds a new one. It resets the play icon
     * and the seek bar.
     */
    private void stopPreview() {
        if (previewPlayer == null) return;

        previewButton.setBackgroundResource(R.drawable.ic_preview_play);
        previewPlayer.stop();
        previewPlayer.release();
        previewPlayer = null;

        ProgressBar progressBar = previewWaveform;
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    private static void onCancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Does nothing when there is no samplePlayer. Otherwise it frees the player and deletes the
     * preview file, so each preview needs a new worker run.
     */
    private void releasePreview(File playbackFile) {
        if (samplePlayer != null) {
            samplePlayer.stop();
            samplePlayer.reset();
            samplePlayer.release();
            samplePlayer = null;

            playbackFile.delete();
        }
    }

    /**
     * Stop button of the preview dialog. It ends the sample and deletes its file.
     */
    private void onPreviewCancelled(DialogInterface dialog, int id) {
        releasePreview(AudioMixState.previewFile);
    }

    /**
     * Clamps a pixel into the track. With totalFrames 800, -5 becomes 0 and 900 becomes 800.
     */
    private int trap(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > totalFrames) {
            return totalFrames;
        }
        return x;
    }

    /**
     * Completion handler set by onPreviewReady. It frees the sample and closes its dialog.
     */
    private void onPreviewFinished(AlertDialog dialog, MediaPlayer mediaPlayer) {
        releasePreview(AudioMixState.previewFile);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Runs once per redraw cycle. It moves the playback cursor, advances the fling or smooth
     * scroll by one step, pushes the selection and offset to waveformView and repositions both
     * markers. It ends with invalidate(). waveformDraw calls back in while anything is still
     * moving, and that loop is what animates scrolling.
     */
    private synchronized void updateWaveform() {
        // The cursor follows editPlayer, and the target keeps it centred. Playback stops once the
        // position reaches playbackEndFrame, which is in milliseconds.
        if (isPlayingEdit) {
            int position = editPlayer.getCurrentPosition();
            int frame = waveformView.millisecsToPixels(position);
            waveformView.setPlayback(frame);
            setTargetOffset(frame - (viewWidth / 2));
            if (position >= playbackEndFrame) {
                stopPlayback();
            }

            // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, which prints "02:05".
            Locale locale = Locale.US;
            Object[] args = new Object[2];
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            long duration = (long) (position);
            args[0] = timeUnit.toMinutes(duration);
            args[1] = timeUnit.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(timeUnit.toMinutes(duration));

            elapsedTimeText.setText(String.format(locale, "%02d:%02d", args));

        }

        // Scroll if needed
        if (!isScrolling) {
            // A fling moves velocity/30 pixels per step and loses 80 each step until its magnitude
            // is 80 or less, then it stops. Starting at 400, it moves 13, 10, 8, 5 and 2 pixels
            // and then ends. Hitting either edge ends it at once.
            if (flingVelocity != 0) {
                // Apply momentum scrolling
                int movement = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }

                scrollOffset += movement;
                if (scrollOffset + (viewWidth / 2) > totalFrames) {
                    // Stop at right edge
                    scrollOffset = totalFrames - (viewWidth / 2);
                    flingVelocity = 0;
                }
                if (scrollOffset < 0) {
                    // Stop at left edge
                    scrollOffset = 0;
                    flingVelocity = 0;
                }
                // The target follows the fling so no easing pulls the view back once momentum
                // ends.
                targetOffset = scrollOffset;
            } else {
                // Smooth scroll to target
                int diff = targetOffset - scrollOffset;
                if (diff > 10) {
                    scrollOffset += diff / 10;
                } else if (diff > 0) {
                    scrollOffset += 1;
                } else if (diff < -10) {
                    scrollOffset += diff / 10;
                } else if (diff < 0) {
                    scrollOffset += -1;
                }
            }
        }

        waveformView.setParameters(startFrame, endFrame, scrollOffset);
        waveformView.invalidate();

        startMarker.setContentDescription(
                getResources().getText(R.string.start_marker) + " " +
                        formatFrameTime(startFrame));
        endMarker.setContentDescription(
                getResources().getText(R.string.end_marker) + " " +
                        formatFrameTime(endFrame));

        // Marker x positions are screen pixels relative to the scrolled waveform. The 46 dp and 48
        // dp offsets from onViewCreated shift each marker so its handle lines up with its frame. A marker
        // scrolled fully off the left edge is hidden by alpha and parked at x 0.
        int startX = startFrame - scrollOffset - startMarkerOffset;
        if (startX + startMarker.getWidth() >= 0) {
            if (!startMarkerVisible) {
                uiHandler.postDelayed(() -> showStartMarker(), 0);
            }
        } else {
            if (startMarkerVisible) {
                startMarker.setAlpha(0.0f);
                startMarkerVisible = false;
            }
            startX = 0;
        }

        // The end marker is measured from its own right side, so its width is subtracted before
        // the dp offset is added back.
        int endX = endFrame - scrollOffset - endMarker.getWidth() + endMarkerOffset;
        if (endX + endMarker.getWidth() >= 0) {
            if (!endMarkerVisible) {
                uiHandler.postDelayed(() -> showEndMarker(), 0);
            }
        } else {

            if (endMarkerVisible) {
                endMarker.setAlpha(0.0f);
                endMarkerVisible = false;
            }
            endX = 0;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                startX,
                markerTopMargin,
                -startMarker.getWidth(),
                -startMarker.getHeight());
        startMarker.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The end marker sits at the bottom of the waveform, its height plus the bottom margin
        // above the view's measured bottom.
        params.setMargins(
                endX,
                waveformView.getMeasuredHeight()
                        - endMarker.getHeight()
                        - markerBottomMargin,
                -startMarker.getWidth(),
                -startMarker.getHeight());
        endMarker.setLayoutParams(params);
    }

    /**
     * Cancel handler for the preview dialog. It frees the sample and deletes its file, then closes
     * the dialog if it is still open.
     */
    private void onPreviewDialogCancel(AlertDialog dialog, DialogInterface dialog1) {
        releasePreview(AudioMixState.previewFile);

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the gains as text, moves the sheet sliders and the mirror meters to gain plus 42, so
     * -12 becomes 30, and stores the gains. These programmatic setProgress calls arrive with
     * fromUser false, so bandChangeListener does not rewrite the values.
     */
    private void setEqualizerValues(int[] bandValues) {


        band1Value.setText(String.format(Locale.US, "%d",  bandValues[0]));
        band2Value.setText(String.format(Locale.US, "%d",  bandValues[1]));
        band3Value.setText(String.format(Locale.US, "%d",  bandValues[2]));
        band4Value.setText(String.format(Locale.US, "%d",  bandValues[3]));
        band5Value.setText(String.format(Locale.US, "%d",  bandValues[4]));

        band1Slider.setProgress(bandValues[0] + 42);
        band2Slider.setProgress(bandValues[1] + 42);
        band3Slider.setProgress(bandValues[2] + 42);
        band4Slider.setProgress(bandValues[3] + 42);
        band5Slider.setProgress(bandValues[4] + 42);

        meter1Slider.setProgress(bandValues[0] + 42);
        meter2Slider.setProgress(bandValues[1] + 42);
        meter3Slider.setProgress(bandValues[2] + 42);
        meter4Slider.setProgress(bandValues[3] + 42);
        meter5Slider.setProgress(bandValues[4] + 42);

        PreviewState.bandLevels[0] = bandValues[0];
        PreviewState.bandLevels[1] = bandValues[1];
        PreviewState.bandLevels[2] = bandValues[2];
        PreviewState.bandLevels[3] = bandValues[3];
        PreviewState.bandLevels[4] = bandValues[4];



    }

    /**
     * Observer for a preview job. On status -1 it plays the preview file. Once a player exists,
     * finishing or cancelling the dialog both free the sample, delete the file and close the
     * dialog.
     */
    private void onPreviewReady(AlertDialog dialog, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            playSample(AudioMixState.previewFile);
            if (samplePlayer != null) {
                samplePlayer.setOnCompletionListener(mediaPlayer -> onPreviewFinished(dialog, mediaPlayer));
                dialog.setOnCancelListener(dialog1 -> onPreviewDialogCancel(dialog, dialog1));
            }
        }

    }

    /**
     * Moves shc to the top of the root and the editor page under page_guideline, hides the
     * recorder layout, and animates. The flipper page and the title change only when the
     * transition ends.
     */
    private void switchFilterPage(FilterEntry selectedTab) {

        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.shc, 3, R.id.rootContainer, 3, 0);
        constraintSet.connect(R.id.shc, 4, R.id.page_guideline, 3, 0);

        constraintSet.connect(R.id.editor_page_layout, 3, R.id.page_guideline, 3, 0);
        constraintSet.applyTo(rootLayout);

        recorderLayout.setVisibility(View.GONE);

        TransitionSet set = new androidx.transition.AutoTransition();
        set.addListener(new androidx.transition.Transition.TransitionListener() {
            @Override
            public void onTransitionCancel(androidx.transition.Transition transition) {

            }

            @Override
            public void onTransitionStart(androidx.transition.Transition transition) {

            }


            @Override
            public void onTransitionEnd(androidx.transition.Transition transition) {
                titleText.setText(selectedTab.name);
                viewFlipper.setDisplayedChild(selectedTab.index);
            }

            @Override
            public void onTransitionPause(androidx.transition.Transition transition) {

            }

            @Override
            public void onTransitionResume(androidx.transition.Transition transition) {

            }
        });
        TransitionManager.beginDelayedTransition(rootLayout, set);
    }

    /**
     * Clearing the flag makes onLoadProgress return false and stops the decode thread from posting
     * results.
     */
    private void onLoadCancelled(DialogInterface dialog) {
        isLoading = false;
    }

    /**
     * Shows the preview card and loads the mixed or recorded file into the seek-bar waveform,
     * using its duration as the maximum. A missing file or a read error is caught and printed,
     * which leaves the card empty.
     */
    private void updatePreviewWaveform() {
        cardView.setVisibility(View.VISIBLE);
        if (previewWaveform == null) return;
        File file;
        if (AudioMixState.hasBackgroundTrack) {
            file = AudioMixState.mixedFile;
        } else {
            file = AudioMixState.recordedTrack;
        }
        long duration = AppUtils.getMediaDuration(file);

        try {
            previewWaveform.setAudio(new FileInputStream(file));
            previewWaveform.setShowTimeLabels(false);
            previewWaveform.setAudioDuration(duration);
            previewWaveform.reset();
            previewWaveform.setMax((int) duration);
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the bar at most once per 100 ms. With max 100 and fractionComplete 0.37, the bar
     * shows 37. The return value reports whether loading is still wanted, and it turns false once
     * the dialog is cancelled or onDestroyView runs.
     */
    private boolean onLoadProgress(final double fractionComplete) {
        long now = currentTimeMillis();
        if (now - lastProgressTime > 100) {
            progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));

            lastProgressTime = now;
        }
        return isLoading;
    }

    /**
     * Both players stop before any editor action. play_button and stop_button start
     * BraveVelFileEdit jobs 2 and 3, reset asks for confirmation, and cancel offers to reload the
     * unedited track.
     */
    private void onEditorClick(View clickedView) {
        stopPlayback();
        stopPreview();
        switch (clickedView.getId()) {

            case R.id.reset_button:
                confirmResetSession();

                break;

            case R.id.play_button:
                editFile(2);

                break;

            case R.id.save_button:

                // Before API level R, saving needs WRITE_EXTERNAL_STORAGE. Without it the host
                // switches to its permission screen instead of showing the save dialog.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    int permissionStatus = androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                        fragmentListener.setTitle("FRAGMENT_TAG_MEDIA_WRITE_PERMISSION");
                        return;
                    }
                }
                showSaveDialog();

                break;

            case R.id.stop_button:
                editFile(3);

                break;

            case R.id.cancel_button: {
                androidx.fragment.app.FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                AudioMixDialog resetDialog = AudioMixDialog.newInstance();
                // The dialog's result arrives in onActivityResult under REQUEST_RESET_SESSION. Only RESULT_OK
                // reloads the unedited track.
                resetDialog.setTargetFragment(this, REQUEST_RESET_SESSION);
                resetDialog.show(fragmentManager, "Reset Session");

                break;
            }


        }
    }

    /**
     * Filter id 9, "Volume" in allFilters. processing is posted here and again inside the job
     * methods.
     */
    private void onVolumeClick(View clickedView) {
        sharedViewModel.processing.postValue(true);

        switch (clickedView.getId()) {

            case R.id.startVolume:
                applyFilter(9);
                break;

            case R.id.previewVolume:
                applyPreviewFilter(9);

                break;


        }
    }

    /**
     * The unlock icon spends a trial through consumeFilterTrial and runs the flanger, id 6, only
     * for premium users or while trials remain. Otherwise it opens the GoPremium dialog.
     */
    private void onPremiumFilterClick(View clickedView) {

        androidx.fragment.app.FragmentActivity activity = getActivity();

        if (activity == null) return;

        switch (clickedView.getId()) {

            case R.id.flanger_unlock_icon:
                boolean filterAllow = consumeFilterTrial();

                if (!VoiceOverUtils.isPremiumUser(activity) && !filterAllow) {
                    androidx.fragment.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    OpenSettingsDialog settingsDialog = OpenSettingsDialog.newInstance();
                    settingsDialog.show(fragmentManager, "GoPremium");
                    return;
                }

                applyFilter(6);
                break;

            case R.id.previewFlanger:
                applyPreviewFilter(6);

                break;

            case R.id.flanger_unlock_feature:
                showPremiumMessage("You stumbled upon a premium feature");
                break;


        }
    }

    /**
     * Filter id 3, "Echo" in allFilters, used with the echo slider values.
     */
    private void onEchoClick(View clickedView) {
        switch (clickedView.getId()) {

            case R.id.startEcho:
                applyFilter(3);
                break;

            case R.id.previewEcho:
                applyPreviewFilter(3);
                break;

        }
    }

    /**
     * Filter id 1, "Equalizer". The sheet and the page each have their own apply and preview
     * buttons, and apply closes the sheet first.
     */
    private void onEqualizerClick(View clickedView) {

        switch (clickedView.getId()) {

            case R.id.buttonSave:
            case R.id.buttonSaveSheet:

                if (presetSheet != null && presetSheet.isShowing()) {
                    presetSheet.dismiss();
                }

                applyFilter(1);
                break;

            case R.id.buttonPreviewSheet:
            case R.id.buttonPreview:

                applyPreviewFilter(1);
                break;

        }
    }

    /**
     * Filter id 8, "Sync", which exists only in allFilters and so only when a background track
     * makes that tab visible.
     */
    private void onSyncClick(View clickedView) {
        switch (clickedView.getId()) {

            case R.id.startSync:
                applyFilter(8);
                break;

            case R.id.previewSync:
                applyPreviewFilter(8);
                break;

        }

    }

    /**
     * Filter id 5, "Pitch", using the offset that pitchChangeListener stored.
     */
    private void onPitchClick(View clickedView) {

        switch (clickedView.getId()) {
            case R.id.startPitch:
                applyFilter(5);
                break;

            case R.id.previewPitch:
                applyPreviewFilter(5);
                break;


        }
    }

    /**
     * Filter id 7, "Chorus", using AudioMixState.chorusLevel.
     */
    private void onChorusClick(View clickedView) {

        switch (clickedView.getId()) {

            case R.id.startChorus:
                applyFilter(7);
                break;
            case R.id.previewChorus:
                applyPreviewFilter(7);
                break;

        }
    }

    /**
     * Posted after a configuration change. Focusing the start marker centres the view on it, and
     * the saved zoom and density are then applied again before redrawing.
     */
    private void restoreZoom(int i) {
        startMarker.requestFocus();
        markerFocus(startMarker);

        waveformView.setZoomLevel(i);
        waveformView.setDensity(screenDensity);
        updateWaveform();
    }

    /**
     * Completion of editPlayer at the end of the file. It resets the state and the icon the same
     * way a manual stop does.
     */
    private void onPreviewCompleted(MediaPlayer mediaPlayer) {
        stopPlayback();
    }

    /**
     * Observer of mixedMusic. loadFromFile ignores the nulls posted by save, reset and
     * onDestroyView, but the preview card is refreshed for every value.
     */
    private void onMixedMusicChanged(File processedFile) {

        loadFromFile(processedFile);
        updatePreviewWaveform();
    }

    /**
     * Stops editor playback and swaps the editor page for the filter list.
     */
    private void onOpenTrackClick(View clickedView) {
        stopPlayback();

        editorLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.VISIBLE);
        showFilterList();
    }

    private void onPreviewClick(View clickedView) {
        togglePreview();
    }

    /**
     * Observer for an edit job. On status -1 it loads the output file into the editor and records
     * it as AudioMixState.editedTrack.
     */
    private void onEditWorkDone(File file, WorkInfo workInfo) {
        if (workInfo != null && workInfo.getOutputData().getInt("key_worker_status", 0) == -1) {
            loadFromFile(file);
            AudioMixState.editedTrack = file;
            updatePreviewWaveform();
        }
    }

    /**
     * OK button of the final alert. It closes the whole activity.
     */
    private void onExitConfirmed(DialogInterface dialog, int whichButton) {
        requireActivity().finish();
    }

    /**
     * Completion of previewPlayer. The player is released, so the next toggle starts from the
     * beginning.
     */
    private void onPlaybackFinished(MediaPlayer mediaPlayer) {
        stopPreview();
        previewButton.setBackgroundResource(R.drawable.ic_preview_play);
    }



    /**
     * Converts the selection's pixel ends with pixelsToMillisecs and toRoundedSeconds, and stores
     * them where filter and edit jobs read the segment.
     */
    @Override
    public void onSegmentChanged() {
        int startTime = toRoundedSeconds(waveformView.pixelsToMillisecs(startFrame));
        int endTime = toRoundedSeconds(waveformView.pixelsToMillisecs(endFrame));

        sharedViewModel.segmentStart = startTime;
        sharedViewModel.segmentEnd = endTime;

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        rootLayout = view.findViewById(R.id.rootContainer);
        constraintSet = new ConstraintSet();

        titleText = view.findViewById(R.id.title);
        editorLayout = view.findViewById(R.id.editor_page_layout);
        filterLayout = view.findViewById(R.id.filter_list_layout);
        recorderLayout = view.findViewById(R.id.recorder_layout);

        viewFlipper = view.findViewById(R.id.filter_flipper);
        elapsedTimeText = view.findViewById(R.id.time);
        previewWaveform = view.findViewById(R.id.audio_seekbar);
        previewButton = view.findViewById(R.id.preview_effect_button);

        cardView = view.findViewById(R.id.preview_effect_card);

        SeekBar echoVolumeSeek = view.findViewById(R.id.dryrateBar);
        SeekBar echoDecaySeek = view.findViewById(R.id.offsetBar);
        SeekBar echoRateSeek = view.findViewById(R.id.volumeBar);

        gainValueText = view.findViewById(R.id.dryrateText);
        decayValueText = view.findViewById(R.id.offsetText);
        rateValueText = view.findViewById(R.id.volumeText);

        // The three echo sliders share one listener that tells them apart by id.
        echoVolumeSeek.setOnSeekBarChangeListener(echoChangeListener);
        echoDecaySeek.setOnSeekBarChangeListener(echoChangeListener);
        echoRateSeek.setOnSeekBarChangeListener(echoChangeListener);

        view.findViewById(R.id.previewEcho).setOnClickListener(echoClickListener);
        view.findViewById(R.id.startEcho).setOnClickListener(echoClickListener);

        // The preset sheet is inflated once per view. Its band sliders and value labels are looked
        // up in the sheet layout, not in the fragment's view.
        presetSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(requireActivity());
        View presetSheetLayout = getLayoutInflater().inflate(R.layout.preset_sheet, null);
        presetSheet.setContentView(presetSheetLayout);

        presetLowCutButton = view.findViewById(R.id.eqPreset3);
        presetBassButton = view.findViewById(R.id.eqPreset1);
        presetMidCutButton = view.findViewById(R.id.eqPreset2);
        presetTrebleButton = view.findViewById(R.id.eqPreset4);
        presetFlatButton = view.findViewById(R.id.eqPreset5);
        presetMoreLayout = view.findViewById(R.id.buttonequalizer);

        meter1Slider = view.findViewById(R.id.band1Meter);
        meter2Slider = view.findViewById(R.id.band2Meter);
        meter3Slider = view.findViewById(R.id.band3Meter);
        meter4Slider = view.findViewById(R.id.band4Meter);
        meter5Slider = view.findViewById(R.id.band5Meter);
        // The meters are display-only, because user input on them is turned off.
        meter1Slider.setEnabled(false);
        meter2Slider.setEnabled(false);
        meter3Slider.setEnabled(false);
        meter4Slider.setEnabled(false);
        meter5Slider.setEnabled(false);

        presetSheetLayout.findViewById(R.id.buttonSaveSheet).setOnClickListener(equalizerClickListener);
        presetSheetLayout.findViewById(R.id.buttonPreviewSheet).setOnClickListener(equalizerClickListener);

        view.findViewById(R.id.buttonPreview).setOnClickListener(equalizerClickListener);
        view.findViewById(R.id.buttonSave).setOnClickListener(equalizerClickListener);

        presetBassButton.setOnClickListener(presetClickListener);
        presetLowCutButton.setOnClickListener(presetClickListener);
        presetTrebleButton.setOnClickListener(presetClickListener);
        presetMidCutButton.setOnClickListener(presetClickListener);
        presetFlatButton.setOnClickListener(presetClickListener);
        presetMoreLayout.setOnClickListener(presetClickListener);
        presetMoreLayout.setOnClickListener(presetClickListener);

        // Preset sheet
        band1Slider = presetSheetLayout.findViewById(R.id.band1Bar);
        band2Slider = presetSheetLayout.findViewById(R.id.band2Bar);
        band3Slider = presetSheetLayout.findViewById(R.id.band3Bar);
        band4Slider = presetSheetLayout.findViewById(R.id.band4Bar);
        band5Slider = presetSheetLayout.findViewById(R.id.band5Bar);

        band1Value = presetSheetLayout.findViewById(R.id.levelControl);
        band2Value = presetSheetLayout.findViewById(R.id.levelControl2);
        band3Value = presetSheetLayout.findViewById(R.id.levelControl3);
        band4Value = presetSheetLayout.findViewById(R.id.levelControl4);
        band5Value = presetSheetLayout.findViewById(R.id.levelControl5);



        // The five sheet sliders share bandChangeListener, which writes PreviewState.bandLevels
        // and mirrors each value onto a meter.
        band1Slider.setOnSeekBarChangeListener(bandChangeListener);
        band2Slider.setOnSeekBarChangeListener(bandChangeListener);
        band3Slider.setOnSeekBarChangeListener(bandChangeListener);
        band4Slider.setOnSeekBarChangeListener(bandChangeListener);
        band5Slider.setOnSeekBarChangeListener(bandChangeListener);

        SeekBar delaySeekbar = view.findViewById(R.id.sync_delay_bar);
        delayLabel = view.findViewById(R.id.sync_delay_value);
        delayHint = view.findViewById(R.id.sync_delay_hint);


        view.findViewById(R.id.previewSync).setOnClickListener(syncClickListener);
        view.findViewById(R.id.startSync).setOnClickListener(syncClickListener);

        delaySeekbar.setOnSeekBarChangeListener(syncDelayListener);

        view.findViewById(R.id.previewSync).setOnClickListener(syncClickListener);
        view.findViewById(R.id.startSync).setOnClickListener(syncClickListener);

        effectButton0 = view.findViewById(R.id.buttonP0);
        effectButton1 = view.findViewById(R.id.buttonP1);
        effectButton2 = view.findViewById(R.id.buttonP2);
        effectButton3 = view.findViewById(R.id.buttonP3);
        effectButton4 = view.findViewById(R.id.buttonP4);
        effectButton5 = view.findViewById(R.id.buttonAutoTune);
        effectButton0.setOnClickListener(effectClickListener);
        effectButton1.setOnClickListener(effectClickListener);
        effectButton2.setOnClickListener(effectClickListener);
        effectButton3.setOnClickListener(effectClickListener);
        effectButton4.setOnClickListener(effectClickListener);
        effectButton5.setOnClickListener(effectClickListener);

        view.findViewById(R.id.previewAutoTune).setOnClickListener(effectClickListener);

        premiumIcon = view.findViewById(R.id.startAutoTune);
        premiumNotice = view.findViewById(R.id.buttonAutoTuneLock);

        // startAutoTune and buttonAutoTuneLock both go through effectClickListener. onResume
        // decides which of the two is visible.
        premiumIcon.setOnClickListener(effectClickListener);
        premiumNotice.setOnClickListener(effectClickListener);


        // Filter Sheet

        filterSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(requireActivity());
        // The reverb sheet, opened by the advanced button. Its own process and preview buttons
        // share reverbClickListener with the page's buttons.
        View filterSheetLayout = getLayoutInflater().inflate(R.layout.reverb_sheet, null);
        filterSheet.setContentView(filterSheetLayout);

        filterSheetLayout.findViewById(R.id.reverb_process).setOnClickListener(reverbClickListener);
        filterSheetLayout.findViewById(R.id.reverb_preview).setOnClickListener(reverbClickListener);
        view.findViewById(R.id.preview_button).setOnClickListener(reverbClickListener);
        view.findViewById(R.id.reverb_button).setOnClickListener(reverbClickListener);
        view.findViewById(R.id.reverb_label).setOnClickListener(reverbClickListener);
        view.findViewById(R.id.advanced).setOnClickListener(reverbClickListener);

        // Receives both the page and the reverb sheet layout.
        new VoiceEffectsPanel(view, filterSheetLayout);

        SeekBar pitchIndexSeek = view.findViewById(R.id.pitchBar);
        pitchOffsetText = view.findViewById(R.id.pitch_value);
        view.findViewById(R.id.previewPitch).setOnClickListener(pitchClickListener);
        view.findViewById(R.id.startPitch).setOnClickListener(pitchClickListener);

        pitchIndexSeek.setOnSeekBarChangeListener(pitchChangeListener);

        SeekBar delayIntervalSeek = view.findViewById(R.id.chorus_bar);
        trackValueText = view.findViewById(R.id.chorus_value);

        view.findViewById(R.id.startChorus).setOnClickListener(chorusClickListener);
        view.findViewById(R.id.previewChorus).setOnClickListener(chorusClickListener);
        delayIntervalSeek.setOnSeekBarChangeListener(chorusChangeListener);

        SeekBar playbackSpeedSeek = view.findViewById(R.id.rateBar);
        SeekBar playbackPitchSeek = view.findViewById(R.id.depthBar);
        SeekBar mixerSeek = view.findViewById(R.id.flangerOffsetBar);
        speedValue = view.findViewById(R.id.rateText);
        pitchValue = view.findViewById(R.id.depthText);
        backgroundVolumeValue = view.findViewById(R.id.flangerOffsetText);
        playbackSpeedSeek.setOnSeekBarChangeListener(playbackChangeListener);
        playbackPitchSeek.setOnSeekBarChangeListener(playbackChangeListener);
        mixerSeek.setOnSeekBarChangeListener(playbackChangeListener);

        premiumLabel = view.findViewById(R.id.flanger_unlock_feature);
        premiumBadge = view.findViewById(R.id.flanger_unlock_icon);

        view.findViewById(R.id.previewFlanger).setOnClickListener(premiumFilterClickListener);
        premiumLabel.setOnClickListener(premiumFilterClickListener);
        premiumBadge.setOnClickListener(premiumFilterClickListener);

        // Mixer track
        SeekBar vocalSeekbar = view.findViewById(R.id.vocal_track_bar);
        SeekBar bgSeekbar = view.findViewById(R.id.background_track_bar);

        backgroundVolumeText = view.findViewById(R.id.background_track_value);
        vocalVolumeText = view.findViewById(R.id.vocal_track_value);

        vocalSeekbar.setOnSeekBarChangeListener(volumeChangeListener);
        bgSeekbar.setOnSeekBarChangeListener(volumeChangeListener);

        view.findViewById(R.id.previewVolume).setOnClickListener(volumeClickListener);
        view.findViewById(R.id.startVolume).setOnClickListener(volumeClickListener);

        TextView textView8 = view.findViewById(R.id.vocal_track_label);
        TextView textView10 = view.findViewById(R.id.background_track_label);

        backgroundVolumeText = view.findViewById(R.id.background_track_value);
        vocalVolumeText = view.findViewById(R.id.vocal_track_value);

        textView8.setText("Vocal Track volume: ");

        textView10.setText("Background Track volume: ");

        vocalSeekbar.setOnSeekBarChangeListener(volumeChangeListener);
        bgSeekbar.setOnSeekBarChangeListener(volumeChangeListener);

        view.findViewById(R.id.previewVolume).setOnClickListener(volumeClickListener);
        view.findViewById(R.id.startVolume).setOnClickListener(volumeClickListener);

        // Resets the playback, dialog, thread and decoded-file state for the new view.
        // loadFromFile then fills it again through the mixedMusic observer.
        editPlayer = null;
        isPlayingEdit = false;
        alertDialog = null;
        progressDialog = null;
        loadThread = null;
        decodeThread = null;
        workerThread = null;
        soundFile = null;

        isDragging = false;

        // Starts the 100 ms label refresh loop.
        uiHandler = new Handler(getActivity().getMainLooper());
        uiHandler.postDelayed(updateTask, 100);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.density;


        // The marker offsets and margins are converted from dp to pixels with the display density.
        startMarkerOffset = (int) (46 * screenDensity);
        endMarkerOffset = (int) (48 * screenDensity);
        markerTopMargin = (int) (10 * screenDensity);
        markerBottomMargin = (int) (10 * screenDensity);


        startTimeText = view.findViewById(R.id.startText);
        endTimeText = view.findViewById(R.id.endText);

        playButton = view.findViewById(R.id.play);
        playButton.setOnClickListener(playClickListener);

        ((ImageButton) view.findViewById(R.id.rew)).setOnClickListener(rewindClickListener);
        ((ImageButton) view.findViewById(R.id.ffwd)).setOnClickListener(forwardClickListener);
        view.findViewById(R.id.close_panel_button).setOnClickListener(clickedView -> onOpenTrackClick(clickedView));
        view.findViewById(R.id.preview_effect_button).setOnClickListener(clickedView -> onPreviewClick(clickedView));
        view.findViewById(R.id.reset_button).setOnClickListener(editorClickListener);
        view.findViewById(R.id.save_button).setOnClickListener(editorClickListener);
        view.findViewById(R.id.play_button).setOnClickListener(editorClickListener);
        view.findViewById(R.id.stop_button).setOnClickListener(editorClickListener);
        view.findViewById(R.id.cancel_button).setOnClickListener(editorClickListener);

        // viewModel lives with this fragment. sharedViewModel and sessionViewModel are scoped to
        // the activity, so their segment, processing and mixedMusic values are shared with other
        // screens of the same activity.
        viewModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        sharedViewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);


        sessionViewModel = new ViewModelProvider(requireActivity()).get(LantaZoViewModel.class);
        updatePlayButton();

        waveformView = (WaveformView) view.findViewById(R.id.waveform);
        waveformView.setListener(this);
        infoText = (TextView) view.findViewById(R.id.info);
        infoText.setText(infoString);

        totalFrames = 0;
        lastStartFrame = -1;
        lastEndFrame = -1;

        if (soundFile != null && !waveformView.hasSoundFile()) {
            waveformView.setSoundFile(soundFile);
            waveformView.setDensity(screenDensity);
            totalFrames = waveformView.maxPos();
        }

        startMarker = (MarkerView) view.findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = (MarkerView) view.findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        // Posted before the observer below is attached. LiveData hands its latest value to a new
        // observer once the view is active, which starts the first loadFromFile.
        if (AudioMixState.hasBackgroundTrack) {
            sharedViewModel.mixedMusic.postValue(AudioMixState.mixedTrack);
        } else {
            sharedViewModel.mixedMusic.postValue(AudioMixState.recordedTrack);
        }


        RecyclerView filterList = view.findViewById(R.id.tab_recycler);
        filterList.setHasFixedSize(true);

        filterAdapter = new FilterAdapter();
        filterList.setAdapter(filterAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        filterList.setLayoutManager(layoutManager);


        previewWaveform.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user seek previewPlayer. The updates from previewProgressTask
                // arrive with fromUser false.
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

        // segmentEnd stays -1 until a file is decoded and initSelection replaces both ends.
        sharedViewModel.segmentStart = 0;
        sharedViewModel.segmentEnd = -1;
        previewHandler = new Handler(requireActivity().getMainLooper());

        sharedViewModel.processing.observe(getViewLifecycleOwner(), given -> onProcessingChanged((Boolean) given));
        sharedViewModel.mixedMusic.observe(getViewLifecycleOwner(), given -> onMixedMusicChanged((File) given));

        initFilterTabs();
        initAllFilterTabs();
        // The adapter holds the static map itself rather than a copy. The ten-entry map with Sync
        // and Volume is used only when a background track exists.
        filterAdapter.setFilters(AudioMixState.hasBackgroundTrack ? LantaZoEditorFragment.allFilters : filterTabs);

    }

    /**
     * Clears isDragging so waveformDraw resumes easing, sets the target to centre the focused
     * marker, and redraws 100 ms later to start the animation.
     */
    @Override
    public void markerFocus(final MarkerView mMarker) {
        isDragging = false;

        if (mMarker == startMarker) {
            centerOnStart();
        } else {
            centerOnEnd();
        }

        uiHandler.postDelayed(() -> updateWaveform(), 100);
    }

    /**
     * Only a RESULT_OK from the reset dialog re-posts the original mixed or recorded track, which
     * reloads the editor, and drops the edited track.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_RESET_SESSION && resultCode == Activity.RESULT_OK) {

            if (AudioMixState.hasBackgroundTrack) {
                sharedViewModel.mixedMusic.postValue(AudioMixState.mixedTrack);
            } else {
                sharedViewModel.mixedMusic.postValue(AudioMixState.recordedTrack);
            }

            AudioMixState.editedTrack = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecorderListener) {
            // The cast gives access to setTitle and reset, which the save, reset and permission
            // paths call.
            fragmentListener = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        super.onAttach(context);
    }

    @Override
    public void markerTouchMove(
            final MarkerView mMarker, final float x) {
        // Dragging the start marker shifts the whole selection by the same amount, keeping its
        // length. Dragging the end marker moves only the end and never lets it pass the start.
        // Both use the positions saved in markerTouchStart.
        final float delta = x - dragStartX;

        if (mMarker == startMarker) {
            // Start 100 and end 300 dragged by +50 become 150 and 350. With totalFrames 320 the
            // end is clamped to 320, so the selection shrinks at the track edge.
            startFrame = trap((int) (startFrameAtDrag + delta));
            endFrame = trap((int) (endFrameAtDrag + delta));
        } else {
            endFrame = trap((int) (endFrameAtDrag + delta));
            if (endFrame < startFrame) {
                endFrame = startFrame;
            }
        }

        updateWaveform();
    }

    @Override
    public void waveformTouchStart(float x) {
        // isScrolling blocks setTargetOffset and smooth scrolling for the whole touch. The offset
        // and time saved here are the reference for waveformTouchMove and the tap test.
        isScrolling = true;
        dragStartX = x;
        startScrollOffset = scrollOffset;
        flingVelocity = 0;
        dragStartTime = currentTimeMillis();
    }

    @Override
    public void waveformTouchEnd() {
        // The scroll stops where the finger left it, because the target is set to the current
        // offset.
        isScrolling = false;
        targetOffset = scrollOffset;
        // A touch shorter than 300 ms is a tap. Its pixel is the touch X plus scrollOffset, so
        // with an offset of 200 a tap at 50 means pixel 250.
        if ((currentTimeMillis() - dragStartTime) < 300) {
            // Was a tap, not a scroll

            if (isPlayingEdit) {
                final int seekMs =
                        waveformView.pixelsToMillisecs((int) (dragStartX + scrollOffset));

                // A tap inside the span that is playing seeks there, and a tap outside it stops
                // playback.
                if (seekMs >= playbackStartFrame
                        && seekMs < playbackEndFrame) {
                    editPlayer.seekTo(seekMs);
                } else {
                    stopPlayback();
                }
            } else {
                onPlay((int) (dragStartX + scrollOffset));
            }
        }
    }

    @Override
    public void waveformFling(final float x) {
        isScrolling = false;
        targetOffset = scrollOffset;

        // The velocity is negated because a leftward fling (negative x) must increase
        // scrollOffset. This matches waveformTouchMove, where dragging left moves further into the
        // track.
        flingVelocity = (int) (-x);
        updateWaveform();
    }

    /**
     * Records the measured width used by centring and clamping, and keeps the redraw loop going
     * while the view is easing, playing or flinging. Easing pauses while a marker key is held.
     */
    @Override
    public void waveformDraw() {
        viewWidth = waveformView.getMeasuredWidth();
        if (targetOffset != scrollOffset && !isDragging) {

            updateWaveform();
        } else if (isPlayingEdit) {

            updateWaveform();
        } else if (flingVelocity != 0) {

            updateWaveform();
        }
    }

    /**
     * Zooming changes the pixel scale, so the selection, width and offset are read back from
     * waveformView instead of being kept.
     */
    @Override
    public void waveformZoomOut() {
        waveformView.zoomOut();
        startFrame = waveformView.getStart();
        endFrame = waveformView.getEnd();
        totalFrames = waveformView.maxPos();
        scrollOffset = waveformView.getOffset();
        targetOffset = scrollOffset;
        updateWaveform();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the editor layout. All lookups and listeners are set up in onViewCreated.
        return inflater.inflate(R.layout.fragment_lantazo_editor, container, false);
    }

    @Override
    public void waveformRelease() {
    }

    @Override
    public void waveformTouchMove(final float x) {
        // The movement is measured from the touch start and the offset from that time. With a
        // start offset of 300, a start X of 100 and a finger now at 160, delta is -60 and the
        // offset becomes 240.
        final float delta = dragStartX - x;
        scrollOffset = trap((int) (startScrollOffset + delta));
        updateWaveform();
    }

    /**
     * A released key clears isDragging so the redraw loop can ease toward the target set during
     * the key presses.
     */
    @Override
    public void markerKeyUp() {

        isDragging = false;
        updateWaveform();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared first so the decode thread does not post results into a view that is being torn
        // down.
        isLoading = false;

        // The joins run on the UI thread and wait for each thread to end before its player is
        // released below.
        joinThread(loadThread);
        joinThread(decodeThread);
        joinThread(workerThread);

        loadThread = null;
        decodeThread = null;
        workerThread = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (editPlayer != null) {
            if (editPlayer.isPlaying()) {
                editPlayer.stop();
            }
            editPlayer.release();
            editPlayer = null;
        }

        // Removes updateTask, posted loading results, and delayed marker and zoom tasks.
        uiHandler.removeCallbacksAndMessages(null);
        previewHandler.removeCallbacks(previewProgressTask);
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
        if (samplePlayer != null) {
            samplePlayer.release();
            samplePlayer = null;
        }

        // Clears the shared track so a later screen does not receive this editor's last file.
        sharedViewModel.mixedMusic.postValue(null);


    }


    /**
     * Same readback as waveformZoomOut, after zooming in.
     */
    @Override
    public void waveformZoomIn() {
        waveformView.zoomIn();
        startFrame = waveformView.getStart();
        endFrame = waveformView.getEnd();
        totalFrames = waveformView.maxPos();
        scrollOffset = waveformView.getOffset();
        targetOffset = scrollOffset;
        updateWaveform();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so the fragment holds no reference to the detached host.
        fragmentListener = null;
    }

    @Override
    public void markerEnter(final MarkerView mMarker) {
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // The zoom level is read before the configuration change and restored 500 ms later by
        // restoreZoom.
        final int zoomLevel = waveformView.getZoomLevel();
        super.onConfigurationChanged(newConfig);

        uiHandler.postDelayed(() -> restoreZoom(zoomLevel), 500);

    }

    @Override
    public void markerLeft(final MarkerView mMarker, final int keyCode) {
        // isDragging stays set until markerKeyUp or markerFocus clears it. Until then
        // waveformDraw does not ease toward the target set by the scroll below.
        isDragging = true;
        if (mMarker == startMarker) {
            int saveStart = startFrame;
            // The start marker shifts the whole selection by the amount the clamped start actually
            // moved. Start 5 with keyCode 10 clamps to 0, so the end moves back by 5, not by 10.
            startFrame = trap(startFrame - keyCode);

            endFrame = trap(endFrame - (saveStart - startFrame));

            scrollToStart();
        }
        if (mMarker == endMarker) {
            // When the selection has zero length, the end marker carries the start along with it.
            if (endFrame == startFrame) {
                startFrame = trap(startFrame - keyCode);
                endFrame = startFrame;
            } else {
                endFrame = trap(endFrame - keyCode);
            }
            scrollToEnd();
        }
        updateWaveform();
    }

    @Override
    public void markerRight(final MarkerView mMarker, final int keyCode) {
        isDragging = true;
        if (mMarker == startMarker) {
            int saveStart = startFrame;
            // Each end is capped at totalFrames separately. Start 790 and end 800 with keyCode 20
            // and totalFrames 800 give a start of 800 and an end of 800.
            startFrame += keyCode;

            if (startFrame > totalFrames) {
                startFrame = totalFrames;
            }

            endFrame += (startFrame - saveStart);

            if (endFrame > totalFrames) {
                endFrame = totalFrames;
            }

            scrollToStart();
        }

        if (mMarker == endMarker) {
            // The end marker moves alone, capped at totalFrames.
            endFrame += keyCode;
            if (endFrame > totalFrames) {
                endFrame = totalFrames;
            }
            scrollToEnd();
        }
        updateWaveform();
    }

    @Override
    public void markerTouchStart(final MarkerView mMarker, final float x) {
        // The frames saved here are the base that markerTouchMove adds the drag distance to.
        isScrolling = true;
        dragStartX = x;
        startFrameAtDrag = startFrame;
        endFrameAtDrag = endFrame;
    }

    @Override
    public void markerTouchEnd(final MarkerView mMarker) {
        // Ends the touch and eases the view to centre the marker that was moved.
        isScrolling = false;
        if (mMarker == startMarker) {
            scrollToStart();
        } else {
            scrollToEnd();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Premium users see the working flanger and auto-tune buttons instead of the lock labels.
        // For other users the layout's defaults are left unchanged.
        if (VoiceOverUtils.isPremiumUser(getContext())) {
            premiumLabel.setVisibility(View.GONE);
            premiumBadge.setVisibility(View.VISIBLE);
            premiumNotice.setVisibility(View.GONE);
            premiumIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * One filter tab. name is the title and toast text, index is both the map key and the flipper
     * child, and iconRes is the tab icon.
     */
    static class FilterEntry {
        String name;
        int index;
        int iconRes;

        public FilterEntry(String name, int index, int iconRes) {
            this.name = name;
            this.index = index;
            this.iconRes = iconRes;
        }
    }

    /**
     * Shows a map of FilterEntry keyed 0 to size - 1. Adapter positions are used directly as keys,
     * so the keys must be contiguous from 0.
     */
    public class FilterAdapter extends RecyclerView.Adapter {
        int lastBoundPosition = 0;

        private int selectedIndex = -1;
        private Map filters = new HashMap();

        public void onBindFilter(FilterViewHolder holder, int index) {

            // A position with no entry leaves the recycled holder showing whatever it last showed.
            final FilterEntry filter = (FilterEntry) filters.get(index);
            if (filter == null) {
                return;
            }

            holder.nameText.setText(filter.name);
            holder.iconButton.setBackgroundResource(filter.iconRes);
            lastBoundPosition = index;


            holder.itemView.setSelected(selectedIndex == index);


        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int i) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.editor_tab_item, parent, false);
            FilterViewHolder holder = new FilterViewHolder(view);

            view.setTag(holder);
            return holder;
        }

        /**
         * Keeps a reference to the given map and rebinds every row.
         */
        public void setFilters(Map list) {
            this.filters = list;
            Log.e(TAG, "mFilterList: " + this.filters);

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindFilter((FilterViewHolder) holder, position);
        }

        /**
         * The icon, the title and the container share one listener, so a tap anywhere on the tab
         * opens it.
         */
        class FilterViewHolder extends RecyclerView.ViewHolder {
            View.OnClickListener clickListener;
            TextView nameText;
            ImageButton iconButton;
            ConstraintLayout itemContainer;

            FilterViewHolder(View v) {
                super(v);
                clickListener = clickedView -> onItemClick(clickedView);
                nameText = v.findViewById(R.id.tab_title);
                iconButton = v.findViewById(R.id.tab_icon);
                itemContainer = v.findViewById(R.id.tab_container);

                iconButton.setOnClickListener(clickListener);
                nameText.setOnClickListener(clickListener);
                itemContainer.setOnClickListener(clickListener);

            }

            /**
             * Shows the editor page, stops both players, and switches to the tab at this holder's
             * adapter position.
             */
            private void onItemClick(View clickedView) {
                editorLayout.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
                stopPlayback();
                stopPreview();
                switchFilterPage((FilterEntry) filters.get(getAdapterPosition()));
            }
        }
    }




}
