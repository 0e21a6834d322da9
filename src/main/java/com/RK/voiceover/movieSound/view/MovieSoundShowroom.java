/*
 * Shows the finished movie in an ExoPlayer view and lists apps it can be shared to. The player is
 * built in onCreateView, fed by the activity-scoped view model and the static
 * MovieSoundUtils.mVidMicMovie file, paused in onPause, and released in onDestroyView.
 * customSharing fills a list of installed target apps plus a "More" entry, and a horizontal
 * RecyclerView shows it. Tapping an icon sends the same file through a FileProvider content URI.
 * The share intent is chosen by the entry's package name. If a target app cannot be launched, a
 * market details page opens instead.
 */
package com.RK.voiceover.movieSound.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.adsManager.BannerAds;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;
import com.RK.voiceover.movieSound.interfaces.MovieSoundInterface;
import com.RK.voiceover.movieSound.utils.MovieSoundUtils;
import com.RK.voiceover.movieSound.viewmodels.MovieSoundViewModel;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
    Plays the recorded movie and offers sharing it to installed platforms
    (Facebook, WhatsApp, Instagram, YouTube) or through the system chooser.
 */

public class MovieSoundShowroom extends Fragment {

    /**
     * Not final, so any class can reassign it.
     */
    public static String TAG = "MovieSoundShowroom";

    /**
     * Host activity set in onAttach and cleared in onDetach; the create-new and home buttons call
     * it.
     */
    private MovieSoundInterface mListener;
    private MovieSoundViewModel mMovieSoundViewModel;
    /**
     * The adapter holds this same list by reference, so entries added here show up in the rows. It
     * lives as long as the fragment, which can outlast its view, so it is cleared before each
     * refill.
     */
    private List<AppInfo> mCustomSharingApp = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Runs the superclass onCreate again while the view is being inflated.
        super.onCreate(savedInstanceState);
        View l = inflater.inflate(R.layout.movie_sound_showroom, container, false);
        FrameLayout frameLayout = l.findViewById(R.id.ad_view_container);

        l.findViewById(R.id.create_new).setOnClickListener(v -> {
            // Switches the host to the fragment with this tag, then resets the cover-movie session
            // state and the editor input and output before the next run.
            mListener.MovieSoundLoadFragmentByTag("cover_movie_get_image");
            // clearing state
            CoverMovieUtils.setCoverMovieSessionState(0);
            EditorSettings.resetInputOutput();
        });

        l.findViewById(R.id.home).setOnClickListener(v -> {
            // Clears the editor input and output before the host activity is finished.
            EditorSettings.resetInputOutput();
            mListener.finishActivity();
        });

        // The screen stays on only while this view is attached, so playback is not cut off by the
        // display timeout.
        l.setKeepScreenOn(true);

        // Without this clear, recreating the view would append a second copy of every entry.
        mCustomSharingApp.clear();
        customSharing();
        mVideoView = l.findViewById(R.id.gif_movie_holder);

        VoiceOverUtils.premiumUser(getContext());

        // Banner ads are disabled on this screen
        if (1 == 0) {
            BannerAds.getInstance().initAdsManager(getContext());
            BannerAds.getInstance().loadCoverMovieBanner(getContext(), frameLayout);
        }

        RecyclerView mPlatformRecyclerView = l.findViewById(R.id.rvEffect);
        mPlatformRecyclerView.setHasFixedSize(true);
        // The adapter takes the list after customSharing has filled it, so the rows show whatever
        // was installed when the view was created.
        ShowroomSharingAppAdapter recyclerViewAdapter = new ShowroomSharingAppAdapter(mCustomSharingApp);
        mPlatformRecyclerView.setAdapter(recyclerViewAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mPlatformRecyclerView.setLayoutManager(layoutManager);

        // Scoped to the activity, so this fragment sees the same view model instance as other
        // fragments of that activity.
        mMovieSoundViewModel = new ViewModelProvider(getActivity()).get(MovieSoundViewModel.class);
        // A new player is built for each view and released in onDestroyView. updateVideoView and
        // onResume rely on it existing after this point.
        mPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        mVideoView.setPlayer(mPlayer);
        // The observer is tied to the view lifecycle, so movie updates stop reaching
        // updateVideoView once the view is destroyed.
        mMovieSoundViewModel.mMovieInput.observe(getViewLifecycleOwner(), this::updateVideoView);

        return l;
    }

    SimpleExoPlayer mPlayer;

    /**
     * Loads the given file into the player and starts playback. A null file is ignored and the
     * current media stays. Each call prepares a fresh source, replacing what was loaded before.
     */
    private void updateVideoView(File mVidMicMovie) {

        if (mVidMicMovie == null) return;

        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "VoiceOver"));

        MediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(mVidMicMovie.getPath())));

        mPlayer.prepare(videoSource);
        mPlayer.setPlayWhenReady(true);
    }

    /**
     * One row of the sharing list. packageName is also the key the click handler switches on, and
     * "share.more" stands for the generic chooser entry.
     */
    static class AppInfo{
        String packageName;
        String appName;
        Drawable appIcon;

        AppInfo(String packageName, String appName, Drawable appIcon){
            this.packageName = packageName;
            this.appName = appName;
            this.appIcon = appIcon;
        }
    }

    /**
     * Adds each of the four hard-coded packages only if it is installed, in this fixed order, then
     * always appends "More". For example, with only the second and fourth installed, the list has
     * three entries: those two, then More.
     */
    private void customSharing(){
        if (getActivity() == null) return;

        AppInfo facebook = checkIfAppInstalled(getContext(), "com.facebook.katana");
        if (facebook != null) mCustomSharingApp.add(facebook);

        AppInfo whatsapp = checkIfAppInstalled(getContext(), "com.whatsapp");
        if (whatsapp != null) mCustomSharingApp.add(whatsapp);

        AppInfo instagram = checkIfAppInstalled(getContext(),"com.instagram.android");
        if (instagram != null) mCustomSharingApp.add(instagram);

        AppInfo youtube = checkIfAppInstalled(getContext(), "com.google.android.youtube");
        if (youtube != null) mCustomSharingApp.add(youtube);

        mCustomSharingApp.add(new AppInfo("share.more", "More",
                getResources().getDrawable(
                R.drawable.ic_more_horiz_36dp)));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MovieSoundInterface) {
            mListener = (MovieSoundInterface) context;
        } else {
            // Any host that does not implement MovieSoundInterface fails here, at attach time.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns a row built from the package's label and icon. It returns null when the context is
     * null or the package manager throws NameNotFoundException, which is how customSharing drops
     * uninstalled apps.
     */
    private AppInfo checkIfAppInstalled(Context context, String packageName){
        if (context == null) return null;
        PackageManager pm = context.getPackageManager();
        Drawable appIcon;
        String appName;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName,0);
            appName = ai.loadLabel(pm).toString();
            appIcon = ai.loadIcon(pm);
            return new AppInfo(ai.packageName, appName, appIcon);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }


    private PlayerView mVideoView;

    private void shareOnPreferredApp(Context context, String packageName) {
        if (context == null) return;
        File input = MovieSoundUtils.mVidMicMovie;
        if (input == null) return;
        // FileProvider throws IllegalArgumentException if this authority is not configured or the
        // file lies outside its configured paths.
        Uri outputUri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", input);
        PackageManager packageManager = context.getPackageManager();

        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setPackage(packageName);
            share.setType("video/mp4");
            share.putExtra(Intent.EXTRA_STREAM, outputUri);
            startActivity(share);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        }
    }

    private void shareOnFacebook(Context context) {
        if (context == null) return;
        File input = MovieSoundUtils.mVidMicMovie;
        if (input == null) return;
        Uri outputUri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", input);
        PackageManager pm = context.getPackageManager();

        String packageName = "com.facebook.katana";
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setPackage("com.facebook.katana");
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, outputUri);

            startActivity(Intent.createChooser(share, "share:"));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Launches a chooser over a plain send intent, with a story intent offered as an extra initial
     * target. Unlike the other share paths, this one does not check whether the package can be
     * launched. Its row only exists when checkIfAppInstalled found the package.
     */
    private void shareToInstagram(Context context) {
        if (context == null) return;
        File input = MovieSoundUtils.mVidMicMovie;
        if (input == null) return;
        Uri outputUri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", input);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, outputUri);
        share.setPackage("com.instagram.android");

        Intent instIntent = new Intent("com.instagram.share.ADD_TO_STORY");
        instIntent.setDataAndType(outputUri, "mp4");
        instIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        instIntent.setPackage("com.instagram.android");

        // Grants read access to the package directly, in addition to the intent flags, so it can
        // open the content URI from either intent.
        context.grantUriPermission("com.instagram.android", outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent pi = Intent.createChooser(share, "Instagram share");
        pi.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { instIntent });
        pi.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(pi);
    }

    /**
     * Uses requireContext, which throws IllegalStateException if the fragment is not attached,
     * where the other share methods return early on a null context.
     */
    private void shareWithMoreOption() {
        File input = MovieSoundUtils.mVidMicMovie;
        if (input == null) return;

        Uri outputUri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", input);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, outputUri);

        startActivity(Intent.createChooser(share, "Share via"));
    }

    public class ShowroomSharingAppAdapter extends RecyclerView.Adapter<ShowroomSharingAppAdapter.SharingViewHolder> implements View.OnClickListener {

        /**
         * Holds the adapter position of the last tapped row, starting at NO_POSITION until the
         * first tap.
         */
        private int selectedPos = RecyclerView.NO_POSITION;
        private List<AppInfo> mAppList;

        ShowroomSharingAppAdapter(List<AppInfo> appList) {
            this.mAppList = appList;
        }

        @Override
        public SharingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_showroom_share, parent, false);
            SharingViewHolder mSharingViewHolder = new SharingViewHolder(itemView);
            // Each row view gets a click listener plus its holder as the view tag, so onClick can
            // find the tapped position.
            itemView.setOnClickListener(this);
            itemView.setTag(mSharingViewHolder);
            return mSharingViewHolder;
        }

        @Override
        public void onBindViewHolder(SharingViewHolder holder, int position) {
            // Reads the fragment's list directly rather than mAppList. Both refer to the same list
            // object.
            final AppInfo mAppInfo = mCustomSharingApp.get(position);

            holder.mAppName.setText(mAppInfo.appName);
            holder.mAppIcon.setImageDrawable(mAppInfo.appIcon);

            // The icon has its own listener that picks the share path by package name. Any package
            // name not listed in the cases does nothing.
            holder.mAppIcon.setOnClickListener(view -> {
                switch (mAppInfo.packageName){
                    case "com.facebook.katana":
                        shareOnFacebook(getContext());
                        break;
                    case "com.whatsapp":
                    case "com.google.android.youtube":
                        shareOnPreferredApp(getContext(), mAppInfo.packageName);
                        break;
                    case "com.instagram.android":
                        shareToInstagram(getContext());
                        break;
                    case "share.more":
                        shareWithMoreOption();
                        break;
                }

            });
        }

        @Override
        public int getItemCount() {
            return mAppList.size();
        }

        @Override
        public void onClick(View view) {
            // Depends on the tag set in onCreateViewHolder. Both the old and the new position are
            // rebound so each reflects the selection change.
            SharingViewHolder holder = (SharingViewHolder) view.getTag();
            // Refresh the previously and the newly selected items
            notifyItemChanged(selectedPos);
            selectedPos = holder.getAdapterPosition();
            notifyItemChanged(selectedPos);
        }

        class SharingViewHolder extends RecyclerView.ViewHolder {
            TextView mAppName;
            ImageView mAppIcon;

            SharingViewHolder(View itemView) {
                super(itemView);
                mAppName = itemView.findViewById(R.id.app_name);
                mAppIcon = itemView.findViewById(R.id.app_icon);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the current static movie on every resume, so playback restarts from a freshly
        // prepared source.
        updateVideoView(MovieSoundUtils.mVidMicMovie);
        if (mPlayer != null) mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null) mPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPlayer != null) {
            // The player is detached from the view before release so the view does not keep a
            // released player. Nulling the field lets the onResume and onPause guards skip it.
            mVideoView.setPlayer(null);
            mPlayer.release();
            mPlayer = null;
        }
    }
}
