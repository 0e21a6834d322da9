/*
 * Shows the exported movie in a VideoView with a horizontal row of share targets beneath it.
 * onCreateView builds the target list with loadShareTargets and hands that same list to
 * ShareAdapter. A click on a row's icon goes through onTargetClick, which picks one of four share
 * methods by package name. Playback and every share path read the file from getMovie, and each
 * share path turns it into a content URI through FileProvider before sending it in an ACTION_SEND
 * intent. The host activity must implement FragmentInteractionListener, which the close button
 * uses to leave.
 */
package app.cover;

import com.RK.voiceover.R;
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
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.voiceover.AudioSession;

import listener.FragmentInteractionListener;

import com.RK.voiceover.coverMovie.utils.CoverMovieUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShowroomFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so onCloseClick depends on the fragment being
     * attached.
     */
    private FragmentInteractionListener listener;

    public static String TAG = "CoverMovieShowroom";

    /**
     * One entry in the share row. packageName is also the key that onTargetClick switches on, and
     * "share.more" is a marker value rather than an installed package.
     */
    static class ShareTarget {

        Drawable appIcon;
        String packageName;
        String appLabel;

        ShareTarget(String packageName,String appLabel,Drawable appIcon) {

            this.packageName = packageName;
            this.appLabel = appLabel;
            this.appIcon = appIcon;
        }
    }

    /**
     * Raw list of ShareTarget filled by loadShareTargets. ShareAdapter keeps a reference to this
     * same list object, so its size is the row's item count.
     */
    private List shareTargets = new ArrayList();

    /**
     * Assigned in onCreateView and started by playVideo from onResume, which runs after the view
     * exists.
     */
    private VideoView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View root = inflater.inflate(R.layout.cover_showroom_fragment,parent,false);

        root.findViewById(R.id.x_close_btn).setOnClickListener(v -> this.onCloseClick(v));
        root.setKeepScreenOn(true);

        // Targets are loaded before the adapter is built, so the adapter sees the full list on its
        // first layout.
        this.loadShareTargets();
        
        this.videoView = root.findViewById(R.id.x_movie_view);

        RecyclerView grid_view = root.findViewById(R.id.x_list_view);
        grid_view.setHasFixedSize(true);
        grid_view.setAdapter(new ShareAdapter(this.shareTargets));

        // The horizontal orientation turns the RecyclerView into one scrolling row of icons.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        grid_view.setLayoutManager(layoutManager);

        return root;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Throwing here means every later listener call can assume a non-null host until onDetach.
        if (context instanceof FragmentInteractionListener) {
            this.listener = (FragmentInteractionListener) context;     //Acquires a handle to owner activity
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Playback starts again on each resume, and each call creates a new MediaController.
        this.playVideo();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        this.listener = null;
    }

    /**
     * Adds only apps installed on the device, in a fixed order, then the "share.more" entry last,
     * so the row is never empty. The exception is when getActivity() is null: then nothing at all is added,
     * not even "share.more".
     */
    private void loadShareTargets() {

        if (this.getActivity() == null) return;

        ShareTarget facebook = this.getAppInfo(getContext(),"com.facebook.katana");
        if (facebook != null) this.shareTargets.add(facebook);

        ShareTarget whatsapp = this.getAppInfo(getContext(),"com.whatsapp");
        if (whatsapp != null) this.shareTargets.add(whatsapp);

        ShareTarget instagram = this.getAppInfo(this.getContext(),"com.instagram.android");
        if (instagram != null) this.shareTargets.add(instagram);

        ShareTarget youtube = this.getAppInfo(this.getContext(),"com.google.android.youtube");
        if (youtube != null) this.shareTargets.add(youtube);

        // The last entry uses a bundled drawable instead of a PackageManager icon, since no
        // package backs it.
        Drawable icon = getResources().getDrawable(R.drawable.ic_more_outline);
        this.shareTargets.add(new ShareTarget("share.more","More",icon));
    }

    /**
     * Binds ShareTarget entries to cover_share_item rows and tracks one selected position. A click
     * on the row and a click on its icon are handled by separate listeners with separate effects.
     */
    public class ShareAdapter extends RecyclerView.Adapter implements View.OnClickListener{

        private List items;

        /**
         * Holds NO_POSITION until the first row click; onClick then refreshes both the previous
         * and the new position.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;

        ShareAdapter(List<ShareTarget> items) {

            this.items = items;
        }

        @NonNull
        @Override
        public ShareViewHolder onCreateViewHolder(ViewGroup parent, int itemType){

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cover_share_item,parent,false);

            ShareViewHolder viewHolder = new ShareViewHolder(view);

            // The holder is stored as the view's tag so that the shared onClick can recover its
            // adapter position from the clicked view alone.
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.itemView.setTag(viewHolder);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {

            this.bindShareTarget((ShareViewHolder) holder, pos);
        }

        public void bindShareTarget(ShareViewHolder holder, int pos) {

            // Reads the fragment's shareTargets rather than items; both refer to the same list
            // object passed to the constructor.
            ShareTarget target = (ShareTarget) shareTargets.get(pos);

            holder.label.setText(target.appLabel);
            holder.icon.setImageDrawable(target.appIcon);

            // The icon gets a new listener on every bind, replacing the old one, so a recycled
            // holder always shares to the target at its current position.
            holder.icon.setOnClickListener(view -> ShareAdapter.this.onTargetClick(target,view));
        }

        private void onTargetClick(ShareTarget target, View view){

            // Package names not listed here fall through with no action. The two packages grouped
            // together share through the same package-restricted chooser in shareToApp.
            switch (target.packageName) {

                case "com.facebook.katana":

                    shareToFacebook(getContext());
                    break;

                case "com.whatsapp":
                case "com.google.android.youtube":

                    shareToApp(getContext(),target.packageName);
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

            return this.items.size();
        }

        @Override
        public void onClick(View v) {

            ShareViewHolder holder = (ShareViewHolder) v.getTag();

            // Updating old as well as new positions
            notifyItemChanged(selectedPosition);
            // The assignment happens inside the call, so the first notify refreshes the old
            // selection and the second refreshes the clicked row; clicking the same row twice
            // refreshes it twice.
            notifyItemChanged(this.selectedPosition = holder.getAdapterPosition());
        }

        class ShareViewHolder extends RecyclerView.ViewHolder {

            TextView label;
            ImageView icon;

            ShareViewHolder(View view) {

                super(view);

                this.label = view.findViewById(R.id.x_share_label);
                this.icon = view.findViewById(R.id.x_share_icon);
            }
        }
    }

    /**
     * Returns null when context is null or the package isn't installed, because getApplicationInfo
     * throws NameNotFoundException. Otherwise the label and icon are loaded from the
     * PackageManager for that package.
     */
    private ShareTarget getAppInfo(Context context,String app) {

        if (context == null) return null;

        ApplicationInfo appInfo;

        PackageManager pm = context.getPackageManager();
        try {

            appInfo = context.getPackageManager().getApplicationInfo(app,0);

            ShareTarget target = new ShareTarget(appInfo.packageName,appInfo.loadLabel(pm).toString(),appInfo.loadIcon(pm));
            return target;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    private void onCloseClick(View v) {

        // The audio session's files are reset first, and only then does the host's exit run.
        AudioSession.resetFiles();
        this.listener.exit();
    }

    private void shareToFacebook(Context context) {

        if (context == null) return;

        File movie = getMovie();
        if (movie == null) return;

        Uri uri = FileProvider.getUriForFile(this.requireContext(),"com.RK.voiceover.provider",movie);

        // A non-null launch intent means the package is installed and has a launchable activity;
        // otherwise the user is sent to the market details page for that package.
        if (context.getPackageManager().getLaunchIntentForPackage("com.facebook.katana") != null) {

            Intent fbIntent = new Intent();
            fbIntent.setAction(Intent.ACTION_SEND);
            fbIntent.setPackage("com.facebook.katana");
            // setFlags replaces every flag with the read grant, so the receiving app can open the
            // content URI through the provider.
            fbIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fbIntent.setType("video/*");
            fbIntent.putExtra(Intent.EXTRA_STREAM,uri);

            // The chooser is still shown even though setPackage limits the candidates to one
            // package.
            this.startActivity(Intent.createChooser(fbIntent, "share:"));
        }
        else {

            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            marketIntent.setData(Uri.parse("market://details?id=com.facebook.katana"));
            this.startActivity(marketIntent);
        }
    }

    private void shareToApp(Context context,String packageName) {

        if (context == null) return;

        File video = getMovie();
        if (video == null) return;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Only read in the catch block, for the log message.
        File mRecordedFile = AudioSession.getInstance().currentTrack;

        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the provider's configured paths; the user then gets a toast instead of a crash.
        try {

            Uri uri = FileProvider.getUriForFile(this.requireContext(),"com.RK.voiceover.provider",video);

            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM,uri);

            this.startActivity(Intent.createChooser(shareIntent, "Share via"));

        } catch (IllegalArgumentException e) {

            Log.e(TAG, "The selected file can't be shared: " + mRecordedFile.toString());
            Toast.makeText(this.requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareToInstagram(Context context) {

        if (context == null) return;

        File movie = getMovie();
        if (movie == null) return;

        // The main intent is restricted to the package, and the story intent is offered next to it
        // through EXTRA_INITIAL_INTENTS.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        try {

            Uri uri = FileProvider.getUriForFile(this.requireContext(),"com.RK.voiceover.provider",movie);

            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
            shareIntent.setPackage("com.instagram.android");

            Intent igStoryIntent = new Intent("com.instagram.share.ADD_TO_STORY");
            igStoryIntent.setDataAndType(uri,"video/mp4");
            igStoryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            igStoryIntent.setPackage("com.instagram.android");

            // Grants the package read access to the URI directly, in addition to the flag set on
            // the story intent.
            context.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(shareIntent,"Instagram share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { igStoryIntent});
            chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            this.startActivity(chooserIntent);

        } catch (IllegalArgumentException e) {

            Log.e(TAG, "The selected file can't be shared: " + movie);
            Toast.makeText(this.requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like shareToApp but with no package restriction, so the chooser lists every app that
     * accepts video/mp4.
     */
    private void shareGeneric() {

        File movie = getMovie();
        if (movie == null) return;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        try {

            Uri uri = FileProvider.getUriForFile(this.requireContext(),"com.RK.voiceover.provider",movie);

            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            this.startActivity(Intent.createChooser(shareIntent, "Share via"));

        } catch (IllegalArgumentException e) {

            Log.e(TAG, "The selected file can't be shared: " + movie.toString());
            Toast.makeText(this.requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The movie shown and shared: the cover maker's last export. The GIF maker's showroom
     * overrides it.
     */
    protected File getMovie() {
        // A null value means nothing has been exported, and every caller in this class returns
        // early on null.
        return CoverMovieUtils.mCoverMovie;
    }

    private void playVideo() {

        File movie = getMovie();
        if (movie == null) return;

        // The absolute path is parsed as it stands, with no file scheme, and passed straight to
        // VideoView.
        Uri uri = Uri.parse(movie.getAbsolutePath());

        if (this.videoView != null) {

            this.videoView.setVideoURI(uri);

            // Passing false hides the fast-forward and rewind buttons.
            MediaController mediaController = new MediaController(this.getActivity(),false);

            this.videoView.setMediaController(mediaController);
            // Anchoring places the controller's bar over the video view.
            mediaController.setAnchorView(this.videoView);

            this.videoView.start();
        }
    }
}
