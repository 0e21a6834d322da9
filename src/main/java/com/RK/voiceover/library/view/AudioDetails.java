/*
 * Shows the stored metadata of one audio file and lets the user play, seek, favorite, delete,
 * share or open it in the editor. The fragment observes the activity-scoped library view model.
 * Each path it publishes is looked up in the media store, which fills the text views, the album
 * art and mMediaFile, and later actions work on that file. Playback keeps one MediaPlayer at a
 * time, released on stop, pause and completion, while a handler polls its position into the seek
 * bar. Deletion goes through a confirmation dialog whose answer arrives in onActivityResult.
 * Editing hands the file to a background decoding job before switching to the editor fragment.
 */
package com.RK.voiceover.library.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.RK.voiceover.DatabaseHelper;
import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.adsManager.BannerAds;
import com.RK.voiceover.dialog.DeleteFile;
import com.RK.voiceover.library.viewmodels.LibraryViewModel;
import com.RK.voiceover.voInterface.HomeActivityInterface;
import com.RK.voiceover.worker.WAVDecoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.huawei.hms.ads.banner.BannerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class AudioDetails extends Fragment {

    public static String TAG = "AudioDetails";

    /**
     * Whether the current file's name is in the favorites database. It is set in updateAudioInfo
     * and flipped by handleFavorites, and it also decides whether a delete removes the favorites
     * row.
     */
    private boolean mFav;

    private ImageButton mBtnFav;

    private ImageButton mAudioPlayerStart;
    private SeekBar mAudioPlayerProgressBar;

    private TextView voDuration;
    private TextView voTitle;
    private TextView voArtist;
    private TextView voAlbum;
    private ImageView mAlbumArt;

    private HomeActivityInterface mListener;
    private LibraryViewModel mLibraryViewModel;
    private static final int NEW_VOICEOVER_SESSION_DIALOG = 2;
    /**
     * File for the last path that matched a media-store row; it stays null until updateAudioInfo
     * succeeds, so playing, favoriting, sharing, editing and the delete result do nothing before
     * that.
     */
    private File mMediaFile;

    private BannerView adView;
    /**
     * Share targets shown in the horizontal list. This same list object is handed to the adapter,
     * so the adapter's count and the items it binds always come from one list.
     */
    private List<AppInfo> mCustomSharingApp = new ArrayList<>();

    /**
     * Columns requested from the media store; updateAudioInfo reads only title, artist and album
     * from the result.
     */
    private String[] projection = new String[]{
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.YEAR,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns._ID
    };

    private MediaPlayer mAudioPlayer;
    /**
     * Handler() binds to the looper of the creating thread, so the polling runnable and its
     * seek-bar updates run on that thread.
     */
    private final Handler mPlayerProgressHandler = new Handler();
    private final Handler voHandler = new Handler();
    private static final int UPDATE_FREQUENCY_MS = 100;

    /**
     * Polls the player position into the seek bar every 100 ms while playing and stops
     * rescheduling once the player is gone or not playing. For example, 2.5 s into a track it sets
     * progress 2500, because the bar's max is the duration in milliseconds.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            //get current position
            if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
                int currentPosition = mAudioPlayer.getCurrentPosition();
                //set seekbar progress
                mAudioPlayerProgressBar.setProgress(currentPosition);

                //repeat yourself that again in 100 miliseconds
                mPlayerProgressHandler.postDelayed(updateSeekBarTime, 100);
            } else {
                // Drops any copy still queued, so the loop ends after stop or completion instead
                // of lingering.
                mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
            }
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.library_audio_details, container, false);

        // Scoped to the activity, so the instance is shared with other fragments of that activity
        // rather than tied to this fragment's lifetime.
        mLibraryViewModel = new ViewModelProvider(getActivity()).get(LibraryViewModel.class);

        voDuration = view.findViewById(R.id.voDuration);
        voTitle = view.findViewById(R.id.vo_title);
        voArtist = view.findViewById(R.id.vo_artist);
        voAlbum = view.findViewById(R.id.vo_album);
        mAlbumArt = view.findViewById(R.id.albumArt);
        mBtnFav = view.findViewById(R.id.voFav);
        mAudioPlayerStart = view.findViewById(R.id.start_audio_player);
        mAudioPlayerProgressBar = view.findViewById(R.id.player_seekbar);
        FrameLayout layout = view.findViewById(R.id.ad_view_container);

        // One listener handles every button by view id; see mBtnClickListener.
        view.findViewById(R.id.voDel).setOnClickListener(mBtnClickListener);
        mBtnFav.setOnClickListener(mBtnClickListener);

        view.findViewById(R.id.voEdit).setOnClickListener(mBtnClickListener);

        view.findViewById(R.id.start_audio_player).setOnClickListener(mBtnClickListener);
        view.findViewById(R.id.back).setOnClickListener(mBtnClickListener);

        // Fills mCustomSharingApp before the adapter is created, so the first layout already shows
        // every share target.
        customSharing();
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ShowroomSharingAppAdapter(mCustomSharingApp));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        adView=(BannerView) view.findViewById(R.id.adView);

        // Only user drags seek. Programmatic setProgress calls from the polling runnable also fire
        // onProgressChanged with fromUser false, and they must not seek the player back to where
        // it already is.
        mAudioPlayerProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekAudioPlayer(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        VoiceOverUtils.premiumUser(getContext());
        // Banner ads are switched off
        if (false) {
            BannerAds.getInstance().initAdsManager(getContext());
            BannerAds.getInstance().loadBottomBanner(getContext(), layout);
        }

        // Observing with the view lifecycle owner stops updates once the view is destroyed.
        // LiveData redelivers the latest path to a new observer, so a re-created view reloads the
        // same details.
        mLibraryViewModel.mUpdateAudioInfo.observe(getViewLifecycleOwner(), path->{updateAudioInfo(path);});

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause keeps audio from running in the background; the user must press play
        // again after returning.
        stopAudioPlayer();
    }

    /**
     * Looks up the path in the external audio table by exact DATA match and fills the views from
     * the first row. When the query fails or matches nothing, no view changes, and neither do
     * mMediaFile or the favorite state.
     */
    private void updateAudioInfo(String path) {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        //Get and set details from contentResolver
        Cursor mCursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.DATA + " = ? ", new String[]{path}, "title ASC");

        if (mCursor == null) {
            return;
        } else {
            // An empty result returns early, so the getString calls below never run on a cursor
            // with no rows.
            if(mCursor.getCount()==0){
                mCursor.close();
                return;
            }
        }

        mCursor.moveToFirst();

        String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        if (title != null)
            voTitle.setText(title);

        // A missing artist or album shows a fixed placeholder text, while a missing title leaves
        // the previous title on screen.
        String artistName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        if (artistName != null)
            voArtist.setText(artistName);
        else voArtist.setText("<unknown artist>");

        String albumName = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        if (albumName != null)
            voAlbum.setText(albumName);
        else
            voAlbum.setText("<unknown album>");

        // The album name may be null here; the default art placeholder is shown while Glide loads.
        Uri uri = mLibraryViewModel.getAlbumArtByAlbumName(albumName);

        // skipMemoryCache(true) bypasses Glide's memory cache, so each display reloads the image.
        RequestOptions requestOptions = new RequestOptions().centerCrop().skipMemoryCache(true).placeholder(R.drawable.default_albumart);
        Glide.with(this).load(uri).apply(requestOptions).into(mAlbumArt);

        mMediaFile = new File(path);
        if (mMediaFile != null) {
            // Favorites are keyed by file name only, not full path. Two files with the same name
            // in different folders therefore share one favorite flag.
            mFav = DatabaseHelper.getInstance(getContext()).isItemPresent(mMediaFile.getName());
            mBtnFav.setBackgroundResource(mFav ? R.drawable.ic_favorite_red_24dp : R.drawable.ic_favorite_border_black_24dp);
        }
    }

    /**
     * Routes each button by view id. Play works as a toggle, because startAudioPlayer stops a
     * playing player instead of starting another.
     */
    private View.OnClickListener mBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    // Navigation goes through the hosting activity, which onAttach requires to
                    // implement HomeActivityInterface.
                    mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY");
                    break;

                case R.id.start_audio_player:
                    startAudioPlayer(mMediaFile);
                    break;

                case R.id.voFav:
                    handleFavorites();
                    break;

                case R.id.voDel:
                    deleteAudio();
                    break;

                case R.id.voEdit:
                   decodeAudio();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Toggles the flag, the icon and the database row together so they stay in step. Only adding
     * plays the heart animation and shows a toast.
     */
    private void handleFavorites() {
        if (mMediaFile == null) {
            return;
        }

        if (mFav) {
            mBtnFav.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
            DatabaseHelper.getInstance(getContext()).removeItem(mMediaFile.getName());
            mFav = false;
        } else {
            mBtnFav.setBackgroundResource(R.drawable.ic_favorite_red_24dp);
            mBtnFav.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat));
            DatabaseHelper.getInstance(getContext()).addItem(mMediaFile.getName());
            mFav = true;
            Toast.makeText(getActivity(), " Added to My Favorites list", Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteAudio() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Playback stops before the confirmation dialog appears. The actual delete happens later,
        // in onActivityResult.
        stopAudioPlayer();

        DeleteFile aboutVoiceOver = DeleteFile.newInstance("  Delete VoiceOver?");
        // The target fragment plus request code 1 is what routes the dialog's answer back to
        // onActivityResult.
        aboutVoiceOver.setTargetFragment(AudioDetails.this, 1);
        aboutVoiceOver.show(getParentFragmentManager(), "Delete Session");
    }

    /**
     * If a player is currently playing, it is stopped and released and the method returns.
     * Otherwise each call builds a fresh MediaPlayer for the file.
     */
    private void startAudioPlayer(File inputFile) {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                stopAudioPlayer();
                return;
            }
        }

        if (inputFile == null) {
            return;
        }

        mAudioPlayer = new MediaPlayer();

        try {
            FileInputStream fis = new FileInputStream(inputFile);
            mAudioPlayer.setDataSource(fis.getFD());
            // prepare() is synchronous, so the calling thread waits until the file is ready to
            // play.
            mAudioPlayer.prepare();
            mAudioPlayer.start();
            mAudioPlayerStart.setBackgroundResource(R.drawable.ic_stop_gray_36dp);
        } catch (IOException e) {
            // On failure the half-built player is released and nulled, and the button icon is left
            // unchanged.
            Log.e(TAG, "prepare() failed");
            mAudioPlayer.release();
            mAudioPlayer = null;
            return;
        }
        // Completion resets through stopAudioPlayer, so the player is released and the seek bar
        // returns to 0 at the end of the track.
        mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopAudioPlayer();
                mAudioPlayerStart.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
            }
        });

        // Removing pending runs first avoids two polling loops when playback restarts. The max is
        // the duration in milliseconds, matching the positions the runnable writes.
        mPlayerProgressHandler.removeCallbacks(updateSeekBarTime);
        mAudioPlayerProgressBar.setMax(mAudioPlayer.getDuration());
        mPlayerProgressHandler.postDelayed(updateSeekBarTime, 0);
    }

    /**
     * Can be called repeatedly, because it returns at once when no player exists. This is why
     * onPause, deleteAudio and decodeAudio call it unconditionally.
     */
    private void stopAudioPlayer() {
        if (mAudioPlayer == null) {
            return;
        }

        mAudioPlayerStart.setBackgroundResource(R.drawable.ic_play_arrow_36dp);
        mAudioPlayer.stop();
        mAudioPlayer.release();
        mAudioPlayer = null;
        mAudioPlayerProgressBar.setProgress(0);
    }

    /**
     * Seeking is ignored when no player exists, so dragging the bar while stopped only moves the
     * thumb.
     */
    private void seekAudioPlayer(int progress) {
        if (mAudioPlayer == null) {
            return;
        }

        mAudioPlayer.seekTo(progress);
    }

    /**
     * Builds one entry per activity that accepts an audio ACTION_SEND, labelled with its
     * application's name. An app with several matching activities therefore appears more than
     * once. A final "More" entry is appended whose marker package name opens the system chooser
     * instead.
     */
    private void customSharing() {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Clearing first keeps repeated calls from duplicating entries.
        mCustomSharingApp.clear();

        final PackageManager pm = activity.getPackageManager();

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_TEXT, "test");
        share.setType("audio/*");

        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);

        if (!resInfo.isEmpty()) {
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label, append it, and repackage it in a AppInfo object
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.applicationInfo.packageName;
                String appName = ri.activityInfo.applicationInfo.loadLabel(pm).toString();
                Drawable appIcon = ri.activityInfo.applicationInfo.loadIcon(pm);
                mCustomSharingApp.add(new AppInfo(packageName, appName, appIcon));
            }
        }

        // The marker package name is matched in onBindViewHolder. This entry is added even when no
        // app resolved, so the list never ends up empty.
        mCustomSharingApp.add(new AppInfo("share.more", "More", getResources().getDrawable(R.drawable.ic_more_horiz_36dp)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any host that does not implement HomeActivityInterface fails fast with a runtime
        // exception during attach.
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped on detach; the click handlers that call mListener rely on
        // the fragment still being attached.
        mListener = null;
    }

    private void shareAudio(Context context, String name) {
        if (context == null) {
            return;
        } else if (mMediaFile == null) {
            return;
        }

        // Other apps need a content URI carrying a read grant rather than a raw file path.
        // getUriForFile throws if the file lies outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, "com.RK.voiceover.provider", mMediaFile);
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(name);

        if (launchIntent != null) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setPackage(name);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "share:"));
        } else {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToMarket.setData(Uri.parse("market://details?id=" + name));
            startActivity(goToMarket);
        }
    }

    /**
     * Same as shareAudio but with no target package, so the system chooser lists every app that
     * accepts the stream.
     */
    private void shareWithMoreOption() {
        if (mMediaFile == null) {
            return;
        }

        Uri uri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", mMediaFile);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share via"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Request code 1 is the one set on the delete dialog in deleteAudio. The file must still
        // exist, otherwise nothing is removed and the screen stays open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (mMediaFile != null) {
                if (mMediaFile.exists()) {
                    // deleteQuietly does not throw on failure, so the favorites and media-store
                    // cleanup below run whether or not the file was removed. The favorites row is
                    // removed only when mFav is set.
                    FileUtils.deleteQuietly(mMediaFile);

                    if (mFav) {
                        DatabaseHelper.getInstance(getContext()).removeItem(mMediaFile.getName());
                    }

                    deleteEntryFromMediaStore(mMediaFile);
                    mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY");
                }
            }
        }
    }

    /**
     * Media-store cleanup is delegated to the view model.
     */
    private void deleteEntryFromMediaStore(File file) {
        mLibraryViewModel.deleteMediaEntry(file);
    }

    /**
     * Stops playback, then queues a WAVDecoder job that writes mMediaFile as rec_vocal.wav in the
     * cache directory. A spinner shows until the job reports back.
     */
    private void decodeAudio(){
        stopAudioPlayer();

        FragmentActivity activity=getActivity();
        if (activity == null) {
            return;
        }

        if (mMediaFile != null) {

            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Creating workspace. Please wait...");
            progressDialog.show();

            WorkManager wm = WorkManager.getInstance(activity);
            // No constraints are set, so the job can run as soon as WorkManager schedules it.
            Constraints constraints = new Constraints.Builder()
                    .build();

            Data.Builder builder=new Data.Builder();

            builder.putString("key_input_path", mMediaFile.getAbsolutePath());
            // The output path is fixed, so each edit overwrites the previously decoded file.
            File file = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
            builder.putString("key_output_path", file.getAbsolutePath());

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class).setInputData(builder.build()).setConstraints(constraints).build();
            wm.enqueue(workRequest);

            // Observed with the view lifecycle owner, so a result arriving after the view is gone
            // is not delivered to this callback.
            wm.getWorkInfoByIdLiveData(workRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> {
                if(workInfo!=null) {
                    // A missing status key yields 0, which differs from the success value. Only
                    // output that explicitly carries -1 opens the editor.
                    int status = workInfo.getOutputData().getInt("key_worker_status", 0);

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // -1 is the decoder's success status
                    if (status == -1) {
                        // Points the editor's input at the decoded file and clears any previous
                        // output. The base input path is also saved in preferences under
                        // recovery_editor_base_input, so the editor session can be restored later.
                        mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");
                        EditorSettings.getInstance().mEditorInput=file;
                        EditorSettings.getInstance().mEditorOutput=null;

                        VoiceOverUtils.setVOSessionState(3);
                        //storing information to recover back editor
                        EditorSettings.getInstance().mEditorInput = file;
                        EditorSettings.getInstance().mEditorFirstInput = file;
                        SharedPreferences prefs = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("recovery_editor_base_input", EditorSettings.getInstance().mEditorFirstInput.getAbsolutePath());
                        editor.apply();

                    }
                }
            });
        }
    }

    /**
     * Binds each AppInfo to an icon and a label. Tapping the icon shares the file, while tapping
     * the row only moves the selection and redraws the old and new positions.
     */
    public class ShowroomSharingAppAdapter extends RecyclerView.Adapter<ShowroomSharingAppAdapter.SharingViewHolder>
            implements View.OnClickListener {

        private int selectedPos = RecyclerView.NO_POSITION;
        private List<AppInfo> mAppList;

        ShowroomSharingAppAdapter(List<AppInfo> appList) {
            mAppList = appList;
        }

        @Override
        public SharingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.list_showroom_share, parent, false);
            SharingViewHolder vh = new SharingViewHolder(itemView);
            itemView.setOnClickListener(this);
            itemView.setTag(vh);
            return vh;
        }

        @Override
        public void onBindViewHolder(SharingViewHolder holder, int position) {
            // Reads the fragment's list directly; it is the same object held in mAppList, so items
            // and getItemCount agree.
            final AppInfo appList = mCustomSharingApp.get(position);
            holder.mAppName.setText(appList.appName);
            holder.mAppIcon.setImageDrawable(appList.appIcon);

            holder.mAppIcon.setOnClickListener((v) -> {
                if ("share.more".equals(appList.packageName)) {
                    shareWithMoreOption();
                } else {
                    shareAudio(getContext(), appList.packageName);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAppList.size();
        }

        @Override
        public void onClick(View v) {
            SharingViewHolder holder = (SharingViewHolder) v.getTag();
            // The previously selected row is redrawn first so it loses its selected look, then the
            // newly tapped row is redrawn.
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

    /**
     * Plain holder for one share target; the packageName "share.more" marks the chooser entry
     * rather than an installed package.
     */
    static class AppInfo {
        String packageName;
        String appName;
        Drawable appIcon;

        AppInfo(String packageName, String appName, Drawable appIcon) {
            this.packageName = packageName;
            this.appName = appName;
            this.appIcon = appIcon;
        }
    }
}
