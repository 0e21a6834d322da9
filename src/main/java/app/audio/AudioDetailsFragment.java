/*
 * Shows one audio file picked from the library and lets the user play and seek it, mark it as a
 * favorite, delete it, share it, or export it to a background WAV decoding job. The
 * activity-scoped LibraryViewModel's selectedAudio feeds loadMetadata, which looks the path up in
 * MediaStore, fills the views and sets audioFile and favorite; the playback, favorite, share,
 * export and delete-confirmation paths read that shared state and return early while audioFile is
 * null. Playback creates a new MediaPlayer for each play and releases it in stopPlayback, while
 * progressUpdater copies the position onto the seek bar. Export enqueues a WAVDecoder job and
 * watches its WorkInfo to hand the result to AudioSession, and navigation goes through the host
 * activity's ProgressListener.
 */
package app.audio;

import app.dialog.ItemDeleteDialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.WAVDecoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.voiceover.VoiceOverUtils;
import app.voiceover.FavoritesDb;
import app.voiceover.AudioSession;

import app.ads2.BannerAdManager;

import app.callbacks.ProgressListener;

import app.dialog.DeleteListener;

import org.apache.commons.io.FileUtils;

import app.viewmodel.LibraryViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioDetailsFragment extends Fragment implements DeleteListener {

    /**
     * Host activity, set in onAttach and nulled in onDetach; used for navigation through setName
     * and openTool.
     */
    private ProgressListener listener;
    private LibraryViewModel viewModel;
    /**
     * Non-null only from a successful prepare/start in togglePlayback until stopPlayback releases
     * it, so null means nothing is playing.
     */
    private MediaPlayer mediaPlayer;
    public static String TAG = "AudioDetails";
    private final Handler handler = new Handler();
    /**
     * Runs progressUpdater; its callbacks are removed before each new playback so only one update
     * loop is ever queued.
     */
    private final Handler progressHandler = new Handler();

    private ImageView artworkView;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView yearView;

    private ImageButton playButton;
    private SeekBar seekBar;
    private ImageButton favoriteButton;

    /**
     * Assigned only by loadMetadata after MediaStore returns a row for the path, so it stays null
     * until the first successful lookup.
     */
    private File audioFile;
    /**
     * Mirrors FavoritesDb for audioFile's name; read in loadMetadata and flipped by
     * toggleFavorite.
     */
    private boolean favorite;

    /**
     * Holds ShareTarget entries; the same list object is cleared and refilled by loadShareTargets
     * and also passed to the adapter, so both always see the same contents.
     */
    private List shareTargets = new ArrayList<>();
    /**
     * Columns requested by loadMetadata, which reads only title, artist and album from them.
     */
    private String[] PROJECTION = {MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID};

    private void loadShareTargets() {
        final Context context = this.getActivity();
        if (context == null) return;

        // Clearing first keeps each call, one per onCreateView, from adding the same apps again.
        shareTargets.clear();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, "test");
        intent.setType("audio/*");

        List<ResolveInfo> mApps = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        for (int i = 0; i < mApps.size(); i++) {
            ApplicationInfo app = mApps.get(i).activityInfo.applicationInfo;
            shareTargets.add(new ShareTarget(app.packageName,
                    app.loadLabel(packageManager).toString(), app.loadIcon(packageManager)));
        }
        // The "share.more" package name is a marker that onShareTargetClick routes to
        // shareWithChooser instead of a real package.
        shareTargets.add(new ShareTarget("share.more", getString(R.string.choose_app), getResources().getDrawable(R.drawable.ic_share)));
    }

    /**
     * Value holder for one row of the share list; packageName is either an installed package or
     * the "share.more" marker.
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
     * Stops playback, shows a spinner, then enqueues a one-time WAVDecoder job whose input data
     * carries the source path, an output path in the cache directory and decoder type 0. The job's
     * WorkInfo is observed against the view lifecycle, so updates arriving after the view is
     * destroyed are not delivered to onVocalDecoded.
     */
    private void exportVocal() {
        stopPlayback();
        final Activity activity = this.getActivity();
        if (activity == null) return;
        if (audioFile == null) return;

        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(this.getString(R.string.dialog_export_progress));
        dialog.show();

        final WorkManager workMgr = WorkManager.getInstance(activity);
        // An empty Constraints builder puts no conditions on when the job may run.
        final Constraints constraints =
                new Constraints.Builder()
                        .build();

        Data.Builder b = new Data.Builder();
        b.putString("key_in put_path", audioFile.getAbsolutePath());
        // The output name is fixed, so every export writes to the same rec_vocal.wav in the cache
        // directory.
        final File output = new File(this.getActivity().getCacheDir()
                + File.separator + "rec_vocal" + ".wav");
        b.putString("key_output_path", output.getAbsolutePath());
        b.putInt("key_audio_decoder_type", 0);

        final WorkRequest workRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(b.build()).setConstraints(constraints).build();

        workMgr.enqueue(workRequest);
        // The observer fires on every state change of the job, and onVocalDecoded skips the ones
        // that are not finished yet.
        workMgr.getWorkInfoByIdLiveData(workRequest.getId())
                .observe(getViewLifecycleOwner(), (w) -> onVocalDecoded(dialog, output, w));
    }

    /**
     * Only shows the confirmation dialog with this fragment as its listener; the file is removed
     * later in onDeleteConfirmed.
     */
    private void confirmDelete() {
        if (this.getActivity() == null) return;
        stopPlayback();
        ItemDeleteDialog dialog = ItemDeleteDialog.newInstance(getString(R.string.dialog_delete_item));
        dialog.setListener(this);
        dialog.show(getParentFragmentManager(), "Delete VoiceOver");
    }

    private void forgetFile(File file) {
        viewModel.removeFile(file);
    }

    /**
     * Flips the favorite state in memory and in FavoritesDb and swaps the button background to
     * match. Entries are keyed by the file name alone, not the full path. Adding also plays a
     * scale-up animation and shows a toast; removing does neither.
     */
    private void toggleFavorite() {
        if (audioFile == null) return;
        if (favorite) {
            favoriteButton.setBackgroundResource(R.drawable.ic_favorite);
            FavoritesDb.getInstance(getContext()).removeFavorite(audioFile.getName());
            favorite = false;
        } else {
            favoriteButton.setBackgroundResource(R.drawable.ic_heart);
            favoriteButton.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.scale_up));
            FavoritesDb.getInstance(getContext()).addFavorite(audioFile.getName());
            favorite = true;
            Toast.makeText(this.getActivity(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called for each WorkInfo update; it returns until the job reaches a finished state
     * (succeeded, failed or cancelled). It then dismisses the spinner and reads key_worker_status,
     * which defaults to 0 when the worker set no value. For -1 it stores the decoded file as
     * vocalFile and lastRecording, clears mixedFile, calls openTool(10) and sets record state 3.
     */
    private void onVocalDecoded(ProgressDialog dialog, File mixedFile, WorkInfo w) {
        if (w == null || !w.getState().isFinished()) return;
        final int status = w.getOutputData().getInt("key_worker_status", 0);
        if (dialog.isShowing()) dialog.dismiss();
        // Only status -1 hands the decoded file to AudioSession. Any other value leaves the
        // session untouched.
        if (status == -1) {
            AudioSession.getInstance().vocalFile = mixedFile;
            AudioSession.getInstance().mixedFile = null;
            AudioSession.getInstance().lastRecording = mixedFile;
            listener.openTool(10);
            VoiceOverUtils.setRecordState(3);
        }
    }

    /**
     * One listener serves all five buttons wired in onCreateView and dispatches on the clicked
     * view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.playStop:
                    togglePlayback(audioFile);
                    break;
                case R.id.library_button:
                    listener.setName("FRAGMENT_TAG_LIBRARY");
                    break;
                case R.id.delete:
                    confirmDelete();
                    break;
                case R.id.audio_favorite:
                    toggleFavorite();
                    break;
                case R.id.exportVocal:
                    exportVocal();
                    break;
            }
        }
    };

    /**
     * Completion callback set in togglePlayback; stopPlayback releases the finished player, so the
     * next tap on play builds a new one.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        stopPlayback();
        playButton.setBackgroundResource(R.drawable.ic_play_24dp);
    }

    /**
     * Copies the player's position in milliseconds to the seek bar, whose max togglePlayback set
     * to the duration in the same unit. For example, a 30 s file gives max 30000, and after about
     * 1 s the progress is near 1000. It re-posts itself every 100 ms while playing, and the loop
     * ends once the player is null or paused.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);

                // Repeat the update every 100 milliseconds
                progressHandler.postDelayed(this, 100);
            } else {
                // Stop updating if playback has stopped
                progressHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Reached only from user drags on the seek bar; it does nothing when no player exists, so
     * dragging while stopped has no effect.
     */
    private void seekPlayer(int position) {
        if (mediaPlayer == null) return;
        mediaPlayer.seekTo(position);
    }

    /**
     * Backs the horizontal list of share targets. Sharing is triggered by clicks on a row's icon,
     * while clicks on the whole row only move selectedPosition.
     */
    public class ShareTargetAdapter extends RecyclerView.Adapter implements
            View.OnClickListener {
        /**
         * Starts at NO_POSITION; binding never reads it, and it only decides which rows onClick
         * refreshes.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;
        private List<ShareTarget> items;

        ShareTargetAdapter(List<ShareTarget> list) {
            items = list;
        }

        /**
         * Routes the "share.more" marker to the system chooser and any other entry to a share
         * aimed at that package.
         */
        private void onShareTargetClick(ShareTarget item, View view) {
            if ("share.more".equals(item.packageName)) shareWithChooser();
            else shareWithPackage(getContext(), item.packageName);
        }

        /**
         * Reads the row from the fragment's shareTargets, which is the same list object the
         * adapter was built with. The icon listener is set again on every bind, so a recycled
         * holder always shares the item it currently shows.
         */
        public void bindShareTarget(ShareTargetViewHolder holder, int position) {
            final ShareTarget current = (ShareTarget) shareTargets.get(position);
            holder.label.setText(current.label);
            holder.icon.setImageDrawable(current.icon);
            holder.icon.setOnClickListener(view -> this.onShareTargetClick(current, view));

        }

        @Override
        public ShareTargetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.share_target_view, parent, false);

            ShareTargetViewHolder viewHolder = new ShareTargetViewHolder(view);
            // The holder is stored as the view's tag so onClick can get it back from the clicked
            // view.
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.itemView.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Redraws the previously selected row and then the newly clicked one, using the holder's
         * current adapter position.
         */
        @Override
        public void onClick(View view) {
            ShareTargetViewHolder holder = (ShareTargetViewHolder) view.getTag();
            notifyItemChanged(selectedPosition);
            selectedPosition = holder.getAbsoluteAdapterPosition();
            notifyItemChanged(selectedPosition);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindShareTarget((ShareTargetViewHolder) holder, position);
        }

        class ShareTargetViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            ImageView icon;

            ShareTargetViewHolder(View view) {
                super(view);
                label = view.findViewById(R.id.label);
                icon = view.findViewById(R.id.icon);
            }
        }
    }

    /**
     * If the package has a launch intent, it sends ACTION_SEND with the file's FileProvider
     * content URI straight to that package. Otherwise it builds the same intent restricted to the
     * package and wraps it in a chooser. FileProvider.getUriForFile throws
     * IllegalArgumentException when the file lies outside the provider's configured paths, and
     * that case shows a toast instead.
     */
    private void shareWithPackage(Context context, String appPackage) {
        if (context == null || audioFile == null) return;
        final PackageManager p = context.getPackageManager();
        Intent launchInt = p.getLaunchIntentForPackage(appPackage);
        if (launchInt != null) {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            try {
                Uri contentUri = FileProvider.getUriForFile(requireContext(),
                        "com.RK.voiceover.provider", audioFile);
                sendIntent.setType("audio/*");
                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                sendIntent.setPackage(appPackage);
                // setFlags replaces all flags with the read grant, which lets the receiving app
                // open the content URI.
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(sendIntent);
            } catch (IllegalArgumentException e) {
                Toast.makeText(requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Uri contentUri = FileProvider.getUriForFile(requireContext(),
                        "com.RK.voiceover.provider", audioFile);
                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setPackage(appPackage);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "share:"));
            } catch (IllegalArgumentException e) {
                Toast.makeText(requireContext(), "Not able to share!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Like shareWithPackage but without a target package, so the system chooser lists every app
     * that accepts audio; a URI failure shows the localized failure toast.
     */
    private void shareWithChooser() {
        if (audioFile == null) return;
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        try {
            Uri contentUri = FileProvider.getUriForFile(requireContext(),
                    "com.RK.voiceover.provider", audioFile);
            sendIntent.setType("audio/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

            Intent chooser = Intent.createChooser(sendIntent, this.getString(R.string.share));
            startActivity(chooser);
        } catch (IllegalArgumentException e) {
            Toast.makeText(requireContext(),
                    this.getString(R.string.failed_share_recording), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts as stop when a player is already playing. Otherwise it builds a fresh player, gives it
     * the file's descriptor, prepares it synchronously on the calling thread and starts it. The
     * input stream closes when the try block ends; MediaPlayer allows the caller to close the
     * descriptor once setDataSource returns.
     */
    private void togglePlayback(File playFile) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            return;
        }

        if (playFile == null) return;

        mediaPlayer = new MediaPlayer();
        try (FileInputStream inputStream = new FileInputStream(playFile)) {
            mediaPlayer.setDataSource(inputStream.getFD());
            mediaPlayer.prepare();
            mediaPlayer.start();
            playButton.setBackgroundResource(R.drawable.ic_stop_24dp);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
        // Removing any pending update before posting keeps a restart from running two loops at
        // once.
        progressHandler.removeCallbacks(progressUpdater);
        // Sets the seek bar's max to the duration in milliseconds so it matches the positions
        // progressUpdater writes.
        seekBar.setMax(mediaPlayer.getDuration());
        progressHandler.postDelayed(progressUpdater, 0);
    }


    /**
     * Does nothing when idle. Otherwise it resets the button, stops and releases the player, nulls
     * it and moves the bar back to 0, which ends progressUpdater's loop on its next run. Export,
     * delete, completion and onPause all call it.
     */
    private void stopPlayback() {
        if (mediaPlayer == null) return;
        playButton.setBackgroundResource(R.drawable.ic_play_24dp);
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        seekBar.setProgress(0);
    }

    /**
     * Observer of selectedAudio that queries MediaStore for rows whose DATA column equals the path
     * and reads only the first row. With a null cursor or no rows it returns before touching the
     * views or audioFile, so the previous file stays current. A null title leaves the old text,
     * while a null artist or album shows placeholder text.
     */
    private void loadMetadata(String filePath) {
        Context context = getActivity();
        if (context == null) return;
        final Cursor cursor = context.getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION,
                        MediaStore.MediaColumns.DATA + " = ? ",
                        new String[]{filePath},
                        MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor == null) return;
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        cursor.moveToFirst();
        int colIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        String title = cursor.getString(colIndex);
        if (title != null) {
            titleView.setText(title);
        }
        colIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        String artist = cursor.getString(colIndex);
        if (artist != null) {
            artistView.setText(artist);
        } else artistView.setText("<unknown artist>");
        colIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        String album = cursor.getString(colIndex);
        // The cursor is closed once album is read; everything after this point uses local values
        // only.
        cursor.close();
        if (album != null) {
            albumView.setText(album);
        } else albumView.setText("<unknown album>");

        // album may be null here and is still passed on; Glide shows the placeholder until the
        // artwork loads or if it cannot.
        Uri artworkUri = viewModel.getAlbumArtUri(album);
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .skipMemoryCache(true)
                .placeholder(R.drawable.ic_audio_library);

        Glide.with(this)
                .load(artworkUri)
                .apply(requestOptions)
                .into(artworkView);

        audioFile = new File(filePath);
        // favorite is read from FavoritesDb by file name each time a new file loads.
        favorite = FavoritesDb
                .getInstance(getContext())
                .isFavorite(audioFile.getName());
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public AudioDetailsFragment() {
    }

    /**
     * Fails fast with a RuntimeException when the host activity does not implement
     * ProgressListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * Returns if no file is loaded or it is already gone. Otherwise it deletes the file without
     * throwing on failure, drops its favorite entry if marked, asks the view model to forget it
     * and navigates back to the library.
     */
    @Override
    public void onDeleteConfirmed() {
        if (audioFile == null || !audioFile.exists()) return;
        FileUtils.deleteQuietly(audioFile);
        if(favorite) FavoritesDb.getInstance(getContext())
                .removeFavorite(audioFile.getName());
        forgetFile(audioFile);
        listener.setName("FRAGMENT_TAG_LIBRARY");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_audio_detail, container, false);

        //  set-up audio metadata
        viewModel = new ViewModelProvider(this.getActivity()).get(LibraryViewModel.class);

        yearView = view.findViewById(R.id.audio_year);
        titleView = view.findViewById(R.id.audio_name);
        albumView = view.findViewById(R.id.audio_album);
        artistView = view.findViewById(R.id.audio_artist);
        artworkView = view.findViewById(R.id.audio_art);
        favoriteButton = view.findViewById(R.id.audio_favorite);
        playButton = view.findViewById(R.id.playStop);
        seekBar = view.findViewById(R.id.seekBar);

        FrameLayout bannerContainer = view.findViewById(R.id.ads_container);

        view.findViewById(R.id.delete).setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        view.findViewById(R.id.exportVocal).setOnClickListener(clickListener);
        view.findViewById(R.id.playStop).setOnClickListener(clickListener);
        view.findViewById(R.id.library_button).setOnClickListener(clickListener);

        // The list is filled before the adapter is created so the first layout already has its
        // rows.
        loadShareTargets();
        RecyclerView recyclerView = view.findViewById(R.id.share_app_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new AudioDetailsFragment.ShareTargetAdapter(shareTargets));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Only user drags seek the player; the setProgress calls from progressUpdater report
        // fromUser false and do not loop back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekPlayer(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                /* do nothing */
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                /* do nothing */
            }
        });

        // init ad stuff
        if (!VoiceOverUtils.isPremiumUser(getContext())) {
            BannerAdManager.getInstance().initializeAds(getContext());
            BannerAdManager.getInstance().loadTopBanner(getContext(), bannerContainer);
        }

        // Registered last so that every view and the adapter exist before loadMetadata first runs
        // with the current selection.
        viewModel.selectedAudio.observe(this.getViewLifecycleOwner(), this::loadMetadata);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Pausing the fragment always stops and releases the player, so playback never continues in
     * the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayback();
    }

}
