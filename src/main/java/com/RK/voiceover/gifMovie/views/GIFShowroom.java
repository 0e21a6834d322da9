/*
 * Plays the finished movie from GIFMovieUtils.mGIFMovie in a VideoView and shows a horizontal row
 * of sharing targets under it. onCreateView fills mCustomSharingApp through customSharing and
 * hands that same list to ShowroomSharingAppAdapter. Tapping an icon picks a share method by the
 * entry's package name, and each method wraps the file in a FileProvider content URI. Playback
 * starts in onResume, once the view exists. The create-new and home buttons reset the editor's
 * input and output and navigate through the host's FragmentInteractionListener, which onAttach
 * requires.
 */
package com.RK.voiceover.gifMovie.views;

import android.app.Activity;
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
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.adsManager.BannerAds;
import listener.FragmentInteractionListener;
import com.RK.voiceover.gifMovie.utils.GIFMovieUtils;
import com.huawei.hms.ads.banner.BannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GIFShowroom extends Fragment {

    public static String TAG = "GIFShowroom";
    /**
     * Set in onAttach and cleared in onDetach, so the button handlers in onCreateView depend on
     * the fragment being attached when tapped.
     */
    private FragmentInteractionListener mListener;
    /**
     * Filled by customSharing and shared by reference with the adapter, so the order of this list
     * is the order of the row.
     */
    private List<AppInfo> mCustomSharingApp = new ArrayList<>();
    private VideoView mVideoView;
    private BannerView adView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.gif_movie_showroom, container, false);
        // Starts a new session: it switches to the GIF-picking screen, sets the session state to 0
        // and clears the editor's input and output.
        view.findViewById(R.id.create_new).setOnClickListener(v -> {
            mListener.showFragment("gif_movie_get_gif");
            GIFMovieUtils.setGIFMovieSessionState(0);
            EditorSettings.resetInputOutput();

        });
        view.findViewById(R.id.home).setOnClickListener(v -> {
            EditorSettings.resetInputOutput();
            mListener.exit();
        });

        view.setKeepScreenOn(true);
        // Runs before the adapter is built below, so the list already holds its entries when the
        // RecyclerView first binds; nothing later notifies the adapter of a change.
        customSharing();

        mVideoView = (VideoView) view.findViewById(R.id.gif_movie_holder);
        FrameLayout mBannerAdContainer = (FrameLayout) view.findViewById(R.id.ad_view_container);
        RecyclerView mAppRecyclerView = (RecyclerView) view.findViewById(R.id.rvEffect);
        mAppRecyclerView.setHasFixedSize(true);
        ShowroomSharingAppAdapter mSharableApplicationAdapter = new ShowroomSharingAppAdapter(mCustomSharingApp);
        mAppRecyclerView.setAdapter(mSharableApplicationAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mAppRecyclerView.setLayoutManager(mLayoutManager);
        VoiceOverUtils.premiumUser(getContext());
        // Banner ads are switched off regardless of the premium state
        boolean adsEnabled = false;
        if (adsEnabled) {
            BannerAds.getInstance().initAdsManager(getContext());
            BannerAds.getInstance().loadGIFMovieBanner(getContext(), mBannerAdContainer);
        }
        return view;
    }

    /**
     * Called from onResume, so playback restarts each time the fragment comes back; it does
     * nothing until a movie file exists.
     */
    private void updateVideoView() {

        File file = GIFMovieUtils.mGIFMovie;
        if (file == null) {
            return;
        }
        Uri videoURI = Uri.parse(file.getAbsolutePath());

        if (mVideoView != null) {
            mVideoView.setVideoURI(videoURI);

            // The false argument leaves out the fast-forward and rewind buttons, and anchoring
            // places the controller over the video.
            MediaController mediaController = new MediaController(getActivity(), false);
            mVideoView.setMediaController(mediaController);
            mediaController.setAnchorView(mVideoView);
            mVideoView.start();
        }

    }

    /**
     * Rebuilds the share list from scratch, so clearing first keeps repeated calls from
     * duplicating entries. Each of the four package names is added only if checkIfAppInstalled
     * finds it, in the fixed order shown, and the More entry is always last, so the list holds one
     * to five items. With no activity it returns and leaves the list untouched.
     */
    private void customSharing() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        mCustomSharingApp.clear();

        AppInfo appInfo;

        AppInfo facebook = checkIfAppInstalled(getContext(), "com.facebook.katana");
        if (facebook != null) {
            mCustomSharingApp.add(facebook);
        }

        AppInfo whatsapp = checkIfAppInstalled(getContext(), "com.whatsapp");
        if (whatsapp != null) {
            mCustomSharingApp.add(whatsapp);
        }

        AppInfo instagram = checkIfAppInstalled(getContext(), "com.instagram.android");
        if (instagram != null) {
            mCustomSharingApp.add(instagram);
        }

        AppInfo youtube = checkIfAppInstalled(getContext(), "com.google.android.youtube");
        if (youtube != null) {
            mCustomSharingApp.add(youtube);
        }

        // share.more is not an installed package; it is the key the adapter's click switch matches
        // to open the generic chooser.
        appInfo = new AppInfo("share.more", "More", getResources().getDrawable(R.drawable.ic_more_horiz_36dp));
        mCustomSharingApp.add(appInfo);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time when the host cannot take navigation calls, instead of on a later
        // click.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns the package name, label and icon of an installed app. It returns null when the
     * context is null or the package manager throws NameNotFoundException. Flag 0 asks for no
     * extra metadata.
     */
    private AppInfo checkIfAppInstalled(Context context, String packageName) {
        if (context == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();

        AppInfo info;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            info = new AppInfo( applicationInfo.packageName, applicationInfo.loadLabel(packageManager).toString(),applicationInfo.loadIcon(packageManager));

        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        return info;
    }

    /**
     * Sends the movie straight to one app with ACTION_SEND and no chooser, because setPackage pins
     * the target. If the app has no launch intent, it opens the app's store page through a market
     * URI instead. It returns silently when there is no context or no movie.
     */
    private void shareOnPreferredApp(@Nullable Context context, String packageName) {
        if (context == null) {
            return;
        }
        File gifMovie = GIFMovieUtils.mGIFMovie;

        if (gifMovie == null) {
            return;
        }
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri providedURIFromApi24 = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", gifMovie);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setPackage(packageName);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, providedURIFromApi24);
            startActivity(shareIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        }

    }

    private void shareOnFacebook(@Nullable Context context) {
        if (context == null) {
            return;
        }
        File gifMovie = GIFMovieUtils.mGIFMovie;
        if (gifMovie == null) {
            return;
        }
        Uri providedURIFromApi24 = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", gifMovie);
        String PACKAGE_NAME = "com.facebook.katana";

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
        if (launchIntent != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage(PACKAGE_NAME);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, providedURIFromApi24);
            startActivity(Intent.createChooser(shareIntent, "share:"));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + PACKAGE_NAME));
            startActivity(intent);
        }
    }

    /**
     * Puts two choices in one chooser: a normal send pinned to the app, and a story-share action
     * added through EXTRA_INITIAL_INTENTS. Unlike the other app-specific methods, it does not look
     * up a launch intent, so it has no store fallback.
     */
    private void shareToInstagram(@Nullable Context context) {
        if(context==null){
            return;
        }
        File gifMovie = GIFMovieUtils.mGIFMovie;
        if (gifMovie == null) {
            return;
        }

        Uri apiLevel24Uri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", gifMovie);
        String PACKAGE_NAME = "com.instagram.android";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, apiLevel24Uri);
        shareIntent.setPackage(PACKAGE_NAME);

        // Offered next to the feed share in the chooser
        Intent storiesIntent = new Intent("com.instagram.share.ADD_TO_STORY");
        storiesIntent.setDataAndType(apiLevel24Uri, "video/mp4");
        storiesIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        storiesIntent.setPackage(PACKAGE_NAME);

        // Grants read access to the package directly as well as through intent flags, so the URI
        // is covered whichever of the two intents the user picks.
        context.grantUriPermission(PACKAGE_NAME, apiLevel24Uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, "Instagram share");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{storiesIntent});
        chooser.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(chooser);
    }

    /**
     * An unpinned ACTION_SEND inside a chooser, so any app that accepts video/mp4 can take the
     * movie. requireContext throws when the fragment is detached, whereas the other share methods
     * take a nullable context and return.
     */
    private void shareWithMoreOption() {
        File gifMovie = GIFMovieUtils.mGIFMovie;
        if (gifMovie == null) {
            return;
        }

        Uri apiLevel24Uri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", gifMovie);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, apiLevel24Uri);

        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }
    /**
     * Holds one row of the share list; packageName also serves as the key the adapter's click
     * switch dispatches on.
     */
    static class AppInfo {
        String packageName;
        String appName;
        Drawable appIcon;
        AppInfo(String packageName,String appName,Drawable appIcon){
            this.packageName=packageName;
            this.appName=appName;
            this.appIcon=appIcon;
        }
    }
    public class ShowroomSharingAppAdapter extends RecyclerView.Adapter<ShowroomSharingAppAdapter.SharingViewHolder> implements View.OnClickListener {

        private List<AppInfo> mAppList;
        private int selectedPos = -1;

        ShowroomSharingAppAdapter(List<AppInfo> appInfos) {
            mAppList = appInfos;
        }

        /**
         * A tap on the whole row only tracks selection: the holder stored as the row's tag gives
         * the new position, and both the old and new rows are redrawn. Sharing is started by the
         * icon's own listener, which is set in onBindViewHolder.
         */
        @Override
        public void onClick(View v) {
            SharingViewHolder viewHolder = (SharingViewHolder) v.getTag();
            notifyItemChanged(selectedPos);
            selectedPos = viewHolder.getAdapterPosition();
            notifyItemChanged(selectedPos);
        }

        @NonNull
        @Override
        public SharingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_showroom_share, parent, false);
            SharingViewHolder mViewHolder = new SharingViewHolder(itemView);
            itemView.setOnClickListener(this);
            itemView.setTag(mViewHolder);
            return mViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull SharingViewHolder holder, int position) {
            // Reads mCustomSharingApp instead of mAppList, but onCreateView passes that same list
            // object in, so binding stays in step with getItemCount.
            AppInfo mAppInfo = mCustomSharingApp.get(position);

            holder.mAppName.setText(mAppInfo.appName);
            holder.mAppIcon.setImageDrawable(mAppInfo.appIcon);
            // The listener is replaced on every bind, so a recycled holder acts for its current
            // row; a package not listed in the switch does nothing.
            holder.mAppIcon.setOnClickListener(v -> {
                switch (mAppInfo.packageName) {
                    case "share.more":
                        shareWithMoreOption();
                        break;
                    case "com.facebook.katana":
                        shareOnFacebook(getContext());
                        break;
                    case "com.instagram.android":
                        shareToInstagram(getContext());
                        break;
                    case "com.whatsapp":
                    case "com.google.android.youtube":
                        shareOnPreferredApp(getContext(), mAppInfo.packageName);
                        break;
                }
            });

        }

        @Override
        public int getItemCount() {
            return mAppList.size();
        }

        class SharingViewHolder extends RecyclerView.ViewHolder {
            ImageView mAppIcon;
            TextView mAppName;
            SharingViewHolder(View itemView) {
                super(itemView);
                mAppName = itemView.findViewById(R.id.app_name);
                mAppIcon = itemView.findViewById(R.id.app_icon);
            }
        }
    }

    /**
     * Starting playback here, not in onCreateView, makes the movie play again each time the
     * fragment becomes visible, such as after coming back from a share target.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        updateVideoView();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
