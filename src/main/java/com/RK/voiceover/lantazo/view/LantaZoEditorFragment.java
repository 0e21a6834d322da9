/*
 * Runs the LantaZo editor screen: it shows the current recording as a waveform on a range bar,
 * plays it back, cuts or trims the marked span, runs filters as WorkManager jobs, and encodes the
 * result into the storage folder. Most session state sits in LantaZoSettings and FilterSettings
 * statics. The seek bar listeners write markers, sync, volume and effect values there, and
 * RangeBarEditor reads them when it cuts or trims. After each cut, trim or applied filter, the new
 * file goes back through setEditorInputWaveform, which reloads the waveform, measures the duration
 * again and stores the path under a recovery key. The mLantaZoWithHeadset flag decides which
 * filters are listed, which file is shown, and, with mLantaZoOn, whether cut and trim mix the two
 * tracks first.
 */
package com.RK.voiceover.lantazo.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;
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

import com.RK.voiceover.AudioActivity;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.Equalizer;
import com.RK.voiceover.FilterSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.RangeSeekBar;
import app.voiceover.VoiceEffectsPanel;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.adsManager.AdsInterval;
import com.RK.voiceover.dialog.CustomProgressDialog;
import com.RK.voiceover.dialog.LaunchBraveVel;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.dialog.ResetSession;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.lantazo.utils.LantazoUtils;
import com.RK.voiceover.lantazo.viewmodels.LantazoViewModel;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.vo_Editor;
import com.RK.voiceover.worker.AACEncoder;
import com.RK.voiceover.worker.MP3Encoder;
import com.RK.voiceover.worker.LantaZoFilterProcessor;
import com.RK.voiceover.worker.WAVEncoder;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Needs a host activity that implements FragmentInteractionInterface, which onAttach checks. The
 * starting file comes from LantaZoSettings, and when that file is null or missing the screen opens
 * without a waveform.
 */
public class LantaZoEditorFragment extends Fragment {

    /**
     * Effect codes for RangeBarEditor. EDITOR_CUT (0) runs SPOperation.cutAudio and EDITOR_TRIM
     * (1) runs SPOperation.trimAudio on the marked span. Any other code writes no output file, so
     * onPostExecute shows the processing error dialog.
     */
    private static final int EDITOR_CUT = 0;
    public static final String TAG = "SA_EDITOR";
    private static final int EDITOR_TRIM = 1;
    /**
     * Obtained through ViewModelProviders.of(getActivity()), so it is scoped to the host activity.
     * It serves the reset call, the file-exists check and the SharedPreferences reads.
     */
    private LantazoViewModel mLantaZoViewModel;
    /**
     * Static, like the other static view fields, so that the static helpers initRangeSeekBar,
     * setAudioWaveform and resetEditorMarket can reach it. Each onCreateView replaces these fields
     * with the views it has just inflated.
     */
    private static TextView mTvRangeSeekbarMin;
    private static TextView mTvRangeSeekbarMax;
    private static ImageButton voEditorPlay;
    /**
     * The three bottom sheets are built once in onCreateView. After that the sync, reverb and EQ
     * click listeners only show or dismiss them.
     */
    private BottomSheetDialog mBottomSheetAutoSyncFactor;
    private BottomSheetDialog mBottomSheetReverbManual;
    private BottomSheetDialog mBottomSheetEQManual;
    private TextView mtvSyncFactor;
    private TextView mtvSyncExplain;
    /**
     * Starts with the mono id list. onResume then swaps in the stereo or mono array depending on
     * mLantaZoWithHeadset.
     */
    private EffectAdapter mAdapter;
    /**
     * Its child indices are the filter ids. They are chosen in EffectAdapter.onClick and in
     * onResume (child 0 with headset, child 1 without).
     */
    private ViewFlipper mLantaZoFilterView;
    private TextView mTvPlaybackDuration;
    private ConstraintLayout mLantaZoEditor;
    /**
     * Used only for filter previews and kept apart from mEditorMediaPlayer. startPlaying creates
     * it, and stopPlaying releases it and deletes the preview file.
     */
    private MediaPlayer mPreviewPlayer;
    /**
     * Set in onAttach and used for switching fragments and showing ads. The handlers that use it
     * call it without a null check.
     */
    private FragmentInteractionInterface mListener;
    private TextView tvVocalVolume;
    private TextView tvBackgroundVolume;
    private TextView tvEchoDecay;
    private TextView tvEchoDelay;
    private TextView tvEchoBMP;
    private TextView tvFactor;
    private TextView tvChorusFactor;
    /**
     * Shown by startEncoding and closed with dismissAllowingStateLoss once the encoder reports
     * completion. That call lets the dialog close even after the activity state has been saved.
     */
    private CustomProgressDialog customProgressDialog;
    /**
     * Playback position bar. Its max is set to mRecordedFileduration in startPlay, and its
     * progress is the player position in milliseconds.
     */
    private static SeekBar mEditorSeekBar;
    /**
     * Null whenever nothing is loaded. Every stop path releases it and sets it back to null, so
     * the next press of play builds and prepares a fresh player.
     */
    private static MediaPlayer mEditorMediaPlayer;
    private ProgressDialog progressBar;
    /**
     * Length of the file shown on the range bar, in the milliseconds that the TimeUnit formatting
     * assumes. It serves as the max of both bars, as the upper bound for restored markers, and in
     * InvalidEditorMarkerSelection.
     */
    private static long mRecordedFileduration = 0;
    /**
     * The file the waveform shows and that startPlay plays. Only setEditorInputWaveform sets it,
     * and only with a file that exists.
     */
    public static File mCurrentWavFile;
    /**
     * updatePosition reposts itself this often, so the position bar and the time label refresh
     * about every 5 ms while the loop runs.
     */
    private static final int UPDATE_FREQUENCY_MS = 5;
    public static RangeSeekBar voLantaZoEditorRangeSeekBar;
    public static ProgressBar mLantaZoEditorWaveformProgress;
    /**
     * Shared by all instances because it is static. The callbacks it holds are removed by runnable
     * identity in updatePosition, stopPlay and stopEditorPlayerIfPlaying.
     */
    private static final Handler handler = new Handler();
    /**
     * Staging values for the two volume bars. They reach LantaZoSettings only in the volume
     * listener's onStopTrackingTouch.
     */
    private float mVocalVolume = 1.0f;
    private float mBackgroundVolume = 0.5F;
    /**
     * Kept in a field so the very same Runnable instance can be both posted and removed; a new
     * method reference on each call would not match removeCallbacks.
     */
    private final Runnable updatePositionRunnable = this::updatePosition;
    /**
     * Keys are the filter ids passed to startLantaZoFilterProcessing and
     * generateLantaZoPreview, the values held in the adapter data sets, and the ViewFlipper
     * child indices; the values are the row labels and dialog titles. All four uses have to change
     * together.
     */
    private static final Map<Integer, String> mLantaZoFilterMap = new ImmutableMap.Builder<Integer, String>()
            .put(0, "Sync")
            .put(1, "Equalizer")
            .put(2, "(( Echo ))")
            .put(3, "Reverb")
            .put(4, "Pitch")
            .put(5, "Volume")
            .put(6, "Chorus")
            .build();
    /**
     * All seven filter ids, listed when vocal and background music are separate.
     */
    private int[] LantaZoFiltersForStereoSound = new int[]{0, 1, 2, 3, 4, 5, 6};
    /**
     * Leaves out 0 (Sync) and 5 (Volume), the same two filters whose click listeners refuse to run
     * without a headset.
     */
    private int[] LantaZoFiltersForMonoSound = new int[]{1, 2, 3, 4, 6};

    /**
     * Resets the labels under the range bar. The start label is always 00:00 and the end label is
     * the full duration. For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown
     * as 02:05.
     */
    private static void initRangeSeekBar() {
        mTvRangeSeekbarMin.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(0),
                TimeUnit.MILLISECONDS.toSeconds(0) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(0))));
        mTvRangeSeekbarMax.setText(String.format(Locale.US, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(mRecordedFileduration),
                TimeUnit.MILLISECONDS.toSeconds(mRecordedFileduration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mRecordedFileduration))));
    }

    /**
     * Drops both editor files from LantaZoSettings.
     */
    private static void resetInputOutput() {
        LantaZoSettings.mLantaZoEditorInput = null;
        LantaZoSettings.mLantaZoEditorOutput = null;
    }

    /**
     * Makes a file the current editor file and returns whether it did so. onCreateView and the
     * completed filter jobs call it, and so does RangeBarEditor after a cut or trim, each with the
     * file that now holds the session audio.
     */
    public static boolean setEditorInputWaveform(File mInputFile) {

        // A null or missing file returns false and leaves every field as it was. onCreateView uses
        // that result to skip the opening animation and the ad timestamp.
        if (mInputFile == null) return false;
        if (!mInputFile.exists()) return false;

        mCurrentWavFile = mInputFile;
        // The duration is measured before the waveform is loaded, and setAudioWaveform measures it
        // once more for its own bounds.
        mRecordedFileduration = vo_utilities.getFileDuration(mInputFile);
        setAudioWaveform(mCurrentWavFile);

        // Writes the absolute path under the recovery_sa_editor_input key through apply(), which
        // queues the write to disk asynchronously.
        SharedPreferences.Editor editor = AudioActivity.prefs.edit();
        editor.putString("recovery_sa_editor_input", mCurrentWavFile.getAbsolutePath());
        editor.apply();

        return true;
    }

    /**
     * Loads the file's samples into the range bar and restores the saved markers. The start thumb
     * is taken as stored, and the end thumb is kept only when it lies inside the file.
     */
    private static void setAudioWaveform(File mCurrentWavFile) {
        try {
            mRecordedFileduration = vo_utilities.getFileDuration(mCurrentWavFile);
            voLantaZoEditorRangeSeekBar.setAudio(new FileInputStream(mCurrentWavFile));
            voLantaZoEditorRangeSeekBar.setMax((int) mRecordedFileduration);
            // reset() runs before the thumbs are set, so the stored markers are applied to the
            // newly loaded audio rather than reset away afterwards.
            voLantaZoEditorRangeSeekBar.reset();
            voLantaZoEditorRangeSeekBar.setMinThumbValue(LantaZoSettings.mLantaZoRangeSeekBarStartMarker);

            // An end marker is reused only when it is between 0 and the duration, exclusive. For
            // example, with a 30000 ms file a saved end of 45000 or 0 falls back to 30000.
            if (LantaZoSettings.mLantaZoRangeSeekBarEndMarker > 0 &&
                    LantaZoSettings.mLantaZoRangeSeekBarEndMarker < mRecordedFileduration) {
                voLantaZoEditorRangeSeekBar.setMaxThumbValue(LantaZoSettings.mLantaZoRangeSeekBarEndMarker);
            } else {
                voLantaZoEditorRangeSeekBar.setMaxThumbValue((int) mRecordedFileduration);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every marker to cover the whole given file, rewinds the playback bar and refreshes
     * the labels. Callers pass the file whose length the markers should span, such as the mixed
     * output after a headset cut.
     */
    public static void resetEditorMarket(File inputFile) {

        mRecordedFileduration = vo_utilities.getFileDuration(inputFile);

        voLantaZoEditorRangeSeekBar.setMinThumbValue(0);
        voLantaZoEditorRangeSeekBar.setMaxThumbValue((int) mRecordedFileduration);

        mEditorSeekBar.setProgress(0);
        LantaZoSettings.mLantaZoRangeSeekBarStartMarker = 0;
        // Stores the markers in LantaZoSettings as well, so the range check, playback start and
        // the next cut or trim all see the full span.
        LantaZoSettings.mLantaZoRangeSeekBarEndMarker = (int) mRecordedFileduration;

        // Only a player that is currently playing is stopped and released here.
        if ((mEditorMediaPlayer != null) && mEditorMediaPlayer.isPlaying()) {
            mEditorMediaPlayer.stop();
            mEditorMediaPlayer.release();
            voEditorPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_26dp);
            mEditorMediaPlayer = null;
        }

        // The labels are recomputed from the duration measured above, so the end label matches the
        // new file.
        initRangeSeekBar();
        mEditorSeekBar.setProgress(0);
    }

    /**
     * Asks for confirmation before ending the session. On Discard it clears the session flags,
     * turns editor recovery off and returns to the recorder fragment; Cancel only closes the
     * dialog.
     */
    private void discardCurrentEditingSession() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setCancelable(false)
                .setTitle("Discard")
                .setMessage("Discard editing session?")
                .setPositiveButton("Discard", (dialog, id) -> {
                    // This clears the input and output held by vo_Editor; the LantaZoSettings
                    // editor files are not touched by this lambda.
                    vo_Editor.resetInputOutput();
                    LantaZoSettings.mLantaZoOn = false;
                    mLantaZoViewModel.updateRecorderStateOnReset();
                    VoiceOverUtils.setEditorRecovery(getContext(), false);
                    mListener.loadFragmentByTag("FRAGMENT_TAG_SA_RECORDER");
                }).setNegativeButton("Cancel", (dialogInterface, i) -> {
            dialogInterface.cancel();
        });
        builder.create().show();
    }

    /**
     * Cuts or trims the marked span off the UI thread. The progress dialog is shown in
     * onPreExecute, the audio work runs in doInBackground, and onPostExecute loads the result back
     * into the editor.
     */
    private class RangeBarEditor extends AsyncTask<Void, Void, Void> {
        /**
         * Keeps the SPOperation return code. onPostExecute judges success by checking the output
         * file instead.
         */
        private int status = -1;
        private int EFFECT;
        private File inputFile, outputFile, mixOutputFile;
        /**
         * Created when the task object is built, so getActivity() must be non-null at that moment;
         * the click handler checks this before creating the task.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());

        public RangeBarEditor(int choice) {
            EFFECT = choice;
        }

        @Override
        protected void onPreExecute() {
            // Takes the current session input from LantaZoSettings. onPostExecute later passes
            // this same file to clearInput once the new output is in place.
            inputFile = LantaZoSettings.UpdateInput();
            // The names carry the current time in milliseconds so that repeated edits write new
            // cache files instead of overwriting older ones.
            outputFile = new File(getActivity().getCacheDir() + "/" + System.currentTimeMillis() + "_cut_version_" + ".wav");
            mixOutputFile = new File(getActivity().getCacheDir() + "/" + System.currentTimeMillis() + "_mix_temp_" + ".wav");

            dialog.setMessage("Please wait...");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // With LantaZo on and the tracks kept separate, the vocal and background files are
            // first mixed using the stored volumes and sync factors, and the cut or trim then
            // works on that mix.
            if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
                SPOperation.AudioMixFull(
                        inputFile.getAbsolutePath(), LantaZoSettings.mLantaZoFile.getAbsolutePath(),
                        mixOutputFile.getAbsolutePath(),
                        getActivity().getCacheDir().getAbsolutePath(),
                        LantaZoSettings.mVocalVolume, LantaZoSettings.mLantaZoVolume,
                        LantaZoSettings.mMasterSyncFactor,
                        LantaZoSettings.mSyncFactor, false);

                // A missing or empty mix stops the task before any cut or trim runs.
                if (!checkAudioProcessingOutput(mixOutputFile)) return null;
            }

            // The same start and end markers feed both operations. Only the source file, the mix
            // or the plain input, changes with the headset state.
            switch (EFFECT) {
                case EDITOR_CUT:
                    if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
                        status = SPOperation.cutAudio(mixOutputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                                LantaZoSettings.mLantaZoRangeSeekBarStartMarker,
                                LantaZoSettings.mLantaZoRangeSeekBarEndMarker);
                    } else {
                        status = SPOperation.cutAudio(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                                LantaZoSettings.mLantaZoRangeSeekBarStartMarker,
                                LantaZoSettings.mLantaZoRangeSeekBarEndMarker);
                    }

                    break;
                case EDITOR_TRIM:
                    if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
                        status = SPOperation.trimAudio(mixOutputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                                LantaZoSettings.mLantaZoRangeSeekBarStartMarker,
                                LantaZoSettings.mLantaZoRangeSeekBarEndMarker);
                    } else {
                        status = SPOperation.trimAudio(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(),
                                LantaZoSettings.mLantaZoRangeSeekBarStartMarker,
                                LantaZoSettings.mLantaZoRangeSeekBarEndMarker);
                    }
                    break;
                default:
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is closed before the output is checked, so the error dialog from a failed
            // check is not hidden behind it.
            if (dialog.isShowing()) dialog.dismiss();
            // A missing or empty output ends here, leaving the markers and the current file
            // unchanged.
            if (!checkAudioProcessingOutput(outputFile)) return;

            // In headset mode the mix becomes the session's mixed file, and the markers are reset
            // to the mix length before the cut output is loaded.
            if (LantaZoSettings.mLantaZoOn && LantaZoSettings.mLantaZoWithHeadset) {
                LantaZoSettings.mLantaZoMixedOutputFile = mixOutputFile;
                LantaZoEditorFragment.resetEditorMarket(mixOutputFile);
            } else {
                LantaZoEditorFragment.resetEditorMarket(outputFile);
            }

            // The cut or trimmed file becomes both the editor output and the displayed waveform.
            // setAudioWaveform keeps the end marker from resetEditorMarket only if it is shorter
            // than the new file.
            LantaZoSettings.mLantaZoEditorOutput = outputFile;
            LantaZoEditorFragment.setEditorInputWaveform(LantaZoSettings.mLantaZoEditorOutput);
            // The old input is cleared only after the new output has been stored and loaded.
            LantaZoSettings.clearInput(inputFile);
            voLantaZoEditorRangeSeekBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge));
        }
    }

    /**
     * Path of the separate vocal recording in the cache folder. It returns null when the fragment
     * is detached, and startEncoding uses it when the user asks to save the vocal alone.
     */
    private File getVocalAudio() {
        if (getActivity() == null) return null;
        return new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
    }

    public LantaZoEditorFragment() {
    }

    /**
     * Inflates the editor layout and the three bottom sheet layouts, then wires every button and
     * seek bar to its listener. It then shows the session file: the mixed output in headset mode,
     * otherwise the editor input.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vo_fragment_sa_editor, container, false);
        // Scoped to the activity, so other fragments of the same activity get the same ViewModel
        // instance.
        mLantaZoViewModel = ViewModelProviders.of(getActivity()).get(LantazoViewModel.class);

        mLantaZoFilterView = (ViewFlipper) rootView.findViewById(R.id.lantazo_filter_view);
        mTvPlaybackDuration = rootView.findViewById(R.id.playbackDuration);
        mLantaZoEditorWaveformProgress = rootView.findViewById(R.id.waveformProgress);

        Button voEditorExit = rootView.findViewById(R.id.save);
        ImageButton voWaveformBack = rootView.findViewById(R.id.back);
        mLantaZoEditor = rootView.findViewById(R.id.lantaZoEditor);

        setHasOptionsMenu(true);

        // player
        voEditorPlay = rootView.findViewById(R.id.voEditorPlay);
        ImageButton voEditorReset = rootView.findViewById(R.id.voEditorReset);
        ImageButton voEditorTrim = rootView.findViewById(R.id.voEditorTrim);
        ImageButton voEditorCut = rootView.findViewById(R.id.voEditorCut);
        ImageButton voEditorResetMarker = rootView.findViewById(R.id.resetMarker);
        mTvRangeSeekbarMin = rootView.findViewById(R.id.mTvRangeSeekbarMin);
        mTvRangeSeekbarMax = rootView.findViewById(R.id.mTvRangeSeekbarMax);
        voLantaZoEditorRangeSeekBar = rootView.findViewById(R.id.seekbar);
        mEditorSeekBar = rootView.findViewById(R.id.seekbar1);

        // Moving either thumb writes both markers into LantaZoSettings through
        // mRangeSeekbarListner.
        voLantaZoEditorRangeSeekBar.setSeekBarChangeListener(mRangeSeekbarListner);
        // One listener serves all the player and editor buttons and tells them apart by view id.
        voEditorPlay.setOnClickListener(mEditorBtnClick);
        voEditorReset.setOnClickListener(mEditorBtnClick);
        voEditorTrim.setOnClickListener(mEditorBtnClick);
        voEditorCut.setOnClickListener(mEditorBtnClick);
        voEditorResetMarker.setOnClickListener(mEditorBtnClick);
        rootView.findViewById(R.id.launch_audio_editor).setOnClickListener(mEditorBtnClick);
        voWaveformBack.setOnClickListener(mEditorBtnClick);
        voEditorExit.setOnClickListener(mEditorBtnClick);

        // Sync //
        Button syncApply = rootView.findViewById(R.id.SyncApply);
        ImageButton syncAuto = rootView.findViewById(R.id.autoSync);
        Button syncPreview = rootView.findViewById(R.id.SyncPreview);
        SeekBar syncBar = rootView.findViewById(R.id.syncBar);
        mtvSyncFactor = rootView.findViewById(R.id.tvSyncSelection);
        mtvSyncExplain = rootView.findViewById(R.id.tvSyncExplain);

        // AutoSync //
        mBottomSheetAutoSyncFactor = new BottomSheetDialog(getActivity());
        View autoSyncView = inflater.inflate(R.layout.dialog_autosync, null);
        tvAutoSyncFactor = autoSyncView.findViewById(R.id.tvAutoSync);
        SeekBar syncAutoBar = autoSyncView.findViewById(R.id.autoSyncBar);
        mBottomSheetAutoSyncFactor.setContentView(autoSyncView);

        // The auto-sync bar shares the syncSeekBar listener with the main sync bar; the listener
        // tells the two apart by view id.
        syncAutoBar.setOnSeekBarChangeListener(syncSeekBar);

        // Volume Sync //
        Button volumeApply = rootView.findViewById(R.id.VolumeApply);
        Button volumePreview = rootView.findViewById(R.id.VolumePreview);
        SeekBar syncVocalVolume = rootView.findViewById(R.id.syncVocalVolume);
        tvVocalVolume = rootView.findViewById(R.id.tvSyncVocalVolume);
        tvBackgroundVolume = rootView.findViewById(R.id.tvSyncBackgroundMusicVolume);
        SeekBar syncBackgroundMusicVolume = rootView.findViewById(R.id.syncBackgroundMusicVolume);

        // EQ //
        Button eqPreview = rootView.findViewById(R.id.eqPreview);
        ImageButton eqTune = rootView.findViewById(R.id.eqTune);
        Button eqApply = rootView.findViewById(R.id.eqApply);

        // EQ Manual //
        mBottomSheetEQManual = new BottomSheetDialog(getActivity());
        View dialogEqView = inflater.inflate(R.layout.filter_eq_manual, null);
        ImageButton eqPreset = dialogEqView.findViewById(R.id.eqPreset);
        Button eqManualApply = dialogEqView.findViewById(R.id.eqManualApply);
        Button eqManualPreview = dialogEqView.findViewById(R.id.eqManualPreview);
        mBottomSheetEQManual.setContentView(dialogEqView);

        eqPreset.setOnClickListener(eqClickListener);
        eqManualApply.setOnClickListener(eqClickListener);
        eqManualPreview.setOnClickListener(eqClickListener);

        // ECHO //
        Button echoPreview = rootView.findViewById(R.id.echoPreview);
        Button echoApply = rootView.findViewById(R.id.echoApply);
        SeekBar echoDecay = rootView.findViewById(R.id.EchoDecayBar);
        SeekBar echoDelay = rootView.findViewById(R.id.EchoBeatsBar);
        SeekBar echoBPM = rootView.findViewById(R.id.EchoBPMBar);
        tvEchoDecay = rootView.findViewById(R.id.tvDecaySelection);
        tvEchoDelay = rootView.findViewById(R.id.tvEchoDelaySelection);
        tvEchoBMP = rootView.findViewById(R.id.tvBPMSelection);

        // PITCH //
        Button pitchPreview = rootView.findViewById(R.id.PitchPreview);
        Button pitchApply = rootView.findViewById(R.id.PitchApply);
        SeekBar pitchShiftFactor = rootView.findViewById(R.id.PitchShiftFactorBar);
        tvFactor = rootView.findViewById(R.id.tvFactorSelection);

        // REVERB //
        Button reverbPreview = rootView.findViewById(R.id.reverbPreview);
        Button reverbApply = rootView.findViewById(R.id.reverbApply);
        ImageButton reverbTune = rootView.findViewById(R.id.reverbManual);

        // Reverb Manual
        mBottomSheetReverbManual = new BottomSheetDialog(getActivity());
        View dialogReverbView = inflater.inflate(R.layout.filter_reverb_manual, null);
        ImageButton reverbPreset = dialogReverbView.findViewById(R.id.reverbPreset);
        Button reverbManualApply = dialogReverbView.findViewById(R.id.reverbManualApply);
        Button reverbManualPreview = dialogReverbView.findViewById(R.id.reverbManualPreview);
        mBottomSheetReverbManual.setContentView(dialogReverbView);

        reverbPreset.setOnClickListener(reverbClickListener);
        reverbManualApply.setOnClickListener(reverbClickListener);
        reverbManualPreview.setOnClickListener(reverbClickListener);

        // CHORUS //
        Button chorusApply = rootView.findViewById(R.id.ChorusApply);
        Button chorusPreview = rootView.findViewById(R.id.ChorusPreview);
        SeekBar chorusFactor = rootView.findViewById(R.id.chorusFactorBar);
        tvChorusFactor = rootView.findViewById(R.id.tvChorusFactorSelection);

        RecyclerView mRecyclerView = rootView.findViewById(R.id.rvFilter);
        mRecyclerView.setHasFixedSize(true);

        //BottomFlipper
        mAdapter = new EffectAdapter(LantaZoFiltersForMonoSound);
        mRecyclerView.setAdapter(mAdapter);
        // Layout Manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Animation
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down);
        mRecyclerView.setLayoutAnimation(controller);

        // Keep screen On
        rootView.setKeepScreenOn(mLantaZoViewModel.getSharedPreferences().getBoolean("ScreenOn", false));

        syncApply.setOnClickListener(syncClickListener);
        syncAuto.setOnClickListener(syncClickListener);
        syncPreview.setOnClickListener(syncClickListener);
        syncBar.setOnSeekBarChangeListener(syncSeekBar);

        eqPreview.setOnClickListener(eqClickListener);
        eqApply.setOnClickListener(eqClickListener);
        eqTune.setOnClickListener(eqClickListener);
        // The Equalizer is constructed with the main view and the manual EQ sheet view and is not
        // stored; the EQ apply and preview handlers here only start the filter jobs.
        new Equalizer(rootView, dialogEqView);

        echoPreview.setOnClickListener(echoClickListener);
        echoApply.setOnClickListener(echoClickListener);
        echoDecay.setOnSeekBarChangeListener(echoSeekBar);
        echoDelay.setOnSeekBarChangeListener(echoSeekBar);
        echoBPM.setOnSeekBarChangeListener(echoSeekBar);

        pitchPreview.setOnClickListener(pitchClickListner);
        pitchApply.setOnClickListener(pitchClickListner);
        pitchShiftFactor.setOnSeekBarChangeListener(pitchSeekBar);

        reverbPreview.setOnClickListener(reverbClickListener);
        reverbApply.setOnClickListener(reverbClickListener);
        reverbTune.setOnClickListener(reverbClickListener);
        // Constructed with the main view and the manual reverb sheet view and not kept, like the
        // Equalizer above.
        new VoiceEffectsPanel(rootView, dialogReverbView);

        volumeApply.setOnClickListener(volumeClickListener);
        volumePreview.setOnClickListener(volumeClickListener);
        syncBackgroundMusicVolume.setOnSeekBarChangeListener(volumeSeekBar);
        syncVocalVolume.setOnSeekBarChangeListener(volumeSeekBar);

        chorusApply.setOnClickListener(chorusClickListner);
        chorusPreview.setOnClickListener(chorusClickListner);
        chorusFactor.setOnSeekBarChangeListener(ChorusSeekBar);

        // If the chosen file is null or missing, the view is returned at once, so the enlarge
        // animation, keyboard hiding and the ad timestamp are skipped.
        if (LantaZoSettings.mLantaZoWithHeadset) {
            if (!setEditorInputWaveform(LantaZoSettings.mLantaZoMixedOutputFile))
                return rootView;
        } else if (!setEditorInputWaveform(LantaZoSettings.mLantaZoEditorInput))
            return rootView;

        voLantaZoEditorRangeSeekBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge));
        vo_utilities.hideSoftKeyboard(getActivity());
        // Records when the editor was opened, in milliseconds, in the shared AdsInterval
        // timestamp.
        AdsInterval.mIntervalStart = System.currentTimeMillis();
        return rootView;
    }

    /**
     * Fails at once with a RuntimeException if the host does not implement
     * FragmentInteractionInterface, since the click handlers call mListener without checking.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    private void showEQManualDialog() {
        mBottomSheetEQManual.show();
    }

    /**
     * Playback is stopped and released whenever the fragment pauses. A later press of play builds
     * a new player that starts from the start marker.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopEditorPlayerIfPlaying();
    }

    /**
     * Does nothing when no preview player exists, and in that case the file is not deleted either.
     * Otherwise it releases the player and removes the preview file.
     */
    private void stopPlaying(File outputPreview) {
        if (mPreviewPlayer != null) {
            mPreviewPlayer.stop();
            mPreviewPlayer.reset();
            mPreviewPlayer.release();
            mPreviewPlayer = null;
            if (outputPreview != null)
                FileUtils.deleteQuietly(outputPreview);
        }
    }

    /**
     * Does nothing when detached. Otherwise it shows the generic processing failure notice used by
     * checkAudioProcessingOutput.
     */
    private void showRecoveryErrorDialog() {
        if (getActivity() == null) return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Notification mWarningDialog = Notification.newInstance("Audio processing failed. Try again!");
        mWarningDialog.show(fm, "LantaZo");
    }

    // update seek bar for range editor track
    private void updatePosition() {
        // Removes any pending copy of itself first, so only one refresh loop runs even if it is
        // started twice. It then copies the player position to the bar and the label, e.g. 65000
        // ms shows 01:05.
        handler.removeCallbacks(updatePositionRunnable);
        if (mEditorMediaPlayer != null) {
            int currentTime = mEditorMediaPlayer.getCurrentPosition();
            mEditorSeekBar.setProgress(currentTime);
            mTvPlaybackDuration.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(currentTime),
                    TimeUnit.MILLISECONDS.toSeconds(currentTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime))));
        }
        // It reposts even when the player is null. The loop only ends when stopPlay or
        // stopEditorPlayerIfPlaying removes the callback.
        handler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY_MS);
    }

    /**
     * Toggles playback of mCurrentWavFile. A playing player is stopped and released; otherwise an
     * existing player is started, or a new one is prepared and started at the start marker. It
     * then wires the bar and begins the refresh loop.
     */
    private void startPlay() {
        // original audio
        if ((mEditorMediaPlayer != null) && mEditorMediaPlayer.isPlaying()) {
            stopPlay();
            voEditorPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_26dp);
        } else {
            if (mEditorMediaPlayer != null) {
                mEditorMediaPlayer.start();
            } else {
                mEditorMediaPlayer = new MediaPlayer();
                // With no current file this returns before preparing, so the UI is not switched to
                // the pause icon.
                if (mCurrentWavFile == null) return;
                try {
                    FileInputStream recStream = new FileInputStream(mCurrentWavFile);
                    mEditorMediaPlayer.setDataSource(recStream.getFD());
                    mEditorMediaPlayer.prepare();

                    // The player seeks only to a start marker that lies strictly inside the file,
                    // so a marker of 0 or past the end plays from the beginning.
                    if (LantaZoSettings.mLantaZoRangeSeekBarStartMarker > 0 &&
                            LantaZoSettings.mLantaZoRangeSeekBarStartMarker < mRecordedFileduration) {
                        mEditorMediaPlayer.seekTo(LantaZoSettings.mLantaZoRangeSeekBarStartMarker);
                    }
                    mEditorMediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // When playback ends the player is released and the icon reset, so the next press
            // creates a new player from the start marker.
            if (mEditorMediaPlayer != null)
                mEditorMediaPlayer.setOnCompletionListener(mediaPlayer -> {
                    stopPlay();
                    voEditorPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_26dp);
                });

            // The bar first shows the start marker, and the refresh loop then moves it to the
            // actual position.
            mEditorSeekBar.setProgress(LantaZoSettings.mLantaZoRangeSeekBarStartMarker);
            // Only changes made by the user seek the player; the progress set by updatePosition
            // arrives with fromUser false and is ignored.
            mEditorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ((mEditorMediaPlayer != null) && fromUser) {
                        mEditorMediaPlayer.seekTo(progress);
                        mTvPlaybackDuration.setText(String.format(Locale.US, "%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes((long) mEditorMediaPlayer.getCurrentPosition()),
                                TimeUnit.MILLISECONDS.toSeconds((long) mEditorMediaPlayer.getCurrentPosition()) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mEditorMediaPlayer
                                                .getCurrentPosition()))));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The max is set after the listener, in the same milliseconds unit that seekTo and
            // getCurrentPosition use.
            mEditorSeekBar.setMax((int) mRecordedFileduration);
            voEditorPlay.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_26dp);
            updatePosition();
        }
    }

    /**
     * The caller must make sure mEditorMediaPlayer is non-null; every call site checks this or
     * runs from the player's own completion callback.
     */
    private void stopPlay() {
        mEditorMediaPlayer.stop();
        mEditorMediaPlayer.release();
        voEditorPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_26dp);
        handler.removeCallbacks(updatePositionRunnable);
        mEditorMediaPlayer = null;
    }

    /**
     * Handles the player and editor buttons by view id. Each action that changes or leaves the
     * audio first stops playback, and nothing happens when the fragment is detached.
     */
    private View.OnClickListener mEditorBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FragmentActivity mContext = getActivity();
            if (mContext == null) return;

            switch (v.getId()) {
                case R.id.voEditorPlay:
                    startPlay();
                    break;

                // Playback is stopped before the reset dialog opens; the dialog itself does the
                // reset.
                case R.id.voEditorReset:
                    stopEditorPlayerIfPlaying();
                    FragmentManager fm = mContext.getSupportFragmentManager();
                    ResetSession resetSession = ResetSession.newInstance();
                    resetSession.show(fm, "Reset Session");
                    break;

                case R.id.resetMarker:
                    // The marker reset here measures LantaZoSettings' current input.
                    LantaZoEditorFragment.resetEditorMarket(LantaZoSettings.UpdateInput());
                    break;

                // The marker span is validated before the task runs, and an invalid span shows a
                // notice and starts no task.
                case R.id.voEditorCut:
                    stopEditorPlayerIfPlaying();
                    if (InvalidEditorMarkerSelection()) return;
                    new RangeBarEditor(EDITOR_CUT).execute();
                    break;

                case R.id.voEditorTrim:
                    stopEditorPlayerIfPlaying();
                    if (InvalidEditorMarkerSelection()) return;
                    new RangeBarEditor(EDITOR_TRIM).execute();
                    break;

                // Request code 11 lets onActivityResult recognise the reply from this dialog.
                case R.id.launch_audio_editor:
                    stopEditorPlayerIfPlaying();
                    FragmentManager fragmentManager = mContext.getSupportFragmentManager();
                    LaunchBraveVel editor = LaunchBraveVel.newInstance();
                    editor.setTargetFragment(LantaZoEditorFragment.this, 11);
                    editor.show(fragmentManager, "LauchEditor");
                    break;

                case R.id.back:
                    discardCurrentEditingSession();
                    break;

                // Playback is stopped before the save dialog opens.
                case R.id.save:
                    if ((mEditorMediaPlayer != null) && mEditorMediaPlayer.isPlaying()) {
                        stopPlay();
                    }
                    encodeFile();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Same release steps as stopPlay, but does nothing when the player is null or paused, so it is
     * safe to call from every handler.
     */
    private void stopEditorPlayerIfPlaying() {
        if ((mEditorMediaPlayer != null) && mEditorMediaPlayer.isPlaying()) {
            mEditorMediaPlayer.stop();
            mEditorMediaPlayer.release();
            voEditorPlay.setBackgroundResource(R.drawable.ic_play_circle_filled_black_26dp);
            handler.removeCallbacks(updatePositionRunnable);
            mEditorMediaPlayer = null;
        }
    }

    /**
     * Asks for a file name and starts encoding. The default name comes from
     * vo_utilities.getDefaultAudioName in the storage folder, and the vocal-only checkbox appears
     * only when the tracks are separate.
     */
    private void encodeFile() {
        File targetFile = VoiceOverUtils.getVOStorageDir(getContext());
        // Creates the storage folder if needed; the mkdirs result is not checked.
        if (!targetFile.exists()) {
            boolean val = targetFile.mkdirs();
        }

        String fileName = "Untitled_VoiceOver";
        fileName = vo_utilities.getDefaultAudioName(targetFile, fileName);

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams")
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_save_lantazo, null);
        CheckBox saveVocal = mView.findViewById(R.id.save_vocal);
        LinearLayout adLayout = mView.findViewById(R.id.saveDialogAds);

        // The checkbox is hidden without a headset. Its value is passed on anyway, and
        // startEncoding ignores it unless mLantaZoWithHeadset is set.
        if (LantaZoSettings.mLantaZoWithHeadset)
            saveVocal.setVisibility(View.VISIBLE);
        else
            saveVocal.setVisibility(View.GONE);

        VoiceOverUtils.premiumUser(getContext());
        //ads
        adLayout.setVisibility(View.GONE);

        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setView(mView);

        final EditText userInputDialogEditText = mView.findViewById(R.id.editTextDialogUserInput);
        userInputDialogEditText.setHint(fileName);
        userInputDialogEditText.setSelectAllOnFocus(true);

        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton("Save", (dialogBox, id) -> {
                    String fileName1 = userInputDialogEditText.getText().toString();
                    // An empty entry falls back to the hint, which is the suggested default name.
                    if (fileName1.isEmpty()) fileName1 = userInputDialogEditText.getHint().toString();

                    // An existing name only shows a warning. The save dialog has already closed,
                    // so the user has to press save again.
                    if (mLantaZoViewModel.checkGivenFileExist(fileName1)) {
                        fileOverwriteWarning();
                    } else {
                        boolean selection = saveVocal.isChecked();
                        startEncoding(fileName1, selection);
                    }
                })
                .setNegativeButton("Cancel", (dialogBox, id) -> dialogBox.cancel());

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    /**
     * Runs on every return to the screen. It turns recovery on and resets the markers to the full
     * length of the current input, so any earlier marker selection is dropped.
     */
    @Override
    public void onResume() {
        super.onResume();
        VoiceOverUtils.setEditorRecovery(getActivity(), true);

        resetEditorMarket(LantaZoSettings.UpdateInput());
        // Refreshes the shared bit rate before any encoding can start.
        readEncoderBitRateParams();
        vo_utilities.hideSoftKeyboard(getActivity());
        // With separate tracks the flipper opens on Sync (child 0) and lists all seven filters.
        // Otherwise it opens on Equalizer (child 1) and lists the five that work on mixed audio.
        if (LantaZoSettings.mLantaZoWithHeadset) {
            mLantaZoFilterView.setDisplayedChild(0);
            mAdapter.setList(LantaZoFiltersForStereoSound);
        } else {
            mLantaZoFilterView.setDisplayedChild(1);
            mAdapter.setList(LantaZoFiltersForMonoSound);
        }
    }

    /**
     * Releases the editor player, whether playing or paused, before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (progressBar != null) {
            progressBar.dismiss();
            progressBar = null;
        }

        if (mEditorMediaPlayer != null) {
            if (mEditorMediaPlayer.isPlaying()) mEditorMediaPlayer.stop();
            mEditorMediaPlayer.release();
            mEditorMediaPlayer = null;
        }

        super.onDestroy();
    }

    /**
     * Does nothing when detached. It tells the user that the chosen save name is taken.
     */
    private void fileOverwriteWarning() {
        if (getActivity() == null) return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Notification notification = Notification.newInstance("File name already exist!");
        notification.show(fm, "voEditor Warning");
    }

    /**
     * Returns true, after showing a notice, when the marker span cannot be cut or trimmed. A span
     * under 200 ms is refused, and so is a span longer than the duration minus 500 ms.
     */
    private boolean InvalidEditorMarkerSelection() {
        // A detached fragment reports the selection as valid.
        if (getActivity() == null) return false;
        // For example, start 1000 and end 1150 gives 150 ms, which is under 200, so it is refused.
        if ((LantaZoSettings.mLantaZoRangeSeekBarEndMarker - LantaZoSettings.mLantaZoRangeSeekBarStartMarker) < 200) {
            Notification mNotificationDialog = Notification.newInstance("Too little samples to process. Please change editor markers");
            mNotificationDialog.show(getActivity().getSupportFragmentManager(), "Recorder busy");
            return true;
        } else if ((LantaZoSettings.mLantaZoRangeSeekBarEndMarker - LantaZoSettings.mLantaZoRangeSeekBarStartMarker) > (mRecordedFileduration - 500)) {
            Notification mNotificationDialog = Notification.newInstance("Too little samples to process. Please change editor markers");
            mNotificationDialog.show(getActivity().getSupportFragmentManager(), "Recorder busy");
            return true;
        }
        return false;
    }

    /**
     * Does nothing when detached. It explains why Sync or Volume needs separate tracks.
     */
    private void showSyncSupportDialog(String msg) {
        if (getActivity() == null) return;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Notification notification = Notification.newInstance(msg);
        notification.show(fm, "Sync Support");
    }

    /**
     * Treats a null, missing or zero-length file as a failed operation, showing the error dialog
     * and returning false. Only a file with at least one byte passes.
     */
    private boolean checkAudioProcessingOutput(File outputFile) {
        if (outputFile == null) {
            showRecoveryErrorDialog();
            return false;
        }
        if (!outputFile.exists()) {
            showRecoveryErrorDialog();
            return false;
        }
        if (outputFile.length() <= 0) {
            showRecoveryErrorDialog();
            return false;
        }
        return true;
    }

    /**
     * Encodes the session audio into the storage folder as a WorkManager job, in the format stored
     * under FileFormat. When the job reports completion it resets the session and opens the ID3
     * editor on the new file.
     */
    private void startEncoding(String fileName, boolean vocalSelection) {
        if (getContext() == null || getActivity() == null) return;

        // The interstitial ad is requested before the progress dialog and the job start.
        mListener.showInterstitialAd();
        customProgressDialog = CustomProgressDialog.newInstance();
        customProgressDialog.show(getActivity().getSupportFragmentManager(), "CustomProgrssDialog");

        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        final Constraints mConstraints = new Constraints.Builder().build();
        final Data.Builder mData = new Data.Builder();

        final String inputPath;
        // The vocal track alone is encoded only when the user ticked the box and the tracks are
        // separate; otherwise the encoder gets LantaZoSettings.getOutputForEncoder().
        if (vocalSelection && LantaZoSettings.mLantaZoWithHeadset)
            inputPath = getVocalAudio().getAbsolutePath();
        else
            inputPath = LantaZoSettings.getOutputForEncoder().getAbsolutePath();

        mData.putString("key_input_path", inputPath);

        final OneTimeWorkRequest otwr;
        // FileFormat 0 selects AAC (.m4a), 1 selects WAV and 2 selects MP3, with 0 as the default.
        // Any other value matches no case and enqueues no job.
        int blockFormat = mLantaZoViewModel.getSharedPreferences().getInt("FileFormat", 0);

        switch (blockFormat) {
            case 0:
                File mECWorkFile_aac = new File(VoiceOverUtils.getVOStorageDir(getContext())
                        + File.separator + fileName + ".m4a");
                mData.putString("key_output_path", mECWorkFile_aac.getAbsolutePath());
                otwr = new OneTimeWorkRequest.Builder(AACEncoder.class)
                        .setInputData(mData.build())
                        .setConstraints(mConstraints)
                        .build();
                mWorkManager.enqueue(otwr);
                // The observer is tied to the view lifecycle. If the view is destroyed before the
                // job finishes, the observer is removed and the navigation below never runs.
                mWorkManager.getWorkInfoByIdLiveData(otwr.getId())
                        .observe(getViewLifecycleOwner(), status -> {
                            if (status != null) {
                                int workerStatus = status.getOutputData()
                                        .getInt("key_worker_status", 0);

                                // The worker reports completion by writing -1 under
                                // key_worker_status. Missing output reads as 0, and 0 or any other
                                // value is ignored.
                                if (workerStatus == -1) {
                                    if (customProgressDialog != null)
                                        customProgressDialog.dismissAllowingStateLoss();
                                    // Clears the LantaZo session, points EditorSettings at the
                                    // encoded file, and turns recovery off before leaving for the
                                    // ID3 editor.
                                    LantazoUtils.setLantaZoSessionState(0);
                                    LantaZoSettings.mLantaZoEditorOutput = null;
                                    EditorSettings.getInstance().mVoiceOverFile = mECWorkFile_aac;
                                    LantaZoSettings.mLantaZoFile = null;
                                    VoiceOverUtils.setEditorRecovery(getActivity(), false);
                                    mListener.loadFragmentByTag("FRAGMENT_TAG_ID3EDITOR");
                                }
                            }
                        });
                break;

            case 1:
                // Same flow as the AAC case, with a .wav file and WAVEncoder.
                File mECWorkFile_wav = new File(VoiceOverUtils.getVOStorageDir(getContext())
                        + File.separator + fileName + ".wav");
                mData.putString("key_output_path", mECWorkFile_wav.getAbsolutePath());
                otwr = new OneTimeWorkRequest.Builder(WAVEncoder.class)
                        .setInputData(mData.build())
                        .setConstraints(mConstraints)
                        .build();
                mWorkManager.enqueue(otwr);
                mWorkManager.getWorkInfoByIdLiveData(otwr.getId())
                        .observe(getViewLifecycleOwner(), status -> {
                            if (status != null) {
                                int workerStatus = status.getOutputData()
                                        .getInt("key_worker_status", 0);

                                if (workerStatus == -1) {
                                    if (customProgressDialog != null)
                                        customProgressDialog.dismissAllowingStateLoss();
                                    LantazoUtils.setLantaZoSessionState(0);
                                    LantaZoSettings.mLantaZoEditorOutput = null;
                                    EditorSettings.getInstance().mVoiceOverFile = mECWorkFile_wav;
                                    LantaZoSettings.mLantaZoFile = null;
                                    VoiceOverUtils.setEditorRecovery(getActivity(), false);
                                    mListener.loadFragmentByTag("FRAGMENT_TAG_ID3EDITOR");
                                }
                            }
                        });
                break;

            case 2:
                // Same flow as the AAC case, with a .mp3 file and MP3Encoder.
                File mECWorkFile_mp3 = new File(VoiceOverUtils.getVOStorageDir(getContext())
                        + File.separator + fileName + ".mp3");
                mData.putString("key_output_path", mECWorkFile_mp3.getAbsolutePath());
                otwr = new OneTimeWorkRequest.Builder(MP3Encoder.class)
                        .setInputData(mData.build())
                        .setConstraints(mConstraints)
                        .build();
                mWorkManager.enqueue(otwr);
                mWorkManager.getWorkInfoByIdLiveData(otwr.getId())
                        .observe(getViewLifecycleOwner(), status -> {
                            if (status != null) {
                                int workerStatus = status.getOutputData()
                                        .getInt("key_worker_status", 0);

                                if (workerStatus == -1) {

                                    if (customProgressDialog != null)
                                        customProgressDialog.dismissAllowingStateLoss();

                                    LantazoUtils.setLantaZoSessionState(0);
                                    LantaZoSettings.mLantaZoEditorOutput = null;
                                    EditorSettings.getInstance().mVoiceOverFile = mECWorkFile_mp3;
                                    LantaZoSettings.mLantaZoFile = null;
                                    VoiceOverUtils.setEditorRecovery(getActivity(), false);
                                    mListener.loadFragmentByTag("FRAGMENT_TAG_ID3EDITOR");
                                }
                            }
                        });
                break;

            default:
                break;
        }
    }

    /**
     * Turns the quality setting into bits per second; for example, an audioQuality of 128 gives
     * 128000.
     */
    private void readEncoderBitRateParams() {
        VoiceOverConstants.COMPRESSED_AUDIO_FILE_BIT_RATE = VoiceOverConstants.audioQuality * 1000;
    }

    /**
     * Plays, pauses or resumes a preview file. A playing player is paused, an existing one is
     * resumed, and otherwise a new player is prepared from the file and started; a null file does
     * nothing.
     */
    private void startPlaying(File outputPreview) {

        if (outputPreview == null)
            return;

        if ((mPreviewPlayer != null) && mPreviewPlayer.isPlaying()) {
            mPreviewPlayer.pause();
        } else {
            if (mPreviewPlayer != null) {
                mPreviewPlayer.start();
            } else {
                mPreviewPlayer = new MediaPlayer();
                try {
                    FileInputStream recStream = new FileInputStream(outputPreview);
                    mPreviewPlayer.setDataSource(recStream.getFD());
                    mPreviewPlayer.prepare();
                    mPreviewPlayer.start();
                } catch (IOException e) {
                    Log.e(TAG, "prepare() failed");
                }
            }
        }
    }

    /**
     * Handles the reply from the dialog started with request code 11, whatever resultCode says. It
     * ends the LantaZo session and opens the general editor with the current output as input.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            LantaZoSettings.mLantaZoOn = false;
            VoiceOverUtils.setEditorRecovery(getActivity(), false);
            mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");
            EditorSettings.getInstance().mEditorInput = LantaZoSettings.getOutputForEncoder();
            EditorSettings.getInstance().mEditorOutput = null;
        }
    }

    // Recycler Adapter //
    public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> implements View.OnClickListener {

        /**
         * Updated on every bind, so it holds the position of the last row bound.
         */
        int mPosition = 0;
        private int[] mDataSet;
        /**
         * Index of the highlighted row. It starts at NO_POSITION, so no row is highlighted until
         * the first tap.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        EffectAdapter(int[] set) {
            mDataSet = set;
        }

        // Call this method when new data update
        public void setList(int[] set) {
            // Only replaces the array reference; the rows shown are refreshed the next time the
            // RecyclerView binds them.
            mDataSet = set;
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_effect, parent, false);
            EffectViewHolder holder = new EffectViewHolder(view);
            // The adapter is the click listener for every row, and the tag lets onClick get back
            // from the clicked view to its holder.
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, final int currentPosition) {
            // The row label is looked up by filter id, not by position. For example, in the mono
            // list position 0 holds id 1 and shows "Equalizer".
            holder.mTextView.setText(mLantaZoFilterMap.get(mDataSet[currentPosition]));
            mPosition = currentPosition;
            holder.itemView.setSelected(selectedPos == currentPosition);

            // The selected row is drawn in white at 17 dip and all other rows in black at 14 dip.
            if (selectedPos == currentPosition) {
                holder.mTextView.setTextColor(Color.WHITE);
                holder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            } else {
                holder.mTextView.setTextColor(Color.BLACK);
                holder.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.length;
        }

        /**
         * Each tap may show an interval ad, then moves the highlight and flips the panel below to
         * the chosen filter's controls.
         */
        @Override
        public void onClick(View v) {

            mListener.showIntervalInterstitialAds();

            // Start animation
            TransitionManager.beginDelayedTransition(mLantaZoEditor);

            // Handle key clicks here
            EffectViewHolder holder = (EffectViewHolder) v.getTag();

            // Both the old and the new position are re-bound so that the old row loses its
            // highlight and the new one gains it.
            notifyItemChanged(selectedPos);
            selectedPos = holder.getAdapterPosition();
            notifyItemChanged(selectedPos);

            // The filter id doubles as the ViewFlipper child index, so the flipper's children must
            // stay in the same order as the keys of mLantaZoFilterMap (0 Sync through 6 Chorus).
            mLantaZoFilterView.setDisplayedChild(mDataSet[holder.getAdapterPosition()]);
        }

        /**
         * Provide a reference to the views for each data item
         * <p>
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         * <p>
         * Each data item is just a string in this case that is shown
         * in a TextView
         */
        class EffectViewHolder extends RecyclerView.ViewHolder {
            TextView mTextView;

            EffectViewHolder(View v) {
                super(v);
                mTextView = v.findViewById(R.id.app_name);
            }
        }
    }

    // Sync Controller fro manual mixing //
    private TextView tvAutoSyncFactor;

    /**
     * Sync needs separate tracks; without them it shows a notice and does nothing. Apply and
     * Preview run filter id 0, and autoSync opens the sample-offset sheet.
     */
    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            stopEditorPlayerIfPlaying();
            if (!LantaZoSettings.mLantaZoWithHeadset) {
                showSyncSupportDialog(
                        "Sync feature available when vocal and background music are separate. Please use headset.");
                return;
            }

            switch (v.getId()) {
                case R.id.SyncApply:
                    startLantaZoFilterProcessing(0);
                    break;
                case R.id.autoSync:
                    mBottomSheetAutoSyncFactor.show();
                    break;
                case R.id.SyncPreview:
                    generateLantaZoPreview(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Moving either thumb stores both markers in LantaZoSettings and updates both labels. The cut,
     * trim, playback-start and range checks all read those stored markers.
     */
    private RangeSeekBar.SeekBarChangeListener mRangeSeekbarListner = new RangeSeekBar.SeekBarChangeListener() {
        @Override
        public void onRangeChanged(int minThumb, int maxThumb) {
            LantaZoSettings.mLantaZoRangeSeekBarStartMarker = minThumb;
            LantaZoSettings.mLantaZoRangeSeekBarEndMarker = maxThumb;
            mTvRangeSeekbarMin.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) minThumb),
                    TimeUnit.MILLISECONDS.toSeconds((long) minThumb) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) minThumb))));
            mTvRangeSeekbarMax.setText(String.format(Locale.US, "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes((long) maxThumb),
                    TimeUnit.MILLISECONDS.toSeconds((long) maxThumb) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) maxThumb))));
        }

        @Override
        public void onDragStart() {
        }

        @Override
        public void onDragEnd() {
        }
    };

    /**
     * Handles both sync bars and tells them apart by view id. Only user changes are stored.
     */
    private SeekBar.OnSeekBarChangeListener syncSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.syncBar:
                        // The bar is centred on 2000, so a progress of 1500 gives -500 ms ("start
                        // early by 500 ms") and 2300 gives +300 ms ("start late").
                        LantaZoSettings.mSyncFactor = seekBar.getProgress() - 2000;
                        mtvSyncFactor.setText(String.format(Locale.US, "%d ms",
                                LantaZoSettings.mSyncFactor));
                        if (LantaZoSettings.mSyncFactor < 0) {
                            mtvSyncExplain.setText(String.format(Locale.US,
                                    "Background music start early by %d ms",
                                    Math.abs(LantaZoSettings.mSyncFactor)));
                        } else {
                            mtvSyncExplain.setText(String.format(Locale.US,
                                    "Background music start late by %d ms",
                                    LantaZoSettings.mSyncFactor));
                        }
                        break;
                    case R.id.autoSyncBar:
                        // Each step is worth 10 samples, so a progress of 25 gives 250 audio
                        // samples.
                        LantaZoSettings.mMasterSyncFactor = (seekBar.getProgress() * 10);
                        tvAutoSyncFactor.setText(String.format(Locale.US,
                                "%d audio samples", LantaZoSettings.mMasterSyncFactor));
                        break;
                    default:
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
     * EQ Apply and the manual sheet's Apply both run filter id 1, and both Preview buttons preview
     * it. eqPreset only closes the manual sheet.
     */
    private View.OnClickListener eqClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            stopEditorPlayerIfPlaying();

            switch (v.getId()) {
                case R.id.eqApply:
                    startLantaZoFilterProcessing(1);
                    break;
                case R.id.eqPreview:
                case R.id.eqManualPreview:
                    generateLantaZoPreview(1);
                    break;
                case R.id.eqTune:
                    showEQManualDialog();
                    break;
                case R.id.eqManualApply:
                    startLantaZoFilterProcessing(1);
                    break;
                case R.id.eqPreset:
                    mBottomSheetEQManual.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns each echo bar into its FilterSettings value and shows it, reacting to user changes
     * only.
     */
    private SeekBar.OnSeekBarChangeListener echoSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (seekBar.getId()) {
                    case R.id.EchoDecayBar:
                        // Tenths: a progress of 7 gives a decay of 0.70.
                        float decay = (float) progress / 10;
                        tvEchoDecay.setText(String.format(Locale.US, "%.2f", decay));
                        FilterSettings.mEchoDecay = decay;
                        break;
                    case R.id.EchoBeatsBar:
                        // A progress of 375 gives (375 + 125) / 1000 = 0.500. The +125 offset
                        // keeps the smallest value at 0.125 even at progress 0.
                        float bitRate = (float) (progress + 125) / 1000;
                        tvEchoDelay.setText(String.format(Locale.US, "%.3f", bitRate));
                        FilterSettings.mEchoBeats = bitRate;
                        break;
                    case R.id.EchoBPMBar:
                        // The bar starts at 60, so a progress of 60 gives 120.0 BPM.
                        float bpm = seekBar.getProgress() + 60;
                        tvEchoBMP.setText(String.format(Locale.US, "%.1f", bpm));
                        FilterSettings.mEchoBPM = bpm;
                        break;
                    default:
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
     * Apply runs the Echo filter (id 2) and Preview previews it, both after playback stops.
     */
    private View.OnClickListener echoClickListener = v -> {
        stopEditorPlayerIfPlaying();

        switch (v.getId()) {
            case R.id.echoApply:
                startLantaZoFilterProcessing(2);
                break;
            case R.id.echoPreview:
                generateLantaZoPreview(2);
                break;
            default:
                break;
        }
    };

    /**
     * The bar is offset by 12, so progress 0 gives -12, progress 12 gives 0 and progress 24 gives
     * +12.
     */
    private SeekBar.OnSeekBarChangeListener pitchSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                int factor = progress - 12;
                tvFactor.setText(String.format(Locale.US, "%d", factor));
                FilterSettings.mPitchFactor = factor;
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
     * Apply runs the Pitch filter (id 4) and Preview previews it.
     */
    private View.OnClickListener pitchClickListner = v -> {
        stopEditorPlayerIfPlaying();

        switch (v.getId()) {
            case R.id.PitchApply:
                startLantaZoFilterProcessing(4);
                break;
            case R.id.PitchPreview:
                generateLantaZoPreview(4);
                break;
            default:
                break;
        }
    };

    /**
     * The main and manual-sheet Apply buttons both run Reverb (id 3), and both Preview buttons
     * preview it. reverbManual opens the sheet and reverbPreset closes it.
     */
    private View.OnClickListener reverbClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            stopEditorPlayerIfPlaying();

            switch (v.getId()) {
                case R.id.reverbApply:
                case R.id.reverbManualApply:
                    startLantaZoFilterProcessing(3);
                    break;
                case R.id.reverbPreview:
                case R.id.reverbManualPreview:
                    generateLantaZoPreview(3);
                    break;
                case R.id.reverbManual:
                    mBottomSheetReverbManual.show();
                    break;
                case R.id.reverbPreset:
                    mBottomSheetReverbManual.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Like Sync, Volume needs separate tracks. It runs filter id 5 for Apply or Preview.
     */
    private View.OnClickListener volumeClickListener = v -> {
        stopEditorPlayerIfPlaying();
        if (!LantaZoSettings.mLantaZoWithHeadset) {
            showSyncSupportDialog(
                    "Volume feature available when vocal and background music are separate. Please use headset.");
            return;
        }

        switch (v.getId()) {
            case R.id.VolumeApply:
                startLantaZoFilterProcessing(5);
                break;
            case R.id.VolumePreview:
                generateLantaZoPreview(5);
                break;
            default:
                break;
        }
    };

    private SeekBar.OnSeekBarChangeListener volumeSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {

                switch (seekBar.getId()) {
                    case R.id.syncVocalVolume:
                        // Progress maps to 1..100 percent, so a progress of 49 shows 50 and stores
                        // 0.50, and progress 0 still gives 0.01.
                        mVocalVolume = (float) (progress + 1) / 100;
                        LantaZoEditorFragment.this.tvVocalVolume.setText(
                                String.format(Locale.US, "%d", progress + 1));
                        break;
                    case R.id.syncBackgroundMusicVolume:
                        mBackgroundVolume = (float) (progress + 1) / 100;
                        LantaZoEditorFragment.this.tvBackgroundVolume.setText(
                                String.format(Locale.US, "%d", progress + 1));
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Both volumes reach LantaZoSettings only when a drag ends, and together. Releasing
        // either bar also commits the other bar's current value, which is still the field default
        // (1.0 vocal, 0.5 background) if that bar was never moved.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            LantaZoSettings.mVocalVolume = mVocalVolume;
            LantaZoSettings.mLantaZoVolume = mBackgroundVolume;
        }
    };

    /**
     * A progress of 0 gives a factor of 1, so the stored factor never drops below 1.
     */
    private SeekBar.OnSeekBarChangeListener ChorusSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                LantaZoSettings.mChorusFactor = seekBar.getProgress() + 1;
                LantaZoEditorFragment.this.tvChorusFactor.setText(String.format(Locale.US,
                        "%d", LantaZoSettings.mChorusFactor));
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
     * Apply runs the Chorus filter (id 6) and Preview previews it.
     */
    private View.OnClickListener chorusClickListner = v -> {
        stopEditorPlayerIfPlaying();

        switch (v.getId()) {
            case R.id.ChorusApply:
                startLantaZoFilterProcessing(6);
                break;
            case R.id.ChorusPreview:
                generateLantaZoPreview(6);
                break;
            default:
                break;
        }
    };

    /**
     * Runs one filter on the session audio as a LantaZoFilterProcessor job while a blocking
     * spinner is shown. When the job reports completion it reloads the waveform from the file that
     * now holds the result.
     */
    private void startLantaZoFilterProcessing(int EFFECT) {
        if (getContext() == null) return;
        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        final Constraints mConstraints = new Constraints.Builder().build();
        final Data.Builder mData = new Data.Builder();

        // The filter id uses the same numbering as mLantaZoFilterMap. key_generate_preview set to
        // false asks for a real apply rather than a preview.
        mData.putInt("key_filter_id", EFFECT);
        mData.putBoolean("key_generate_preview", false);

        stopEditorPlayerIfPlaying();
        final OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(LantaZoFilterProcessor.class)
                .setInputData(mData.build())
                .setConstraints(mConstraints)
                .build();
        mWorkManager.enqueue(otwr);

        // The dialog is built after the job is enqueued; the job does not wait for it.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(mLantaZoFilterMap.get(EFFECT));
        dialog.setMessage("Processing ...");
        dialog.setIndeterminate(true);
        dialog.isIndeterminate();
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // STOP signals SPOperation to stop and cancels the job. The dialog itself is closed by the
        // button press.
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "STOP", (dialogInterface, which) -> {
            SPOperation.stopFilterProcessing();
            mWorkManager.cancelWorkById(otwr.getId());
        });

        dialog.setOnCancelListener(dialogInterface -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // Tapping outside does not close the dialog; only STOP or back can close it.
        dialog.setCanceledOnTouchOutside(false);

        // Completion is signalled by -1 under key_worker_status, the same convention the encoders
        // use; other values leave the dialog open.
        mWorkManager.getWorkInfoByIdLiveData(otwr.getId()).observe(getViewLifecycleOwner(), status -> {
            if (status != null) {
                int workerStatus = status.getOutputData().getInt("key_worker_status", 0);
                if (workerStatus == -1) {
                    dialog.dismiss();
                    // The processed result is read from the mixed output with separate tracks, and
                    // from the editor output otherwise.
                    if (LantaZoSettings.mLantaZoWithHeadset) {
                        setEditorInputWaveform(LantaZoSettings.mLantaZoMixedOutputFile);
                    } else {
                        setEditorInputWaveform(LantaZoSettings.mLantaZoEditorOutput);
                    }
                    voLantaZoEditorRangeSeekBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge));
                    Toast.makeText(getActivity(), mLantaZoFilterMap.get(EFFECT) + " applied!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Runs one filter in preview mode and plays the result inside a dialog. The dialog opens
     * before the job is enqueued, and playback starts only when the job reports completion.
     */
    private void generateLantaZoPreview(int EFFECT) {

        if (getContext() == null) return;
        WorkManager mWorkManager = WorkManager.getInstance(getContext());
        final Constraints mConstraints = new Constraints.Builder().build();
        final Data.Builder mData = new Data.Builder();

        mData.putInt("key_filter_id", EFFECT);
        mData.putBoolean("key_generate_preview", true);

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams")
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_filter_preview, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(mView);

        // STOP PREVIEW stops the preview player and deletes the preview file. If playback has not
        // started yet, the file is kept.
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("STOP PREVIEW", (dialog, id) -> {
                    stopPlaying(LantaZoSettings.mLantaZoRecordingOutputPreview);
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(mLantaZoFilterMap.get(EFFECT));
        alertDialog.show();

        final OneTimeWorkRequest otwr = new OneTimeWorkRequest.Builder(LantaZoFilterProcessor.class)
                .setInputData(mData.build())
                .setConstraints(mConstraints)
                .build();
        mWorkManager.enqueue(otwr);
        // On -1 the preview file from LantaZoSettings is played. The completion and cancel
        // handlers are attached only if a player was created.
        mWorkManager.getWorkInfoByIdLiveData(otwr.getId()).observe(getViewLifecycleOwner(), status -> {
            if (status != null) {
                int workerStatus = status.getOutputData().getInt("key_worker_status", 0);
                if (workerStatus == -1) {
                    startPlaying(LantaZoSettings.mLantaZoRecordingOutputPreview);
                    if (mPreviewPlayer != null) {
                        // When the preview finishes playing, the player is released, the file
                        // deleted and the dialog closed.
                        mPreviewPlayer.setOnCompletionListener(mp -> {
                            stopPlaying(LantaZoSettings.mLantaZoRecordingOutputPreview);
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.setOnCancelListener(dialogInterface -> {
                            stopPlaying(LantaZoSettings.mLantaZoRecordingOutputPreview);
                            if (alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        });
                    }
                }
            }
        });
    }
}
