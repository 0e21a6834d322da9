/*
 * Lets the user choose a background track and mix it under the vocal segment held by vo_Editor.
 * The track can be an imported file, a recorded overdub ("selvodor") or a downloaded theme.
 * onCreateView wires the three RecyclerViews, the ViewFlipper pages and two bottom sheets (sync
 * offset and volume). Taps on list rows write the chosen file into selectedBGFile and the shared
 * static mSelectedPosition, and every Mix button runs mixAudio, which feeds that file, the gains
 * and the sync offset to SPOperation.AudioMixSegment. The result becomes the editor's new output.
 * LiveData from SymphonyViewModel reports recording status, recorder errors and finished imports,
 * and onResume rebuilds both file lists from app-specific external directories.
 */
package com.RK.voiceover.symphony.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.VoiceOverViewModel;
import com.RK.voiceover.WavAudioRecorder;
import com.RK.voiceover.cardslider.CardSliderLayoutManager;
import com.RK.voiceover.dialog.ErrorRecovery;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.moment.DownloadMoment;
import com.RK.voiceover.symphony.Symphony;
import com.RK.voiceover.symphony.ThemeAdapter;
import com.RK.voiceover.symphony.utils.SymphonyUtils;
import com.RK.voiceover.symphony.viewmodels.SymphonyViewModel;
import app.format.AlbumArtLookup;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.vo_Editor;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * The host activity must implement FragmentInteractionInterface, which onAttach enforces; it is
 * used to open the import screen.
 */
public class SymphonyFragment extends Fragment {
    public static final String TAG = "SymphonyFragment";

    /**
     * Child indexes of the ViewFlipper, with 0 being the section menu. Values 1 to 3 are also the
     * counter values read by updateSymphonyTabInfo to pick which tab label to animate.
     */
    private static final int VIEW_FLIPPER_ROOT = 0;
    private static final int VIEW_FLIPPER_IMPORT = 1;
    private static final int VIEW_FLIPPER_SELVODOR = 2;
    private static final int VIEW_FLIPPER_THEME_MUSIC = 3;


    /**
     * Scoped to this fragment through ViewModelProvider(this), unlike SymphonyViewModel, which is
     * scoped to the activity.
     */
    private VoiceOverViewModel mVoiceOverViewModel;

    /*
     * Variables declaration for symphony ViewFlipper.
     */
    private RecyclerView mRVSelvoDor;
    public static boolean mMixing = false;
    private boolean mPlayVocalTrack;
    private LinearLayoutManager mSelvodorLayout;
    private SymphonyViewModel mSymphonyViewModel;
    private TextView tvImport, tvSelvoDor, tvThemeMusic, tvSymphonyInfo;
    private TextView mtvSyncExplain,
            mtvSyncFactor;
    private ImageButton mStartSelvodor;
    private ConstraintLayout mSymphonyRootView;
    private ViewFlipper mSymphonyViewFlipper;
    private MediaPlayer mSymphonyPlayer, mVocalTrackPlayer;
    private FragmentInteractionInterface mListener;
    private ProgressDialog dialog;
    private AlertDialog mSelvoDorDialog;
    private ThemeAdapter symphonyThemeAdapter;
    private ImportedScoreAdapter mImportedScoreAdapter;
    private SelvoDorAdapter mSelvoDorAdapter;
    /**
     * Kept as a field so mixAudio can move the thumb back to 2000, the zero-offset position, after
     * each mix.
     */
    private SeekBar syncBar;
    private TextView  mBackgroundGainSelection;
    private BottomSheetDialog mBottomSheetDialog,
            mBottomSheetVolumeDialog;
    /**
     * Last theme card tapped; mixAudio reads selectedBGFile, not this field.
     */
    private Symphony mSelectedSymphony;

    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so the
     * hint runnable posted here runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Starts at 1 so the first hint tick highlights the import tab.
     */
    private final AtomicInteger mAtomicInt = new AtomicInteger(1);

    /**
     * mImportedScoreList and mSelvodorList are the same objects handed to the two adapters. The
     * prepare methods clear and refill them in place, so reassigning them would leave the adapters
     * showing stale lists.
     */
    private List<String> bgScoreList = new ArrayList<>();
    private List<String> mImportedScoreList = new ArrayList<>();
    private List<String> mSelvodorList = new ArrayList<>();
    /**
     * Static, so one selected row index is shared by both adapters and outlives a recreated
     * fragment; -1 means no row has been tapped yet.
     */
    private static int mSelectedPosition = -1, mPrev = -1;
    /**
     * selectedBGFile is the only background input mixAudio reads. Null means nothing is chosen,
     * and entering any section through the flipper listener resets it to null.
     */
    private File selectedBGFile = null,
            selectedImportedScoreFile = null;
    private File selectedSelvoDorFile = null;
    private TextView mVocalGainSelection;
    private static WavAudioRecorder mSelvoDorRecorder;
    private boolean mSymphonyOverDubbing;
    /**
     * Static record of the parameters used by the most recent mix. The defaults 50 and 100 hold
     * only until mixAudio overwrites the volumes with the gain multipliers and sets both sync
     * factors to 0.
     */
    public static class MixerProperty {
        private static File mVocalFile, mBackgroundFile;
        public static float mBackgroundVolume = 50, mVocalVolume = 100;
        private static int mSyncFactor, mMasterSyncFactor;
    }

    /**
     * Sync offset in milliseconds, taken as seek bar progress minus 2000 when the thumb is
     * released. Negative values start the background early and positive values start it late;
     * mixAudio clears it after use.
     */
    private int mSyncFactor = 0;
    /**
     * Gain multipliers set from the volume sheet as (progress + 1) * 0.1.
     */
    private float mBackgroundGain = 1f,
            mVocalGain = 0.5f;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mSymphonyViewModel is assigned in onCreateView, which runs before this callback, so it
        // is set here. The observers are bound to the view lifecycle and are removed when the view
        // is destroyed.
        mSymphonyViewModel.mAudioImportDone.observe(getViewLifecycleOwner(), file -> {
            handleAudioImport(file);
        });
        mSymphonyViewModel.mSelvodorDone.observe(getViewLifecycleOwner(), file -> {
            handleSelvodorDone(file);
        });
        mSymphonyViewModel.mAudioRecorderError.observe(getViewLifecycleOwner(), error -> {
            handleAudioRecorderError(error);
        });

        mSymphonyViewModel.mAudioRecorderStatus.observe(getViewLifecycleOwner(), status -> {
            updateAudioRecorderView(status);
        });
    }

    /**
     * Showing the notification needs the activity's fragment manager, so nothing is done while
     * detached. Each error resets the recording service and the selvodor button. Only the
     * too-short-recording case (-4) binds the service again afterwards.
     */
    private void handleAudioRecorderError(Integer error) {
        if(getActivity() == null)
            return;

        // Codes other than -1 to -4 fall through the switch and leave the view unchanged.
        switch (error) {
            case -1 :{
                Notification.newInstance("Audio recorder error.")
                        .show(getActivity().getSupportFragmentManager(), "Recorder Error");
                mVoiceOverViewModel.resetRecordingService();
                updateViewReset();
                break;
            }
            case -2 : {
                Notification.newInstance("It seem microphone is used by other app")
                        .show(getActivity().getSupportFragmentManager(), "Recorder busy");
                mVoiceOverViewModel.resetRecordingService();
                updateViewReset();
                break;
            }
            case -3 : {
                Notification.newInstance("Audio recorder init failed.")
                        .show(getActivity().getSupportFragmentManager(), "Recorder not initialized");
                mVoiceOverViewModel.resetRecordingService();
                updateViewReset();
                break;
            }
            case -4 : {
                Notification.newInstance("Please record minimum 2 secs audio.")
                        .show(getActivity().getSupportFragmentManager(), "Invalid File");
                mVoiceOverViewModel.resetRecordingService();
                updateViewReset();
                mVoiceOverViewModel.bindRecordingService();
                break;
            }
        }
    }

    /**
     * Besides restoring the button, this reloads the selvodor list from disk so a just-finished
     * recording appears.
     */
    private void updateViewReset() {
        mStartSelvodor.setBackgroundResource(R.drawable.button_circular_background);
        handleSelvodorDone(null);
    }

    /**
     * Statuses 1 and 4 switch the selvodor button to its recording background, 3 and 5 restore it
     * and reload the list, and any other status leaves the view as it is.
     */
    private void updateAudioRecorderView(Integer status) {
        switch (status) {
            case 1:
            case 4: {
                mStartSelvodor.setBackgroundResource(R.drawable.symphony_selvodor_background);
                break;
            }

            case 3:
            case 5: {
                updateViewReset();
                break;
            }
        }
    }

    /**
     * The file argument is not used. The adapter only redraws the current list, and the list
     * itself is rebuilt from disk by prepareImportedScore in onResume.
     */
    private void handleAudioImport(File input) {
        mImportedScoreAdapter.notifyDataSetChanged();
        mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_IMPORT);
    }

    private void handleSelvodorDone(File input) {
        prepareOverdubs();
        // Scrolls to the newest selvodor only when there are more than two entries.
        if(mSelvodorList.size() > 2)
            mSelvodorLayout.scrollToPosition(mSelvodorList.size() -1);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vo_fragment_symphony, container, false);

        RecyclerView mImportRV = (RecyclerView) rootView.findViewById(R.id.importedBackground);
        mRVSelvoDor = (RecyclerView) rootView.findViewById(R.id.rvOverDubs);
        // ViewModelProviders.of(activity) returns the activity-scoped instance, so the same
        // SymphonyViewModel is kept across recreations of this fragment's view.
        mSymphonyViewModel =
                ViewModelProviders.of(getActivity()).get(SymphonyViewModel.class);
        mSymphonyRootView = (ConstraintLayout) rootView.findViewById(R.id.symphonyRootView);
        RecyclerView mSymphonyRV = (RecyclerView) rootView.findViewById(R.id.rvBackground);
        symphonyThemeAdapter = new ThemeAdapter();
        // The theme list uses the cardslider layout manager with fixed size arguments, while the
        // other two lists use horizontal LinearLayoutManagers.
        mSymphonyRV.setLayoutManager(new CardSliderLayoutManager(200, 180 * 2, 64 / 2f));
        mSymphonyRV.setAdapter(symphonyThemeAdapter);

        mVoiceOverViewModel =
                new ViewModelProvider(this).get(VoiceOverViewModel.class);

        // Each emission replaces the theme cards wholesale through setSymphonyList.
        mVoiceOverViewModel.getSymphonyThemeList().observe(getViewLifecycleOwner(), list -> {
            symphonyThemeAdapter.setSymphonyList(list);
        });

        mImportedScoreAdapter = new ImportedScoreAdapter(mImportedScoreList);
        mSelvoDorAdapter = new SelvoDorAdapter(mSelvodorList);

        tvSymphonyInfo = (TextView) rootView.findViewById(R.id.symphonyInfo);
        mSymphonyViewFlipper = (ViewFlipper) rootView.findViewById(R.id.symphonyViewFlipper);
        tvImport = (TextView) rootView.findViewById(R.id.symphonyImport);
        tvSelvoDor = (TextView) rootView.findViewById(R.id.symphonyRecord);
        tvThemeMusic = (TextView) rootView.findViewById(R.id.tvThemeMusic);

        // One listener serves the three section tabs and the three back buttons and dispatches on
        // the view id.
        tvImport.setOnClickListener(flipperClickListner);
        tvSelvoDor.setOnClickListener(flipperClickListner);
        tvThemeMusic.setOnClickListener(flipperClickListner);
        rootView.findViewById(R.id.backImport).setOnClickListener(flipperClickListner);
        rootView.findViewById(R.id.backRecord).setOnClickListener(flipperClickListner);
        rootView.findViewById(R.id.backThemeMusic).setOnClickListener(flipperClickListner);

        rootView.findViewById(R.id.import_volume).setOnClickListener(symphonyControl);
        rootView.findViewById(R.id.theme_volume).setOnClickListener(symphonyControl);
        rootView.findViewById(R.id.selvodor_volume).setOnClickListener(symphonyControl);

        rootView.findViewById(R.id.importScore).setOnClickListener(symphonyControl);
        rootView.findViewById(R.id.importedScoreMix).setOnClickListener(symphonyControl);
        rootView.findViewById(R.id.importedScoreSync).setOnClickListener(symphonyControl);

        // Bound here and unbound in onDestroyView, so the recording service binding follows the
        // view's lifetime.
        mSymphonyViewModel.bindRecordingService();

        mStartSelvodor = (ImageButton) rootView.findViewById(R.id.startSelvoDor);
        // The button toggles on the session state from SymphonyUtils: 0 starts a recording and 1
        // stops it, and any other value is ignored. On start, the recording background arrives
        // later through the status observer. On stop, the button is reset at once.
        mStartSelvodor.setOnClickListener(v -> {
            if(SymphonyUtils.getSymphonySelvodorSessionState() == 0) {
                mSymphonyViewModel.startAudioRecording();
            }
            else if(SymphonyUtils.getSymphonySelvodorSessionState() == 1) {
                mStartSelvodor.setBackgroundResource(R.drawable.button_circular_background);
                mSymphonyViewModel.stopAudioRecording();
            }

        });

        rootView.findViewById(R.id.selvodorMix).setOnClickListener(symphonyControl);
        rootView.findViewById(R.id.selvodorSync).setOnClickListener(symphonyControl);
        rootView.findViewById(R.id.themeMusicMix).setOnClickListener(symphonyControl);
        rootView.findViewById(R.id.themeMusicSync).setOnClickListener(symphonyControl);

        LinearLayoutManager mLayout = new LinearLayoutManager(getContext());
        mLayout.setOrientation(RecyclerView.HORIZONTAL);
        // Selecting a theme only computes its local path, the theme directory plus the last Uri
        // segment. For example, a Uri ending in rain.wav selects themeDir/rain.wav. If that file
        // has not been downloaded, mixAudio's InvalidInput check shows the error dialog.
        symphonyThemeAdapter.setSymphonyThemeAdapterClickListener(new ThemeAdapter.SymphonyThemeAdapterClickListener() {
            @Override
            public void onSymphonyClick(Symphony selectedSymphony) {
                mSelectedSymphony = selectedSymphony;
                selectedBGFile = new File(VoiceOverUtils.getInstance().getSymphonyThemeDirectory(getContext())
                        + File.separator + FilenameUtils.getName(mSelectedSymphony.getUri()));
            }

            @Override
            public void onPlaySymphonyClick(Symphony selectedSymphony) {
                playSymphony(selectedSymphony);
            }

            @Override
            public void onDownloadSymphonyClick(Symphony selectedSymphony) {
                downloadSymphony(selectedSymphony);
            }

            @Override
            public void onUnlockSymphonyClick(Symphony selectedSymphony) {

            }
        });

        // The imports and selvodor lists each get their own horizontal LinearLayoutManager,
        // because a layout manager can be attached to only one RecyclerView.
        mLayout = new LinearLayoutManager(getContext());
        mLayout.setOrientation(RecyclerView.HORIZONTAL);
        mImportRV.setLayoutManager(mLayout);
        mImportRV.setHasFixedSize(true);
        mImportRV.setAdapter(mImportedScoreAdapter);

        mSelvodorLayout = new LinearLayoutManager(getContext());
        mSelvodorLayout.setOrientation(RecyclerView.HORIZONTAL);
        mRVSelvoDor.setLayoutManager(mSelvodorLayout);
        mRVSelvoDor.setHasFixedSize(true);
        mRVSelvoDor.setAdapter(mSelvoDorAdapter);

        // Sync sheet: the seek bar writes mSyncFactor when the thumb is released. OK and Cancel
        // both just dismiss the sheet, so the offset from the last release stays in mSyncFactor
        // either way.
        mBottomSheetDialog = new BottomSheetDialog(getActivity());

        View sheetView = inflater.inflate(R.layout.dialog_background_sync, null);
        Button sync_ok = (Button) sheetView.findViewById(R.id.sync_ok);
        Button sync_cancel =
                (Button) sheetView.findViewById(R.id.sync_cancel);
        syncBar = (SeekBar) sheetView.findViewById(R.id.syncBar);
        mtvSyncFactor = (TextView) sheetView.findViewById(R.id.tvSyncSelection);
        mtvSyncExplain = (TextView) sheetView.findViewById(R.id.tvSyncExplain);


        sync_cancel.setOnClickListener(syncClickListener);
        sync_ok.setOnClickListener(syncClickListener);
        syncBar.setOnSeekBarChangeListener(syncSeekBar);
        mBottomSheetDialog.setContentView(sheetView);

        // Volume sheet: both seek bars share mSymphonyVolumeChangeListener, which tells them apart
        // by view id.
        mBottomSheetVolumeDialog = new BottomSheetDialog(getActivity());
        View volumeSheet = inflater.inflate(R.layout.symphony_bottomsheet_volume, null);
        mBottomSheetVolumeDialog.setContentView(volumeSheet);
        SeekBar sb_vocal_volume = (SeekBar)volumeSheet.findViewById(R.id.sb_vocal_volume);
        SeekBar background_volume = (SeekBar) volumeSheet.findViewById(R.id.background_volume_sb);

        mBackgroundGainSelection =
                (TextView) volumeSheet.findViewById(R.id.background_volume);
        mVocalGainSelection =
                (TextView) volumeSheet.findViewById(R.id.vocal_volume);

        sb_vocal_volume.setOnSeekBarChangeListener(mSymphonyVolumeChangeListener);
        background_volume.setOnSeekBarChangeListener(mSymphonyVolumeChangeListener);

        // Keep-screen-on comes from the "ScreenOn" flag in the "PREFERENCE" shared preferences and
        // defaults to false.
        rootView.setKeepScreenOn(getActivity()
                .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).
                        getBoolean("ScreenOn",false));

        // A zero delay still queues the first tick behind the current message, after onCreateView
        // has returned. onPause removes the callback, and only this line posts it.
        handler.postDelayed(updateSymphonyTabInfo, 0);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any running recording is stopped before the service is unbound.
        mSymphonyViewModel.stopAudioRecording();
        mSymphonyViewModel.unBindRecordingService();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            // Attaching to a host that lacks the interface fails immediately, so mListener is
            // never null once the fragment is attached.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    private SeekBar.OnSeekBarChangeListener mSymphonyVolumeChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are applied. Progress 0 gives gain 0.1 and the label "1",
                    // and progress 9 gives gain 1.0 and the label "10".
                    if(fromUser) {
                        switch (seekBar.getId()) {
                            case R.id.background_volume_sb : {
                                mBackgroundGain = (float)(progress + 1) * 0.1f;
                                mBackgroundGainSelection.setText(String.format(Locale.US,"%d", progress+1));
                                break;
                            }
                            case R.id.sb_vocal_volume : {
                                mVocalGain = (float)(progress + 1) * 0.1f;
                                mVocalGainSelection.setText(String.format(Locale.US,"%d", progress+1));
                                break;
                            }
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

    private Runnable updateSymphonyTabInfo = new Runnable() {
        @Override
        public void run() {
            // Animates the layout change caused by the new hint text.
            TransitionManager.beginDelayedTransition(mSymphonyRootView);
            try {
                switch (mAtomicInt.get()) {
                    case VIEW_FLIPPER_IMPORT : {
                        tvImport.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
                        tvSymphonyInfo.setText("Set imported audio as background music");
                        break;
                    }
                    case VIEW_FLIPPER_SELVODOR : {
                        tvSelvoDor.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
                        tvSymphonyInfo.setText("Selvodor audio on selected segment");
                        break;
                    }
                    case VIEW_FLIPPER_THEME_MUSIC : {
                        tvThemeMusic.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.scale));
                        tvSymphonyInfo.setText("Set background them on selected segment");
                        break;
                    }
                }


                // The counter walks 1, 2, 3 and then 4. On the tick that reads 4 no case matches
                // and this test resets it to 1 and clears the text. The cycle is import, selvodor,
                // theme music, then a blank tick, with each step lasting 2 seconds.
                if (mAtomicInt.getAndIncrement() > VIEW_FLIPPER_THEME_MUSIC) {
                    // Reset it back to first image
                    mAtomicInt.set(VIEW_FLIPPER_IMPORT);
                    tvSymphonyInfo.setText("");
                }
                // It will call run() after 2000 milliseconds, i.e 2 seconds
                handler.postDelayed(this, 2000);
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointerException " + e.getMessage());
            }
        }
    };

    private View.OnClickListener syncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sync_ok: {

                    // OK applies nothing itself; mSyncFactor was already set in
                    // onStopTrackingTouch and is read by the next mixAudio.
                    Toast.makeText(getActivity(), "Sync factor selected. Press Mix button for syncing", Toast.LENGTH_SHORT).show();
                    mBottomSheetDialog.dismiss();
                    break;
                }
                case R.id.sync_cancel: {
                    mBottomSheetDialog.dismiss();
                    break;
                }

            }
        }
    };

    /**
     * Mixes the editor's current vocal with selectedBGFile over the range between the editor's
     * seekbar markers. It then makes the mixed file the editor's output and waveform. It returns
     * early with a notification when no background is chosen, and returns silently when the vocal
     * is null. When either file is missing on disk, it returns and shows the error dialog.
     */
    private void mixAudio() {

        // Stops any theme preview so it does not play over the mix.
        stopSymphony();

        File mVocalFile = null;
        if(selectedBGFile == null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Notification.newInstance("Please select background score").show(fm, "VoiceOver Session");
            return;
        }

        mVocalFile = vo_Editor.UpdateInput();
        if(InvalidInput(mVocalFile, selectedBGFile)) {
            return;
        }

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Please wait...");
        dialog.show();

        // A millisecond timestamp makes the name unique per mix, e.g. 1700000000000_music_temp.wav
        // in the cache directory.
        File mixedFile = new File(getActivity().getCacheDir()+"/"
                + System.currentTimeMillis() +"_music_temp.wav");

        SPOperation.AudioMixSegment(mVocalFile.getAbsolutePath(),
                selectedBGFile.getAbsolutePath(),
                mixedFile.getAbsolutePath(),
                getActivity().getCacheDir().getAbsolutePath(),
                mVocalGain,
                mBackgroundGain, 0, mSyncFactor,
                vo_Editor.RangeSeekbarMinMarker, vo_Editor.RangeSeekbarMaxMarker, false);

        // The offset applies to one mix only: the field returns to 0 and the thumb returns to
        // 2000, which the sync listener reads as 0 ms.
        mSyncFactor = 0;
        syncBar.setProgress(2000);

        if(dialog.isShowing())
            dialog.dismiss();

        EditorSettings.getInstance().mEditorOutput = mixedFile;

        vo_Editor.setEditorInputWaveform(EditorSettings.getInstance().mEditorOutput);

        // Records what was just mixed in the static MixerProperty holder.
        MixerProperty.mVocalFile = mVocalFile;
        MixerProperty.mBackgroundFile = selectedBGFile;
        MixerProperty.mVocalVolume = mVocalGain;
        MixerProperty.mBackgroundVolume = mBackgroundGain;
        MixerProperty.mMasterSyncFactor = 0;
        MixerProperty.mSyncFactor = 0;


        Toast.makeText(getActivity(), "Background Sound Applied!", Toast.LENGTH_LONG).show();
    }

    /**
     * Queues a one-time WorkManager download of the theme that waits for a connected network. The
     * output path is built the same way as in onSymphonyClick and playSymphony, so the downloaded
     * file lands where those look for it.
     */
    private void downloadSymphony(Symphony downloadSymphony) {
        if (getContext() == null)
            return;

        WorkManager mWorkManager =
                WorkManager.getInstance(getContext());
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder builder = new Data.Builder();
        builder.putInt("ID", downloadSymphony.get_ID());
        builder.putString("Uri", downloadSymphony.getUri());
        builder.putString("Output", new File(VoiceOverUtils.getInstance().getSymphonyThemeDirectory(getContext())
                + File.separator +
                FilenameUtils.getName(downloadSymphony.getUri())).getAbsolutePath());

        OneTimeWorkRequest mDownloadSymphony =
                new OneTimeWorkRequest.Builder(DownloadMoment.class)
                        .setInputData(builder.build())
                        .setConstraints(constraints)
                        .build();

        mWorkManager.enqueue(mDownloadSymphony);
        // Before the work produces output, the output data is empty, so "Status" reads the default
        // -1 and "ID" also reads -1. updateSymphonyDb then returns on the negative id. Only an
        // output that carries a real ID with Status -1 or absent marks the theme in the database.
        mWorkManager.getWorkInfoByIdLiveData(mDownloadSymphony.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null) {
                if (workInfo.getOutputData().getInt("Status", -1) == -1) {
                    int mSymphonyID = workInfo.getOutputData().getInt("ID", -1);
                    updateSymphonyDb(true, false, mSymphonyID);
                }
            }
        });

    }

    private void updateSymphonyDb(boolean mIsRemote, boolean mIsPurchase, int mSymphonyID) {
        // A negative id means no usable id was reported, so the database is left untouched.
        if (mSymphonyID < 0)
            return;

        mVoiceOverViewModel.updateSymphony(mIsRemote,
                mIsPurchase,
                mSymphonyID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lists are re-read from disk on every resume, which picks up files added or removed
        // while the fragment was paused.
        prepareImportedScore();
        prepareOverdubs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 is handled, by showing the import page. The trim activity started
        // by the adapters uses request code 1, which this method ignores.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_IMPORT);
        }
    }

    /**
     * Rows are file names in the VO_OverDubs external files directory. The list is the fragment's
     * mSelvodorList, and the selection lives in the outer static mSelectedPosition.
     */
    public class SelvoDorAdapter extends RecyclerView.Adapter<SelvoDorAdapter.MyViewHolder>
            implements View.OnClickListener {
        private List<String> selvoDorList;

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView play;
            ImageView importIcon;

            private MyViewHolder(View itemView) {
                super(itemView);
                play = (TextView) itemView.findViewById(R.id.imported_score_item);
                importIcon = (ImageView) itemView.findViewById(R.id.imported_score_icon);
                // Long-press menu with Trim and Delete for the selvodor at this row.
                itemView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> {
                    // Opens the app's vo_trimmer activity with ACTION_EDIT, the overdub's absolute
                    // path as the Uri and TRIMMER_TYPE 2. Any failure to build or start the intent
                    // is logged, and the menu item still reports as handled.
                    contextMenu.add("Trim").setOnMenuItemClickListener(menuItem -> {
                        try {
                            File trimFile =
                                    new File(getContext()
                                            .getExternalFilesDir("VO_OverDubs")
                                            , FilenameUtils.getName(selvoDorList.get(getAdapterPosition())));
                            Intent trimmer = new Intent(Intent.ACTION_EDIT, Uri.parse(trimFile.getAbsolutePath()));
                            trimmer.setClassName("com.RK.voiceover", "com.RK.voiceover.vo_trimmer");
                            trimmer.putExtra("TRIMMER_TYPE", 2);
                            startActivityForResult(trimmer, 1);
                        }catch (Exception e) {
                            Log.e(TAG, "Couldn't start audio trimmer " + e);
                        }
                        return true;
                    });
                    contextMenu.add("Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // deleteQuietly does not throw when the file is missing or cannot be
                            // deleted, so the row is removed from the list regardless.
                            FileUtils.deleteQuietly(new File(getContext().getExternalFilesDir("VO_OverDubs")
                                    , FilenameUtils.getName(selvoDorList.get(getAdapterPosition()))));
                            selvoDorList.remove(getAdapterPosition());
                            notifyItemRemoved(getAdapterPosition());
                            return true;
                        }
                    });
                });
            }
        }

        private SelvoDorAdapter(List<String> selvoDorList) {
            this.selvoDorList = selvoDorList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_imported_score, parent, false);
            MyViewHolder holder = new MyViewHolder(itemView);
            // The tag holds the holder so the adapter's onClick can recover the row position from
            // the clicked view.
            itemView.setOnClickListener(this);
            itemView.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            String overdubsFileName = FilenameUtils.getName(selvoDorList.get(holder.getAdapterPosition()));

            holder.play.setText(FilenameUtils.getBaseName(selvoDorList.get(holder.getAdapterPosition())));

            File dir = getContext().getExternalFilesDir("VO_OverDubs");
            String audioFromMediaStore = "" + dir + File.separator + selvoDorList.get(holder.getAdapterPosition());
            overdubsFileName = AlbumArtLookup.getAudioFileDisplayName(getContext(), audioFromMediaStore);

            // A row shows as selected, with a tick icon and the selected background, when its
            // position equals the shared mSelectedPosition.
            holder.itemView.setSelected(mSelectedPosition == holder.getAdapterPosition());
            if(holder.getAdapterPosition() == mSelectedPosition) {
                holder.importIcon.setBackgroundResource(R.drawable.button_selected_background);
                holder.importIcon.setImageResource(R.drawable.ic_done_white_30dp);
            }
            else {
                holder.importIcon.setBackgroundResource(R.drawable.button_background);
                holder.importIcon.setImageResource(R.drawable.ic_music_note_30dp);
            }
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyViewHolder viewTag = (MyViewHolder) view.getTag();
                    String selectedItem = selvoDorList.get(viewTag.getAdapterPosition());
                    mPrev = -1;
                    if(mSelectedPosition >= 0) {
                        mPrev = mSelectedPosition;
                        notifyItemChanged(mPrev);
                    }

                    mSelectedPosition = viewTag.getAdapterPosition();
                    vo_Editor.stopEditorPlayerIfPlaying();
                    notifyItemChanged(mSelectedPosition);

                }
            });


            // Makes the tapped selvodor the background for mixAudio. It then redraws the old and
            // new selected rows.
            holder.play.setOnClickListener(v -> {
                mPrev = -1;
                selectedBGFile =
                        new File(getContext()
                                .getExternalFilesDir("VO_OverDubs")
                                , FilenameUtils.getName(selvoDorList.get(holder.getAdapterPosition())));

                if (mSelectedPosition >= 0) {
                    mPrev = mSelectedPosition;
                    notifyItemChanged(mPrev);
                }

                mSelectedPosition = holder.getAdapterPosition();
                vo_Editor.stopEditorPlayerIfPlaying();
                notifyItemChanged(mSelectedPosition);
            });
        }

        @Override
        public int getItemCount() {
            // Backed directly by the fragment's list, so it reflects the latest prepareOverdubs.
            return selvoDorList.size();
        }

        /**
         * A tap on the row itself selects that selvodor as the background and redraws the old and
         * new selected rows.
         */
        @Override
        public void onClick(View view) {
            MyViewHolder viewTag = (MyViewHolder) view.getTag();

            selectedBGFile =
                    new File(getContext()
                            .getExternalFilesDir("VO_OverDubs")
                            , FilenameUtils.getName(selvoDorList.get(viewTag.getAdapterPosition())));
            // The old row is redrawn before the index changes, so it loses its highlight; then the
            // new row is redrawn with it.
            notifyItemChanged(mSelectedPosition);
            mSelectedPosition = viewTag.getAdapterPosition();
            notifyItemChanged(mSelectedPosition);
        }
    }

    /**
     * Same row layout and selection logic as SelvoDorAdapter, but for files in the VO_Imports
     * external files directory. It shares the same static selection index.
     */
    public class ImportedScoreAdapter extends RecyclerView.Adapter<ImportedScoreAdapter.MyViewHolder>
            implements View.OnClickListener{
        private List<String> importedScoreList;

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView play;
            ImageView importIcon;

            private MyViewHolder(View itemView) {
                super(itemView);
                play = (TextView) itemView.findViewById(R.id.imported_score_item);
                importIcon = (ImageView) itemView.findViewById(R.id.imported_score_icon);
                itemView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> {
                    // Same trim launch as for overdubs, pointed at the VO_Imports copy of the
                    // file.
                    contextMenu.add("Trim").setOnMenuItemClickListener(menuItem -> {
                        try {
                            File trimFile =
                                    new File(getContext()
                                            .getExternalFilesDir("VO_Imports")
                                            , FilenameUtils.getName(importedScoreList.get(getAdapterPosition())));
                            Intent trimmer = new Intent(Intent.ACTION_EDIT, Uri.parse(trimFile.getAbsolutePath()));
                            trimmer.setClassName("com.RK.voiceover", "com.RK.voiceover.vo_trimmer");
                            trimmer.putExtra("TRIMMER_TYPE", 2);
                            startActivityForResult(trimmer, 1);
                        }catch (Exception e) {
                            Log.e(TAG, "Couldn't start audio trimmer " + e);

                        }
                        return true;
                    });
                    contextMenu.add("Delete").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Removes the file, then the list entry, then notifies through the
                            // fragment's adapter field, which refers to this adapter.
                            FileUtils.deleteQuietly(new File(getContext().getExternalFilesDir("VO_Imports")
                                    , FilenameUtils.getName(importedScoreList.get(getAdapterPosition()))));
                            importedScoreList.remove(getAdapterPosition());
                            mImportedScoreAdapter.notifyItemRemoved(getAdapterPosition());
                            return true;
                        }
                    });
                });
            }
        }

        private ImportedScoreAdapter(List<String> importedScoreList) {
            this.importedScoreList = importedScoreList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_imported_score, parent, false);
            MyViewHolder holder = new MyViewHolder(itemView);
            itemView.setOnClickListener(this);
            itemView.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            String importedFileName = FilenameUtils.getName(importedScoreList.get(holder.getAdapterPosition()));

            holder.play.setText(FilenameUtils.getBaseName(importedScoreList.get(holder.getAdapterPosition())));

            // Highlight rule is the same as in SelvoDorAdapter: position equal to the shared
            // mSelectedPosition.
            holder.itemView.setSelected(mSelectedPosition == holder.getAdapterPosition());
            if(holder.getAdapterPosition() == mSelectedPosition) {
                holder.importIcon.setBackgroundResource(R.drawable.button_selected_background);
                holder.importIcon.setImageResource(R.drawable.ic_done_white_30dp);
            }
            else {
                holder.importIcon.setBackgroundResource(R.drawable.button_background);
                holder.importIcon.setImageResource(R.drawable.ic_music_note_30dp);
            }

            // Makes the tapped import the background for mixAudio. It then redraws the old and
            // new selected rows.
            holder.play.setOnClickListener(v -> {
                mPrev = -1;
                selectedBGFile =
                        new File(getContext()
                                .getExternalFilesDir("VO_Imports")
                                , FilenameUtils.getName(importedScoreList.get(holder.getAdapterPosition())));
                if(mSelectedPosition >= 0) {
                    mPrev = mSelectedPosition;
                    notifyItemChanged(mPrev);
                }

                mSelectedPosition = holder.getAdapterPosition();
                if(selectedBGFile == null) {
                    return;
                }
                vo_Editor.stopEditorPlayerIfPlaying();
                notifyItemChanged(mSelectedPosition);

            });
        }

        @Override
        public int getItemCount() {
            return importedScoreList.size();
        }

        /**
         * Row tap: sets selectedBGFile to the tapped import, redraws the previous and new rows,
         * then stops editor playback.
         */
        @Override
        public void onClick(View view) {
            mPrev = -1;
            if(mSelectedPosition >= 0) {
                mPrev = mSelectedPosition;
            }

            MyViewHolder viewTag = (MyViewHolder) view.getTag();
                selectedBGFile =
                        new File(getContext()
                                .getExternalFilesDir("VO_Imports")
                                , FilenameUtils.getName(importedScoreList.get(viewTag.getAdapterPosition())));
            notifyItemChanged(mSelectedPosition);
            mSelectedPosition = viewTag.getAdapterPosition();
            notifyItemChanged(mSelectedPosition);
            vo_Editor.stopEditorPlayerIfPlaying();
        }
    }

    /**
     * Maps the seek bar to a signed offset around 2000. For example, progress 1500 shows "-500 ms"
     * and "Background music start early by 500 ms", and progress 2300 shows "start late by 300
     * ms". The labels update while dragging, but mSyncFactor changes only when the thumb is
     * released.
     */
    private SeekBar.OnSeekBarChangeListener syncSeekBar = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                mtvSyncFactor.setText(String.format(Locale.US,"%s ms",
                        Integer.toString(seekBar.getProgress() - 2000)));
                if(seekBar.getProgress() - 2000 < 0) {
                    mtvSyncExplain.setText(String.format(Locale.US,"Background music start early by %s ms", Integer.toString(Math.abs(seekBar.getProgress() - 2000))));

                }
                else {
                    mtvSyncExplain.setText(String.format(Locale.US,"Background music start late by %s ms", Integer.toString(seekBar.getProgress() - 2000)));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // This is the only place mSyncFactor is set from the UI.
            mSyncFactor = seekBar.getProgress() - 2000;
        }
    };

    /**
     * Every page change first stops the theme preview and the editor player. Entering a section
     * clears selectedBGFile, so a file picked in another section is not mixed by mistake, while
     * the back buttons keep the current choice.
     */
    private View.OnClickListener flipperClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            stopSymphony();
            vo_Editor.stopEditorPlayerIfPlaying();

            switch (view.getId()) {
                case R.id.symphonyImport : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_IMPORT);
                    if(mImportedScoreAdapter != null) {
                        mImportedScoreAdapter.notifyDataSetChanged();
                    }
                    selectedBGFile = null;
                    break;
                }
                case R.id.symphonyRecord : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_SELVODOR);
                    if(mSelvoDorAdapter != null) {
                        mSelvoDorAdapter.notifyDataSetChanged();
                    }
                    selectedBGFile = null;
                    break;
                }
                case R.id.tvThemeMusic : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_THEME_MUSIC);
                    selectedBGFile = null;
                    break;
                }
                case R.id.backImport : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_ROOT);
                    break;
                }
                case R.id.backRecord : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_ROOT);
                    break;
                }
                case R.id.backThemeMusic : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_ROOT);
                    break;
                }
            }
        }
    };

    /**
     * Handles the per-section action buttons. Each Mix button runs the same mixAudio, so what gets
     * mixed depends only on selectedBGFile. Each Sync button stops the preview and opens the sync
     * sheet, and the three volume buttons open the volume sheet.
     */
    private View.OnClickListener symphonyControl = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            vo_Editor.stopEditorPlayerIfPlaying();

            switch (view.getId()) {
                case R.id.importScore : {

                    // Asks the host activity to show the import screen identified by this tag.
                    mListener.loadFragmentByTag("FRAGMENT_TAG_SYM_IMP");

                    break;
                }

                case R.id.importedScoreMix : {
                    mixAudio();

                    break;
                }

                case R.id.importedScoreSync : {
                    stopSymphony();
                    mBottomSheetDialog.show();
                    break;
                }
                case R.id.import_volume :
                case R.id.theme_volume :
                case R.id.selvodor_volume : {
                    mBottomSheetVolumeDialog.show();
                    break;
                }

                case R.id.themeMusicMix :
                case R.id.selvodorMix : {
                    mixAudio();
                    break;
                }
                case R.id.themeMusicSync :
                case R.id.selvodorSync : {
                    stopSymphony();
                    mBottomSheetDialog.show();
                    break;
                }
                case R.id.backImport : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_ROOT);
                    break;
                }
                case R.id.backRecord : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_ROOT);
                    break;
                }
                case R.id.backThemeMusic : {
                    mSymphonyViewFlipper.setDisplayedChild(VIEW_FLIPPER_ROOT);
                    break;
                }
            }
        }
    };

    /**
     * Returns true when mixing must not go ahead. Null files return true without a message,
     * because mixAudio has already reported a missing background. Files missing on disk open the
     * error recovery dialog.
     */
    private boolean InvalidInput(File mVoiceFile, File mBackgroundFile) {
        if (mVoiceFile == null ||
                mBackgroundFile == null) {
            return true;
        }

        if (!mVoiceFile.exists() ||
                !mBackgroundFile.exists()) {
            showInternalErrorDialog();
            return true;
        }

        return false;
    }

    /**
     * Does nothing when the fragment is detached, since the dialog needs the activity's fragment
     * manager.
     */
    private void showInternalErrorDialog() {
        FragmentActivity mActivity = getActivity();
        if (mActivity == null)
            return;

        FragmentManager fm = mActivity.getSupportFragmentManager();
        ErrorRecovery errorRecovery =
                ErrorRecovery.newInstance();
        errorRecovery.show(fm, "voEditor Error");
    }

    /**
     * Rebuilds mImportedScoreList from VO_Imports. The list is cleared before any check, so an
     * unavailable or unreadable directory leaves it empty. Names starting with "." are skipped,
     * and the order is whatever File.list returns, which is not sorted.
     */
    private void prepareImportedScore() {
        FragmentActivity mActivity = getActivity();
        if (mActivity == null)
            return;

        File mReadPath = mActivity.getExternalFilesDir("VO_Imports");
        mImportedScoreList.clear();

        if (mReadPath == null)
            return;

        if (!mReadPath.canRead()) {
            Log.e(TAG, "Not accessible :" + mReadPath.getAbsoluteFile());
            return;
        }

        if(!mReadPath.canRead()){
            Log.e(TAG, "Not accessible :" + mReadPath.getAbsoluteFile());
            return;
        }

        String[] mImportList = mReadPath.list();

        if(mImportList != null) {
            for(String overDubs : mImportList) {
                if(!overDubs.startsWith(".")) {
                    mImportedScoreList.add(overDubs);
                }
            }
        }

        if (mImportedScoreAdapter != null)
            mImportedScoreAdapter.notifyDataSetChanged();
    }

    /**
     * Same rebuild for mSelvodorList from VO_OverDubs, using getContext and returning with the
     * list untouched while detached.
     */
    private void prepareOverdubs() {
        if (getContext() == null)
            return;

        File mReadPath = getContext().getExternalFilesDir("VO_OverDubs");
        mSelvodorList.clear();

        if (mReadPath == null)
            return;

        if (!mReadPath.canRead()) {
            Log.e(TAG, "Not accessible :" + mReadPath.getAbsoluteFile());
            return;
        }

        String[] mSelvoDorFiles = mReadPath.list();

        if(mSelvoDorFiles != null) {
            for(String overDubs : mSelvoDorFiles) {
                if(!overDubs.startsWith(".")) {
                    mSelvodorList.add(overDubs);
                }
            }
        }

        if (mSelvoDorAdapter != null)
            mSelvoDorAdapter.notifyDataSetChanged();
    }

    public void onPause() {
        super.onPause();
        // Stops the theme preview and the hint cycle while the fragment is not in the foreground.
        stopSymphony();
        handler.removeCallbacks(updateSymphonyTabInfo);
    }

    /**
     * Writes a 44-byte WAV header for 16-bit stereo PCM at 44100 Hz, with both size fields left at
     * 0. RandomAccessFile writes big-endian, so the numeric fields are byte-reversed to get WAV's
     * little-endian order. The byte rate is 44100*2*16/8 = 176400, and the block align is 4.
     * Callers must later fill the RIFF size at offset 4 and the data size at offset 40.
     */
    private void wavHeaderWriter(RandomAccessFile rfile) {
        try {
            rfile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
            rfile.writeBytes("RIFF");
            rfile.writeInt(0); // Final file size not known yet, write 0
            rfile.writeBytes("WAVE");
            rfile.writeBytes("fmt ");
            rfile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
            rfile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
            rfile.writeShort(Short.reverseBytes((short) 2));// Number of channels, 1 for mono, 2 for stereo
            rfile.writeInt(Integer.reverseBytes(44100)); // Sample rate
            rfile.writeInt(Integer.reverseBytes(44100*16*2/8)); // Byte rate, sampleRate*NumberOfChannels*BitsPerSample/8
            rfile.writeShort(Short.reverseBytes((short) (2*16/8))); // Block align, NumberOfChannels*BitsPerSample/8
            rfile.writeShort(Short.reverseBytes((short) 16)); // Bits per sample
            rfile.writeBytes("data"); // Sub-chunk 2 ID
            rfile.writeInt(0); // Sub-chunk 2 size, waiting to be determined
        } catch (Exception e) {
            Log.e(TAG, "wavHeaderWriter" + e);
        }
    }

    /**
     * Works as a toggle: while a preview is playing, a tap stops it and returns. Otherwise a new
     * MediaPlayer plays the theme's local file from the theme directory. A missing file raises
     * FileNotFoundException, an IOException, which is logged, and no sound plays.
     */
    private void playSymphony(Symphony mSelectedSymphony) {
        if (mSymphonyPlayer != null &&
                mSymphonyPlayer.isPlaying()) {
            stopSymphony();
            return;
        }

        File mPlayableSymphony =
                new File(VoiceOverUtils.getInstance().getSymphonyThemeDirectory(getContext())
                        + File.separator + FilenameUtils.getName(mSelectedSymphony.getUri()));

        mSymphonyPlayer = new MediaPlayer();
        try {
            FileInputStream fis = new FileInputStream(mPlayableSymphony);
            mSymphonyPlayer.setDataSource(fis.getFD());
            mSymphonyPlayer.prepare();
            mSymphonyPlayer.start();

        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    /**
     * A player that is playing is stopped and released. In every case the field is cleared, so the
     * next playSymphony builds a fresh player.
     */
    private void stopSymphony() {
        if (mSymphonyPlayer != null) {
            if (mSymphonyPlayer.isPlaying()) {
                mSymphonyPlayer.stop();
                mSymphonyPlayer.release();
            }
            mSymphonyPlayer = null;
        }
    }

}
