/*
 * Lists audio files from the device media store in a searchable list, lets the user preview one
 * with MediaPlayer or import it, and turns the chosen file into a WAV workspace for the editor. A
 * CursorLoader builds its query from the supported extensions and the search text, and each result
 * is swapped into a SimpleCursorAdapter whose view binder loads album art with Glide. Import posts
 * the file path to the activity-scoped BraveVelViewModel, whose observer enqueues a WAVDecoder
 * work request. On a successful result it sets the editor state, saves a recovery path in
 * preferences and asks the host activity to show the editor, so the host must implement
 * FragmentInteractionInterface.
 */
package com.RK.voiceover.braveVel.view;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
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
import com.RK.voiceover.braveVel.viewmodels.BraveVelViewModel;
import com.RK.voiceover.soundfile.SoundFile;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.worker.WAVDecoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImportAudio extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader projection; DATA is read as the file path by the import and preview handlers, and
     * ALBUM_ID feeds the artwork lookup.
     */
    private final static String[] EXTERNAL_COLUMNS = new String[]{
            Audio.AudioColumns.DISPLAY_NAME,
            Audio.AudioColumns.ARTIST,
            Audio.AudioColumns.ALBUM,
            Audio.AudioColumns.TITLE,
            Audio.AudioColumns.ALBUM_ID,
            Audio.AudioColumns._ID,
            Audio.AudioColumns.DATA,
            Audio.AudioColumns.IS_RINGTONE,
            Audio.AudioColumns.IS_ALARM,
            Audio.AudioColumns.IS_NOTIFICATION,
            Audio.AudioColumns.IS_MUSIC
    };

    /**
     * The same id is used by initLoader, restartLoader and onLoadFinished to recognise this query.
     */
    private static final int EXTERNAL_CURSOR_ID = 0;

    private static String TAG = "AudioPicker";
    // The mListener of the parent activity that this fragment must communicate with.
    private FragmentInteractionInterface mListener;
    // The audio to play as a preview when the user clicks on a selection.
    private MediaPlayer mPlayer = null;
    private SimpleCursorAdapter mAdapter;
    /**
     * Last cursor delivered by the loader; set to null before each start or restart.
     */
    private Cursor mExternalCursor;
    private SearchView mFilter;
    private BraveVelViewModel mEditorViewModel;


    /**
     * Deletes an audio file from the media data base.
     *
     * @param activity the context that is initiating the delete
     * @param file     the file to be deleted
     * @return true if the file no longer exists
     */
    public static boolean delete(Context activity, File file) {
        // First remove from media database
        final String[] whereArgs = {file.getAbsolutePath()};
        final ContentResolver resolver = activity.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");

        // Removes media rows whose DATA equals the absolute path, retries once if the file is
        // still present, and judges success by the file system rather than by the delete count.
        resolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", whereArgs);

        // Retry if the file is still there
        if (file.exists()) {
            resolver.delete(filesUri, MediaStore.MediaColumns.DATA + "=?", whereArgs);
        }

        // Return true if the file is fully deleted.
        return (!file.exists());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        View fragmentView = inflater.inflate(R.layout.vo_fragment_media, container, false);

        // Scoped to the host activity, so the same instance is returned after view recreation and
        // to any fragment that asks through that activity.
        mEditorViewModel = ViewModelProviders.of(getActivity()).get(BraveVelViewModel.class);

        //Setup UI
        ConstraintLayout importContainer = fragmentView.findViewById(R.id.media_select);
        vo_utilities.setupUI(importContainer, getActivity());

        //Nothing else to set up without basic permissions
        if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC))
            return fragmentView;

        //Back button
        fragmentView.findViewById(R.id.back).setOnClickListener(v -> getActivity().finish());

        //Set audio list adapter
        ListView listView = fragmentView.findViewById(R.id.medialist);
        try {
            // SimpleCursorAdapter binds these columns to toViews in order: DISPLAY_NAME to
            // row_title, ARTIST to row_artist, ALBUM to row_album and TITLE to row_icon. The view
            // binder below takes over row_icon, so TITLE is never shown there, and ALBUM_ID and
            // _ID have no view.
            String[] queryColumns = {
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns._ID
            };
            int[] toViews = new int[]{R.id.row_title, R.id.row_artist, R.id.row_album, R.id.row_icon};
            // Starts with no cursor; rows appear once onLoadFinished swaps one in.
            mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.media_select_row, null, queryColumns, toViews, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }
            };
            listView.setAdapter(mAdapter);
            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                //stops any playing audio
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        stopPlaying();
                    }
                }
                Cursor c = mAdapter.getCursor();
                // Positions the adapter's shared cursor on the tapped row; both dialog buttons
                // read that same cursor later, so they use whatever row it is on when pressed.
                c.moveToPosition(position);
                String msg = "Import %s ?";
                msg = String.format(msg, c.getString(c.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME)));

                new MaterialAlertDialogBuilder(getContext())
                        .setTitle("Import ?")
                        .setMessage(msg)
                        .setPositiveButton(R.string.select, (dialog, which) -> {
                            //stops any playing audio
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying()) {
                                    stopPlaying();
                                }
                            }
                            String path = c.getString(c.getColumnIndexOrThrow(Audio.Media.DATA));

                            // Posting the path fires loadWorkspace through the observer set in
                            // onActivityCreated.
                            mEditorViewModel.mAudioImported.postValue(path);
                        })
                        .setNegativeButton(R.string.preview, (dialog, which) -> {
                            // The preview button toggles: it stops a playing preview, otherwise
                            // starts one through startPlaying.
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying()) {
                                    stopPlaying();
                                } else {
                                    startPlaying();
                                }
                            } else {
                                startPlaying();
                            }
                        })
                        .show();
            });
            mExternalCursor = null;
            // No args bundle, so the first query has no search filter.
            LoaderManager.getInstance(this).initLoader(EXTERNAL_CURSOR_ID, null, this);

        } catch (SecurityException | IllegalArgumentException potentialException) {
            // Query or permission failures are only logged, leaving the list without results.
            Log.e(TAG, potentialException.toString());
        }

        //Load album art into the row icon
        mAdapter.setViewBinder((view1, cursor, columnIndex) -> {
            // Returning true for row_icon replaces text binding with artwork; false leaves every
            // other view to the adapter's default text binding.
            if (view1.getId() == R.id.row_icon) {
                setSoundIconFromCursor((ImageView) view1, cursor);
                return true;
            }

            return false;
        });

        mFilter = fragmentView.findViewById(R.id.search);
        mFilter.setQueryHint("Search library...");
        if (mFilter != null) {
            // Each text change and each submit restarts the loader with the current query text.
            mFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                public boolean onQueryTextChange(String newText) {
                    refreshListView();
                    return true;
                }


                public boolean onQueryTextSubmit(String query) {
                    refreshListView();
                    mFilter.clearFocus();
                    return true;
                }
            });
        }

        //hide keyboard on load
        vo_utilities.hideKeyboard(getActivity());

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tied to the view lifecycle so the observer goes away with the view; a non-null path
        // starts decoding.
        mEditorViewModel.mAudioImported.observe(getViewLifecycleOwner(), this::loadWorkspace);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement FragmentInteractionInterface throws, because
        // mListener is needed to switch to the editor.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    private void setSoundIconFromCursor(ImageView iv, Cursor cursor) {
        //Set album artwork
        long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
        Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtWithId = ContentUris.withAppendedId(artworkUri, albumId);
        RequestOptions myOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_audiotrack_white_28dp);
        Glide.with(this)
                .load(albumArtWithId)
                .apply(myOptions)
                .into(iv);
    }

    private void refreshListView() {
        mExternalCursor = null;
        Bundle params = new Bundle();
        // The text goes under the "filter" key that onCreateLoader reads; restartLoader discards
        // the previous query.
        params.putString("filter", mFilter.getQuery().toString());
        LoaderManager.getInstance(this).restartLoader(EXTERNAL_CURSOR_ID, params, this);
    }


    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Placeholders and arguments are appended in the same order, so binding stays aligned
        // through every clause added below.
        ArrayList<String> selectionArgs = new ArrayList<>();
        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = EXTERNAL_COLUMNS;

        // Match supported extensions and exclude espeak scratch files
        StringBuilder where = new StringBuilder();
        where.append("(");
        String[] extensions = SoundFile.getSupportedExtensions();
        for (int i = 0, len = extensions.length; i < len; i++) {
            // If the extensions were mp3 and wav, this loop would build ((_data LIKE ?) OR (_data
            // LIKE ?)) with the arguments %.mp3 and %.wav.
            selectionArgs.add('%' + "." + extensions[i]);
            // The length is 1 right after the opening parenthesis, so OR is added only before the
            // second and later terms.
            if (where.length() > 1) {
                where.append(" OR ");
            }
            where.append("(");
            where.append(MediaStore.Files.FileColumns.DATA);
            where.append(" LIKE ?");
            where.append(")");
        }
        where.append(")");
        String selectionClause = where.toString();

        // Wraps the extension clause and adds an exclusion bound to the %espeak-data/scratch%
        // argument.
        selectionClause = "(" + selectionClause + ") AND " +
                "(" + MediaStore.Files.FileColumns.DATA + " NOT LIKE ?)";
        selectionArgs.add("%espeak-data/scratch%");

        String filter = null;
        if (args != null)
            filter = args.getString("filter");

        // A missing or empty filter leaves out the text clause; otherwise the same %text% pattern
        // is bound three times, for TITLE, ARTIST and ALBUM.
        if (filter != null && filter.length() > 0) {
            filter = '%' + filter + '%';
            selectionClause = "(" + selectionClause + " AND " +
                    "((" + MediaStore.Audio.AudioColumns.TITLE + " LIKE ?) OR (" +
                    MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?) OR (" +
                    MediaStore.Audio.AudioColumns.ALBUM + " LIKE ?)))";
            selectionArgs.add(filter);
            selectionArgs.add(filter);
            selectionArgs.add(filter);
        }

        // Results are sorted by TITLE_KEY.
        return new CursorLoader(
                getContext(),   // Parent activity context
                baseUri,
                projection,
                selectionClause,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                MediaStore.Audio.Media.TITLE_KEY
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        /*
         * Moves the query results into the adapter, causing the
         * ListView fronting this adapter to re-display
         */
        if (loader.getId() == EXTERNAL_CURSOR_ID) {
            // A null or closed cursor is stored but not swapped in, so the adapter keeps its
            // previous rows.
            mExternalCursor = data;
            if (mExternalCursor == null)
                return;
            if (mExternalCursor.isClosed())
                return;
            mAdapter.swapCursor(mExternalCursor);
        }
    }


    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }


    private void loadWorkspace(String audioPath) {
        // Also reached when decodeAudio posts null after success; the null check ends that round.
        if (audioPath == null)
            return;
        File file  = new File(audioPath);
        decodeAudio(file);
    }

    private void decodeAudio(File f){
        FragmentActivity parent = getActivity();
        if(parent == null)
            return;
        if(f == null)
            return;

        ProgressDialog dialog = new ProgressDialog(parent);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Creating workspace. Please wait...");
        // The spinner stays up until the work request reaches a finished state.
        dialog.show();

        WorkManager workManager = WorkManager.getInstance(parent);

        // No constraints, so the work may run at once.
        Constraints constraints = new Constraints.Builder()
                .build();

        //create input data
        Data.Builder myData = new Data.Builder();
        myData.putString("key_input_path", f.getAbsolutePath());
        // Every import uses the same cache path for its decoded output.
        File outputFile = new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
        myData.putString("key_output_path", outputFile.getAbsolutePath());

        OneTimeWorkRequest wavDecoderRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(myData.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(wavDecoderRequest);

        // Finished covers succeeded, failed and cancelled; a missing status key reads as 0, which
        // takes the failure branch.
        workManager.getWorkInfoByIdLiveData(wavDecoderRequest.getId())
                .observe(getViewLifecycleOwner(), workInfo -> {
                    if (workInfo != null && workInfo.getState().isFinished()) {
                        Data workerData = workInfo.getOutputData();
                        int workerStatus = workerData.getInt("key_worker_status", 0);
                        if (dialog.isShowing())
                            dialog.dismiss();
                        // -1 marks a successful decode
                        if (workerStatus == -1) {
                            mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");

                            EditorSettings.getInstance().mEditorInput = outputFile;
                            EditorSettings.getInstance().mEditorOutput = null;

                            //Update session state
                            VoiceOverUtils.setVOSessionState(3);
                            //Update view models states
                            mEditorViewModel.mAudioImported.postValue(null);

                            //set recovery file
                            EditorSettings.getInstance().mEditorInput = outputFile;
                            EditorSettings.getInstance().mEditorFirstInput = outputFile; //the first initial basis of the current recovery file
                            // The base input path is stored under "recovery_editor_base_input" in
                            // the "PREFERENCE" file; apply writes it in the background.
                            SharedPreferences appPreferences = getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = appPreferences.edit();
                            prefsEditor.putString("recovery_editor_base_input", EditorSettings.getInstance().mEditorFirstInput.getAbsolutePath());
                            prefsEditor.apply();
                        } else {
                            Toast.makeText(parent, "Import failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    //Audio Playing/Stopping
    private void stopPlaying() {
        // Nulling the field after release makes the next startPlaying create a fresh player.
        mPlayer.release();
        mPlayer = null;
    }

    private void startPlaying() {
        String path = "";
        Cursor c = mAdapter.getCursor();
        // Reads the path from the cursor's current row, the one set by the list click.
        path = c.getString(c.getColumnIndexOrThrow(Audio.Media.DATA));

        // A playing preview is paused, a paused one is resumed, and only a null player is created
        // and prepared synchronously from the file descriptor.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();

        } else if (mPlayer != null) {
            mPlayer.start();

        } else {
            mPlayer = new MediaPlayer();
            try {
                FileInputStream sDescriptor = new FileInputStream(path);
                mPlayer.setDataSource(sDescriptor.getFD());
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                // A failed prepare releases the player so the next attempt starts from scratch.
                stopPlaying();
            }
        }
        if(mPlayer != null) {
            // On completion the player rewinds and is released, so the next preview builds a new
            // player.
            mPlayer.setOnCompletionListener(mp -> {
                mPlayer.seekTo(0);
                stopPlaying();
            });
        }
    }

    @Override
    public void onPause() {
        // If we've backgrounded the parent activity, we no longer need our preview player
        if (mPlayer != null) {
            // Only a preview that is playing is released; a paused player stays as it is.
            if (mPlayer.isPlaying()) {
                stopPlaying();
            }
        }
        super.onPause();
    }
}
