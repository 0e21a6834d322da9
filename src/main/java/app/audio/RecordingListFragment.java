/*
 * Lists the favorite recordings in a RecyclerView. loadSessions fills sessionNames from
 * FavoritesDb, and each bound row finds its file under the app audio directory, reads title,
 * artist, album, duration and album art from MediaStore, and wires its buttons. Tapping a row
 * expands it through playingPosition and playing, which bindHolder reads on re-bind. All rows
 * share one MediaPlayer owned by the fragment and driven through playFile, togglePlayback and
 * stopPlayback. The select button stores the row in the selected fields and opens a delete dialog;
 * its confirmation runs onActivityResult, which removes the file and its favorite, list and
 * MediaStore entries.
 */
package app.audio;

import com.RK.voiceover.R;
import app.dialog.ExitConfirmDialog;
import app.dialog.ItemDeleteDialog;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.format.AppUtils;
import app.media.MediaStoreViewModel;
import app.callbacks.ProgressListener;
import app.voiceover.FavoritesDb;
import app.voiceover.StorageDirectories;
import app.voiceover.VoiceOverUtils;

import com.bumptech.glide.request.RequestOptions;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RecordingListFragment extends Fragment {
    /**
     * Shown in place of the list whenever sessionNames is empty; updateEmptyView switches between
     * the two.
     */
    TextView emptyView;

    private ProgressListener listener;
    private String logTag = "FAVLIST";
    /**
     * onCreateView hands this same list instance to RecordingAdapter, so clearing, filling or
     * removing entries here is exactly what the rows show. Entries are file names, not paths.
     */
    private List sessionNames = new ArrayList();
    private RecyclerView recyclerView;
    private RecordingAdapter adapter;  // Sets the View for the Data to be loaded into
    /**
     * Absolute path of the audio directory, set by loadSessions; bindHolder joins it with each
     * name to find the file.
     */
    private String sessionPath;
    /**
     * Created in onCreateView; removeSession uses it to drop a deleted file from MediaStore.
     */
    private MediaStoreViewModel viewModel;
    /**
     * Adapter position of the expanded row, or -1 for none. It is reset to -1 on pause, on resume
     * and after a delete.
     */
    private int playingPosition = -1;
    /**
     * Set to the previously expanded row when a row is tapped, so that row is re-bound and
     * collapses.
     */
    int previousPosition = -1;
    /**
     * One player shared by every row; null means nothing is loaded. stopPlayback releases and
     * nulls it, which also ends ProgressUpdater's polling.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Tells bindHolder whether the row at playingPosition is already shown expanded. It is set
     * when that row expands and cleared when a re-bind collapses the row.
     */
    boolean playing = false;
    /**
     * Last playback position in milliseconds, written by ProgressUpdater; it is held as a double
     * and cast to int or long where used.
     */
    double progress = 0;
    /**
     * selectedFile, selectedIndex and selectedFavorite are captured when a row's select button
     * opens the delete dialog, and onActivityResult reads them back. The delete button also sets
     * selectedFile.
     */
    File selectedFile = null;
    int selectedIndex = -1;
    Boolean selectedFavorite = false;
    /**
     * Projection for the per-row MediaStore lookup in bindHolder.
     */
    String[] mediaColumns = {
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
     * Binds the names in items to rows. Its handler is created on the thread running onCreateView,
     * and ProgressUpdater reposts itself on it.
     */
    public class RecordingAdapter extends RecyclerView.Adapter
    {
        private List items;
        Handler handler = new Handler();

        public RecordingAdapter(List list) {
            this.items = list;
        }

        /**
         * Lets PlayButtonListener and ProgressUpdater, which hold only the adapter, reach the
         * fragment's player and progress.
         */
        RecordingListFragment getFragment() {
            return RecordingListFragment.this;
        }

        public class RecordingViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView artistView;
            public TextView albumView;
            public ImageView albumArtView;
            public TextView timeView;
            public TextView durationView;
            public ImageButton shareButton;
            public ImageButton selectButton;
            public ImageButton deleteButton;
            public ImageButton favoriteButton;
            ImageButton playButton;
            ConstraintLayout itemLayout;
            LinearLayout controlsLayout;
            SeekBar progressBar;
            /**
             * file and favorite are rewritten on each bind, and the listeners read them through
             * the holder at click time.
             */
            File file = null;
            boolean favorite = false;

            public RecordingViewHolder(View listItemView) {
                super(listItemView);

                titleView = (TextView) listItemView.findViewById(R.id.SessionName);
                artistView = (TextView) listItemView.findViewById(R.id.SessionArtist);
                albumView = (TextView) listItemView.findViewById(R.id.SessionAlbum);
                itemLayout = listItemView.findViewById(R.id.audio_item);
                controlsLayout = listItemView.findViewById(R.id.POR);
                albumArtView = listItemView.findViewById(R.id.Album_Image);
                progressBar = listItemView.findViewById(R.id.progressBar);
                timeView = listItemView.findViewById(R.id.TransportPosition);
                playButton = listItemView.findViewById(R.id.PlayButton);
                deleteButton = listItemView.findViewById(R.id.deleteRecording);
                durationView = listItemView.findViewById(R.id.SessionDuration);
                shareButton = listItemView.findViewById(R.id.shareButton);
                favoriteButton = listItemView.findViewById(R.id.favoriteButton);
                selectButton = listItemView.findViewById(R.id.SelectSession);
            }
        }

        @Override
        public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View recordingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_audio_session,
                    parent, false);

            RecordingViewHolder viewHolder = new RecordingViewHolder(recordingView);
            return viewHolder;
        }

        /**
         * Sets the raw name first so it stays visible if the lookup below fails. When no
         * MediaStore row matches the path, the method returns after setting only the name and
         * file, and none of the listeners below are attached on that bind.
         */
        public void bindHolder(RecordingAdapter.RecordingViewHolder holder,int position) {

            String soundName = (String) items.get(position);
            holder.titleView.setText(soundName);

            try {
                // For example, directory "dir" and name "a.wav" give the file "dir/a.wav"; its
                // absolute path is the value matched against DATA below.
                holder.file = new File(sessionPath + File.separator + items.get(position));
                String pth = holder.file.getAbsolutePath();
                String[] mediaFileWhere = { pth };

                // Only the first matching row is read, so the title ordering matters only when
                // several entries share this path.
                Cursor audioCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        mediaColumns,
                        MediaStore.Audio.Media.DATA+" = ? ",
                        mediaFileWhere,
                        MediaStore.Audio.Media.TITLE + " ASC");

                if (audioCursor!=null && audioCursor.getCount()!=0) {
                    audioCursor.moveToFirst();
                }
                else {
                    Log.e(logTag,"Failed to retrieve");
                    if (audioCursor != null)
                        audioCursor.close();
                    return;
                }

                // A null title falls back to the file name without its extension, so "a.wav" shows
                // as "a". A name with no dot makes lastIndexOf return -1 and substring throw; the
                // catch below logs it and the rest of the bind is skipped.
                String title = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                if (title == null) {
                    //  replace title with files base name
                    String name = holder.file.getName();
                    int pos = name.lastIndexOf('.');
                    name = name.substring(0,pos);
                    holder.titleView.setText(name);
                }
                else
                    holder.titleView.setText(title);

                String artist = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                if (artist == null)
                    holder.artistView.setText(R.string.unknown_artist);
                else
                    holder.artistView.setText(artist);

                String album = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                if (album == null)
                    holder.albumView.setText(R.string.unknown_artist);
                else
                    holder.albumView.setText(album);

                // Both values are read before the cursor is closed on the next line; nothing after
                // that touches the cursor.
                long duration = audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long albumId = audioCursor.getLong(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                audioCursor.close();
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

                // Use Glide to load
                RequestOptions requestOptions = new RequestOptions().centerCrop();
                // Glide loads the art asynchronously and center-crops it into the row's image.
                Glide
                        .with(getActivity())
                        .load(albumArtUri)
                        .apply(requestOptions)
                        .into(holder.albumArtView);

                // A zero duration from MediaStore is replaced by AppUtils.getMediaDuration on the
                // file itself.
                if (duration == 0) {
                    // retrieve duration from file
                    duration = AppUtils.getMediaDuration(holder.file);
                }

                // The heart icon follows what FavoritesDb reports for this name at bind time.
                holder.favorite = FavoritesDb.getInstance(getContext()).isFavorite((String) items.get(position));
                if (holder.favorite) {
                    holder.favoriteButton.setBackgroundResource(R.drawable.ic_heart_on);
                } else {
                    holder.favoriteButton.setBackgroundResource(R.drawable.ic_heart_off);
                }

                // There are three cases. The chosen row, bound while not yet marked expanded,
                // shows its controls, total duration and a zeroed position, then sets playing. The
                // chosen row, bound again while marked expanded, stops any player, hides its
                // controls and clears playing. Every other row is drawn collapsed. Duration is
                // shown as unpadded minutes:seconds, so 125000 ms shows as "2:5".
                if (position == playingPosition && !playing) {
                    // restyle selected item
                    // set time and total duration
                    // show progress bar
                    holder.controlsLayout.setVisibility(View.VISIBLE);
                    holder.itemView.setBackgroundResource(R.drawable.file_selected);

                    // show progress duration
                    holder.durationView.setText(String.format(Locale.US, "%d:%d",
                            TimeUnit.MILLISECONDS.toMinutes(duration),
                            TimeUnit.MILLISECONDS.toSeconds(duration) -
                                    TimeUnit.MINUTES.toSeconds(
                                            TimeUnit.MILLISECONDS.toMinutes(duration))
                    ));

                    // set progress
                    holder.progressBar.setProgress(0);
                    holder.timeView.setText("0:0");

                    holder.playButton.setBackgroundResource(R.drawable.play);

                    holder.titleView.setTextAppearance(android.R.style.TextAppearance_Medium);
                    holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_fader_sel));

                    playing = true;
                }
                else if (position == playingPosition && playing) {
                    // file is playing now
                    if (mediaPlayer != null) {
                        stopPlayback();
                    }
                    holder.controlsLayout.setVisibility(View.GONE);
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    holder.titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_fader_sel));
                    holder.titleView.setTextAppearance(android.R.style.TextAppearance_Small);
                    holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);

                    playing = false;
                }
                else {
                    // make unselected
                    // reset progress of a reused row
                    holder.progressBar.setProgress(0);
                    holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                    holder.titleView.setTextAppearance(android.R.style.TextAppearance_Small);
                    holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.controlsLayout.setVisibility(View.GONE);
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                }

                // play a selected file
                holder.playButton.setOnClickListener(new PlayButtonListener(this, holder));

                // Stops any running playback and records the row's file. The record state from
                // VoiceOverUtils then decides the next step: states 3 and 1 open the overwrite
                // dialog, and any other state runs touchVocalFile.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mediaPlayer!=null  && mediaPlayer.isPlaying())
                            stopPlayback();

                        selectedFile = holder.file;

                        if (VoiceOverUtils.getRecordState() == 3
                                || VoiceOverUtils.getRecordState() == 1)
                        {
                            // prompt to overwrite a session recording
                            showOverwriteDialog();
                        }
                        else {
                            touchVocalFile();
                        }
                    }
                });

                holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Read at click time because removals elsewhere shift rows after this
                        // holder was bound.
                        int position = holder.getBindingAdapterPosition();
                        if (holder.favorite) {
                            // unlike the favorite
                            holder.favoriteButton.setBackgroundResource(R.drawable.ic_heart_off);

                            // The name must be read from items before it is removed below. The
                            // position is the row's current one, as rows move up after a removal.
                            FavoritesDb.getInstance(getContext()).removeFavorite((String) items.get(position));
                            // The list shows only favorites, so un-liking drops the row itself,
                            // not just the icon.
                            holder.favorite = false;
                            // Remove file from items
                            items.remove(position);
                            // notify change
                            notifyItemRemoved(position);
                            Toast.makeText(getActivity(), R.string.favorite_removed, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            holder.favoriteButton.setBackgroundResource(R.drawable.ic_heart_on);

                            // Liking only adds the name to FavoritesDb; items is unchanged because
                            // the row is already listed.
                            FavoritesDb.getInstance(getContext()).addFavorite((String) items.get(position));

                            //set an animation
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
                            holder.favoriteButton.startAnimation(animation);
                            holder.favorite = true;
                        }
                    }
                });

                holder.shareButton.setOnClickListener(view -> shareAudio(holder, view));

                // select audio this session
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Worked case: with row 2 expanded, tapping row 4 stops the player, zeroes
                        // progress and sets playingPosition to 4 with playing false. The re-binds
                        // then collapse row 2 and expand row 4. Tapping row 4 again leaves playing
                        // true, so its re-bind collapses it and stops playback.
                        if (playingPosition >= 0) {
                            previousPosition = playingPosition;
                            notifyItemChanged(previousPosition);
                        }

                        if (holder.getAdapterPosition() != playingPosition) {
                            playing = false;
                            if (mediaPlayer != null) {
                                stopPlayback();
                                progress = 0;
                            }
                        }
                        playingPosition = holder.getAdapterPosition();
                        notifyItemChanged(playingPosition);
                    }
                });

                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getBindingAdapterPosition();

                        // Stops playback and captures this row into the selected fields, because
                        // onActivityResult runs after the dialog with no reference to this holder.
                        if (mediaPlayer!=null  && mediaPlayer.isPlaying())
                            stopPlayback();

                        selectedFile = holder.file;
                        // The row's current position is what onActivityResult later
                        // removes from sessionNames.
                        selectedIndex = position;
                        selectedFavorite = holder.favorite;
                        showDeleteDialog();
                    }
                });

                holder.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player. ProgressUpdater's setProgress calls
                        // arrive with fromUser false, so they do not feed back into seekTo.
                        if (mediaPlayer!= null && fromUser){
                            mediaPlayer.seekTo(progress);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            catch (Exception e){
                // Any exception during the bind is logged and the rest of the bind is skipped,
                // which can leave the row partly filled.
                Log.e(logTag, "Exp" + e);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Every holder passed here was created by onCreateViewHolder as a RecordingViewHolder.
            RecordingViewHolder holder = (RecordingViewHolder) viewHolder;
            bindHolder(holder,position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        //  Share recording
        private void shareAudio(RecordingViewHolder holder, View view) {
            // Stops playback first so the shared player is released before the chooser opens.
            if (mediaPlayer!=null  && mediaPlayer.isPlaying()) {
                stopPlayback();
            }

            // The authority must match a FileProvider the app declares; otherwise getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(requireContext(), "com.RK.voiceover.provider", holder.file);
            Intent share = new Intent(Intent.ACTION_SEND);
            // The read grant lets the app picked in the chooser open the content URI.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("audio/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, "Share via"));
        }
    }

    private void showDeleteDialog() {
        // Does nothing when detached, because getString and the fragment manager below need an
        // attached fragment.
        Activity activity = getActivity();
        if (activity == null)
            return;

        // prompt to delete file from MediaDatabase and from Android Media Directory
        ItemDeleteDialog dialog = ItemDeleteDialog.newInstance(getString(R.string.delete_session));
        dialog.setTargetFragment(this, 1);
        // the dialog reports Delete to its listener: that is the confirmation of request code 1
        dialog.setListener(() -> onActivityResult(1, Activity.RESULT_OK, null));
        // Shown through the parent fragment manager, the one that holds this fragment.
        dialog.show(getParentFragmentManager(), "Delete Session");
    }

    /**
     * Passes the library tag to the host's ProgressListener.
     */
    private void onLibraryClick(View v) {
        listener.setName("FRAGMENT_TAG_LIBRARY");
    }

    /**
     * Rewinds and then releases the player, so the next play builds a new one. playFile installs
     * this listener, and PlayButtonListener replaces it right after playFile returns.
     */
    private void onPlaybackComplete(MediaPlayer mp) {
        mediaPlayer.seekTo(0);
        stopPlayback();
    }

    /**
     * Requires a non-null player. PlayButtonListener calls it only when the player exists and is
     * playing, so on that path it pauses.
     */
    final void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        else {
            mediaPlayer.start();
        }
    }

    /**
     * Rebuilds sessionNames from FavoritesDb in the database's order. It clears and notifies first
     * so the adapter drops old positions, and it queries FavoritesDb again on each loop step.
     */
    private void loadSessions(){
        File voiceOverDir = StorageDirectories.getInstance().getAudioDir(getContext());
        sessionPath = voiceOverDir.getAbsolutePath();
        sessionNames.clear();
        adapter.notifyDataSetChanged();

        // Now  add sessions from favorites list
        for (int i = 0; i < FavoritesDb.getInstance(getContext()).getFavorites().size(); i++) {
            String voiceOverName = (String) FavoritesDb.getInstance(getContext()).getFavorites().get(i);
            sessionNames.add(voiceOverName);
        }

        // Toggles the empty view before the second notify shows the new rows.
        updateEmptyView();
        adapter.notifyDataSetChanged();
    }

    private void touchVocalFile() {
        File voiceOverCachePath = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
    }

    private void showOverwriteDialog() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // prompt to overwrite a session recording
        ExitConfirmDialog dialog = ExitConfirmDialog.newInstance();
        dialog.setTargetFragment(this, 2);
        dialog.show(getParentFragmentManager(), "Overwrite Session");
    }

    /**
     * There are three paths. A playing player is paused. An existing paused player resumes
     * whatever it already holds, and f is not used. Otherwise a new player reads f through a file
     * descriptor, prepares asynchronously and starts in onPrepared. Switching rows stops and nulls
     * the player, so playing a different row takes the last path.
     */
    final void playFile(File f) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            else {
                mediaPlayer = new MediaPlayer();
                try {
                    FileInputStream inputStream = new FileInputStream(f);
                    mediaPlayer.setDataSource(inputStream.getFD());
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                        }
                    });
                } catch (IOException | IllegalStateException e) {
                    // On an I/O or state error the user sees a toast, and the player is released
                    // and nulled so the next tap starts from scratch.
                    Log.e(logTag, "prepare() failed");
                    Toast.makeText(getActivity(), R.string.playback_failed, Toast.LENGTH_SHORT).show();
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            }
        }
        // Installed whenever a player exists after the paths above.
        if (mediaPlayer!=null)
            mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(mp));
    }

    /**
     * Requires a non-null player. Nulling it lets playFile create a fresh player and stops
     * ProgressUpdater's rescheduling.
     */
    private void stopPlayback() {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void updateEmptyView() {
        if (sessionNames != null && sessionNames.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes the file's MediaStore entry through the view model, then refreshes the empty view.
     */
    void removeSession(File file) {
        viewModel.deleteFromMediaStore(file);
        updateEmptyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles request code 1, which arrives both from the target-fragment result and directly
        // from the dialog listener set in showDeleteDialog.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // user wishes to delete the Session
            // Remove the File from the Library
            // If the file is in Favorites as well then remove from Favorites.
            selectedFile.delete();
            // Order matters here. The favorite's name is read at selectedIndex before that entry
            // is removed, and notifyItemRemoved uses the same index. With names [a, b, c] and
            // selectedIndex 1, "b" leaves FavoritesDb, the list becomes [a, c] and row 1 is
            // removed.
            if (selectedFavorite)
                FavoritesDb.getInstance(getContext()).removeFavorite((String) sessionNames.get(selectedIndex));
            sessionNames.remove(selectedIndex);
            removeSession(selectedFile);
            adapter.notifyItemRemoved(selectedIndex);

            // Positions have shifted, so the expanded-row state is reset.
            playingPosition = -1;
            playing = false;
            selectedFavorite = false;

            updateEmptyView();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ProgressListener; otherwise attaching throws.
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_audio, container, false);

        recyclerView = view.findViewById(R.id.recorded_audio_list);
        emptyView = view.findViewById(R.id.empty_view);

        //  Create an instance of RecordingAdapter
        adapter = new RecordingAdapter(sessionNames);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        // Set layout manager to position the items
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // Add ItemDecoration
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setAdapter(adapter);
        // Must come after the adapter, recyclerView and emptyView are set, because loadSessions
        // notifies the adapter and toggles both views.
        loadSessions();

        recyclerView.setHasFixedSize(true);
        // Scoped to this fragment, unlike the activity-scoped view model in LibraryTabsFragment.
        viewModel = ViewModelProviders.of(this).get(MediaStoreViewModel.class);
        view.findViewById(R.id.audio_library).setOnClickListener(this::onLibraryClick);
        return view;
    }

    // Clean up listener
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops playback and clears the expanded row.
        playing = false;
        playingPosition = -1;
        if (mediaPlayer!=null)
            stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // reset playing indicators

        playing = false;
        playingPosition = -1;
        // Reloads favorites on return so changes made elsewhere are listed, with every row
        // starting collapsed.
        loadSessions();
    }
}
