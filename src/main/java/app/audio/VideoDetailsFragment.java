/*
 * Plays one video file and offers actions to share it or delete it. The file path comes from the
 * activity-scoped LibraryViewModel.filePath; each emission replaces the file field and restarts
 * playback. The share methods and delete handling all read that same file field, and the share
 * methods return early while it is still null. The share row lists whichever of four known
 * packages are installed, followed by a fixed "More" entry, and a tap on an icon dispatches by
 * package name. Delete shows a RecordDeleteDialog with request code 2; a confirmed result deletes
 * the file, drops it from the view model and returns the host to the movie library, and a banner
 * ad loads only for non-premium users.
 */
package app.audio;

import app.viewmodel.LibraryViewModel;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads2.BannerAdManager;
import app.callbacks.ProgressListener;
import app.dialog.RecordDeleteDialog;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoDetailsFragment extends Fragment{
    /**
     * Log tag used when a file cannot be turned into a shareable URI.
     */
    public static String TAG = "AudioDetails";
    private ProgressListener listener;
    private LibraryViewModel viewModel;
    private ImageButton actionButton;
    /**
     * The same list object is handed to ShareAdapter, so the order in which loadShareTargets adds
     * entries is the order of the share row.
     */
    private List<ShareTarget> shareTargets = new ArrayList<>();
    private VideoView videoView;
    /**
     * Stays null until filePath first emits a value.
     */
    private File file;

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, and that
     * case returns null so the caller leaves it out of the row. A null context also yields null.
     */
    private ShareTarget getShareTarget(Context context, String packageName){
        if(context == null)
            return null;

        PackageManager packageManager = context.getPackageManager();
        try{
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return new ShareTarget(applicationInfo.packageName,
                    applicationInfo.loadLabel(packageManager).toString(),
                    applicationInfo.loadIcon(packageManager));

        }catch (final PackageManager.NameNotFoundException e){
            // ignore
        }

        return null;
    }

    private void showDeleteDialog(){
        if(getActivity() == null)
            return;

        // set up the dialog
        RecordDeleteDialog dialog = RecordDeleteDialog.newInstance();
        // Request code 2 is the only code onActivityResult acts on.
        dialog.setTargetFragment(this, 2);
        dialog.show(getParentFragmentManager(), "DeleteMovie");
    }

    /**
     * Clears the list and refills it in a fixed order, keeping each installed package and always
     * ending with "More". For example, with only two of the four packages installed, the row holds
     * those two followed by More.
     */
    private void loadShareTargets(){
        if(getActivity() == null)
            return;

        ShareTarget facebook = getShareTarget(getContext(), "com.facebook.katana");
        shareTargets.clear();
        //set the facebook target
        if(facebook != null)
            shareTargets.add(facebook);

        //set the Whatsapp target
        ShareTarget whatsapp = getShareTarget(getContext(), "com.whatsapp");
        if(whatsapp != null)
            shareTargets.add(whatsapp);

        //set the Instagram target
        ShareTarget instagram = getShareTarget(getContext(), "com.instagram.android");
        if(instagram != null)
            shareTargets.add(instagram);

        //set the YouTube target
        ShareTarget youTube = getShareTarget(getContext(), "com.google.android.youtube");
        if(youTube != null)
            shareTargets.add(youTube);

        //set the more target
        Drawable moreIcon = getResources().getDrawable(R.drawable.ic_more_black_24dp);
        // "share.more" is not an installed package; onTargetClicked uses it only as a key to route
        // this entry to shareMore.
        ShareTarget more = new ShareTarget("share.more", "More", moreIcon);
        shareTargets.add(more);

    }

    private void removeFromCache(File audioFile){
        viewModel.removeFile(audioFile);
    }

    private void shareToFacebook(Context context) {
        if(context == null)
            return;

        if(file == null)
            return;

        Uri uri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", file);
        String facebookPackageName = "com.facebook.katana";
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(facebookPackageName);

        if (launchIntent != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage(facebookPackageName);
            // setFlags replaces any earlier flags, and the read grant lets the receiving app open
            // the content URI.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "share:"));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + facebookPackageName));
            startActivity(intent);
        }

    }

    /**
     * Sends the file as video/mp4 through a system chooser. If getUriForFile rejects the file with
     * IllegalArgumentException, the error is logged and a toast is shown instead of sharing.
     */
    private void shareToApp(Context context, String packageName) {

        if(context == null)
            return;

        if(file == null)
            return;

        Intent intent = new Intent(Intent.ACTION_SEND);

        File audi = AudioSession.getInstance().currentTrack;
        try {
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    "com.RK.voiceover.provider",
                    file);

            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(intent, "Share via"));

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "The selected file can't be shared: " + audi.toString());
            Toast.makeText(requireContext(),"Not able to share!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The chooser is built from a plain send restricted to the package, and the story intent is
     * added through EXTRA_INITIAL_INTENTS, so both appear as choices. grantUriPermission gives
     * read access to that package directly, independent of which intent the user chooses.
     */
    private void shareToInstagram(Context context) {

        if(context == null)
            return;

        if(file == null)
            return;

        Intent instagram = new Intent(Intent.ACTION_SEND);
        File audi = file;
        try {
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    "com.RK.voiceover.provider",
                    file);

            instagram.setType("video/mp4");
            instagram.putExtra(Intent.EXTRA_STREAM, uri);
            instagram.setPackage("com.instagram.android");

            Intent shareIntent = new Intent("com.instagram.share.ADD_TO_STORY");
            shareIntent.setDataAndType(uri, "video/mp4");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setPackage("com.instagram.android");
            context.grantUriPermission(
                    "com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(instagram, "Instagram share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{shareIntent});
            chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(chooserIntent);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "The selected file can't be shared: " + audi.toString());
            Toast.makeText(requireContext(),"Not able to share!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Works like shareToApp without a context argument; requireContext throws if the fragment is
     * no longer attached.
     */
    private void shareMore() {

        if(file == null)
            return;

        Intent intent = new Intent(Intent.ACTION_SEND);

        try {
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    "com.RK.voiceover.provider",
                    file);

            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(intent, "Share via"));

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "The selected file can't be shared: " + file.toString());
            Toast.makeText(requireContext(),"Not able to share!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the filePath observer, so every new path replaces the current file and starts it
     * playing.
     */
    private void loadVideo(String filePath){
        //load the file
        file = new File(filePath);
        playVideo();
    }

    private void playVideo(){
        if(file == null)
            return;

        Uri uri = Uri.parse(file.getAbsolutePath());

        if(videoView != null) {
            videoView.setVideoURI(uri);
            // Passing false to MediaController hides its fast-forward and rewind buttons.
            MediaController mediaController = new MediaController(getActivity(), false);
            videoView.setMediaController(mediaController);
            mediaController.setAnchorView(videoView);
            videoView.start();
        }
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        // Acts only on the delete dialog's code with RESULT_OK. The file is deleted from disk,
        // then the same File object is passed to the view model so that it is removed there too,
        // and then the host navigates back.
        if(i != 2)
            return;

        if(i1 != -1)
            return;

        file.delete();
        removeFromCache(file);
        listener.setName("FRAGMENT_TAG_MOVIE_LIBRARY");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ProgressListener fails at attach time.
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_movie_details, container, false);
        // The view model comes from getActivity() rather than from this fragment, so filePath and the cache
        // are shared with whatever else uses that owner.
        viewModel = new ViewModelProvider(getActivity()).get(LibraryViewModel.class);

        videoView = view.findViewById(R.id.movie_player);
        FrameLayout topBannerAdContainer = view.findViewById(R.id.top_banner_ad_container);

        //init list of share targets
        loadShareTargets();

        //set up share panel
        RecyclerView shareRecycler = (RecyclerView) view.findViewById(R.id.movie_share_list);
        shareRecycler.setHasFixedSize(true);
        ShareAdapter shareAdapter = new ShareAdapter(shareTargets);
        shareRecycler.setAdapter(shareAdapter);

        //use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Lays the share targets out as one horizontal row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        shareRecycler.setLayoutManager(layoutManager);

        actionButton = (ImageButton) view.findViewById(R.id.cast_movie_btn);

        //set a click listener for the delete button
        view.findViewById(R.id.delete_movie_btn).setOnClickListener(clickListener);

        //set a click listener
        actionButton.setOnClickListener(clickListener);

        //set a click listener for more options button
        view.findViewById(R.id.open_option_movie_btn).setOnClickListener(clickListener);

        //set  a click listener for back button
        view.findViewById(R.id.back_btn).setOnClickListener(clickListener);

        //load an ad if not a premium user
        if(!VoiceOverUtils.isPremiumUser(getContext())) {
            BannerAdManager.getInstance().initializeAds(getContext());
            BannerAdManager.getInstance().loadTopBanner(getContext(), topBannerAdContainer);
        }

        //make an observation on the file
        viewModel.filePath.observe(getViewLifecycleOwner(), this::loadVideo);

        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference that was taken in onAttach.
        listener = null;
    }

    /**
     * One entry of the share row; packageName also serves as the key that onTargetClicked switches
     * on.
     */
    static class ShareTarget {
        Drawable icon;
        String label;
        String packageName;


        ShareTarget(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }

    }

    /**
     * Shows the share targets. A click on the row item only moves the selection, while a click on
     * the icon starts the share.
     */
    public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ShareViewHolder> implements View.OnClickListener{
        private List items;
        /**
         * -1 means no row has been selected yet.
         */
        private int selectedPosition = -1;

        ShareAdapter(List items) {
            this.items = items;
        }

        /**
         * "share.more" goes to shareMore, two package names go to dedicated methods, and two more
         * share through shareToApp. Any other name does nothing.
         */
        private void onTargetClicked(ShareTarget target, View view) {
            switch (target.packageName){
                case "share.more":
                    VideoDetailsFragment.this.shareMore();
                    break;
                case "com.facebook.katana":
                    VideoDetailsFragment.this.shareToFacebook(
                            VideoDetailsFragment.this.getContext());
                    break;
                case "com.instagram.android":
                    VideoDetailsFragment.this.shareToInstagram(
                            VideoDetailsFragment.this.getContext());
                    break;
                case "com.whatsapp":
                case "com.google.android.youtube":
                    VideoDetailsFragment.this.shareToApp(
                            VideoDetailsFragment.this.getContext(), target.packageName);
                    break;
            }
        }

        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View targetView = inflater.inflate(R.layout.item_share, parent, false);

            // Return a new holder instance
            ShareViewHolder viewHolder = new ShareViewHolder(targetView);
            // One adapter-wide listener serves every row; the tag stores the holder so onClick can
            // find its position.
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.itemView.setTag(viewHolder);
            return viewHolder;
        }


        @Override
        public void onBindViewHolder(ShareViewHolder viewHolder, int position) {
            bind(viewHolder, position);
        }


        /**
         * Reads from the fragment's shareTargets, which is the same list passed in as items. The
         * icon listener is set again on every bind, so a recycled holder dispatches to the target
         * it was just bound to.
         */
        public void bind(ShareViewHolder viewHolder, int position){
            ShareTarget shareTarget = (ShareTarget) shareTargets.get(position);

            // Set title to be the same as the package
            TextView textView = viewHolder.titleView;
            textView.setText(shareTarget.label);

            ImageView imageView = viewHolder.iconView;
            imageView.setImageDrawable(shareTarget.icon);
            viewHolder.iconView.setOnClickListener(view -> this.onTargetClicked(shareTarget, view));

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onClick(View view) {
            // Notifies the old position and then the new one so both rows rebind; on the first
            // click the old position is still -1.
            ShareViewHolder viewHolder = (ShareViewHolder) view.getTag();

            //lose focus on previously selected
            notifyItemChanged(selectedPosition);
            selectedPosition = viewHolder.getAdapterPosition();
            //set focus on the current selected item
            notifyItemChanged(selectedPosition);

        }

        class ShareViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView iconView;

            ShareViewHolder(View itemView) {
                super(itemView);

                this.titleView = (TextView) itemView.findViewById(R.id.movie_share_title);
                this.iconView = (ImageView) itemView.findViewById(R.id.movie_share_target_icon);

            }

        }
    }

    /**
     * Shared by four buttons; only back and delete have cases, so clicks on the cast and option
     * buttons reach the default branch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.back_btn:
                    listener.setName("FRAGMENT_TAG_MOVIE_LIBRARY");
                    break;
                case R.id.delete_movie_btn:
                    showDeleteDialog();
                    break;
                default:
                    break;
            }
        }
    };
}
