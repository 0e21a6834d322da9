/*
 * Lists the user's favorite recordings as expandable rows that can play, share, delete, edit and
 * unfavorite each clip. prepareFAVList copies the favorite file names from DatabaseHelper into
 * FAVList; each bound row resolves its name against the VoiceOver storage directory and reads
 * title, artist, album, duration and album id from MediaStore by that path. All rows share one
 * fragment-level MediaPlayer, and mExpandedPosition with isRowExpanded decide which single row
 * shows the player controls. Deleting is a two-step flow: a row stores its file, position and
 * favorite flag in fragment fields, opens a DeleteFile dialog, and onActivityResult finishes the
 * work when the dialog reports RESULT_OK.
 */
package com.RK.voiceover.library.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.DatabaseHelper;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.dialog.DeleteFile;
import com.RK.voiceover.dialog.OverwriteSession;
import com.RK.voiceover.utility.vo_utilities;
import app.media.MediaStoreViewModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FavoriteLibrary extends Fragment {
    /**
     * Log tag used for the MediaStore lookup failure, player preparation failure and binding
     * exceptions.
     */
    private String TAG = "FAVLIST";
    /**
     * File names relative to VODir, shared by reference with the adapter, so clearing or removing
     * here changes what the adapter shows.
     */
    private List<String> FAVList = new ArrayList<>();
    /**
     * Absolute path of the VoiceOver storage directory, refreshed on every prepareFAVList call and
     * joined with each favorite name in onBindViewHolder.
     */
    private String VODir;
    /**
     * Adapter position of the row chosen to show player controls, or -1 when no row is chosen.
     */
    private int mExpandedPosition = -1;
    TextView mEmptyView;
    private MediaStoreViewModel mMediaStoreViewModel;
    private ProgressDialog dialog;

    int mPrev = -1;
    private RecyclerView mRecyclerView;
    private MediaPlayer mPlayer = null;
    private FAVListAdapter myAdapter;
    /**
     * Whether the row at mExpandedPosition is currently drawn expanded; rebinding that row flips
     * it, which is how a second tap collapses the row.
     */
    boolean isRowExpanded = false;
    /**
     * Playback position in milliseconds, written by the seek-bar updater and reset to 0 when
     * playback stops during a rebind.
     */
    double timeElapsed = 0.0;
    /**
     * These three fields carry a row's file, adapter position and favorite state from its click
     * handler to onActivityResult, which runs after the dialog closes.
     */
    File mSelectedFile = null;
    int mPosition = -1;
    Boolean mIsFav = false;

    /**
     * Columns read in onBindViewHolder; only TITLE, ARTIST, ALBUM, DURATION and ALBUM_ID are read
     * back, and DATA serves as the selection column.
     */
    String[] projection = new String[] {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media._ID
            };

    /**
     * Builds the list UI, creates the adapter on the shared FAVList, fills it once and obtains the
     * MediaStore view model; myAdapter has to exist before prepareFAVList runs because it calls
     * notifyDataSetChanged.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vo_fragment_favorites, container, false);
        //get reference to RecyclerView
        mRecyclerView = rootView.findViewById(R.id.voFavList_recycler_view);
        mEmptyView = rootView.findViewById(R.id.voFavListEmpty);

        myAdapter = new FAVListAdapter(FAVList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        //set layout manager to our recyclerView
        mRecyclerView.setLayoutManager(mLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                mLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(myAdapter);

        prepareFAVList();

        mRecyclerView.setHasFixedSize(true);

        // VIEW MODEL
        mMediaStoreViewModel = ViewModelProviders.of(this).get(MediaStoreViewModel.class);

        return rootView;
    }

    /**
     * Clears the expansion state so no row is expanded when the screen returns, and releases the
     * player if it is playing so audio does not continue in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        isRowExpanded = false;
        mExpandedPosition = -1;
        //stop music playback
        if(mPlayer != null && mPlayer.isPlaying()) {
            stopPlaying();
        }
    }

    /**
     * Reloads FAVList from the database on every return to the screen and starts with all rows
     * collapsed.
     */
    @Override
    public void onResume() {
        super.onResume();
        isRowExpanded = false;
        mExpandedPosition = -1;
        prepareFAVList();
    }

    /**
     * Shows the empty-state text instead of the list when FAVList has no entries; called after
     * each reload and each removal so the two views never show together.
     */
    private void updateEmplyList() {
        if (FAVList != null && FAVList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds favorite names to rows and wires every row button to the fragment's shared player,
     * expansion state and dialogs.
     */
    public class FAVListAdapter extends RecyclerView.Adapter<FAVListAdapter.FavListViewHolder> {
        private List<String> FAVList;
        /**
         * Posts the seek-bar updater every 100 ms while a player exists.
         */
        Handler durationHandler = new Handler();

        public FAVListAdapter(List<String> list) {
            this.FAVList = list;
        }
        /**
         * Holds the references to the views of one favorites row.
         */
        public class FavListViewHolder extends RecyclerView.ViewHolder {
            public TextView date;
            public TextView title, artist, album;
            ConstraintLayout favListFixedView;
            LinearLayout favRowDetails;
            public ImageView favAlbumArt;
            SeekBar seekBar;
            public TextView tvET;
            ImageButton play;
            public ImageButton voEdit;
            public TextView tvDuration;
            public ImageButton favShare, favFav, favDel;
            File selected_file = null;
            boolean isFav = false;

            public FavListViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.fav_title);
                artist = view.findViewById(R.id.fav_artist);
                album = view.findViewById(R.id.fav_album);
                favListFixedView = view.findViewById(R.id.favRowfixedView);
                favRowDetails = view.findViewById(R.id.favRowDetails);
                favAlbumArt = view.findViewById(R.id.favAlbumArt);
                seekBar = view.findViewById(R.id.favPbSeek);
                tvET = view.findViewById(R.id.favElapsed);
                play = view.findViewById(R.id.favRowPlay);
                voEdit = view.findViewById(R.id.voEdit);
                tvDuration = view.findViewById(R.id.favDuration);
                favShare = view.findViewById(R.id.favShare);
                favFav = view.findViewById(R.id.favFav);
                favDel = view.findViewById(R.id.favDel);
            }
        }

        @Override
        public FavListViewHolder onCreateViewHolder(ViewGroup parent, int
                                                            viewType){
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_favorites,
                    parent, false);

            return new FavListViewHolder(itemView);
        }

        /**
         * Looks up the row's file in MediaStore, fills its texts and artwork, applies expanded or
         * collapsed styling, then installs the click listeners, which capture this holder.
         */
        @Override
        public void onBindViewHolder(final FavListViewHolder holder, final int position) {
            String date, title;
            long duration;

            //setting item data and click listeners for every item
            holder.title.setText(FAVList.get(position));
            try {
                // Favorite names are relative, so the full path is rebuilt from VODir; it must
                // match MediaStore's DATA value exactly for the query to find the row.
                holder.selected_file = new File(VODir + File.separator + FAVList.get(position));
                String filter = holder.selected_file.getAbsolutePath();
                Cursor c = getActivity().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Audio.Media.DATA + " = ? ",
                        new String[] {filter},
                        MediaStore.Audio.Media.TITLE + " ASC");
                // With no MediaStore row the method returns early, and every listener is cleared
                // first because a recycled holder would otherwise keep the previous file's
                // listeners.
                if (c == null || c.getCount() == 0) {
                    Log.e(TAG, "Failed to retrieve");
                    if(c != null) {
                        c.close();
                    }
                    holder.play.setOnClickListener(null);
                    holder.voEdit.setOnClickListener(null);
                    holder.favFav.setOnClickListener(null);
                    holder.favShare.setOnClickListener(null);
                    holder.favListFixedView.setOnClickListener(null);
                    holder.favDel.setOnClickListener(null);
                    holder.seekBar.setOnSeekBarChangeListener(null);
                    return;
                }
                c.moveToFirst();

                // falls back to the file name when the media store has no title
                title = c.getString(c
                        .getColumnIndex(MediaStore.Audio.Media.TITLE));
                // For a file named "take1.wav" with no stored title, the row shows "take1".
                if(title == null) {
                    title =  holder.selected_file.getName();
                    title = title.substring(0, title.lastIndexOf('.'));
                    holder.title.setText(title);
                } else {
                    holder.title.setText(title);
                }

                date = c.getString(c
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));
                if(date != null) {
                    holder.artist.setText(date);
                } else {
                    holder.artist.setText("<unknown artist>");
                }

                date = c.getString(c
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                if(date != null) {
                    holder.album.setText(date);
                } else {
                    holder.album.setText("<unknown album>");
                }

                // DURATION is in milliseconds; a value of 0 is replaced further down by the
                // duration read from the file itself.
                duration = c.getLong(c
                        .getColumnIndex(MediaStore.Audio.Media.DURATION));
                long album_id = c.getLong(c
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                c.close();
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);
                RequestOptions options = new RequestOptions().centerCrop();
                Glide.with(getActivity())
                        .load(albumArtUri)
                        .apply(options)
                        .into(holder.favAlbumArt);

                if(duration == 0) {
                    duration = vo_utilities.getFileDuration(holder.selected_file);
                }
                // The heart icon reflects whether the database still holds this name, looked up on
                // every bind rather than cached.
                holder.isFav = DatabaseHelper.getInstance(getContext()).isItemPresent(FAVList.get(position));
                if(holder.isFav) {
                    holder.favFav.setBackgroundResource(R.drawable.ic_favorite_red_24dp);
                } else {
                    holder.favFav.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
                }
                //Player UI is shown to user
                if(position == mExpandedPosition) {
                    //if current Player UI is collapsed
                    if(!isRowExpanded) {
                        // Expanding resets the player controls to the start; with a duration of
                        // 65000 ms the text reads "1:5", since the seconds are the remainder after
                        // whole minutes and are not zero-padded.
                        holder.favRowDetails.setVisibility(View.VISIBLE);
                        holder.itemView.setBackgroundResource(R.drawable.gradient_sublime_light);

                        //init. player UI
                        holder.tvDuration.setText(String.format(Locale.US,"%d:%d",
                                TimeUnit.MILLISECONDS.toMinutes((long) duration),
                                TimeUnit.MILLISECONDS.toSeconds(duration) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
                        holder.seekBar.setProgress(0);
                        holder.tvET.setText("0:0");
                        holder.play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);

                        if (Build.VERSION.SDK_INT < 23) {
                            holder.title.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                        } else {
                            holder.title.setTextAppearance(android.R.style.TextAppearance_Medium);
                        }
                        holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                        holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

                        //set state to expanded
                        isRowExpanded = true;
                    } else { //if current Player UI is expanded, collapse it
                        //stop mediaplayer
                        if(mPlayer != null) {
                            // Rebinding the expanded row a second time collapses it and releases
                            // the player, so audio stops when the controls are hidden.
                            stopPlaying();
                        }
                        holder.favRowDetails.setVisibility(View.GONE);
                        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                        holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        if (Build.VERSION.SDK_INT < 23) {
                            holder.title.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                        } else {
                            holder.title.setTextAppearance(android.R.style.TextAppearance_Small);
                        }
                        holder.title.setTypeface(Typeface.DEFAULT_BOLD);

                        //set state to collapsed
                        isRowExpanded = false;
                    }
                } else {
                    //row is not the expanded one
                    if(mPlayer != null && mPlayer.isPlaying()) {
                        //stop playback
                        stopPlaying();
                        //set seekbar at 0
                        holder.seekBar.setProgress(0);
                        // Binding any row other than the expanded one stops audio that is playing,
                        // including when a previously expanded row is rebound after another row is
                        // tapped.
                        timeElapsed = 0;
                    }
                    holder.title.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    if (Build.VERSION.SDK_INT < 23) {
                        holder.title.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
                    } else {
                        holder.title.setTextAppearance(android.R.style.TextAppearance_Small);
                    }
                    holder.title.setTypeface(Typeface.DEFAULT_BOLD);

                    holder.favRowDetails.setVisibility(View.GONE);
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }
                // Play toggles between pause and play on the shared player; starting also kicks
                // off a self-rescheduling updater that moves this row's seek bar and elapsed text.
                holder.play
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mPlayer != null && mPlayer.isPlaying()) {
                                    //pause sound if the same button is pressed
                                    pausePlaying();
                                    holder.play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);

                                } else { //begin playback
                                    startPlaying(holder.selected_file);
                                    holder.play.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_24dp);
                                    // The runnable reposts itself through durationHandler every
                                    // 100 ms and stops only when mPlayer becomes null, as after
                                    // stopPlaying; pausing leaves it running with a fixed
                                    // position.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mPlayer != null) {
                                                holder.seekBar.setMax(mPlayer.getDuration());
                                                timeElapsed = mPlayer.getCurrentPosition();
                                                holder.seekBar.setProgress((int) timeElapsed);
                                                durationHandler.postDelayed(this, 100);
                                                holder.tvET.setText(String.format(Locale.US,"%d:%d",
                                                        TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed),
                                                        TimeUnit.MILLISECONDS.toSeconds((long) timeElapsed) -
                                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeElapsed))));
                                            }

                                        }
                                    });
                                    //When file is played to end, change the UI back to play button
                                    if(mPlayer != null) {
                                        // The completion listener is attached to the current
                                        // player only, so a player created later by another play
                                        // tap needs its own.
                                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                holder.play.setBackgroundResource(R.drawable.ic_play_circle_filled_black_24dp);
                                            }
                                        });
                                    }
                                }

                            }
                        });

                /*
                 * Edit button asks before overwriting an active session,
                 * otherwise recreates the VoiceOver session
                 * */
                holder.voEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Editing stops playback and records the chosen file in mSelectedFile
                        // before deciding whether a dialog is needed.
                        if (mPlayer != null && mPlayer.isPlaying()) {
                            stopPlaying();
                        }

                        mSelectedFile = holder.selected_file;

                        // When getVOSessionState returns 3 or 1 the user is asked through the
                        // OverwriteSession dialog, whose result uses request code
                        // NEW_VOICEOVER_SESSION_DIALOG; any other state goes straight to
                        // recreateVoiceOverSession.
                        if(VoiceOverUtils.getVOSessionState() == 3
                                || VoiceOverUtils.getVOSessionState() == 1) {
                            showSesionOverwriteDialog();
                        } else {
                            recreateVoiceOverSession();
                        }
                    }
                });

                /*
                 *   Favorite button toggles the button state and adds this file to
                 *   or removes it from the favorites database
                 * */
                holder.favFav
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Since this list contains only favorites, unfavoriting also
                                // removes the row from FAVList and the adapter, using the holder's
                                // current adapter position rather than the position captured at
                                // bind time.
                                if(holder.isFav) {
                                    int pos = holder.getAdapterPosition();
                                    holder.favFav.setBackgroundResource(R.drawable.ic_favorite_border_black_24dp);
                                    // The database entry is removed before FAVList.remove, so
                                    // FAVList.get(pos) still returns this row's name.
                                    DatabaseHelper.getInstance(getContext()).removeItem(FAVList.get(pos));
                                    holder.isFav = false;
                                    FAVList.remove(pos);
                                    notifyItemRemoved(pos);
                                    Toast.makeText(getActivity(), " Removed from My Favorites list",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    holder.favFav.setBackgroundResource(R.drawable.ic_favorite_red_24dp);
                                    // Re-favoriting writes the name taken from the position
                                    // captured when the row was bound.
                                    DatabaseHelper.getInstance(getContext()).addItem(FAVList.get(position));
                                    holder.favFav.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.heart_beat));
                                    holder.isFav = true;
                                }
                            }
                        });

                /*
                 *   Share button provides share menu to share the audio clip
                 * */
                holder.favShare
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mPlayer != null && mPlayer.isPlaying()) {
                                    stopPlaying();
                                }

                                // The file is exposed through a FileProvider content URI under the
                                // app's provider authority, and FLAG_GRANT_READ_URI_PERMISSION
                                // lets the receiving app read it.
                                Uri fileUri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", holder.selected_file);
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.setType("audio/*");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                startActivity(Intent.createChooser(shareIntent, "Share via"));
                            }
                        });

                /*
                 *   The fixed part of the row click listener will expand or collapse the entire RowItem
                 * */
                holder.favListFixedView
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Example: with row 2 expanded, tapping row 5 queues a rebind of
                                // row 2, clears isRowExpanded and sets mExpandedPosition to 5; row
                                // 2 then binds through the collapsed branch and row 5 through the
                                // expanding branch.
                                if(mExpandedPosition >= 0) {
                                    mPrev = mExpandedPosition;
                                    notifyItemChanged(mPrev);
                                }
                                // Tapping the expanded row again keeps isRowExpanded true, so its
                                // rebind takes the collapse branch.
                                if(holder.getAdapterPosition() != mExpandedPosition) {
                                    isRowExpanded = false;
                                }
                                mExpandedPosition = holder.getAdapterPosition();
                                notifyItemChanged(mExpandedPosition);
                            }
                        });

                /*
                 * The Delete button click listener asks for confirmation before the file
                 * is deleted from the local storage and also the MediaStore.
                 * */
                holder.favDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mPlayer != null && mPlayer.isPlaying()) {
                            stopPlaying();
                        }
                        // The row's file, position and favorite flag are saved because the dialog
                        // answers later in onActivityResult, which has no holder to read them
                        // from.
                        mSelectedFile = holder.selected_file;
                        mPosition = holder.getAdapterPosition();
                        mIsFav = holder.isFav;
                        deleteVoiceOverFile();
                    }
                });

                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fro_user) {
                        // Only seeks when the change comes from the user; the updater sets
                        // progress every 100 ms and would otherwise make the player seek to its
                        // own position.
                        if(mPlayer != null && fro_user) {
                            mPlayer.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            } catch (Exception exception) {
                // Any exception while binding is only logged, so the row keeps whatever texts and
                // listeners were set before it was thrown.
                Log.e(TAG, "Exp" + exception);
            }
        }

        @Override
        public int getItemCount() {
            return FAVList.size();
        }
    }

    /**
     * Handles three cases: a playing player is paused, a paused player resumes, and only when no
     * player exists is a new one created for the given file and prepared synchronously.
     */
    private void startPlaying(File file) {
        if(mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            if(mPlayer != null) {
                mPlayer.start();
            } else {
                mPlayer = new MediaPlayer();
                try {
                    FileInputStream fis = new FileInputStream(file);
                    mPlayer.setDataSource(fis.getFD());
                    mPlayer.prepare();
                    mPlayer.start();
                } catch (IOException e) {
                    Log.e(TAG, "prepare() failed");
                    mPlayer.release();
                    mPlayer = null;
                }
            }
        }

    }

    /**
     * Requires mPlayer to be non-null, which every caller checks first; clearing the field ends
     * the seek-bar updater and forces startPlaying to build a new player.
     */
    private void stopPlaying() {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Requires a non-null player; the play button only calls it while the player is playing, so
     * from there it always pauses.
     */
    private void pausePlaying() {
        //check if audio is currently playing
        if(mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
    }

    /**
     * Rebuilds FAVList from the database list in its stored order and then switches between list
     * and empty view.
     */
    private void prepareFAVList() {

        VODir = VoiceOverUtils.getVOStorageDir(getContext()).getAbsolutePath();
        FAVList.clear();
        // The adapter is told about the cleared list before refilling, so it never works from
        // stale positions while entries are re-added.
        myAdapter.notifyDataSetChanged();
        for (int i = 0; i < DatabaseHelper.getInstance(getContext()).getList().size(); i++) {
            FAVList.add(DatabaseHelper.getInstance(getContext()).getList().get(i));
        }
        updateEmplyList();
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the delete confirmation with this fragment as target, so the answer returns to
     * onActivityResult under DELETE_VOICEOVER_FAV_DIALOG; it returns quietly when the fragment is
     * detached.
     */
    private void deleteVoiceOverFile() {
        if (getActivity() == null) {
            return;
        }

        DeleteFile deleteFragment = DeleteFile.newInstance("  Delete VoiceOver?");
        deleteFragment.setTargetFragment(FavoriteLibrary.this, DELETE_VOICEOVER_FAV_DIALOG);
        deleteFragment.show(getParentFragmentManager(), "Delete Session");
    }

    /**
     * Request codes that let onActivityResult tell the delete dialog's answer apart from the
     * overwrite dialog's.
     */
    public static final int DELETE_VOICEOVER_FAV_DIALOG = 1;
    public static final int NEW_VOICEOVER_SESSION_DIALOG = 2;

    /**
     * Shows the session overwrite prompt targeted at this fragment, and does nothing when the
     * fragment is detached.
     */
    private void showSesionOverwriteDialog() {
        if(getActivity() == null) {
            return;
        }
        OverwriteSession delDialog = OverwriteSession.newInstance();
        delDialog.setTargetFragment(FavoriteLibrary.this, NEW_VOICEOVER_SESSION_DIALOG );
        delDialog.show(getParentFragmentManager(), "Overwrite Session");
    }

    private void recreateVoiceOverSession() {

        File srcFile = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
    }

    /**
     * Completes a confirmed delete using the fields saved by the delete button: file on disk,
     * database entry, list row and MediaStore record.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DELETE_VOICEOVER_FAV_DIALOG && resultCode == Activity.RESULT_OK) {
            //confirm deletion of voiceover
            mSelectedFile.delete();

            if(mIsFav) {
                // The database entry is removed by name before FAVList.remove, while mPosition
                // still points at this file's name.
                DatabaseHelper.getInstance(getContext()).removeItem(FAVList.get(mPosition));
            }

            FAVList.remove(mPosition);
            deleteEntryFromMediaStore(mSelectedFile);
            myAdapter.notifyItemRemoved(mPosition);
            // Expansion state is reset because positions after the removed row shift down by one.
            mExpandedPosition = -1;
            isRowExpanded = false;
            mIsFav = false;

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(getParentFragment());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            updateEmplyList();
        }
    }

    /**
     * Hands MediaStore removal to the view model and refreshes the empty-state view.
     */
    void deleteEntryFromMediaStore(File file ) {
        mMediaStoreViewModel.deleteFromMediaStore(file);
        updateEmplyList();
    }
}
