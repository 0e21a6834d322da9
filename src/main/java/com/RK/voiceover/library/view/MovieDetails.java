/*
 * Plays one video from the library, offers a horizontal row of share targets for it and lets the
 * user delete it. The file path arrives through mUpdateVideoInfo on the activity-scoped
 * LibraryViewModel; the observer stores it as mMediaFile and starts playback. customSharing fills
 * the share row once per view from whichever of four fixed packages are installed, followed by a
 * trailing More entry. Tapping an icon routes by package name to a share method that wraps
 * mMediaFile in a FileProvider content URI. Deletion follows a dialog round trip with request code
 * 2, after which the file and its media store entry are removed and the host is asked to show the
 * library again.
 */
package com.RK.voiceover.library.view;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.adsManager.BannerAds;
import app.dialog.RecordDeleteDialog;
import com.RK.voiceover.library.viewmodels.LibraryViewModel;
import com.RK.voiceover.voInterface.HomeActivityInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class MovieDetails extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so navigation calls are valid only while this
     * fragment is attached.
     */
    private HomeActivityInterface mListener;
    private VideoView mVideoView;
    private ImageButton mBtnFav;
    public static String TAG = "AudioDetails";

    private LibraryViewModel mLibraryViewModel;
    private boolean mFav;
    /**
     * Null until the first mUpdateVideoInfo value arrives; share methods return early while it is
     * null, and deletion uses it directly.
     */
    private File mMediaFile;
    /**
     * Shared with ShowroomSharingAppAdapter, which receives this same list object, so
     * customSharing must fill it before the adapter is bound.
     */
    private List<AppInfo> mCustomSharingApp = new ArrayList<>();

    // Btn click listener
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.back:
                    mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY");
                    break;
                case R.id.voDel:
                    confirmDelete();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootlayout = inflater.inflate(R.layout.library_video_details, container, false);
        mLibraryViewModel = new ViewModelProvider(getActivity()).get(LibraryViewModel.class);
        mVideoView = rootlayout.findViewById(R.id.videoview);
        FrameLayout adsLayout = rootlayout.findViewById(R.id.ad_view_container);

        // Sharing
        customSharing();
        RecyclerView shareRecyclerView = rootlayout.findViewById(R.id.recyclerView);
        shareRecyclerView.setHasFixedSize(true);
        ShowroomSharingAppAdapter adapterUtils = new ShowroomSharingAppAdapter(mCustomSharingApp);
        shareRecyclerView.setAdapter(adapterUtils);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        shareRecyclerView.setLayoutManager(manager);

        mBtnFav = rootlayout.findViewById(R.id.voFav);
        rootlayout.findViewById(R.id.voDel).setOnClickListener(mBtnClickListener);
        mBtnFav.setOnClickListener(mBtnClickListener);
        rootlayout.findViewById(R.id.voEdit).setOnClickListener(mBtnClickListener);
        rootlayout.findViewById(R.id.back).setOnClickListener(mBtnClickListener);

        VoiceOverUtils.premiumUser(getContext());
        // Banner ads are disabled
        if (false) {
            // Initialize ads manager
            BannerAds.getInstance().initAdsManager(getContext());
            // Load banner
            BannerAds.getInstance().loadBottomBanner(getContext(), adsLayout);
        }

        // Each value posted to mUpdateVideoInfo replaces the current file and restarts playback;
        // the observer stops when the view is destroyed.
        mLibraryViewModel.mUpdateVideoInfo.observe(getViewLifecycleOwner(), s -> updateVideoInfo(s));

        return rootlayout;
    }

    private void updateVideoInfo(String s) {
        mMediaFile = new File(s);
        updateVideoView();
    }

    private void updateVideoView() {
        // Guards against being called before any path has been received.
        if (mMediaFile == null) {
            return;
        }
        Uri mediaUri = Uri.parse(mMediaFile.getAbsolutePath());

        if (mVideoView != null) {
            mVideoView.setVideoURI(mediaUri);
            // Passing false hides the controller's fast-forward and rewind buttons.
            MediaController mediaController = new MediaController(getActivity(), false);
            mVideoView.setMediaController(mediaController);
            // Anchoring to the video view positions the playback controls over it.
            mediaController.setAnchorView(mVideoView);
            mVideoView.start();
        }
    }

    /*
    Custom sharing of video
     */
    private void customSharing() {
        if (getActivity() == null) {
            return;
        }

        AppInfo facebookAppInfo = checkIfAppInstalled(getContext(), "com.facebook.katana");
        // Clearing first keeps entries from doubling when the view is recreated and this method
        // runs again.
        mCustomSharingApp.clear();

        if (facebookAppInfo != null) {
            mCustomSharingApp.add(facebookAppInfo);
        }

        AppInfo whatsAppInfo = checkIfAppInstalled(getContext(), "com.whatsapp");
        if (whatsAppInfo != null) {
            mCustomSharingApp.add(whatsAppInfo);
        }

        AppInfo instaAppInfo = checkIfAppInstalled(getContext(), "com.instagram.android");
        if (instaAppInfo != null) {
            mCustomSharingApp.add(instaAppInfo);
        }

        AppInfo youtubeAppInfo = checkIfAppInstalled(getContext(), "com.google.android.youtube");
        if (youtubeAppInfo != null) {
            mCustomSharingApp.add(youtubeAppInfo);
        }

        // More share
        AppInfo sharePrefApp = new AppInfo("share.more", "More",
                getResources().getDrawable(R.drawable.ic_more_horiz_36dp));
        mCustomSharingApp.add(sharePrefApp);
    }

    // Check if app exists
    private AppInfo checkIfAppInstalled(Context context, String packageName) {
        if (context == null) {
            return null;
        }

        AppInfo appInfo = null;

        PackageManager packageManager = context.getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // and that case returns null so the caller skips the entry.
            ApplicationInfo inf = context.getPackageManager().getApplicationInfo(packageName, 0);
            appInfo = new AppInfo(inf.packageName, inf.loadLabel(packageManager).toString(), inf.loadIcon(packageManager));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return appInfo;
    }

    // Handles click of preferred social media
    private void shareOnPreferredApp(Context context, String packageName) {
        if (context == null) {
            return;
        }

        if (mMediaFile == null) {
            return;
        }

        // Get shareable URI
        Uri audioFileUri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", mMediaFile);

        // A null launch intent means the package has no launchable activity, for example when it
        // is not installed; the else branch then opens its store listing instead of sharing.
        if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            Intent intentShareFile = new Intent();
            intentShareFile.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving package open the content URI without storage
            // permission.
            intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentShareFile.setPackage(packageName);
            intentShareFile.setType("video/mp4");
            intentShareFile.putExtra(Intent.EXTRA_STREAM, audioFileUri);
            startActivity(intentShareFile);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the store page open as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        }
    }

    private void shareOnFacebook(Context context) {
        if (context == null) {
            return;
        }

        if (mMediaFile == null) {
            return;
        }

        // Get shareable URI
        Uri audioFileUri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", mMediaFile);

        if (context.getPackageManager().getLaunchIntentForPackage("com.facebook.katana") != null) {
            Intent intentShareFile = new Intent();
            intentShareFile.setAction(Intent.ACTION_SEND);
            intentShareFile.setPackage("com.facebook.katana");
            intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentShareFile.setType("video/*");
            intentShareFile.putExtra(Intent.EXTRA_STREAM, audioFileUri);
            // The package is already fixed on the intent, so the chooser only offers matching
            // activities of that one package.
            startActivity(Intent.createChooser(intentShareFile, "share:"));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=com.facebook.katana"));
            startActivity(intent);
        }
    }

    private void shareToInstagram(Context context) {
        if (context == null) {
            return;
        }

        if (mMediaFile == null) {
            return;
        }

        // Get shareable URI
        Uri mediaUri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", mMediaFile);

        // The feed intent is the chooser's main target and the story intent below is offered
        // beside it, so the user can pick either form of sharing.
        Intent feedIntent = new Intent(Intent.ACTION_SEND);
        feedIntent.setType("video/mp4");
        feedIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
        feedIntent.setPackage("com.instagram.android");
        // Story
        Intent sendIntent = new Intent("com.instagram.share.ADD_TO_STORY");
        sendIntent.setDataAndType(mediaUri, "video/mp4");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setPackage("com.instagram.android");

        // Read access is granted to the package directly, so it does not depend on which of the
        // two intents the user picks.
        context.grantUriPermission("com.instagram.android", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(feedIntent, "Instagram share");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{sendIntent});
        chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(chooserIntent);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the activity once detached.
        mListener = null;
    }

    public class ShowroomSharingAppAdapter extends RecyclerView.Adapter<ShowroomSharingAppAdapter.SharingViewHolder> implements View.OnClickListener {

        private List<AppInfo> mAppList;
        /**
         * Starts at NO_POSITION, meaning no item is selected yet.
         */
        private int selectedPos = RecyclerView.NO_POSITION;

        ShowroomSharingAppAdapter(List<AppInfo> appList) {
            this.mAppList = appList;
        }

        @Override
        public SharingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_showroom_share, parent, false);
            SharingViewHolder svh = new SharingViewHolder(itemView);
            // The holder is stored as the item's tag so onClick can recover its adapter position
            // from the clicked view.
            svh.itemView.setOnClickListener(this);
            svh.itemView.setTag(svh);
            return svh;
        }

        @Override
        public void onBindViewHolder(SharingViewHolder sharingViewHolder, int position) {
            // mCustomSharingApp is the same list as mAppList, since the constructor receives that
            // list.
            AppInfo appInfo = mCustomSharingApp.get(position);
            sharingViewHolder.mAppName.setText(appInfo.appName);
            sharingViewHolder.mAppIcon.setImageDrawable(appInfo.appIcon);

            // The icon carries its own listener that routes by package name; an unknown name
            // matches no case and nothing is shared. Clicks on the rest of the item only change
            // the selection.
            sharingViewHolder.mAppIcon.setOnClickListener(v -> {
                switch (appInfo.packageName) {
                    case "com.whatsapp":
                    case "com.google.android.youtube":
                        shareOnPreferredApp(getContext(), appInfo.packageName);
                        break;
                    case "com.facebook.katana":
                        shareOnFacebook(getContext());
                        break;
                    case "share.more":
                        shareWithMoreOption();
                        break;
                    case "com.instagram.android":
                        shareToInstagram(getContext());
                        break;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAppList.size();
        }

        @Override
        public void onClick(View v) {
            SharingViewHolder temp = (SharingViewHolder) v.getTag();
            // Refreshing the old position and then the new one redraws both items whose selected
            // state changed.
            notifyItemChanged(selectedPos);
            selectedPos = temp.getAdapterPosition(); // Retrieves the item position on the screen
            notifyItemChanged(selectedPos);
        }

        class SharingViewHolder extends RecyclerView.ViewHolder {
            TextView mAppName;
            ImageView mAppIcon;

            SharingViewHolder(View view) {
                super(view);
                mAppName = view.findViewById(R.id.app_name);
                mAppIcon = view.findViewById(R.id.app_icon);
            }
        }
    }

    // App Info for sharing
    static class AppInfo {

        String packageName;
        String appName;
        Drawable appIcon;

        AppInfo(String packageName, String appName, Drawable appIcon) {
            this.packageName = packageName;
            this.appName =  appName;
            this.appIcon = appIcon;
        }
    }

    // Share with more option
    private void shareWithMoreOption() {
        // Unlike the other share methods, this one has no null check on mMediaFile.
        Uri audioFileUri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", mMediaFile);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("video/mp4");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, audioFileUri);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    private void confirmDelete() {

        if (getActivity() == null) {
            return;
        }
        RecordDeleteDialog deleteMovie = RecordDeleteDialog.newInstance();
        // Request code 2 is what onActivityResult checks to recognise this dialog's result.
        deleteMovie.setTargetFragment(this, 2);
        deleteMovie.show(getParentFragmentManager(), "DeleteMovie");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Delete the movie file
            mMediaFile.delete();
            deleteEntryFromMediaStore(mMediaFile);
            // Return to library page
            mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY");
        }
    }

    private void deleteEntryFromMediaStore(File mediaFile) {
        // Delegates to the shared view model, which performs the media store removal for this
        // file.
        mLibraryViewModel.deleteMediaEntry(mediaFile);
    }
}
