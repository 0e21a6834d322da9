/*
 * Lists downloadable theme tracks, lets the user preview, download or pick one, and sends a picked
 * track on to the audio editor. A fragment-scoped VoiceOverViewModel supplies the track list into
 * mListItems, which feeds ThemeMusicAdapter, and the adapter's click callbacks route to
 * playSymphony, downloadSymphony or decodeAudio. Downloading and decoding each run as a
 * WorkManager job whose LiveData status is observed with the view lifecycle owner. A finished
 * download is written back through updateSymphony. A successful decode stores the cache WAV in
 * EditorSettings and the activity-scoped MovieSoundViewModel, then asks the host to show the
 * editor. One MediaPlayer field holds the preview, and every path out of playback goes through
 * stopSymphony.
 */
package com.RK.voiceover.movieSound.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.AdvManager;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.VoiceOverViewModel;
import com.RK.voiceover.dialog.CustomProgressDialog;
import com.RK.voiceover.moment.DownloadMoment;
import com.RK.voiceover.movieSound.adapter.ThemeMusicAdapter;
import com.RK.voiceover.movieSound.interfaces.MovieSoundInterface;
import com.RK.voiceover.movieSound.viewmodels.MovieSoundViewModel;
import com.RK.voiceover.symphony.Symphony;
import com.RK.voiceover.worker.WAVDecoder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class DownloadThemeMusic extends Fragment {
    public static String TAG = "MovieSoundAudioView";

    /**
     * Spacing between banner slots: the ad insertion and the chained ad loading both step by this
     * value, so the two stay in step only while both use it.
     */
    public static final int ITEMS_PER_AD = 4;

    private VoiceOverViewModel mVoiceOverViewModel;
    private MediaPlayer mThemeMusicPlayer;

    /**
     * Holds Symphony entries and, when banners are inserted, AdView objects in the same list, so
     * every loop over it checks the type before casting.
     */
    private List<Object> mListItems = new ArrayList<>();
    private MovieSoundInterface mListener;

    private ThemeMusicAdapter themeMusicAdapter;
    private MovieSoundViewModel mMovieSoundViewModel;
    private CustomProgressDialog customProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = inflater.inflate(R.layout.download_theme_music, container, false);

        // Scoped to the activity, so this fragment shares the same instance with the other
        // movie-sound screens; the decoded file is handed over through it.
        mMovieSoundViewModel = new ViewModelProvider(getActivity()).get(MovieSoundViewModel.class);
        SharedPreferences mSharedPreferences = (mMovieSoundViewModel.getSharedPreferences());
        // The "ScreenOn" preference defaults to false, so the screen may sleep unless the user
        // turned the setting on.
        root.setKeepScreenOn(mSharedPreferences.getBoolean("ScreenOn", false));

        RecyclerView recyclerView;

        recyclerView = root.findViewById(R.id.rvThemeMusic);
        themeMusicAdapter = new ThemeMusicAdapter();

        // Scoped to this fragment alone, so the theme list and its database updates live and die
        // with this screen.
        mVoiceOverViewModel = new ViewModelProvider(DownloadThemeMusic.this).get(VoiceOverViewModel.class);
        // Each emission replaces the whole list, so a database change, such as a track marked
        // downloaded, redraws every row rather than appending duplicates.
        mVoiceOverViewModel.getSymphonyThemeList().observe(getViewLifecycleOwner(), symphonyList -> {
            clearList(mListItems);
            mListItems.addAll(symphonyList);

            VoiceOverUtils.premiumUser(getContext());
            // Banner ads are disabled
            if(false){
                addBannerAds();
                loadBannerAds();
            }
            themeMusicAdapter.setSymphonyList(mListItems);

        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(themeMusicAdapter);

        themeMusicAdapter.setThemeMusicAdapterClickListener(new ThemeMusicAdapter.ThemeMusicAdapterClickListener() {
            @Override
            public void onSymphonyClick(Symphony symphony) {
                // Built the same way as in downloadSymphony and playSymphony, so all three point
                // at one file: a Uri ending in "music/theme.mp3" maps to "theme.mp3" inside the
                // theme directory.
                File symphonyFile = new File(VoiceOverUtils.getInstance().getSymphonyThemeDirectory(getContext()) + File.separator + FilenameUtils.getName(symphony.getUri()));

                // Tracks not yet downloaded are ignored here; decoding starts first and the
                // preview is stopped so it doesn't keep playing over the editor.
                if(symphony.isDownloaded()) {
                    decodeAudio(symphonyFile.getAbsoluteFile());
                    stopSymphony();
                }
            }
            @Override
            public void onPlaySymphonyClick(Symphony symphony) { playSymphony(symphony); }
            @Override
            public void onDownloadSymphonyClick(Symphony symphony) {
                downloadSymphony(symphony);
            }
            @Override
            public void onUnlockSymphonyClick(Symphony symphony) {   }
        });

        // Returns to the movie audio view through the host activity, so it needs the listener set
        // in onAttach.
        root.findViewById(R.id.back).setOnClickListener(v -> mListener.MovieSoundLoadFragmentByTag("movie_sound_audio_view"));

        return root;
    }

    /**
     * The parameter and the field are the same list at the only call site; AdViews are destroyed
     * before the field is cleared so their resources are not left behind.
     */
    private void clearList(List<Object> mListItems) {
        for (Object item : mListItems) {
            if (item instanceof AdView) {
                ((AdView) item).destroy();
            }
        }
        this.mListItems.clear();
    }

    private void addBannerAds() {
        Context context = getContext();
        if(context == null) return;

        // The bound is re-read after each insert, so the list grows as ads go in: with 6 tracks,
        // ads go in at 0 (size 7), 4 (size 8) and 8 (size 9), then 12 exceeds 9 and the loop
        // stops, leaving three tracks after each ad.
        for (int i = 0; i <= mListItems.size(); i += ITEMS_PER_AD) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.LARGE_BANNER);
            adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            mListItems.add(i, adView);
        }
    }

    private void loadBannerAds() {
        loadBannerAd(0);
    }

    private void loadBannerAd(final int index) {

        // Ends the chain once the next slot lies past the list; an empty list ends it at once.
        if (index >= mListItems.size()) {
            return;
        }

        Object item = mListItems.get(index);
        if (!(item instanceof AdView)) {
            // Expects an AdView at every ITEMS_PER_AD position, as addBannerAds places them.
            throw new ClassCastException("Expected item at index " + index + " to be a banner ad");
        }

        final AdView adView = (AdView) item;

        // Loads ads one after another: success and failure both move to the next slot, so one
        // failed ad never stops the rest.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loadBannerAd(index + ITEMS_PER_AD);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                loadBannerAd(index + ITEMS_PER_AD);
            }
        });

        // Registers the test device ids from AdvManager globally with the Mobile Ads SDK before
        // each request.
        List<String> deviceIds = Arrays.asList(AdvManager.TESTDEVICE);
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(deviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onPause() {
        // Pauses any banners and releases the preview player, so no audio continues while the
        // screen is not in front.
        for (Object item : mListItems) {
            if (item instanceof AdView) {
                AdView adView = (AdView) item;
                adView.pause();
            }
        }
        stopSymphony();
        super.onPause();
    }


    @Override
    public void onResume() {
        // Resumes the banners paused in onPause.
        for (Object item : mListItems) {
            if (item instanceof AdView) {
                AdView adView = (AdView) item;
                adView.resume();
            }
        }
        super.onResume();
    }


    @Override
    public void onDestroy() {
        // Frees every banner still in the list when the fragment goes away.
        for (Object item : mListItems) {
            if (item instanceof AdView) {
                AdView adView = (AdView) item;
                adView.destroy();
            }
        }
        super.onDestroy();
    }



    private void downloadSymphony(Symphony symphony){

        if(getContext() == null) return;
        WorkManager workManager = WorkManager.getInstance(getContext());

        // The download job waits until a network connection exists; WorkManager holds it queued
        // until then.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder mWorkData = new Data.Builder();

        // The worker receives the track id, its source Uri and the local path it should write to
        // under the keys "ID", "Uri" and "Output".
        mWorkData.putInt("ID", symphony.get_ID());
        mWorkData.putString("Uri", symphony.getUri());
        String filename = FilenameUtils.getName(symphony.getUri());
        File symphonyFile = new File(VoiceOverUtils.getInstance().getSymphonyThemeDirectory(getContext()) + File.separator + filename);
        mWorkData.putString("Output", symphonyFile.getAbsolutePath());

        OneTimeWorkRequest downloadSymphony = new OneTimeWorkRequest.Builder(DownloadMoment.class)
                .setInputData(mWorkData.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(downloadSymphony);

        // Observed with the view lifecycle owner, so the callback stops when this view is
        // destroyed.
        workManager.getWorkInfoByIdLiveData(downloadSymphony.getId())
                .observe(getViewLifecycleOwner(), new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if (workInfo != null) {
                            // Both reads default to -1, so output without "ID" reaches
                            // updateSymphonyDb as -1 and is dropped there by its negative-id
                            // check.
                            int status = workInfo.getOutputData().getInt("Status", -1);
                            if (status == -1) {
                                int id = workInfo.getOutputData().getInt("ID", -1);
                                boolean mDownloaded = true;
                                boolean mUnLock = false;
                                updateSymphonyDb(mDownloaded, mUnLock, id);
                            }
                        }
                    }
                });
    }

    private void decodeAudio(File audioFile) {

        FragmentActivity activity = getActivity();

        if(activity == null || audioFile == null)
            return;

        // A spinner blocks the screen while the decode worker runs and is dismissed once the job
        // reaches a finished state.
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Creating workspace. Please wait...");
        progressDialog.show();

        WorkManager workManager = WorkManager.getInstance(activity);

        Constraints constraints = new Constraints.Builder()
                .build();

        Data.Builder workData = new Data.Builder();

        // The worker reads the chosen track from "key_input_path" and writes the decoded audio to
        // "key_output_path".
        workData.putString("key_input_path", audioFile.getAbsolutePath());

        // The decoded audio always goes to the same cache file, so each decode overwrites the one
        // before it.
        File root = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
        workData.putString("key_output_path", root.getAbsolutePath());

        OneTimeWorkRequest wavDecoder = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(workData.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(wavDecoder);

        workManager.getWorkInfoByIdLiveData(wavDecoder.getId())
                .observe(getViewLifecycleOwner(), workInfo -> {
                    if (workInfo != null) {
                        // Output defaults to 0 here, so only an explicit -1 from the worker opens
                        // the editor.
                        int status = workInfo.getOutputData().getInt("key_worker_status", 0);
                        // Dismisses on any finished state, success or failure, so the spinner
                        // never stays up after the job ends.
                        if (workInfo.getState().isFinished() && progressDialog.isShowing())
                           progressDialog.dismiss();
                        // -1 marks a successful decode
                        if (status == -1){
                            // The editor reads its input from EditorSettings; the output is reset
                            // so a previous editing session's result is not reused.
                            EditorSettings.getInstance().mEditorInput = root;
                            EditorSettings.getInstance().mEditorOutput = null;
                            mListener.MovieSoundLoadFragmentByTag("movie_sound_audio_editor");
                            // postValue hands the file to observers on the main thread later, so
                            // the editor gets it after the fragment switch has been requested.
                            mMovieSoundViewModel.mEditorAudioInput.postValue(root);
                        }
                    }
                });
    }

    private void updateSymphonyDb(boolean downloaded, boolean unLock, int id){
        // A negative id is skipped, which covers the -1 default used when the worker reports no
        // id.
        if(id < 0)
            return;

        mVoiceOverViewModel.updateSymphony(downloaded, unLock, id);
    }




    private void playSymphony(Symphony symphony) {

        // Acts as a play/stop toggle: a click while a track is playing only stops it and does not
        // start the clicked track.
        if ( mThemeMusicPlayer != null && mThemeMusicPlayer.isPlaying()) {
            stopSymphony();
            return;
        }

        String filename = FilenameUtils.getName(symphony.getUri());
        File symphonyFile = new File(VoiceOverUtils.getInstance().getSymphonyThemeDirectory(getContext()) + File.separator + filename);

        // A fresh player is created for each preview and stopSymphony releases it.
        mThemeMusicPlayer = new MediaPlayer();
        try {
            FileInputStream inputStream = new FileInputStream(symphonyFile);

            // Feeds the player a file descriptor from the stream rather than a path; prepare()
            // then blocks until the file is ready.
            mThemeMusicPlayer.setDataSource(inputStream.getFD());
            mThemeMusicPlayer.prepare();
            mThemeMusicPlayer.start();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
    }


    private void stopSymphony() {
        if (mThemeMusicPlayer != null) {
            if (mThemeMusicPlayer.isPlaying()) {
                mThemeMusicPlayer.stop();
            }
            // Releasing and nulling the field lets the toggle check in playSymphony treat the next
            // click as a new start.
            mThemeMusicPlayer.release();
            mThemeMusicPlayer = null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must implement MovieSoundInterface; any other host fails at attach
        // time with a RuntimeException.
        if (context instanceof MovieSoundInterface) {
            mListener = (MovieSoundInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so listener calls are only valid while the fragment is attached.
        mListener = null;
    }

}
