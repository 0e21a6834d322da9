/*
 * Lists downloadable audio moments with banner ads mixed in, plays them, downloads them and turns
 * a chosen one into a WAV workspace file. Moments arrive from VoiceOverViewModel's mix LiveData
 * into onMomentsLoaded. It rebuilds the shared adViews list, inserts an AdView at every fourth
 * slot for non-premium users and starts a chained ad load. Row actions come through
 * MomentAdapter.ActionListener: play toggles a MediaPlayer, download enqueues a DownloadMoment
 * work request, and selecting a downloaded moment enqueues WAVDecoder. The decoded file is posted
 * to the activity-scoped BraveVelViewModel before the host listener opens the next screen.
 */
package app.audiopicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.RequestConfiguration;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;

import recording.BraveVelViewModel;
import org.apache.commons.io.FilenameUtils;
import app.format.AppUtils;
import listeners.MovieSoundListener;
import app.moments.MomentAdapter;
import app.symphony.SymphonyEntity;
import app.voiceover.VoiceOverViewModel;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;
import com.RK.voiceover.moment.DownloadMoment;
import com.RK.voiceover.worker.WAVDecoder;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioViewFragment2 extends Fragment {

    /**
     * At most one player is held at a time; stopPlayback releases and nulls it, and both
     * togglePlayback and onPause rely on that.
     */
    private MediaPlayer mediaPlayer;
    private MovieSoundListener listener;
    /**
     * Raw list holding both moment items and AdView banners in display order. The adapter receives
     * this same list object, and loadAd expects an AdView at each index that is a multiple of
     * four.
     */
    private List adViews = new ArrayList();
    public static String logTag = "MovieSoundAudioView";
    private MomentAdapter adapter;
    private VoiceOverViewModel audioModel;
    private BraveVelViewModel settingsModel;

    /**
     * Inserts a banner at index 0 and then at every fourth index of the growing list, stopping
     * once the index passes the size. With five moments it inserts at 0 (size 6), then at 4 (size
     * 7), then 8 > 7 ends the loop. The result is ad, three moments, ad, two moments. An empty
     * list still gets one banner at index 0.
     */
    private void addAdPlaceholders() {
        Context context = getContext();
        if (context == null) return;

        for (int index = 0; index <= adViews.size(); index+= 4) {
            BaseAdView adView = new AdView(context);
            adView.setAdSize(AdSize.LARGE_BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adViews.add(index, adView);
        }
    }

    /**
     * Destroys every AdView in the given list, then clears the adViews field rather than the
     * argument. onMomentsLoaded passes adViews, so both are the same list there.
     */
    private void destroyAds(List _adViews) {
        for (Object adView : _adViews) {
            if (adView instanceof AdView) {
                AdView banner = (AdView) adView;
                banner.destroy();
            }
        }
        adViews.clear();
    }

    /**
     * Shows a spinner and runs WAVDecoder on audioFile. Returns early without getActivity() or without a
     * file.
     */
    private void decodeToWav(File audioFile) {
        FragmentActivity activity = getActivity();
        if (activity == null || audioFile == null) return;

        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Creating workspace. Please wait...");
        dialog.show();

        // No constraints are set, so the decode can run without a network, unlike downloadMoment.
        WorkManager scheduler = WorkManager.getInstance(activity);
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        builder.putString("key_in put_path", audioFile.getAbsolutePath());

        // The output always goes to the same cache file name, so each decode overwrites the
        // previous workspace file.
        File outputFile = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
        builder.putString("key_output_path", outputFile.getAbsolutePath());
        builder.putInt("key_audio_decoder_type", 0);

        WorkRequest request = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();
        scheduler.enqueue(request);
        // The observer is bound to the view lifecycle, so updates arriving after the view is
        // destroyed do not reach onDecodeFinished.
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), workInfo -> onDecodeFinished(dialog, outputFile, (WorkInfo) workInfo));
    }

    /**
     * Enqueues a download worker that runs only with a connected network. It writes into the
     * moments directory under the file name taken from the entity's URI, the same path that
     * togglePlayback and onItemSelected later read.
     */
    private void downloadMoment(SymphonyEntity entity) {
        if (getContext() == null) return;

        WorkManager scheduler = WorkManager.getInstance(getContext());

        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder builder = new Data.Builder();
        builder.putInt("ID", entity.getId());
        builder.putString("Uri", entity.getUri());

        File outputFile = new File(VoiceOverUtils.getInstance().getMomentsDir(getContext()) +
                File.separator + FilenameUtils.getName(entity.getUri()));
        builder.putString("Output", outputFile.getAbsolutePath());

        WorkRequest request = new OneTimeWorkRequest.Builder(DownloadMoment.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();
        scheduler.enqueue(request);
        scheduler.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object workInfo) {
                handleResult((WorkInfo) workInfo);
            }

            private void handleResult(WorkInfo workInfo) {
                if (workInfo == null) return;
                Data data = workInfo.getOutputData();

                // While the work has produced no output the data is empty, so Status and ID both
                // default to -1, and notifyMomentStatus returns because the index is negative.
                // updateMixSettings is reached only when Status is missing or -1 and ID is zero or
                // more.
                int status = data.getInt("Status", -1);
                if (status == -1) {
                    int momentId = data.getInt("ID", -1);
                    notifyMomentStatus(true,false, momentId);
                }
            }
        });
    }

    /**
     * The dialog is dismissed and navigation happens only when the worker reports
     * key_worker_status -1. Any other value leaves the spinner showing, including the default 0
     * for an update with empty output.
     */
    private void onDecodeFinished(ProgressDialog dialog, File outputFile, WorkInfo workInfo) {
        if (workInfo != null) {
            int stat = workInfo.getOutputData().getInt("key_worker_status", 0);
            if (stat == -1) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Hand the decoded file to the shared view model
                settingsModel.selectedTrack.postValue(outputFile);
                listener.openFragment("movie_sound_audio_view");
            }
        }
    }

    /**
     * Runs on every emission of the mix LiveData, so it first destroys the old banners and empties
     * the list before refilling it. Premium users get moments only, and no ad load starts for
     * them.
     */
    private void onMomentsLoaded(List moments) {
        destroyAds(adViews);
        adViews.addAll(moments);
        if (!VoiceOverUtils.isPremiumUser(getContext())) {
            addAdPlaceholders();
            loadAds();
        }
        // The adapter gets the same list object that later ad loads read by index.
        adapter.setItems(adViews);
    }

    private void onBackClicked(View view) {
        listener.openFragment("movie_sound_audio_view");
    }

    /**
     * Loads the banner at index, then moves on to index + 4 on either success or failure, so
     * banners load one after another. The chain stops at the first index past the end; for a list
     * of size 7 it loads 0 and 4, and 8 ends it.
     */
    private void loadAd(int index) {
        if (index >= adViews.size()) return;

        Object item = adViews.get(index);
        if (!(item instanceof AdView)) {
            // Throws if the slot at a multiple of four is not a banner; addAdPlaceholders produces
            // that layout.
            throw new ClassCastException("Expected item at index " + index + " to be a banner ad");
        }

        BaseAdView adView = (AdView) item;
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loadAd(index + 4);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Load the next ad.
                loadAd(index + 4);
            }
        });

        // The test device IDs are set globally on MobileAds before every request.
        List testDeviceIds = Arrays.asList(AppUtils.signature);
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void loadAds() {
        // Load the first ad in the items list.
        loadAd(0);
    }

    /**
     * Acts as a toggle: a tap while anything is playing only stops it, even if a different moment
     * was tapped. Otherwise the moment's local file is opened, prepared and started synchronously
     * on the calling thread.
     */
    private void togglePlayback(SymphonyEntity audio) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }

        // Prepare MediaPlayer to start.
        File file = new File(VoiceOverUtils.getInstance().getMomentsDir(getContext()) +
                File.separator + FilenameUtils.getName(audio.getUri()));
        // Releases any idle player left from earlier before creating a new one, so only one
        // MediaPlayer is held.
        stopPlayback();
        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream stream = new FileInputStream(file);
            mediaPlayer.setDataSource(stream.getFD());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Log.e(logTag, "prepare() failed");
        }
    }

    /**
     * Does nothing when no player exists, so it can be called repeatedly; afterwards mediaPlayer
     * is always null.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Negative indexes, such as the -1 default from empty work output, are ignored.
     */
    private void notifyMomentStatus(boolean status, boolean auto, int index) {
        if (index < 0) return;
        audioModel.updateMixSettings(status, auto, index);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement MovieSoundListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof MovieSoundListener) {
            listener = (MovieSoundListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_audio_view2, container, false);

        // Activity scope lets this model be shared with other fragments. Its ScreenOn preference,
        // false when unset, decides whether the screen stays on here.
        settingsModel = new ViewModelProvider(getActivity()).get(BraveVelViewModel.class);
        boolean isScreenOn = settingsModel.getPreferences().getBoolean("ScreenOn", false);
        view.setKeepScreenOn(isScreenOn);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        adapter = new MomentAdapter();
        // audioModel is scoped to this fragment. settingsModel comes from getActivity() and receives the
        // decoded file.
        audioModel = new ViewModelProvider(this).get(VoiceOverViewModel.class);
        // This observer drives every list rebuild in onMomentsLoaded.
        audioModel.getMixLive().observe(getViewLifecycleOwner(), moments -> onMomentsLoaded((List) moments));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setActionListener(new MomentAdapter.ActionListener() {
            @Override
            public void onItemSelected(SymphonyEntity entity) {
                File file = new File(VoiceOverUtils.getInstance().getMomentsDir(getContext()) +
                        File.separator + FilenameUtils.getName(entity.getUri()));
                // Selecting a moment that is not downloaded does nothing. A downloaded one is
                // decoded, and any preview playback is stopped.
                if (entity.isDownloaded()) {
                    decodeToWav(file.getAbsoluteFile());
                    stopPlayback();
                }
            }

            @Override
            public void onPlayClicked(SymphonyEntity entity) {
                togglePlayback(entity);
            }

            @Override
            public void onDownloadClicked(SymphonyEntity entity) {
                downloadMoment(entity);
            }
        });

        view.findViewById(R.id.back_button).setOnClickListener(view1 -> onBackClicked(view1));

        return view;
    }

    @Override
    public void onDestroy() {
        // Releases each banner still in the list when the fragment itself is destroyed, since
        // adViews is a fragment field rather than part of the view.
        for (Object item : adViews) {
            if (item instanceof AdView) {
                ((AdView) item).destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Banners are paused, and any preview is stopped and released, whenever the fragment
        // leaves the foreground; onResume resumes only the banners.
        for (Object item : adViews) {
            if (item instanceof AdView) {
                ((AdView) item).pause();
            }
        }
        stopPlayback();
        super.onPause();
    }

    @Override
    public void onResume() {
        for (Object item : adViews) {
            if (item instanceof AdView) {
                ((AdView) item).resume();
            }
        }
        super.onResume();
    }
}
