/*
 * Lists the audio files in the device's external media store, filtered to supported extensions and
 * an optional search query, and lets the user preview or import one. The loader callbacks build
 * the media query and swap each result cursor into the list adapter. Choosing Select posts the
 * file path to the activity-scoped view model; the observer set up in onActivityCreated takes it
 * and passes it to decodeAudio. decodeAudio queues a WAVDecoder job that writes a WAV file to the
 * cache directory. When the job reports a status of -1, the code points the editor settings at
 * that file and asks the host activity to show the editor fragment. Previews share a single
 * MediaPlayer, which is released on stop, on completion and on pause.
 */
package com.RK.voiceover.movieSound.view;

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
import androidx.annotation.Nullable;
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

import com.RK.voiceover.EditorSettings;
import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.movieSound.interfaces.MovieSoundInterface;
import com.RK.voiceover.movieSound.viewmodels.MovieSoundViewModel;
import com.RK.voiceover.soundfile.SoundFile;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.worker.WAVDecoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MovieSoundImportAudio extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static String TAG = "AudioPicker";
    /**
     * Preview player; null whenever no preview is loaded, and stopPlaying releases it and resets
     * it to null.
     */
    private MediaPlayer mPlayer = null;
    private SearchView mFilter;
    /**
     * The only loader id; onLoadFinished ignores results from any other id.
     */
    private static final int EXTERNAL_CURSOR_ID = 0;
    private SimpleCursorAdapter mAdapter;

    /**
     * Latest cursor delivered by the loader; cleared before every (re)start so it never refers to
     * a query being replaced.
     */
    private Cursor mExternalCursor;
    /**
     * Set in onAttach from the host activity and used to switch to the editor fragment after a
     * decode.
     */
    private MovieSoundInterface mListener;

    /**
     * Query projection: the click handler and startPlaying read DATA ("_data") for the file path,
     * the icon binder reads ALBUM_ID, and CursorAdapter needs the _ID column to work at all.
     */
    private static final String[] EXTERNAL_COLUMNS = {MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC
    };

    /**
     * Obtained from the activity's ViewModelProvider, so the same instance is shared with the
     * other fragments of that activity.
     */
    private MovieSoundViewModel mMovieSoundViewModel;

    /**
     * If the basic permissions are missing, the layout is returned as inflated, with no list
     * adapter, loader or search wiring.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View mRootView = inflater.inflate(R.layout.vo_fragment_media, container, false);
        mMovieSoundViewModel = new ViewModelProvider(getActivity()).get(MovieSoundViewModel.class);
        ConstraintLayout container_layout = mRootView.findViewById(R.id.media_select);
        vo_utilities.setupUI(container_layout, getActivity());
        if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC)) {
            return mRootView;
        }
        mRootView.findViewById(R.id.back).setOnClickListener(view -> getActivity().finish());
        ListView list = mRootView.findViewById(R.id.medialist);
        try {
            // SimpleCursorAdapter pairs from[i] with to[i] only for the four target views, so only
            // the first four column names are bound. The icon view gets its image from the view
            // binder below, which reads ALBUM_ID itself. The cursor starts as null and is filled
            // by onLoadFinished.
            mAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.media_select_row,
                    null,
                    new String[]{MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media. ALBUM_ID,
                            MediaStore.Audio.Media._ID},
                    new int[]{R.id.row_title,
                            R.id.row_artist,
                            R.id.row_album,
                            R.id.row_icon},
                    0) {
                @Override
                public View getView(int pos, View inView, ViewGroup parent) {
                    return super.getView(pos, inView, parent);
                }
            };
            list.setAdapter(mAdapter);
            list.setItemsCanFocus(true);
            // A tap first stops any running preview, then asks for confirmation; position is the
            // row index in the adapter's cursor.
            list.setOnItemClickListener((adapterView, view, position, id) -> {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    stopPlaying();
                }
                final Cursor cursor = mAdapter.getCursor();
                // The shared cursor sits on the last bound row, not the clicked one
                cursor.moveToPosition(position);
                // "_display_name" is the column name of MediaStore DISPLAY_NAME.
                String message = String.format("Import %s ?", cursor.getString(cursor.getColumnIndexOrThrow("_display_name")));
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext())
                        .setTitle("Import ?")
                        .setMessage(message);
                // The cursor is repositioned again because list scrolling may have moved it while
                // the dialog was open. Posting the path hands the decode to the observer in
                // onActivityCreated.
                builder.setPositiveButton(R.string.select, (dialogInterface, which) -> {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                    }
                    cursor.moveToPosition(position);
                    String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    mMovieSoundViewModel.mEditorAudioImported.postValue(path);
                });
                // Preview works as a toggle: a second press while audio is playing stops it;
                // otherwise the row is selected and playback starts.
                builder.setNegativeButton(R.string.preview, (dialogInterface, which) -> {
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                    } else {
                        cursor.moveToPosition(position);
                        startPlaying();
                    }
                });
                builder.show();
            });

            mExternalCursor = null;
            // Null args mean no search filter; initLoader reuses an existing loader with this id
            // instead of querying again.
            LoaderManager.getInstance(this).initLoader(EXTERNAL_CURSOR_ID, null, this);

        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }

        // Returning true for the icon view skips the default binding, which would otherwise put
        // the TITLE text into it; false lets the adapter set text as usual.
        mAdapter.setViewBinder((view, cursor, columnIndex) -> {
            if (view.getId() == R.id.row_icon) {
                setSoundIconFromCursor((ImageView) view, cursor);
                return true;
            }
            return false;
        });
        mFilter = mRootView.findViewById(R.id.search);
        mFilter.setQueryHint("Search library...");
        if (mFilter != null) {
            // Every change to the query text reruns the media query; submitting also drops focus
            // from the search box.
            mFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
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
        }
        vo_utilities.hideKeyboard(getActivity());
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new observer receives the last value posted, so the value is cleared once taken and a
        // re-created view does not decode the last chosen path again.
        mMovieSoundViewModel.mEditorAudioImported.observe(getViewLifecycleOwner(), value -> {
            if (value == null) return;
            mMovieSoundViewModel.mEditorAudioImported.setValue(null);
            loadWorkspace(value);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement MovieSoundInterface; attaching to any other context
        // fails at once.
        if (context instanceof MovieSoundInterface) {
            mListener = (MovieSoundInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MovieSoundInterface");
        }
        super.onAttach(context);
    }

    private void setSoundIconFromCursor(ImageView image, Cursor cursor) {
        long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");
        Uri album_art = ContentUris.withAppendedId(sArtworkUri, album_id);
        RequestOptions defaultOptions = new RequestOptions().centerCrop().placeholder(R.drawable.ic_audiotrack_white_28dp);
        Glide.with(this).load(album_art).apply(defaultOptions).into(image);
    }

    /**
     * restartLoader discards the current loader and builds a new one through onCreateLoader with
     * the current query text under the "filter" key.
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
        Uri baseUri;
        String[] projection;
        String selection;
        String sortOrder;
        String[] selectionArgs;

        baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        projection = EXTERNAL_COLUMNS;
        sortOrder = MediaStore.Audio.Media.TITLE_KEY;

        // Match only files with a supported extension, skipping eSpeak scratch files
        ArrayList<String> argsArray = new ArrayList<>();
        StringBuilder supportedFormatsSelector = new StringBuilder("(");
        for (String extension : SoundFile.getSupportedExtensions()) {
            argsArray.add("%." + extension);
            // A length above 1 means at least one clause follows the opening parenthesis, so " OR
            // " goes before every clause except the first.
            if (supportedFormatsSelector.length() > 1) {
                supportedFormatsSelector.append(" OR ");
            }
            supportedFormatsSelector.append("(").append(MediaStore.Audio.Media.DATA).append(" LIKE ?)");
        }
        supportedFormatsSelector.append(")");

        selection = "(" + supportedFormatsSelector.toString() + ")" + " AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?" + ")";
        argsArray.add("%espeak-data/scratch%");

        String filterString = null;
        if (args != null) {
            filterString = args.getString("filter");
        }
        // An empty query is treated as no filter. The query "rain" becomes "%rain%", which is
        // added three times to match the title, artist or album placeholders.
        if (filterString != null && filterString.length() > 0) {
            filterString = "%" + filterString + "%";
            selection = "(" + selection +
                    " AND ((" + MediaStore.Audio.Media.TITLE + " LIKE ?)" +
                    " OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?)" +
                    " OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)))";
            argsArray.add(filterString);
            argsArray.add(filterString);
            argsArray.add(filterString);
        }
        String[] argsArrayPrimitive = new String[argsArray.size()];
        selectionArgs = argsArray.toArray(argsArrayPrimitive);

        return new CursorLoader(
                getContext(),
                baseUri,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * The loader keeps ownership of its cursors, so swapCursor is used, which does not close the
     * old cursor. A closed or null cursor is not shown.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() != EXTERNAL_CURSOR_ID) {
            return;
        }
        mExternalCursor = cursor;

        if (mExternalCursor == null) {
            return;
        }
        if (!mExternalCursor.isClosed()) {
            mAdapter.swapCursor(mExternalCursor);
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    private void loadWorkspace(String audioPath) {
        if (audioPath == null) return;

        File audioFile = new File(audioPath);
        decodeAudio(audioFile);
    }

    /**
     * Does nothing once the fragment is detached from its activity. The spinner stays up until the
     * job reaches a finished state.
     */
    private void decodeAudio(File input) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (input == null) return;

        final ProgressDialog pd = new ProgressDialog(activity);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("Creating workspace. Please wait...");
        pd.show();

        WorkManager workManager = WorkManager.getInstance(activity);
        // No constraints are set, so the job may start as soon as it is queued.
        Constraints constraints = new Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        builder.putString("key_input_path", input.getAbsolutePath());

        // The output name is fixed, so every import targets the same file in the cache directory.
        File output = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
        builder.putString("key_output_path", output.getAbsolutePath());

        OneTimeWorkRequest workerRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();
        workManager.enqueue(workerRequest);
        // The observer can fire once for each state the work passes through. Only a finished state
        // dismisses the dialog. Only a key_worker_status of -1 opens the editor, and a missing key
        // reads as 0.
        workManager.getWorkInfoByIdLiveData(workerRequest.getId()).observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo == null) return;
            int mStatus = workInfo.getOutputData().getInt("key_worker_status", 0);
            if (workInfo.getState().isFinished() && pd.isShowing()) pd.dismiss();
            if (mStatus == -1) {
                // The decoded file becomes the editor's input, and the output is cleared before
                // the editor fragment loads and the file is posted to it.
                EditorSettings.getInstance().mEditorInput = output;
                EditorSettings.getInstance().mEditorOutput = null;
                mListener.MovieSoundLoadFragmentByTag("movie_sound_audio_editor");
                mMovieSoundViewModel.mEditorAudioInput.postValue(output);
            }
        });
    }

    private void stopPlaying() {
        // Callers must make sure mPlayer is non-null; every caller checks this first.
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Reads the path at the adapter cursor's current position, so the caller must move the cursor
     * to the chosen row first. A playing player is paused, a paused one resumes, and with no
     * player a new one is opened on the file's descriptor, prepared synchronously and started.
     */
    private void startPlaying() {
        final Cursor cursor = mAdapter.getCursor();
        final String vocalPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        } else if (mPlayer != null) {
            mPlayer.start();
        } else {
            mPlayer = new MediaPlayer();
            try {
                FileInputStream fileInputStream = new FileInputStream(vocalPath);
                mPlayer.setDataSource(fileInputStream.getFD());

                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
            }
        }
        if (mPlayer != null) {
            // Releasing at the end means the next preview builds a fresh player, possibly for a
            // different row.
            mPlayer.setOnCompletionListener(player -> {
                mPlayer.seekTo(0);
                stopPlaying();
            });
        }
    }

    /**
     * Deletes the external MediaStore file rows whose DATA equals the file's absolute path. The
     * delete is issued a second time only if the file is still on disk. Returns true when the file
     * no longer exists.
     */
    public static boolean delete(Context context, File file) {
        String where = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = new String[]{file.getAbsolutePath()};
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");
        contentResolver.delete(filesUri, where, selectionArgs);
        if (file.exists()) {
            contentResolver.delete(filesUri, where, selectionArgs);
        }
        return !file.exists();
    }

    @Override
    public void onPause() {
        // Stops the preview so audio does not keep playing while the fragment is paused.
        if (mPlayer != null && mPlayer.isPlaying()) {
            stopPlaying();
        }
        super.onPause();
    }
}
