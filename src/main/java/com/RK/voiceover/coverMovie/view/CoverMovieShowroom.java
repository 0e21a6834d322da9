/*
 * Shows the finished cover movie and a horizontal row of share targets. When the view is built,
 * the fragment checks which of four known social apps are installed. Each one found goes into a
 * list, and a "More" entry is added at the end. The adapter shows that same list. Tapping an icon
 * sends the movie file, through a FileProvider URI, to the matching app's share flow, or opens the
 * store page if the app can't be launched. The video is loaded on every resume from
 * CoverMovieUtils.mCoverMovie.
 */
package com.RK.voiceover.coverMovie.view;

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
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import app.cover.callback.CoverMovieListener;
import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoverMovieShowroom extends Fragment {
    public static String TAG = "CoverMovieShowroom";

    /**
     * Holds share targets in the order Facebook, WhatsApp, Instagram, YouTube, each only if
     * installed, then "More". The adapter displays this same list object.
     */
    private List<AppInfo> mCustomSharingApp = new ArrayList<>();
    private CoverMovieListener mListener;
    private VideoView mVideoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.cover_movie_showroom, container, false);

        // Starts a new movie: opens image picking, sets the session state back to 0, and clears
        // the editor's input and output.
        view.findViewById(R.id.create_new).setOnClickListener(v -> {
            mListener.showFragment("cover_movie_get_image");
            CoverMovieUtils.setCoverMovieSessionState(0);
            EditorSettings.resetInputOutput();
        });
        view.findViewById(R.id.home).setOnClickListener(v -> {
            EditorSettings.resetInputOutput();
            mListener.exit();
        });

        //Keeping screen always on
        boolean setScreenOn = true;
        view.setKeepScreenOn(setScreenOn);
        // Filled before the adapter is created, so the first layout already shows every target.
        customSharing();

        mVideoView = view.findViewById(R.id.gif_movie_holder);
        RecyclerView mAppsListView = view.findViewById(R.id.rvEffect);
        mAppsListView.setHasFixedSize(true);

        ShowroomSharingAppAdapter appsAdapter = new ShowroomSharingAppAdapter(mCustomSharingApp);
        mAppsListView.setAdapter(appsAdapter);

        LinearLayoutManager mLayoutManagerEffect = new LinearLayoutManager(getActivity());
        mLayoutManagerEffect.setOrientation(LinearLayoutManager.HORIZONTAL);
        mAppsListView.setLayoutManager(mLayoutManagerEffect);

        return view;
    }

    private void updateVideoView() {
        if (CoverMovieUtils.mCoverMovie == null) return;

        // Builds the URI from the file's absolute path, not through FileProvider, since only this
        // app's own VideoView reads it.
        Uri uri = Uri.parse(CoverMovieUtils.mCoverMovie.getAbsolutePath());
        if (mVideoView != null) {
            mVideoView.setVideoURI(uri);
            // A new MediaController on each resume gives playback controls anchored to the video
            // view.
            MediaController mediaController = new MediaController(getActivity(), false);
            mVideoView.setMediaController(mediaController);
            mediaController.setAnchorView(mVideoView);
            mVideoView.start();
        }
    }

    /**
     * Returns without adding anything, not even "More", if the fragment has no activity.
     */
    private void customSharing() {
        if (getActivity() == null) return;
        AppInfo facebookApp = checkIfAppInstalled(getContext(), "com.facebook.katana");
        if (facebookApp != null) mCustomSharingApp.add(facebookApp);

        AppInfo whatsAppApp = checkIfAppInstalled(getContext(), "com.whatsapp");
        if (whatsAppApp != null) mCustomSharingApp.add(whatsAppApp);

        AppInfo instagramApp = checkIfAppInstalled(getContext(), "com.instagram.android");
        if (instagramApp != null) mCustomSharingApp.add(instagramApp);

        AppInfo youtubeApp = checkIfAppInstalled(getContext(), "com.google.android.youtube");
        if (youtubeApp != null) mCustomSharingApp.add(youtubeApp);

        // "share.more" is not a real package. It only marks the entry that opens the generic
        // chooser, and it is always added.
        mCustomSharingApp.add(new AppInfo("share.more",
                "More", getResources()
                .getDrawable(R.drawable.ic_more_horiz_36dp)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof CoverMovieListener)
            mListener = (CoverMovieListener) context;
        else {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns the app's package, label and icon, or null when the context is null or the package
     * is not installed.
     */
    private AppInfo checkIfAppInstalled(Context context, String packageName) {
        if (context == null) return null;
        final PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            return new AppInfo(ai.packageName, ai.loadLabel(pm).toString(), ai.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Used for WhatsApp and YouTube. If the app has a launch intent, the movie is sent straight to
     * it as video/mp4. Otherwise the store listing for that package opens.
     */
    private void shareOnPreferredApp(Context context, String appName) {
        if (context == null) return;
        if (CoverMovieUtils.mCoverMovie == null) return;

        // The authority string must match a FileProvider declared by the app, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", CoverMovieUtils.mCoverMovie);
        Intent intent;
        if (context.getPackageManager().getLaunchIntentForPackage(appName) != null) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI without broader file access.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage(appName);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + appName));
            startActivity(intent);
        }
    }

    private void shareOnFacebook(Context context) {
        if (context == null) return;
        if (CoverMovieUtils.mCoverMovie == null) return;
        Uri uri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", CoverMovieUtils.mCoverMovie);
        Intent intent;
        if (context.getPackageManager().getLaunchIntentForPackage("com.facebook.katana") != null) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage("com.facebook.katana");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "share:"));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=com.facebook.katana"));
            startActivity(intent);
        }
    }

    /**
     * Offers two Instagram targets in one chooser: the normal feed share and the add-to-story
     * action. It does not check whether Instagram is installed.
     */
    private void shareToInstagram(Context context) {
        if (context == null) return;
        if (CoverMovieUtils.mCoverMovie == null) return;
        Uri uri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", CoverMovieUtils.mCoverMovie);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.instagram.android");

        final Intent storiesIntent = new Intent("com.instagram.share.ADD_TO_STORY");
        storiesIntent.setDataAndType(uri, "video/mp4");
        storiesIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        storiesIntent.setPackage("com.instagram.android");

        // Grants read access to Instagram directly, since the feed intent sets no grant flag and
        // the chooser flag may not carry over to the intents inside it.
        context.grantUriPermission("com.instagram.android",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
        );

        Intent chooser = Intent.createChooser(shareIntent, "Instagram share");
        // The story intent is shown as an extra choice beside the targets resolved for the feed
        // intent.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{storiesIntent});
        chooser.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(chooser);
    }

    private void shareWithMoreOption() {
        if (CoverMovieUtils.mCoverMovie == null) return;
        // requireContext throws if the fragment is detached, unlike the other share methods, which
        // return on a null context.
        Uri uri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", CoverMovieUtils.mCoverMovie);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("video/mp4");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the video each time the screen comes to the front.
        updateVideoView();
    }

    /**
     * Holds the package name, label and icon for one share target.
     */
    static class AppInfo {
        Drawable appIcon;
        String packageName;
        String appName;

        AppInfo(String packageName, String appName, Drawable appIcon) {
            this.packageName = packageName;
            this.appName = appName;
            this.appIcon = appIcon;
        }
    }

    /**
     * Binds share targets to rows with an icon and a name. Icon taps start sharing, and row taps
     * only move the selected position.
     */
    public class ShowroomSharingAppAdapter extends RecyclerView.Adapter<ShowroomSharingAppAdapter.SharingViewHolder>
            implements View.OnClickListener {

        private List<AppInfo> mAppList;
        /**
         * Starts as NO_POSITION, meaning no row is selected.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        ShowroomSharingAppAdapter(List<AppInfo> appList) {
            mAppList = appList;
        }

        @NonNull
        @Override
        public SharingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_showroom_share, parent, false);
            SharingViewHolder viewHolder = new SharingViewHolder(view);
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.itemView.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SharingViewHolder holder, int position) {
            // Reads the outer mCustomSharingApp, which is the same list passed in as mAppList.
            AppInfo appInfo = mCustomSharingApp.get(position);
            holder.mAppName.setText(appInfo.appName);
            holder.mAppIcon.setImageDrawable(appInfo.appIcon);
            holder.mAppIcon.setOnClickListener(v -> {
                // Dispatches by package name. WhatsApp and YouTube share one path, and an unlisted
                // name does nothing.
                switch (appInfo.packageName) {
                    case "com.facebook.katana":
                        shareOnFacebook(getContext());
                        break;
                    case "com.google.android.youtube":
                    case "com.whatsapp":
                        shareOnPreferredApp(getContext(), appInfo.packageName);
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

        class SharingViewHolder extends RecyclerView.ViewHolder {
            ImageView mAppIcon;
            TextView mAppName;

            SharingViewHolder(View itemView) {
                super(itemView);
                mAppName = itemView.findViewById(R.id.app_name);
                mAppIcon = itemView.findViewById(R.id.app_icon);
            }
        }

        /**
         * Rebinds the previously selected row and the newly tapped one, so both can redraw their
         * selection state.
         */
        @Override
        public void onClick(View v) {
            SharingViewHolder holder = (SharingViewHolder) v.getTag();
            notifyItemChanged(selectedPos);
            selectedPos = holder.getAdapterPosition();
            notifyItemChanged(selectedPos);
        }
    }
}
