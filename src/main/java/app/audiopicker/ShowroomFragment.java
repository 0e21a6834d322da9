/*
 * Shows the finished video in an ExoPlayer and offers a horizontal row of share targets for it.
 * populateShareTargets fills shareTargets with whichever of four social apps are installed, plus a
 * More entry. ShareAdapter renders that list and routes an icon tap, by package name, to one of
 * the share methods. Each share method turns the static MovieSoundUtils.mVidMicMovie file into a
 * FileProvider content URI and sends it with ACTION_SEND. The player plays each file posted to the
 * activity-scoped saveResult and replays mVidMicMovie on every resume; non-premium users also get
 * a bottom banner.
 */
package app.audiopicker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads2.BannerAdManager;
import recording.BraveVelViewModel;
import listeners.MovieSoundListener;
import com.RK.voiceover.movieSound.utils.MovieSoundUtils;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;

import androidx.media3.common.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShowroomFragment extends Fragment {
    public static String logTag = "MovieSoundShowroom";

    /**
     * Filled by populateShareTargets and shared by reference with ShareAdapter, so clearing or
     * adding here changes what the adapter shows.
     */
    private final List shareTargets = new ArrayList();
    private MovieSoundListener listener;
    /**
     * Created in onCreateView and released and nulled in onDestroyView.
     */
    ExoPlayer player;

    /**
     * Returns null when there is no context or the package is not installed, which is how
     * populateShareTargets skips missing apps. Label and icon come from the installed app's own
     * metadata.
     */
    private ShareTarget createShareTarget(Context context, String packageName) {
        if (context == null) return null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            return new ShareTarget(ai.packageName, ai.loadLabel(pm).toString(), ai.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
           return null;
        }
    }

    /**
     * Does nothing without getActivity(). Otherwise the list always ends with "More", so it is never empty.
     */
    private void populateShareTargets() {
        if (getActivity() == null) return;
        shareTargets.clear();

        ShareTarget facebook = createShareTarget(getContext(),"com.facebook.katana");
        if (facebook != null) {
            shareTargets.add(facebook);
        }

        ShareTarget whatsapp = createShareTarget(getContext(),"com.whatsapp");
        if (whatsapp != null) {
            shareTargets.add(whatsapp);
        }

        ShareTarget instagram = createShareTarget(getContext(),"com.instagram.android");
        if (instagram != null) {
            shareTargets.add(instagram);
        }

        ShareTarget youtube = createShareTarget(getContext(),"com.google.android.youtube");
        if (youtube != null) {
            shareTargets.add(youtube);
        }

        // The More entry carries the key share.more, which handleTargetClick maps to shareGeneric.
        shareTargets.add(new ShareTarget(
                "share.more", "More", getResources().getDrawable(R.drawable.baseline_more_horiz_24)));
    }

    /**
     * Adapter over ShareTarget rows: a tap on a row updates the selection, while a tap on its icon
     * starts the share.
     */
    public class ShareAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private List items;
        /**
         * -1 means no row has been selected yet.
         */
        private int selectedPosition = -1;

        class ShareViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView iconView;

            ShareViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.title);
                iconView = (ImageView) view.findViewById(R.id.icon);
            }
        }

        ShareAdapter(List items) {
            this.items = items;
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_item, parent, false);

            ShareViewHolder viewHolder = new ShareViewHolder(view);
            // The holder is stored as the view's tag so onClick can recover the adapter position
            // from the clicked view.
            view.setOnClickListener(this);
            view.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindShareTarget((ShareViewHolder) holder, position);
        }

        public void bindShareTarget(ShareViewHolder holder, int position) {
            // Reads the outer shareTargets rather than items; both are the same list because
            // onCreateView builds the adapter on shareTargets.
            ShareTarget target = (ShareTarget) shareTargets.get(position);
            holder.titleView.setText(target.label);
            holder.iconView.setImageDrawable(target.icon);
            // Only the icon starts sharing; a tap elsewhere on the row goes to onClick.
            holder.iconView.setOnClickListener(view -> handleTargetClick(target, view));
        }

        /**
         * Routes by package name. WhatsApp and YouTube both use shareToApp with their own package,
         * and an unmatched name does nothing.
         */
        private void handleTargetClick(ShareTarget target, View view) {
            switch (target.packageName) {
                case "com.facebook.katana":
                    shareToFacebook(getContext());
                    break;
                case "com.whatsapp":
                case "com.google.android.youtube":
                    shareToApp(getContext(), target.packageName);
                    break;
                case "com.instagram.android":
                    shareToInstagram(getContext());
                    break;
                case "share.more":
                    shareGeneric();
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onClick(View view) {
            ShareViewHolder holder = (ShareViewHolder) view.getTag();
            // Notifies the previously selected row and the newly clicked one so both are rebound,
            // then records the clicked position as selected.
            notifyItemChanged(selectedPosition);
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(selectedPosition);
        }
    }

    private void onCloseClicked(View view) {
        // Resets the session's files before the host closes this screen.
        AudioSession.resetFiles();
        listener.onClose();
    }

    /**
     * Does nothing without a context or a finished video. If Facebook has a launch intent, the
     * video goes to a chooser limited to that package; otherwise its store listing opens through a
     * market URI.
     */
    private void shareToFacebook(Context context) {
        if (context == null) return;
        if (MovieSoundUtils.mVidMicMovie == null) return;
        Uri uri = FileProvider.getUriForFile(requireContext(),"com.RK.voiceover.provider", MovieSoundUtils.mVidMicMovie);

        if (context.getPackageManager().getLaunchIntentForPackage("com.facebook.katana") != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage("com.facebook.katana");
            // Grants the receiving app read access to the content URI so it can open the video.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "share:"));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=com.facebook.katana"));
            startActivity(intent);
        }
    }

    /**
     * Sends the video straight to the given package, with no chooser, when that package has a
     * launch intent. Otherwise it opens the store listing for that package.
     */
    private void shareToApp(Context context, String packageName) {
        if (context == null) return;
        if (MovieSoundUtils.mVidMicMovie == null) return;
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        Uri uri = FileProvider.getUriForFile(requireContext(),"com.RK.voiceover.provider",MovieSoundUtils.mVidMicMovie);

        if (launchIntent != null) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setPackage(packageName);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(shareIntent);
            }
            catch(IllegalArgumentException e) {
                Log.e(logTag, "The selected file can't be shared: " + (MovieSoundUtils.mVidMicMovie));
                Toast.makeText(requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Opens a chooser whose main intent is a feed share to Instagram, with the story-share action
     * listed as an extra option. Both intents target the Instagram package.
     */
    private void shareToInstagram(Context context) {
        if (context == null) return;
        if (MovieSoundUtils.mVidMicMovie == null) return;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        try {
            Uri uri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", MovieSoundUtils.mVidMicMovie);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setPackage("com.instagram.android");
            Intent storyShareIntent = new Intent("com.instagram.share.ADD_TO_STORY");
            storyShareIntent.setDataAndType(uri, "video/mp4");
            storyShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            storyShareIntent.setPackage("com.instagram.android");
            // Gives Instagram read access to the URI no matter which of the two intents is picked.
            context.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(shareIntent, "Instagram share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{storyShareIntent});
            chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooserIntent);
        }
        catch(IllegalArgumentException e) {
            Log.e(logTag, "The selected file can't be shared: "+MovieSoundUtils.mVidMicMovie.toString());
            Toast.makeText(requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * No package is set, so any app that accepts video/mp4 can be chosen. It takes no context
     * argument and uses requireContext instead.
     */
    private void shareGeneric() {
        if (MovieSoundUtils.mVidMicMovie == null) return;

        Intent galleryIntent = new Intent(Intent.ACTION_SEND);
        try {
            Uri uri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", MovieSoundUtils.mVidMicMovie);
            galleryIntent.setType("video/mp4");
            galleryIntent.putExtra(Intent.EXTRA_STREAM, uri);
            Intent intent = Intent.createChooser(galleryIntent, "Share via");
            startActivity(intent);
        }
        catch(IllegalArgumentException e) {
            Log.e(logTag, "The selected file can't be shared: " + MovieSoundUtils.mVidMicMovie.toString());
            Toast.makeText(requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One row of the share list: the package name serves as the routing key, and the label and
     * icon are what is shown.
     */
    static class ShareTarget {
        String packageName;
        String label;
        Drawable icon;

        ShareTarget(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Replaces whatever the player had with the file and starts it; a null file, such as when no
     * video is finished yet, is ignored.
     */
    private void playFile(File file) {
        if (file == null) return;
        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(file));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_showroom, container, false);
        FrameLayout adContainer = view.findViewById(R.id.ad_container);

        view.findViewById(R.id.close_button).setOnClickListener(view1 -> onCloseClicked(view1));
        // The screen is always kept on here; AudioViewFragment2 reads a preference for this
        // instead.
        view.setKeepScreenOn(true);

        // Filled before the adapter is attached, so the first layout already contains the targets.
        populateShareTargets();

        PlayerView playerView = (PlayerView) view.findViewById(R.id.playerView);
        BannerAdManager bannerAdManager;

        // Premium users get no banner.
        if (!VoiceOverUtils.isPremiumUser(getContext())) {
            bannerAdManager = BannerAdManager.getInstance();
            bannerAdManager.initializeAds(getContext());
            bannerAdManager.loadBottomBanner(getContext(), adContainer);
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.options_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ShareAdapter(shareTargets));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Activity scope lets a saveResult posted from another screen reach this fragment.
        BraveVelViewModel audioModel = new ViewModelProvider(getActivity()).get(BraveVelViewModel.class);
        player = new ExoPlayer.Builder(requireContext()).build();
        playerView.setPlayer(player);
        // Each newly saved file plays at once, replacing the current item.
        audioModel.saveResult.observe(getViewLifecycleOwner(), file -> playFile((File) file));

        return view;
    }

    @Override
    public void onDestroyView() {
        // The player belongs to the view, so a recreated view builds a new one in onCreateView.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses without releasing, so the loaded item and its position are kept.
        player.setPlayWhenReady(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the finished video is loaded again from the start, replacing any item
        // that came from saveResult.
        playFile(MovieSoundUtils.mVidMicMovie);
    }
}
