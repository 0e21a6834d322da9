/*
 * Lists the device's audio files from MediaStore in a searchable list and lets the user preview
 * one with a MediaPlayer or import it. Picking a row posts its file path to the activity-scoped
 * RecordingViewModel's outputFile. The observer registered in onActivityCreated receives it and
 * hands it to decodeAudio. decodeAudio enqueues a WAVDecoder work request that writes
 * rec_vocal.wav in the cache directory, and on a status of -1 stores that file in AudioSession and
 * asks the host to show the editing fragment. Typing in the search box restarts the single cursor
 * loader with a filter argument, and the adapter's cursor is replaced each time a query finishes.
 */
package com.RK.voiceover.coverMovie.view;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.voiceover.AudioSession;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import app.cover.callback.CoverMovieListener;
import recording.viewmodel.RecordingViewModel;
import com.RK.voiceover.soundfile.SoundFile;
import app.format.AppUtils;
import com.RK.voiceover.worker.WAVDecoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement CoverMovieListener, because onAttach throws otherwise and
 * decodeAudio calls it to switch screens.
 */
public class CoverMovieImportAudio extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static String TAG = "AudioPicker";
    private RecordingViewModel mCoverMovieViewModel;
    /**
     * Projection used for every query; DATA supplies the file path that both import and preview
     * read.
     */
    private static final String[] EXTERNAL_COLUMNS = {
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
    };
    /**
     * The only loader id; onLoadFinished ignores results from any other id.
     */
    private static final int EXTERNAL_CURSOR_ID = 0;
    /**
     * Latest cursor delivered by the loader; it is set to null before each new query is started.
     */
    private Cursor mExternalCursor;
    private SimpleCursorAdapter mAdapter;
    private SearchView mFilter;
    private CoverMovieListener mListener;
    /**
     * One player is shared by the row click, both dialog buttons and onPause; null means nothing
     * is loaded, and stopPlaying releases it and sets it back to null.
     */
    private MediaPlayer mPlayer = null;


    public CoverMovieImportAudio() {
        // Required empty public constructor
    }

    // Delete the MediaStore entries of a file
    public static boolean delete(Context context, File file) {
        // Removes rows of the external Files table whose DATA equals the absolute path, and tries
        // once more if the file is still on disk; the result reflects only whether the file still
        // exists, not how many rows were deleted.
        final String[] where = { file.getAbsolutePath() };
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = MediaStore.Files.getContentUri("external");
        // Delete the entries in the MediaStore
        // second statement in case the original delete fails
        resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", where);
        if (file.exists()) {
            resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", where);
        }
        // check what we've accomplished
        return !file.exists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.vo_fragment_media, container, false);

        // Scoped to the activity, so outputFile and selectedFile are shared with any other
        // fragment of that activity that asks the provider for the same class.
        mCoverMovieViewModel = new ViewModelProvider(getActivity()).get(RecordingViewModel.class);
        ConstraintLayout layout = view.findViewById(R.id.media_select);
        AppUtils.setupTouchToHideKeyboard(layout, getActivity());

        // Without the basic permissions the bare layout is returned, with no list adapter, loader
        // or search listener set up.
        if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC)) {
            return view;
        }
        view.findViewById(R.id.back).setOnClickListener(v -> {
            getActivity().finish();
        });

        ListView lv = view.findViewById(R.id.medialist);
        try {
            // Starts with no cursor and is filled by onLoadFinished; columns and view ids pair up
            // by position, and the view binder below takes over row_icon so that its image comes
            // from ALBUM_ID.
            mAdapter = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.media_select_row,
                    null,
                    new String[] {
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media._ID},
                    new int[]{R.id.row_title, R.id.row_artist, R.id.row_album, R.id.row_icon},
                    0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    return v;
                }
            };
            lv.setAdapter(mAdapter);
            lv.setItemsCanFocus(true);  // Allow user focus in the preview button
            // Any playing preview is stopped first, then the cursor is moved to the clicked row so
            // its display name can go into the prompt.
            lv.setOnItemClickListener((parent, view1, position, id) -> {
                if (mPlayer != null) {
                    if (mPlayer.isPlaying())
                        stopPlaying();
                }
                Cursor c = mAdapter.getCursor();
                c.moveToPosition(position);
                String msg = String.format("Import %s ?", c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                builder.setTitle("Import ?")
                        .setMessage(msg)
                        .setPositiveButton(R.string.select, (dialog, which) -> {
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying())
                                    stopPlaying();
                            }
                            // The shared cursor may have been moved by list binding while the
                            // dialog was open, so it is repositioned before DATA is read.
                            c.moveToPosition(position);
                            String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                            // postValue delivers the path on the main thread to the outputFile
                            // observer, which starts decoding.
                            mCoverMovieViewModel.outputFile.postValue(filename);
                        })
                        .setNegativeButton(R.string.preview, (dialog, which) -> {
                            // startPlaying reads whatever row the cursor is on, so the cursor must
                            // point at this row first. If a player exists but is not playing,
                            // startPlaying resumes that player instead of loading this row.
                            c.moveToPosition(position);
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying())
                                    stopPlaying();
                                else
                                    startPlaying();
                            } else
                                startPlaying();
                        })
                        .show();
            });
            mExternalCursor = null;
            // Null args mean no filter, so the first query lists every matching file; initLoader
            // reuses an existing loader with this id if there is one.
            LoaderManager.getInstance(this).initLoader(EXTERNAL_CURSOR_ID, null, this);
        } catch (SecurityException | IllegalArgumentException ex) {
            Log.e(TAG, ex.toString());
        }

        // Show icon, if available
        mAdapter.setViewBinder((view12, cursor, columnIndex) -> {
            if (view12.getId() == R.id.row_icon) {
                setSoundIconFromCursor((ImageView) view12, cursor);
                return true;
            } else
                return false;
        });

        // Filter field to search library
        mFilter = view.findViewById(R.id.search);
        mFilter.setQueryHint("Search library...");
        if (mFilter != null)
            mFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Every change to the text starts a new query, so results follow the text as it is
                // typed.
                @Override
                public boolean onQueryTextChange(String newText) {
                    refreshListView();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    refreshListView();
                    mFilter.clearFocus();
                    return true;
                }
            });

        AppUtils.hideKeyboard(getActivity());
        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tied to the view lifecycle so callbacks stop with the view; a LiveData that already
        // holds a path hands it to a new observer, which would start decoding again.
        mCoverMovieViewModel.outputFile.observe(getViewLifecycleOwner(), this::loadWorkspace);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof CoverMovieListener) {
            mListener = (CoverMovieListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    private void setSoundIconFromCursor(ImageView imageView, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        // Use image loader Glide
        final Uri uri = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(uri, id);
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_audiotrack_white_28dp);
        Glide.with(this)
                .load(albumArtUri)
                .apply(options)
                .into(imageView);
    }

    /**
     * restartLoader discards the current loader and runs onCreateLoader again with the current
     * query text under the "filter" key.
     */
    private void refreshListView() {
        mExternalCursor = null;
        Bundle args = new Bundle();
        args.putString("filter", mFilter.getQuery().toString());
        LoaderManager.getInstance(this).restartLoader(EXTERNAL_CURSOR_ID, args, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // fragment only has one Loader, so we don't care about the ID.
        // Query all the external files, filtering by the user's filter text.

        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = EXTERNAL_COLUMNS;

        // Construct the query with the filter text.
        List<String> selectionArgs = new ArrayList<>();
        // For extensions a and b the loop gives "((DATA LIKE ?) OR (DATA LIKE ?))" with arguments
        // "%.a" and "%.b", so only paths ending in a supported extension match.
        StringBuilder selectionBuilder = new StringBuilder();

        // Look for any of the extensions that we support.
        selectionBuilder.append("(");
        String[] fileEndings = SoundFile.getSupportedExtensions();
        for (String fileEnding : fileEndings) {
            selectionArgs.add("%." + fileEnding);
            // Before the first term the builder holds only "(", so OR is placed only between
            // terms.
            if (selectionBuilder.length() > 1) {
                selectionBuilder.append(" OR ");
            }
            selectionBuilder.append("(");
            selectionBuilder.append(MediaStore.Audio.Media.DATA);
            selectionBuilder.append(" LIKE ?)");
        }
        selectionBuilder.append(")");

        // Remove special system directories.
        selectionBuilder.insert(0, "(");
        selectionBuilder.append(") AND (");
        selectionBuilder.append(MediaStore.Audio.Media.DATA);
        selectionBuilder.append(" NOT LIKE ?)");
        selectionArgs.add("%" + "espeak-data/scratch" + "%");

        // Filter on filter text.
        final String filterText = (args != null) ? args.getString("filter") :  null;
        if (filterText != null && filterText.length() > 0) {
            // For filter "rain" the phrase is "%rain%", matched against title, artist or album; a
            // % or _ typed by the user also acts as a LIKE wildcard.
            String filterPhrase = '%' + filterText + '%';
            selectionBuilder.insert(0, "(");
            selectionBuilder.append(" AND ((");
            selectionBuilder.append(MediaStore.Audio.Media.TITLE);
            selectionBuilder.append(" LIKE ?) OR (");
            selectionBuilder.append(MediaStore.Audio.Media.ARTIST);
            selectionBuilder.append(" LIKE ?) OR (");
            selectionBuilder.append(MediaStore.Audio.Media.ALBUM);
            selectionBuilder.append(" LIKE ?)))");
            // Placeholders bind in order, so these three arguments must follow the extension and
            // exclusion arguments exactly as the clauses were appended.
            selectionArgs.add(filterPhrase);
            selectionArgs.add(filterPhrase);
            selectionArgs.add(filterPhrase);
        }

        String selection = selectionBuilder.toString();
        // Argument count is the number of extensions plus one, or plus four when a filter is
        // given.
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);

        // CursorLoader runs the query off the main thread and delivers the result to
        // onLoadFinished.
        return new CursorLoader(
                getContext(), baseUri,
                projection, selection, selectionArgsArray,
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Swap in the Cursor returned by the Loader.
        if (loader.getId() == EXTERNAL_CURSOR_ID) {
            mExternalCursor = data;
            if (mExternalCursor == null)
                return;
            if (!mExternalCursor.isClosed())
                mAdapter.swapCursor(mExternalCursor);
        }
    }

    // When the loader is reset, "null" the data to release all references to it
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor it handed over.
        mAdapter.swapCursor(null);
    }

    // Decode the imported file into a new workspace
    private void loadWorkspace(String filename) {
        if (filename == null) {
            return;
        }
        // The path comes from the DATA column of the chosen row.
        File temp_wav_file = new File(filename);
        decodeAudio(temp_wav_file);

    }

    private void decodeAudio(File file) {
        FragmentActivity activity = getActivity();
        if (activity != null && file != null) {
            // The spinner stays up until the first non-null WorkInfo arrives, whatever state that
            // update reports.
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Creating workspace. Please wait...");
            dialog.show();

            WorkManager workManager = WorkManager.getInstance(activity);
            // No constraints, so the work may run as soon as WorkManager schedules it.
            Constraints constraints = new Constraints.Builder().build();
            Data.Builder data = new Data.Builder();
            data.putString("key_in put_path",file.getAbsolutePath());
            // Fixed name in the cache directory, so each import overwrites the previous decoded
            // file.
            File outFile = new File(getActivity().getCacheDir()+File.separator+"rec_vocal.wav");

            data.putString("key_output_path",outFile.getAbsolutePath());
            OneTimeWorkRequest request =
                    new OneTimeWorkRequest.Builder(WAVDecoder.class)
                            .setInputData(data.build())
                            .setConstraints(constraints)
                            .build();
            workManager.enqueue(request);
            // The observer fires on every state change of the request. Until the worker sets the
            // status key, getInt returns its default 0, so the editor opens only once the worker
            // reports -1.
            workManager.getWorkInfoByIdLiveData(request.getId())
                    .observe(getViewLifecycleOwner(), workInfo -> {
                        if (workInfo != null) {
                            Data outputData = workInfo.getOutputData();
                            int status = outputData.getInt("key_worker_status", 0);
                            if(dialog.isShowing())
                                dialog.dismiss();
                            if (status == -1) {
                                // The decoded file becomes the session's vocal track and any
                                // earlier mix is cleared before the editor is shown and the file
                                // is published.
                                AudioSession.getInstance().vocalFile = outFile;
                                AudioSession.getInstance().mixedFile = null;
                                mListener.showFragment("cover_movie_editing");
                                mCoverMovieViewModel.selectedFile.postValue(outFile);
                            }
                        }
                    });

        }
    }


    /**
     * Requires a non-null player; after this call a preview starts from scratch.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Reads the row under the cursor's current position. An existing player only toggles between
     * pause and start, while a new one opens the file's descriptor, prepares it synchronously and
     * starts it. If the file cannot be read, the player is released.
     */
    private void startPlaying() {

        Cursor c = mAdapter.getCursor();
        String filename = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        if (mPlayer != null) {
            if (mPlayer.isPlaying())
                mPlayer.pause();
            else
                mPlayer.start();
        } else {
            mPlayer = new MediaPlayer();

            try {
                FileInputStream fis = new FileInputStream(filename);
                mPlayer.setDataSource(fis.getFD());

                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                stopPlaying();
            }
        }
        // The completion listener is set again on each call, so a finished preview always rewinds
        // and releases the player, leaving mPlayer null for the next start.
        if (mPlayer != null) {
            // when playback finishes, rewind and release the player
            mPlayer.setOnCompletionListener(mp -> {
                mPlayer.seekTo(0);
                stopPlaying();
            });
        }
    }

    @Override
    public void onPause() {
        // Only a playing preview is released here; a paused player is kept until the next toggle.
        if (mPlayer != null && mPlayer.isPlaying()) {
            stopPlaying();
        }
        super.onPause();
    }
}
