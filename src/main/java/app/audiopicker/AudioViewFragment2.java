package app.audiopicker;

import I5.g_2;
import I5.h_2;
import I5.j_2;
import I5.l_2;
import I5.s_2;

import Q1.K_2;
import Q1.L_2;
import Q1.M_2;
import Q1.u_2;
import Q1.w_2;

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

import app.editor.BraveVelViewModel;
import app.files.FileNames;
import app.format.AppUtils;
import app.interaction.MovieSoundListener;
import app.moments.MomentAdapter;
import app.symphony.SymphonyEntity;
import app.voiceover.EditorViewModel;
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

/**
 * Lists downloadable moments with banner ads interleaved. A downloaded moment can be decoded to
 * WAV and opened in the editor.
 */
public class AudioViewFragment2 extends Fragment {

    private MediaPlayer mediaPlayer;
    private MovieSoundListener listener;
    /**
     * Holds moments and AdView objects in one list, which is also the list the adapter shows.
     */
    private List adViews = new ArrayList();
    public static String logTag = "MovieSoundAudioView";
    private MomentAdapter adapter;
    private EditorViewModel audioModel;
    private BraveVelViewModel settingsModel;

    /**
     * Inserts an AdView at every fourth index while the list grows. With 8 moments, ads land at 0,
     * 4 and 8, giving 11 items. An empty list still gets one ad.
     */
    private void addAdPlaceholders() {
        Context context = W();
        if (context == null) return;

        // The bound is re-read after each insert, so every ad stays followed by up to three
        // moments.
        for (int index = 0; index <= adViews.size(); index+= 4) {
            j_2 adView = new AdView(context);
            adView.setAdSize(h_2.k);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adViews.add(index, adView);
        }
    }

    private void destroyAds(List _adViews) {
        for (Object adView : _adViews) {
            if (adView instanceof AdView) {
                AdView banner = (AdView) adView;
                banner.a();
            }
        }
        // Clears the field adViews whatever list was passed in, so the moments go too.
        adViews.clear();
    }

    /**
     * Shows a spinner and runs WAVDecoder on audioFile. Returns early without P() or without a
     * file.
     */
    private void decodeToWav(File audioFile) {
        FragmentActivity activity = P();
        if (activity == null || audioFile == null) return;

        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Creating workspace. Please wait...");
        dialog.show();

        L_2 scheduler = L_2.e(activity);
        Q1.d_2 constraints = new Q1.d_2.a_2().a();
        Data.Builder builder = new Data.Builder();
        builder.putString("key_in put_path", audioFile.getAbsolutePath());

        // The output name is fixed, so each decode overwrites the previous rec_vocal.wav in the
        // cache directory.
        File outputFile = new File(P().getCacheDir() + File.separator + "rec_vocal.wav");
        builder.putString("key_output_path", outputFile.getAbsolutePath());
        builder.putInt("key_audio_decoder_type", 0);

        M_2 request = new w_2.a_2(WAVDecoder.class)
                .k(builder.build())
                .i(constraints)
                .b();
        scheduler.c(request);
        scheduler.f(request.a()).i(H0(), workInfo -> onDecodeFinished(dialog, outputFile, (K_2) workInfo));
    }

    private void downloadMoment(SymphonyEntity entity) {
        if (W() == null) return;

        L_2 scheduler = L_2.e(W());

        Q1.d_2 constraints = new Q1.d_2.a_2()
                .b(u_2.CONNECTED)
                .a();

        Data.Builder builder = new Data.Builder();
        builder.putInt("ID", entity.getId());
        builder.putString("Uri", entity.getUri());

        File outputFile = new File(VoiceOverUtils.getInstance().getMomentsDir(W()) +
                File.separator + FileNames.getFileName(entity.getUri()));
        builder.putString("Output", outputFile.getAbsolutePath());

        M_2 request = new w_2.a_2(DownloadMoment.class)
                .k(builder.build())
                .i(constraints)
                .b();
        scheduler.c(request);
        scheduler.f(request.a()).i(H0(), new Observer() {
            @Override
            public void onChanged(Object workInfo) {
                handleResult((K_2) workInfo);
            }

            // A missing Status also reads as -1 and takes this branch. A missing ID stays -1 and
            // is dropped by notifyMomentStatus.
            private void handleResult(K_2 workInfo) {
                if (workInfo == null) return;
                Data data = workInfo.a();

                int status = data.getInt("Status", -1);
                if (status == -1) {
                    int momentId = data.getInt("ID", -1);
                    notifyMomentStatus(true,false, momentId);
                }
            }
        });
    }

    /**
     * Acts only when key_worker_status is -1. A missing key defaults to 0 and is ignored.
     */
    private void onDecodeFinished(ProgressDialog dialog, File outputFile, K_2 workInfo) {
        if (workInfo != null) {
            int stat = workInfo.a().getInt("key_worker_status", 0);
            if (stat == -1) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Hand the decoded file to the shared view model
                settingsModel.fileHelper.m(outputFile);
                listener.openScreen("movie_sound_audio_view");
            }
        }
    }

    /**
     * Rebuilds the list each time: old ads are destroyed, fresh moments are added, and then ads
     * are re-inserted.
     */
    private void onMomentsLoaded(List moments) {
        destroyAds(adViews);
        adViews.addAll(moments);
        if (!VoiceOverUtils.isPremiumUser(W())) {
            addAdPlaceholders();
            loadAds();
        }
        // The adapter receives adViews itself, so later changes to that list are visible to it.
        adapter.setItems(adViews);
    }

    private void onBackClicked(View view) {
        listener.openScreen("movie_sound_audio_view");
    }

    /**
     * Loads ads one after another. Whether the load succeeds or fails, the chain moves on to index
     * + 4, and it stops past the end of the list.
     */
    private void loadAd(int index) {
        if (index >= adViews.size()) return;

        Object item = adViews.get(index);
        // Relies on addAdPlaceholders having put an AdView at every fourth index. Any other item
        // throws.
        if (!(item instanceof AdView)) {
            throw new ClassCastException("Expected item at index " + index + " to be a banner ad");
        }

        j_2 adView = (AdView) item;
        adView.setAdListener(new I5.d_2() {
            @Override
            public void r() {
                super.r();
                loadAd(index + 4);
            }

            @Override
            public void l(l_2 error) {
                // Load the next ad.
                loadAd(index + 4);
            }
        });

        List testDeviceIds = Arrays.asList(AppUtils.signature);
        s_2 configuration = new s_2.a_2().b(testDeviceIds).a();
        MobileAds.b(configuration);
        g_2 adRequest = new g_2.a_2().g();
        adView.b(adRequest);
    }

    private void loadAds() {
        // Load the first ad in the items list.
        loadAd(0);
    }

    /**
     * Tapping while a preview plays stops it. Otherwise a new MediaPlayer is created for the
     * downloaded moment file.
     */
    private void togglePlayback(SymphonyEntity audio) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }

        // Prepare MediaPlayer to start.
        File file = new File(VoiceOverUtils.getInstance().getMomentsDir(W()) +
                File.separator + FileNames.getFileName(audio.getUri()));
        mediaPlayer = new MediaPlayer();
        try {
            FileInputStream stream = new FileInputStream(file);
            mediaPlayer.setDataSource(stream.getFD());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            // A file that cannot be opened or prepared is only logged, so nothing plays.
            Log.e(logTag, "prepare() failed");
        }
    }

    private void stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    private void notifyMomentStatus(boolean status, boolean auto, int index) {
        // Negative ids are ignored. This includes the -1 default when the worker output has no ID.
        if (index < 0) return;
        audioModel.updateMixSettings(status, auto, index);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MovieSoundListener) {
            listener = (MovieSoundListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.e1(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_audio_view2, container, false);

        settingsModel = new ViewModelProvider(P()).get(BraveVelViewModel.class);
        // The screen is kept on only if the ScreenOn preference is set. The default is off.
        boolean isScreenOn = settingsModel.getPreferences().getBoolean("ScreenOn", false);
        view.setKeepScreenOn(isScreenOn);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        adapter = new MomentAdapter();
        // audioModel is scoped to this fragment. settingsModel comes from P() and receives the
        // decoded file.
        audioModel = new ViewModelProvider(this).get(EditorViewModel.class);
        audioModel.getMixLive().i(H0(), moments -> onMomentsLoaded((List) moments));
        LinearLayoutManager layoutManager = new LinearLayoutManager(W());
        layoutManager.J2(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setActionListener(new MomentAdapter.ActionListener() {
            @Override
            public void onItemSelected(SymphonyEntity entity) {
                File file = new File(VoiceOverUtils.getInstance().getMomentsDir(W()) +
                        File.separator + FileNames.getFileName(entity.getUri()));
                // Only downloaded moments are decoded. Any preview still playing is then stopped.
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
    public void j1() {
        for (Object item : adViews) {
            if (item instanceof AdView) {
                ((AdView) item).a();
            }
        }
        super.j1();
    }

    @Override
    public void m1() {
        super.m1();
        listener = null;
    }

    @Override
    public void u1() {
        for (Object item : adViews) {
            if (item instanceof AdView) {
                ((AdView) item).c();
            }
        }
        stopPlayback();
        super.u1();
    }

    @Override
    public void z1() {
        for (Object item : adViews) {
            if (item instanceof AdView) {
                ((AdView) item).d();
            }
        }
        super.z1();
    }
}
