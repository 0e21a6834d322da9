/*
 * Lists the audio files in the device media store, lets the user narrow them with a search box,
 * preview one with a MediaPlayer and import it as background music. A CursorLoader fills the list:
 * initLoader runs the first query, each search edit restarts it with a filter argument, and
 * onLoadFinished swaps the resulting cursor into the adapter. Tapping a row sets the highlighted
 * position and the selected file, which both buttons then read. Importing enqueues a WAVDecoder
 * work request that writes a .wav copy into the app's external files, then posts that file to the
 * shared SymphonyViewModel and returns to the editor fragment.
 */
package com.RK.voiceover.symphony.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverConstants;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.soundfile.SoundFile;
import com.RK.voiceover.symphony.viewmodels.SymphonyViewModel;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.RK.voiceover.worker.WAVDecoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class ImportBackground extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Host activity callback, set in onAttach and used to switch back to the editor fragment.
     */
    private FragmentInteractionInterface mListener;
    /**
     * File behind the tapped row, set by updateUserSelection; preview and import both read it.
     */
    private File mSelectedFile = null;
    private LinearLayout mMediaPickerControl;
    private ConstraintLayout mediaSelect;
    private SymphonyViewModel mSymphonyViewModel;
    private SimpleCursorAdapter mAdapter;
    private ImageView AlbumArt;
    private TextView selectedTrackTitle = null;
    private Button play, load;
    private ProgressDialog dialog;
    private MediaPlayer mPlayer = null;
    /**
     * List position drawn with the selected background; -1 means no row is highlighted.
     */
    private int mSelectedItem = -1;
    private static String TAG = "AudioPicker";
    private SearchView mFilter;
    /**
     * Query projection: DATA gives the file path, TITLE/ARTIST/ALBUM feed the rows and the search,
     * the IS_* flags choose the row icon and ALBUM_ID builds the album-art URI.
     */
    private static final String[] EXTERNAL_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.ALBUM_ID,
    };
    private static final int EXTERNAL_CURSOR_ID = 0;
    private Cursor mExternalCursor;

    /**
     * Removes media-store rows whose DATA column equals the file's absolute path, issuing the
     * delete a second time if the file is still on disk. The result depends only on whether the
     * file still exists afterwards, not on how many rows were removed.
     */
    public static boolean delete(Context context, final File file) {
        final String where = MediaStore.MediaColumns.DATA + "=?";
        final String[] selectionArgs = new String[]{
                file.getAbsolutePath()
        };
        final ContentResolver contentResolver = context.getContentResolver();
        final Uri filesUri = MediaStore.Files.getContentUri("external");

        // Delete the entry from the media database.
        contentResolver.delete(filesUri, where, selectionArgs);

        // If the file is not deleted, try removing it from the database again
        if (file.exists()) {
            contentResolver.delete(filesUri, where, selectionArgs);
        }

        return !file.exists();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.vo_fragment_sym_import, container, false);

        mSymphonyViewModel = new ViewModelProvider(getActivity()).get(SymphonyViewModel.class);

        mediaSelect = (ConstraintLayout) v.findViewById(R.id.media_select);
        setupUI(mediaSelect);

        // Without the basic permissions the inflated layout is returned as is, with no list,
        // buttons or back listener wired up.
        if (!VoiceOverUtils.getInstance().hasBasicPermissions(getActivity(), VoiceOverConstants.PERMISSIONS_BASIC))
            return v;
        v.findViewById(R.id.back).setOnClickListener(back -> mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR"));
        // A read-only, shared or otherwise unmounted external storage state shows a non-cancelable
        // alert, and the method returns no view at all.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFinalAlert(getResources().getText(R.string.sdcard_readonly));
            return null;
        }
        if (status.equals(Environment.MEDIA_SHARED)) {
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
            return null;
        }
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showFinalAlert(getResources().getText(R.string.no_sdcard));
            return null;
        }

        mSelectedItem = -1;

        ListView list = (ListView) v.findViewById(R.id.medialist);

        selectedTrackTitle = (TextView) v.findViewById(R.id.title);
        play = (Button) v.findViewById(R.id.play);
        load = (Button) v.findViewById(R.id.load);
        AlbumArt = (ImageView) v.findViewById(R.id.AlbumArt);
        mMediaPickerControl = (LinearLayout) v.findViewById(R.id.MediaPickerContol);
        selectedTrackTitle.setSelected(true);

        try {
            // The adapter starts with no cursor; onLoadFinished supplies one once the media query
            // completes.
            mAdapter = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.media_select_row,
                    null,
                    new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media._ID},
                    new int[]{R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon}, 0) {
                // Rows are recycled, so the else branch must reset the background, or a reused
                // view would keep the highlight of a row it showed before.
                public View getView(int pos, View aConvertView, ViewGroup aParent) {
                    View v = super.getView(pos, aConvertView, aParent);
                    if (pos == mSelectedItem) {
                        v.setBackgroundResource(R.drawable.layout_media_selected);
                    } else {
                        v.setBackgroundResource(R.color.white);
                    }
                    return v;
                }
            };
            list.setAdapter(mAdapter);
            list.setItemsCanFocus(true);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View aView, int pos, long id) {
                    // Stops any running preview so the old track does not keep playing after a new
                    // row is picked.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        stopPlaying();
                        play.setText(R.string.preview);
                    }
                    // updateUserSelection reads the cursor's current row, so the cursor must be
                    // moved to the tapped position first; setting mSelectedItem and notifying the
                    // adapter then redraws the highlight.
                    mAdapter.getCursor().moveToPosition(pos);
                    updateUserSelection();
                    mSelectedItem = pos;
                    mAdapter.notifyDataSetChanged();
                }
            });

            mExternalCursor = null;
            LoaderManager.getInstance(this).initLoader(EXTERNAL_CURSOR_ID, null, this);
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
        // For the icon view the binder draws the image itself and returns true; returning false
        // for other views leaves the adapter's default text binding in place.
        mAdapter.setViewBinder((view, cursor, columnIndex) -> {
            if (view.getId() == R.id.row_icon) {
                // The row icon depends on the sound type
                setSoundIconFromCursor((ImageView) view, cursor);
                return true;
            }
            return false;
        });
        mFilter = (SearchView) v.findViewById(R.id.search);
        mFilter.setQueryHint("Search library...");
        if (mFilter != null) {
            // Every keystroke restarts the loader with the new query, so the list follows the
            // search text live; submitting also drops focus from the search box.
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

        play.setOnClickListener(btnClick);
        load.setOnClickListener(btnClick);
        // Both buttons stay disabled until a row is tapped, because they need mSelectedFile.
        play.setEnabled(false);
        load.setEnabled(false);

        vo_utilities.hideKeyboard(getActivity());
        return v;
    }

    private void updateUserSelection() {
        final Cursor mAdapterCursor = mAdapter.getCursor();
        final String filename =
                mAdapterCursor.getString(mAdapterCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        final String title =
                mAdapterCursor.getString(mAdapterCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        final long id = mAdapterCursor.getLong(mAdapterCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, id);

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_audiotrack_white_28dp);

        Glide.with(this).load(uri).apply(options).into(AlbumArt);

        mMediaPickerControl.setVisibility(View.VISIBLE);
        mSelectedFile = new File(filename);
        selectedTrackTitle.setText(title);
        play.setText(R.string.preview);
        play.setEnabled(true);
        load.setEnabled(true);
    }

    /**
     * Flags are checked in a fixed order (ringtone, alarm, notification, music) and the first
     * nonzero one decides the icon, so a file flagged both alarm and music gets the alarm icon.
     * Only music rows load album art, built the same way as in updateUserSelection.
     */
    private void setSoundIconFromCursor(ImageView iconView, Cursor cursor) {
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            iconView.setImageResource(R.drawable.ic_type_ringtone);
            return;
        }
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            iconView.setImageResource(R.drawable.ic_type_alarm);
            return;
        }
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            iconView.setImageResource(R.drawable.ic_type_notification);
            return;
        }
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {

            long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));

            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_audiotrack_white_28dp);

            Glide.with(this).load(uri).apply(options).into(iconView);
            return;
        }
    }

    /**
     * Shows a non-cancelable error dialog whose OK button only closes it.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Passes the current query under the "filter" key; restartLoader discards the running loader,
     * so onCreateLoader builds a fresh query with these arguments.
     */
    private void refreshListView() {
        mExternalCursor = null;
        Bundle args = new Bundle();
        args.putString("filter", mFilter.getQuery().toString());
        LoaderManager.getInstance(this).restartLoader(EXTERNAL_CURSOR_ID, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        String[] columns;
        String selection = "";
        ArrayList<String> selectionArgsArray = new ArrayList<String>();
        switch (id) {
            case EXTERNAL_CURSOR_ID:
                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                columns = EXTERNAL_COLUMNS;
                selection = "";
                for (String extension : SoundFile.getSupportedExtensions()) {
                    selectionArgsArray.add("%." + extension);
                    // The separator is added only once selection already holds a clause, so the
                    // first extension gets no leading OR.
                    if (selection.length() > 1) {
                        selection += " OR ";
                    }
                    selection += "(_DATA LIKE ?)";
                }
                // make sure to insert the parenthesis on either side of the
                // selection
                selection = "(" + selection + ")";
                // Filter out espeak voice files for the Text to Speech tool.
                selection = "(" + selection + ") AND " +
                        "(_DATA NOT LIKE ?)";
                selectionArgsArray.add("%espeak-data/scratch%");
                String filter;
                if (args == null) {
                    filter = null;
                } else {
                    filter = args.getString("filter");
                }
                if (filter != null && filter.length() > 0) {
                    String filter_param = '%' + filter + '%';
                    selection = "(" + selection + " AND " +
                            "((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
                    selectionArgsArray.add(filter_param);
                    selectionArgsArray.add(filter_param);
                    selectionArgsArray.add(filter_param);
                }
                break;
            default:
                // Only EXTERNAL_CURSOR_ID is handled; any other id gets no loader.
                return null;
        }
        // For EXTERNAL_CURSOR_ID the list always holds at least the espeak argument, so
        // selectionArgs is set whenever this line is reached.
        String[] selectionArgs = null;
        if (selectionArgsArray.size() > 0) {
            selectionArgs = selectionArgsArray.toArray(new String[selectionArgsArray.size()]);
        }
        // Results are sorted by the media store's TITLE_KEY column.
        return new CursorLoader(
                getContext(),
                baseUri,
                columns,
                selection,
                selectionArgs,
                MediaStore.Audio.Media.TITLE_KEY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == EXTERNAL_CURSOR_ID) {
            mExternalCursor = data;
            if (mExternalCursor == null) {
                return;
            }
            if (!mExternalCursor.isClosed())
                mAdapter.swapCursor(mExternalCursor);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is about to close, so the list never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Play toggles between starting and stopping the preview and relabels the button; Load stops
     * any preview before starting the import.
     */
    private View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.play) {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    stopPlaying();
                    play.setText(R.string.preview);
                } else {
                    play.setText(R.string.stop);
                    startPlaying(mSelectedFile);
                }
            } else if (id == R.id.load) {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    stopPlaying();
                    play.setText(R.string.preview);
                }
                importBackgroundMusic();
            }
        }
    };

    /**
     * The output keeps the source's base name with a .wav extension inside the app-specific
     * "VO_Imports" folder, e.g. Song.mp3 becomes VO_Imports/Song.wav. Input and output paths reach
     * WAVDecoder through the "key_input_path" and "key_output_path" data keys, and the request
     * carries no constraints.
     */
    private void importBackgroundMusic() {
        FragmentActivity context = getActivity();
        if (context == null)
            return;
        String baseFileName = FilenameUtils.removeExtension(mSelectedFile.getName());
        File outputFilename = new File(getActivity().getExternalFilesDir("VO_Imports") +
                "/" + baseFileName + ".wav");
        ProgressDialog dialog = null;
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Importing track. Please wait...");
        dialog.show();

        WorkManager mWorkManager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder().build();

        Data.Builder data = new Data.Builder();
        data.putString("key_input_path", mSelectedFile.getAbsolutePath());
        data.putString("key_output_path", outputFilename.getAbsolutePath());

        OneTimeWorkRequest mRequest =
                new OneTimeWorkRequest.Builder(WAVDecoder.class)
                        .setInputData(data.build())
                        .setConstraints(constraints)
                        .build();

        mWorkManager.enqueue(mRequest);

        LiveData<WorkInfo> workInfoLiveData = mWorkManager.getWorkInfoByIdLiveData(mRequest.getId());

        final ProgressDialog finalDialog = dialog;

        // The observer is tied to the view lifecycle, so it stops when the view is destroyed. It
        // acts only when the worker reports a key_worker_status of -1: it dismisses the spinner,
        // shows a toast, posts the output file to the view model and returns to the editor. Any
        // other value, including the default 0 when the key is absent, leaves the spinner showing.
        workInfoLiveData.observe(getViewLifecycleOwner(), workInfo -> {
            if (workInfo != null) {
                int decodingStatus = workInfo.getOutputData().getInt("key_worker_status", 0);
                if (decodingStatus == -1) {
                    if (finalDialog.isShowing()) {
                        finalDialog.dismiss();
                    }
                    Toast.makeText(getActivity(), "Track imported!!", Toast.LENGTH_SHORT).show();
                    mSymphonyViewModel.mAudioImportDone.postValue(outputFilename);
                    mListener.loadFragmentByTag("FRAGMENT_TAG_EDITOR");
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (FragmentInteractionInterface) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * Unlike the local dialog in importBackgroundMusic, this spinner is kept in the dialog field.
     */
    private void showLoadingDialog() {
        dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading file. Please wait...");
        dialog.show();
    }

    /**
     * Releases the player and clears the field, so the next preview builds a new MediaPlayer;
     * mPlayer must be non-null when this is called.
     */
    private void stopPlaying() {
        play.setText(R.string.preview);
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Pauses a playing player, resumes an existing idle one, or else creates one, reads the file
     * through a FileInputStream descriptor and prepares it synchronously before starting. A failed
     * open or prepare releases the player through stopPlaying. Because stopPlaying clears the
     * field, a preview started from the button usually takes the create path.
     */
    private void startPlaying(File file) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            if (mPlayer != null) {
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
                    stopPlaying();
                }
            }
        }

        if (mPlayer != null) {
            // When playback ends the player is rewound, released and the button label goes back to
            // the preview text.
            mPlayer.setOnCompletionListener(mediaPlayer -> {
                mPlayer.seekTo(0);
                stopPlaying();
            });
        }
    }

    /**
     * Walks the view tree recursively, giving every view except text fields a touch listener that
     * hides the soft keyboard. Returning false lets the touch still reach the view's normal
     * handling.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    vo_utilities.hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    public void onResume() {
        // Clears the highlighted row whenever the fragment comes back to the foreground.
        mSelectedItem = -1;
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops a running preview so audio does not keep playing while the fragment is paused.
        mSelectedItem = -1;
        if (mPlayer != null && mPlayer.isPlaying()) {
            stopPlaying();
            play.setText(R.string.preview);
        }
        super.onPause();
    }
}
