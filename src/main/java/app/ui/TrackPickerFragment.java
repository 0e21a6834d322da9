/*
 * Lists audio files found in MediaStore, lets the user preview one, and hands the chosen file to
 * the recorder screen. onCreateView builds a SimpleCursorAdapter and starts loader 0.
 * onCreateLoader builds a query filtered by file extension and by the search text, and
 * onLoadFinished swaps the resulting cursor into the adapter. A row tap moves the adapter cursor
 * to that row, copies its path and tags into fields, and reveals the player panel; play and select
 * then act on selectedFile. At most one MediaPlayer is held, and stopPlayback releases it and
 * clears the field.
 */
package app.ui;

import app.dialog.InfoDialog;
import app.dialog.PermissionDialog;
import app.callbacks.RecorderListener;
import mixer.AudioMixState;
import app.format.AppUtils;
import app.media.MediaExtensions;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.lantazo.LantaZoViewModel;
import com.bumptech.glide.request.RequestOptions;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import app.voiceover.AppConstants;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists device audio from MediaStore through loader 0 and lets the user preview one track. The
 * chosen file is handed on through AudioMixState and the activity-level LantaZoViewModel.
 */
public class TrackPickerFragment extends Fragment
        implements LoaderManager.LoaderCallbacks {

    private static String TAG = "TrackSelection";
    private ConstraintLayout playerLayout;
    private SimpleCursorAdapter adapter;

    private String trackTitle;
    private String artistName;
    private String albumName;
    private SearchView searchView;

    /**
     * Columns fetched for each row; the adapter and updateSelection look these up by name, so a
     * column removed here breaks those lookups.
     */
    private static final String[] PROJECTION = new String[]{
            AudioColumns._ID,
            AudioColumns.DATA,
            AudioColumns.TITLE,
            AudioColumns.ARTIST,
            AudioColumns.ALBUM,
            AudioColumns.IS_RINGTONE,
            AudioColumns.IS_ALARM,
            AudioColumns.IS_NOTIFICATION,
            AudioColumns.IS_MUSIC,
            AudioColumns.ALBUM_ID
    };

    /**
     * Set by updateSelection; stays null until the first row tap, which is why play and select
     * start disabled.
     */
    private File selectedFile = null;
    private Cursor cursor;
    /**
     * Adapter position of the highlighted row; -1 means none, and getView compares each row
     * against it.
     */
    private int selectedPosition = -1;
    private TextView titleView = null;
    private Button playButton;
    /**
     * Null whenever no player is held; every use first checks for null before calling isPlaying.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Whether the player panel is currently shown; updateSelection decides between slide up and
     * slide down from it.
     */
    private boolean panelVisible = false;
    private Button selectButton;
    private LantaZoViewModel viewModel;
    /**
     * Cursor position of the previous tap, which updateSelection compares to detect a repeat tap
     * on the same row; -1 before any tap.
     */
    private int lastColumnIndex = -1;
    private RecorderListener listener;

    private void showRecorderDialog(View itemView) {
        listener.setTitle("FRAGMENT_TAG_SA_RECORDER");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
            super.onAttach(context);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_track_picker, container,
                false);
        // Scoped to the activity, so pendingData set here is seen by any other fragment that asks
        // the same activity for LantaZoViewModel.
        viewModel = new ViewModelProvider(getActivity()).get(LantaZoViewModel.class);
        AppUtils.setupTouchToHideKeyboard(view.findViewById(R.id.sa_select), getActivity());
        selectedPosition = -1;
        ListView tracksListView = view.findViewById(R.id.tracks_list_view);

        titleView = view.findViewById(R.id.home_title);
        playButton = view.findViewById(R.id.play);
        playerLayout = view.findViewById(R.id.player_panel);
        selectButton = view.findViewById(R.id.tracks_list_select_button);
        view.findViewById(R.id.show_main_menu).setOnClickListener(v -> showRecorderDialog(v));
        try {
            // The adapter starts with a null cursor; rows appear only once onCursorLoaded swaps in
            // the loader's cursor.
            adapter = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.track_item_layout, null,
                    new String[]{AudioColumns.ARTIST, AudioColumns.ALBUM, AudioColumns.TITLE,
                            AudioColumns.ALBUM_ID, AudioColumns._ID},
                    new int[]{R.id.track_artist, R.id.track_album, R.id.track_title,
                            R.id.album_art},
                    0) {

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    final View itemView = super.getView(position, convertView, parent);
                    // The selected row gets the background drawable and every other row the light
                    // primary colour; recycled views are reset each time, so no stale highlight is
                    // left.
                    if (position == selectedPosition) {
                        itemView.setBackgroundResource(R.drawable.background);
                    } else {
                        itemView.setBackgroundResource(R.color.colorPrimaryLight);
                    }
                    return itemView;
                }
            };
            tracksListView.setAdapter(adapter);

            tracksListView.setItemsCanFocus(true);
            tracksListView.setOnItemClickListener((adapterView, itemView, position, id) -> onTrackSelected(adapterView, itemView, position, id));
            cursor = null;
            // initLoader reuses a loader that already exists with id 0, delivering its last cursor
            // again instead of querying anew.
            LoaderManager.getInstance(this).initLoader(0, null, this);

        } catch (SecurityException | IllegalArgumentException ex) {
            Log.e(TAG, ex.toString());
        }

        // The view binder is installed after the try block, so it applies to every row the adapter
        // later binds.
        adapter.setViewBinder((itemView, cursor, columnIndex) -> bindAlbumArt(itemView, cursor, columnIndex));

        searchView = view.findViewById(R.id.search_view);
        searchView.setQueryHint(getString(R.string.message_search_hint));
        if (searchView != null) {


            // Submit and every text change both restart the loader with the current query, so the
            // list narrows as the user types.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    runSearch();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    runSearch();
                    return true;
                }
            });
        }


        playButton.setOnClickListener(buttonClickListener);
        selectButton.setOnClickListener(buttonClickListener);
        playButton.setEnabled(false);
        selectButton.setEnabled(false);

        // Without read permission, a rationale dialog is shown if the system says one is due;
        // otherwise the permission is requested directly with request code 1. The list still loads
        // either way.
        if (ContextCompat.checkSelfPermission(requireContext(), AppConstants.getAudioReadPermission()) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), AppConstants.getAudioReadPermission())) {
                FragmentManager manager = requireActivity().getSupportFragmentManager();
                PermissionDialog.newInstance("Lantazo feature needs permission to read audio files. Without permission you can edit files created only by VoiceOver", AppConstants.readAudioPermissions).show(manager, "VoiceOver Permission");

            } else {

                ActivityCompat.requestPermissions(requireActivity(), AppConstants.getAudioReadPermissions(), 1);

            }
        }
        return view;

    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tracks_list_select_button:
                    // Any running preview is stopped before the file is handed on.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                        stopPlayback();
                        playButton.setText(R.string.action_play);
                    }
                    // A nonzero result from SPOperation.SuperPoweredFileSupport keeps the file
                    // from being used and shows the import-incomplete dialog. Zero publishes it
                    // through AudioMixState and pendingData and asks the host for the recorder
                    // screen.
                    if (SPOperation.SuperPoweredFileSupport(selectedFile.getAbsolutePath()) != 0) {

                        showBackgroundImportDialog();
                    } else {
                        AudioMixState.karaokeFile = selectedFile;
                        AudioMixState.active = true;
                        viewModel.pendingData.setValue(selectedFile);
                        listener.setTitle("FRAGMENT_TAG_SA_RECORDER");
                    }
                    break;

                case R.id.play:
                    // The button toggles: a playing preview is released; otherwise togglePlayback
                    // starts one and the label switches to stop.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                        stopPlayback();
                        playButton.setText(R.string.action_play);

                    } else {
                        togglePlayback(selectedFile);
                        playButton.setText(R.string.action_stop);
                    }

                    break;
            }
        }
    };

    /**
     * Stops any preview, then loads the tapped row. The cursor is moved first because
     * updateSelection reads whichever row the cursor is on; selectedPosition changes only after
     * that, and notifyDataSetChanged makes getView redraw the highlight.
     */
    private void onTrackSelected(AdapterView adapterView, View view, int i, long l) {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {

            stopPlayback();
            playButton.setText(R.string.action_play);
        }
        adapter.getCursor().moveToPosition(i);
        updateSelection();
        selectedPosition = i;

        // Notify the adapter the data has changed
        adapter.notifyDataSetChanged();
    }


    /**
     * Returning true for the album_art view means the adapter does no binding of its own for it;
     * false lets the adapter bind that view as usual.
     */
    private boolean bindAlbumArt(View view, Cursor cursor, int columnIndex) {

        int viewId = view.getId();
        if (viewId == R.id.album_art) {
            loadAlbumArt((ImageView) view, cursor);
            return true;
        }
        return false;
    }

    /**
     * Completion handler: rewinds, then releases. After a track ends mediaPlayer is null and the
     * button reads play, so the next play builds a new player.
     */
    private void resetPlayback(MediaPlayer mp) {
        mediaPlayer.seekTo(0);
        stopPlayback();
    }

    /**
     * Only id 0 gets a loader. Example: with extensions mp3 and wav, the clause is "((_DATA LIKE
     * ?) OR (_DATA LIKE ?))" with arguments "%.mp3" and "%.wav". The length check is false only on
     * the first pass, when the builder holds just "(", so OR goes only between terms.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        if (id != 0) {
            return null;
        }
        Loader cursorLoader;
        List<String> args2 = new ArrayList<>();
        Uri curUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = PROJECTION;
        String selection = null;
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (String s :
                MediaExtensions.getExtensions()) {
            args2.add("%." + s);
            if (sb.length() > 1) {
                sb.append(" OR ");
            }
            sb.append("(_DATA LIKE ?)");
        }
        String audioExtensions = sb.append(")").toString();

        // Arguments must stay in placeholder order: the extension patterns, then this exclusion
        // pattern, then the three filter patterns added below.
        selection = "(" + audioExtensions + ") AND (_DATA NOT LIKE ?)";
        args2.add("%espeak-data/scratch%");
        CharSequence constraint = null;
        if (args != null) {
            constraint = args.getString("filter");
        }
        // An empty or missing filter leaves the extension query as it is; otherwise title, artist
        // or album must contain the text, so "rock" becomes "%rock%".
        if (constraint != null && constraint.length() > 0) {
            String s = constraint.toString();

            String sel = "(" + selection + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
            String pattern = "%" + s + "%";
            // one argument for each of the title, artist and album placeholders
            args2.add(pattern);
            args2.add(pattern);
            args2.add(pattern);

            selection = sel;
        }

        String[] temp = new String[args2.size()];
        String[] selectionArgs = args2.toArray(temp);
        // Rows are sorted by MediaStore's title key.
        String sortOrder = MediaStore.Audio.AudioColumns.TITLE_KEY;

        cursorLoader = new CursorLoader(
                getContext(),
                curUri,
                proj,
                selection,
                selectionArgs,
                sortOrder
        );

        return cursorLoader;
    }

    /**
     * Builds the album-art content URI from the row's ALBUM_ID and has Glide load it, showing the
     * launcher icon while loading and if the load fails.
     */
    private void loadAlbumArt(ImageView view, Cursor cursor) {
        long albumId = cursor.getLong(
                cursor.getColumnIndex(AudioColumns.ALBUM_ID));

        // Load album art
        Uri albumArtUri = ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"),
                albumId);
        RequestOptions options = new RequestOptions()
                .autoClone()
                .placeholder(R.drawable.ic_launcher);
        Glide.with(this).load(albumArtUri)
                .apply(options).into(view);
    }

    /**
     * Sends the current query under "filter" and restarts loader 0, so onCreateLoader runs again
     * with the new constraint.
     */
    private void runSearch() {
        cursor = null;
        Bundle bundle = new Bundle();
        bundle.putString("filter", searchView.getQuery().toString());
        LoaderManager.getInstance(this).restartLoader(0, bundle, this);
    }

    /**
     * Returns early when detached, since the dialog needs the activity's fragment manager.
     */
    private void showBackgroundImportDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        FragmentManager manager = activity.getSupportFragmentManager();
        InfoDialog.newInstance(getString(R.string.message_import_incomplete)).show(manager, "Background Import");
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    /**
     * Pauses a playing player, resumes one that exists, or else builds a new one for the file. The
     * completion listener is attached on every path that leaves a player.
     */
    private void togglePlayback(File file) {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

        } else if (mediaPlayer != null) {
            //start a paused or stopped mediaPlayer
            mediaPlayer.start();
        } else {
            //start a new mediaPlayer
            mediaPlayer = new MediaPlayer();
            try {
                // The data source is given as a file descriptor opened from the path held in
                // selectedFile.
                FileInputStream fileInputStream = new FileInputStream(file);
                mediaPlayer.setDataSource(fileInputStream.getFD());
                // prepareAsync returns at once; playback begins from the prepared callback, so
                // preparing does not block the UI thread.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            } catch (IOException | IllegalStateException e) {
                Log.e(TAG, "prepare() failed");
                Toast.makeText(getActivity(),
                        R.string.message_failed_to_play_audio,
                        Toast.LENGTH_SHORT).show();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(mp -> resetPlayback(mp));
        }

    }


    /**
     * Releases a playing preview when the fragment leaves the foreground, so audio does not keep
     * playing behind other screens.
     */
    @Override
    public void onPause() {
        super.onPause();

        //stop the mediaPlayer if it is playing
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            playButton.setText(R.string.action_play);
        }
    }


    /**
     * Precondition: mediaPlayer is not null; every caller here checks that first. After this the
     * next play builds a new player.
     */
    private void stopPlayback() {

        playButton.setText(R.string.action_play);
        mediaPlayer.release();
        mediaPlayer = null;

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Results from any loader other than id 0 are ignored; otherwise the new cursor replaces the
     * adapter's.
     */
    public void onCursorLoaded(Loader loader, Cursor data) {
        if (loader.getId() == 0) {
            cursor = data;
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the highlight index on every resume, so no row is drawn as selected until the
        // next tap.
        selectedPosition = -1;
    }

    /**
     * Reads path, title, album and artist from the adapter cursor's current row, so the cursor
     * must already be on the tapped row. It then enables play and select and shows or hides the
     * player panel.
     */
    private void updateSelection() {


        Cursor selectedTrackCursor = adapter.getCursor();
        int columnIndex = selectedTrackCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.AudioColumns.DATA);
        String filePath = selectedTrackCursor.getString(columnIndex);
        int titleIndex = selectedTrackCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.AudioColumns.TITLE);
        trackTitle = selectedTrackCursor.getString(titleIndex);
        int albumIndex= selectedTrackCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.AudioColumns.ALBUM);
        albumName = selectedTrackCursor.getString(albumIndex);
        int artistIndex= selectedTrackCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.AudioColumns.ARTIST);
        artistName = selectedTrackCursor.getString(artistIndex);
        selectedFile = new File(filePath);
        titleView.setText(trackTitle);
        playButton.setText(R.string.action_play);
        playButton.setEnabled(true);
        selectButton.setEnabled(true);


        // The first selection slides the panel up. Once it is shown, a later selection slides it
        // down when the same row is selected again.
        if (!panelVisible) {

            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
            playerLayout.startAnimation(animation);
            playerLayout.setVisibility(View.VISIBLE);
            panelVisible = true;
        } else {
            // While the panel is shown, tapping the same row again slides it away; tapping a
            // different row only updates the panel's contents.
            if (lastColumnIndex == selectedTrackCursor.getPosition()) {
                final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                playerLayout.startAnimation(animation);
                playerLayout.setVisibility(View.GONE);
                panelVisible = false;
            }
        }
        lastColumnIndex = selectedTrackCursor.getPosition();


    }


}
