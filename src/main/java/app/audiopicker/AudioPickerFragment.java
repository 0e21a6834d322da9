package app.audiopicker;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;

import com.RK.voiceover.R;
import app.format.AppUtils;

import android.app.AlertDialog.Builder;

import com.bumptech.glide.request.RequestOptions;

import media.MediaExtensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class AudioPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * The adapter needs the _ID column, album_id feeds the album art, and DATA gives the file path
     * used for import and preview.
     */
    private final static String[] PROJECTION = {"_display_name","artist", "album", "title",  "album_id", MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC};
    private static String TAG = "AudioPicker";
    private MediaPlayer mp = null;
    private SearchView searchView;
    private SimpleCursorAdapter adapter;
    private Cursor cursor;
    private recording.BraveVelViewModel braveVelViewModel;
    private listeners.MovieSoundListener mListener;

    public AudioPickerFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_audiopicker, container, false);

        braveVelViewModel = new ViewModelProvider(getActivity()).get(recording.BraveVelViewModel.class);

        ConstraintLayout constraintLayout = view.findViewById(R.id.audio_panel);
        AppUtils.setupTouchToHideKeyboard(constraintLayout, getActivity());

        View buttonClearAudio = view.findViewById(R.id.tv_clear);
        buttonClearAudio.setOnClickListener(v -> clearSelection(v));

        ListView listView = view.findViewById(R.id.list);
        try {
            // The view binder handles R.id.iv_album_art itself by reading album_id from the row,
            // so the column paired with that view is not shown.
            adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_audio, null, new String[]{
                    "_display_name", "artist", "album", "title", "album_id", MediaStore.Audio.Media._ID}, new int[]{
                    R.id.tv_audio_title,
                    R.id.tv_audio_artist,
                    R.id.tv_album,
                    R.id.iv_album_art
            }, 0) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }
            };

            listView.setAdapter(adapter);
            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener((parent, view2, position, id) -> {
                onItemClicked(parent, view2, position, id);
            });

            cursor = null;
            // Loader id 0 must match the id that updateCursor accepts.
            LoaderManager.getInstance(this).initLoader(0, null, this);

        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        } catch(IllegalArgumentException e){
            Log.e(TAG, e.toString());
        }

        adapter.setViewBinder((view1, cursor, columnIndex) -> this.bindValue(view1, cursor, columnIndex));

        searchView = (SearchView) view.findViewById(R.id.action_search_media);

        searchView.setQueryHint(getString(R.string.prompt_search_audio));

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    restartLoader();

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    restartLoader();
                    searchView.clearFocus();

                    return true;
                }
            });
        }

        AppUtils.hideKeyboard(getActivity());
        return view;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Builds a loader for audio files, optionally filtered by the search text.

        ArrayList<String> wildcards = new ArrayList<>();

        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = PROJECTION;

        String[] audioFormats = MediaExtensions.getAudioExtensions();
        StringBuilder extFilter = new StringBuilder( "(" );

        // One LIKE clause per extension, joined by OR; with extensions mp3 and ogg this gives
        // "((_DATA LIKE ?) OR (_DATA LIKE ?))" and the arguments "%.mp3" and "%.ogg".
        for (int i=0; i <  audioFormats.length; i++) {
            wildcards.add("%." + audioFormats[i]);
            // The buffer starts as "(" (length 1), so no OR is placed before the first clause.
            if (extFilter.length() > 1)
                extFilter.append(" OR ");
            extFilter.append("(_DATA LIKE ?)");
        }

        //finish extension filter
        extFilter.append( ")" );

        String fileTypeExtSelection = "(" + extFilter.toString() + ") AND (_DATA NOT LIKE ?)";

        wildcards.add("%espeak-data/scratch%");

        String query = (args != null)? args.getString("filter") : null;

        // A missing or empty filter adds no title, artist or album condition.
        if (query == null || query.length() < 1)
        {

        }
        else
        {
            // Wrapping in % gives a substring match; "rock" becomes "%rock%", bound once each to
            // TITLE, ARTIST and ALBUM.
            query = "%" + query + "%";
            fileTypeExtSelection = "(" + fileTypeExtSelection + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";

            wildcards.add(query);
            wildcards.add(query);
            wildcards.add(query);
        }

        // Argument order must match the placeholders in the selection: one per extension, then the
        // scratch-path exclusion, then the three search terms.
        String[] selectionArgs = wildcards.toArray(new String[wildcards.size()]);

        String sortOrder = MediaStore.Audio.Media.TITLE_KEY;

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being queried.
        return new CursorLoader(
                getContext(), baseUri,
                projection, fileTypeExtSelection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader ld) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws unless the context implements MovieSoundListener, because navigation after import
        // or clear goes through mListener.
        if (context instanceof listeners.MovieSoundListener) {
            mListener = (listeners.MovieSoundListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MovieSoundInterface");
        }

        super.onAttach(context);
    }

    @Override
    public void onPause() {
        // Playing audio is released before the view goes away.
        if (null != mp && mp.isPlaying()) {
            stopPlayback();
        }
        super.onPause();
    }

    private void clearSelection(View v)
    {
        braveVelViewModel.selectedTrack.setValue(null);
        mListener.openFragment("movie_sound_audio_view");
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        if (null != mp && mp.isPlaying()) {
            stopPlayback();
        }
        final Cursor cursor = adapter.getCursor();
        // The adapter leaves the cursor on the last bound row, not the clicked one.
        cursor.moveToPosition(position);
        String msg = String.format("Import %s ?", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
        new Builder(getContext())
                .setTitle("Import ?")
                .setMessage(msg)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    onImportConfirmed(cursor, dialog, which);
                })
                .setNegativeButton(R.string.btn_preview,
                        (dialog, which) -> { onPreviewClicked(dialog, which);})
                .show()
                ;
    }

    private boolean bindValue(View v, Cursor cursor, int column) {

        if (v.getId() == R.id.iv_album_art) {
            ImageView imageView = ((ImageView)v);
            loadAlbumArt(imageView, cursor);

            return true;
        }
        return false;
    }

    private void onImportConfirmed(Cursor cursor, DialogInterface dialog, int which) {
        if(null != mp && mp.isPlaying())
        {
            stopPlayback();
        }
        String s = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        importFile(s);
    }

    private void onPreviewClicked(DialogInterface dialog, int which) {
        // The preview button toggles: a playing preview is released, otherwise a new one starts.
        if(null != mp && mp.isPlaying())
        {
            stopPlayback();
        }
        else
            startPlayback();
    }

    private void onPlaybackCompleted(MediaPlayer mediaPlayer) {
        // Playback finishing releases the player like a stop, so the next preview starts from the
        // beginning.
        mp.seekTo(0);

        stopPlayback();
    }

    private void importFile(String s) {
        // A row without a file path is not imported.
        if(s == null)
            return;

        braveVelViewModel.selectedTrack.setValue(new File(s));
        mListener.openFragment("movie_sound_audio_view");
    }

    private void restartLoader(){

        cursor = null;

        Bundle args = new Bundle();
        args.putString("filter", searchView.getQuery().toString());
        // The search text travels in the "filter" argument that onCreateLoader reads.
        LoaderManager.getInstance(this).restartLoader(0, args, this);
    }

    private void loadAlbumArt(ImageView av, Cursor cursor)
    {
        final long albumId = cursor.getLong(
                cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        final Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
        RequestOptions options = new RequestOptions().centerCrop();

        options = options.placeholder(R.drawable.ic_default_art_track);
        com.bumptech.glide.Glide.with(AudioPickerFragment.this).load(albumArtUri).apply(options).into(av);
    }

    private void startPlayback() {
        Cursor cursor = adapter.getCursor();

        // The path comes from the cursor's current row, which onItemClicked set to the clicked
        // position.
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        if (this.mp != null && this.mp.isPlaying()) {
            this.mp.pause();
            } else {
            if (this.mp != null) {
                mp.start();
            } else {
                this.mp = new MediaPlayer();

                try {
                    FileInputStream fis = new FileInputStream(filePath);
                    mp.setDataSource(fis.getFD());
                    mp.prepare();
                    mp.start();
                } catch (IOException e) {
                    Log.e(TAG, "prepare() failed");
                    // An unprepared player cannot be started later, so drop it.
                    mp.release();
                    mp = null;
                }
            }
        }

        if(this.mp != null)
            this.mp.setOnCompletionListener(mediaPlayer -> onPlaybackCompleted(mediaPlayer));
    }

    private void stopPlayback() {
        // mp is set to null after release so that every null check treats the player as gone and
        // the next preview builds a new one.
        mp.release();
        mp = null;
    }

    public void updateCursor(Loader loader, Cursor data)
    {
        // Only loader 0 is taken; a null or closed cursor leaves the adapter unchanged, though the
        // field still takes the new value.
        if ( loader.getId() == 0 && null != (cursor = data) )
           if (! cursor.isClosed())
            {
                adapter.swapCursor(cursor);
            }
        }
}
