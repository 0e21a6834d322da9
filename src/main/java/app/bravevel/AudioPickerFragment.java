/*
 * Lists audio files from MediaStore in a searchable list and imports a chosen one into the
 * recording session. A CursorLoader query feeds the SimpleCursorAdapter. Tapping a row opens a
 * dialog whose buttons either preview the file with a MediaPlayer or publish its path to the
 * activity-scoped ThemeViewModel.downloadState. The observer on downloadState enqueues a
 * WAVDecoder job, and the WorkInfo observer stores the decoded file in AudioSession and switches
 * the host to the editor. Preview and import both read the path from the adapter's cursor, so that
 * cursor must sit on the chosen row when they run.
 */
package app.bravevel;

import androidx.work.Constraints;
import androidx.work.WorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.OneTimeWorkRequest;

import androidx.core.content.ContextCompat;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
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
import androidx.work.Data;

import app.callbacks.RecorderListener;
import app.format.AppUtils;
import app.theme2.ThemeViewModel;
import app.voiceover.AppConstants;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.WAVDecoder;

import android.app.AlertDialog.Builder;

import com.bumptech.glide.request.RequestOptions;

import app.media.MediaExtensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;

public class AudioPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Columns the loader requests: DISPLAY_NAME, ARTIST and ALBUM fill the row text, ALBUM_ID
     * builds the album-art URI, and DATA supplies the file path used for preview and import.
     */
    private static final String[] projection = {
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
            MediaStore.Audio.Media.IS_MUSIC
    };
    private SimpleCursorAdapter cursorAdapter;
    private ThemeViewModel viewModel;
    private RecorderListener callbacks;
    /**
     * Preview player, null when nothing is being previewed; startPreview creates it lazily and
     * stopPreview releases it and sets it back to null.
     */
    private MediaPlayer player = null;
    private SearchView searchView;
    /**
     * Most recent cursor delivered by the loader; it is set back to null whenever a load is
     * started or restarted.
     */
    private Cursor cursor;

    /**
     * Shows a spinner, then enqueues one WAVDecoder job that reads the picked file and writes
     * rec_vocal.wav in the app cache directory. Because the output name is fixed, each import
     * replaces the previous one. Returns without doing anything when the fragment is detached or
     * no file is given.
     */
    private void startWavConversion(File file) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null || file == null) return;

        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Creating workspace. Please wait...");
        progressDialog.show();
        WorkManager workManager = WorkManager.getInstance(activity);
        // No constraints are set, so WorkManager may run the job without waiting for any device
        // condition.
        Constraints constraints = new Constraints.Builder().build();

        Data.Builder builder = new Data.Builder();
        builder.putString("key_in put_path",file.getAbsolutePath());
        File outFile=new File(getActivity().getCacheDir() + File.separator + "rec_vocal.wav");
        builder.putString("key_output_path", outFile.getAbsolutePath());
        builder.putInt("key_audio_decoder_type", 0);

        WorkRequest request = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        workManager.enqueue(request);
        // The observer uses the view lifecycle owner, so updates stop once the view is destroyed.
        // Each update is passed to onConversionFinished together with the dialog and the output
        // file.
        workManager.getWorkInfoByIdLiveData(request.getId()).observe(getViewLifecycleOwner(), result->onConversionFinished(progressDialog, outFile, (WorkInfo) result));
    }

    /**
     * Every non-null WorkInfo update dismisses the dialog if it is showing. Output data without
     * key_worker_status reads as 0, so only an update that carries status -1 moves the session to
     * the editor.
     */
    private void onConversionFinished(ProgressDialog progressDialog, File outFile, WorkInfo result) {
        if (result != null) {
            int status = result.getOutputData().getInt("key_worker_status", 0);
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (status == -1) {
                // Asks the host to show the editor, then records the converted file as the
                // session's vocal file and last recording and clears any earlier mix.
                callbacks.setTitle("FRAGMENT_TAG_EDITOR");
                AudioSession.getInstance().vocalFile = outFile;
                AudioSession.getInstance().mixedFile = null;
                VoiceOverUtils.setRecordState(3);
                // Posting null makes the observer in onViewCreated receive null, which
                // onPathSelected ignores. A newly registered observer therefore does not convert
                // the same file again.
                viewModel.downloadState.postValue(null);
                AudioSession.getInstance().vocalFile = outFile;
                AudioSession.getInstance().lastRecording = outFile;
            }
        }
    }

    /**
     * The back button finishes the whole host activity, not just this fragment.
     */
    private void onCancelClicked(View view) {
        requireActivity().finish();
    }

    /**
     * Runs from the import button after the cursor has been moved to the chosen row. Any running
     * preview is released first, so playback does not outlive the import.
     */
    private void onImportConfirmed(Cursor cursor, DialogInterface dialog, int which) {
        if (player != null && player.isPlaying()) stopPreview();
        String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

        // Publishing the path starts conversion through the observer registered in onViewCreated.
        viewModel.downloadState.postValue(filePath);
    }

    /**
     * Toggles playback: a playing preview is released; otherwise startPreview resumes or creates
     * one for the current cursor row.
     */
    private void togglePreview(DialogInterface dialog, int which) {
        if (player != null && player.isPlaying()) {
            stopPreview();
        } else {
            startPreview();
        }
    }

    /**
     * Releases any running preview, then asks whether to import the tapped file, naming it by
     * DISPLAY_NAME. Both dialog buttons are tied to the same row through the captured position.
     */
    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (player != null && player.isPlaying()) stopPreview();

        Cursor cursor = cursorAdapter.getCursor();
        // The adapter cursor moves on every layout of the list, so the dialog buttons move it back
        // to this position before they read DATA.
        cursor.moveToPosition(position);
        String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
        String message = String.format("Import %s ?", fileName);

        new Builder(requireContext())
                .setTitle("Import ?")
                .setMessage(message)
                .setPositiveButton(R.string.import_audio, (dialog, which) -> { cursor.moveToPosition(position); onImportConfirmed(cursor, dialog, which); })
                .setNegativeButton(R.string.preview, (dialog, which) -> { cursor.moveToPosition(position); togglePreview(dialog, which); })
                .show();
    }

    /**
     * View binder for the adapter. For the album-art view it loads the art itself and returns
     * true, so the adapter skips its default binding; any other view returns false and keeps the
     * default text binding.
     */
    private boolean bindViewValue(View view, Cursor cursor, int columnIndex) {
        if (view.getId() == R.id.img_album_art) {
            loadAlbumArt((ImageView) view, cursor);
            return true;
        }
        return false;
    }

    /**
     * Rewinds and then releases the finished player, so the next preview builds a fresh player
     * that starts from the beginning.
     */
    private void onPreviewCompleted(MediaPlayer completedPlayer) {
        player.seekTo(0);
        stopPreview();
    }

    /**
     * Observer target for downloadState; null means no pending selection and is skipped.
     */
    private void onPathSelected(String filePath) {
        if (filePath == null) return;
        File file = new File(filePath);
        startWavConversion(file);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewModel belongs to the activity, so a path posted by onImportConfirmed reaches
        // this observer and starts conversion. onViewCreated runs only when onCreateView returned
        // a view, which is also the only case in which viewModel has been set.
        viewModel.downloadState.observe(getViewLifecycleOwner(), path->onPathSelected((String) path));
    }

    /**
     * Handles results of loader 0 only: it stores the cursor and hands it to the adapter unless
     * the cursor is null or already closed.
     */
    public void swapCursorData(Loader loader, Cursor data) {
        if (loader.getId() == 0) {
            cursor = data;
            if (cursor == null) return;
            if (!cursor.isClosed()) cursorAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RecorderListener) {
            callbacks = (RecorderListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without audio read permission no list is built: the host is asked to show the permission
        // screen and null is returned, so onViewCreated does not run.
        if (ContextCompat.checkSelfPermission(requireContext(), AppConstants.getAudioReadPermission()) !=
                PackageManager.PERMISSION_GRANTED) {
            callbacks.setTitle("FRAGMENT_TAG_AUDIO_READ_PERMISSION");
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_audio_picker, container, false);
        // Scoped to the activity, so downloadState is shared with the host and its other
        // fragments.
        viewModel = new ViewModelProvider(requireActivity()).get(ThemeViewModel.class);
        AppUtils.setupTouchToHideKeyboard((ConstraintLayout) view.findViewById(R.id.layout_audio_picker), getActivity());
        view.findViewById(R.id.btn_back_to_editor).setOnClickListener(v -> onCancelClicked(v));
        ListView listView = view.findViewById(R.id.list_files);

        try {
            // Maps DISPLAY_NAME, ARTIST and ALBUM to the row text views; album art is handled by
            // the view binder set below. The adapter starts with no cursor until the loader
            // delivers one.
            cursorAdapter = new SimpleCursorAdapter(getActivity(),
                    R.layout.layout_audio_item,
                    null,
                    new String[] { MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media._ID },
                    new int[] {
                            R.id.txt_audio_title,
                            R.id.txt_song_artist,
                            R.id.txt_song_album,
                            R.id.img_album_art },
                    0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return super.getView(position, convertView, parent);
                }
            };

            listView.setAdapter(cursorAdapter);
            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener((parent, view1, position, id) -> onItemClicked(parent, view1, position, id));
            cursor = null;

            // Starts loader 0 with no filter, and results arrive through onLoadFinished. A
            // SecurityException or IllegalArgumentException is only logged, leaving the list
            // empty.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e("AudioPicker", e.toString());
        }
        cursorAdapter.setViewBinder((view1, cursor, columnIndex) -> bindViewValue(view1, cursor, columnIndex));
        searchView = view.findViewById(R.id.search_bar);
        searchView.setQueryHint(getString(R.string.search_audio));
        if (searchView != null) {
            // Every text change and every submit restart the loader with the current query; a
            // submit also clears focus from the search field.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    restartSearchLoader();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    restartSearchLoader();
                    searchView.clearFocus();
                    return true;
                }
            });
        }
        AppUtils.hideKeyboard(getActivity());
        return view;
    }

    /**
     * Restarts loader 0 with the query stored under the filter key that onCreateLoader reads. An
     * empty query falls back to the plain extension match.
     */
    private void restartSearchLoader() {
        cursor = null;
        Bundle args = new Bundle();
        args.putString("filter", searchView.getQuery().toString());
        LoaderManager.getInstance(this).restartLoader(0, args, this);
    }

    private void loadAlbumArt(ImageView imageView, Cursor cursor) {
        long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_music_note);

        com.bumptech.glide.Glide.with(this)
                .load(albumArtUri)
                .apply(requestOptions)
                .into(imageView);
    }

    /**
     * Plays the DATA path of the adapter cursor's current row, so callers must first move the
     * cursor to the chosen position. A paused player is resumed rather than reopened. A new player
     * is prepared synchronously from a FileInputStream, and if opening or preparing fails, it is
     * released.
     */
    private void startPreview() {
        Cursor cursor = cursorAdapter.getCursor();
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        if (player != null && player.isPlaying()) {
            player.pause();
        } else if (player != null) {
            player.start();
        } else {
            player = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(path);
                player.setDataSource(fis.getFD());
                player.prepare();
                player.start();
            } catch (IOException e) {
                Log.e("AudioPicker", "prepare() failed");
                stopPreview();
            }
        }
        // The completion listener is set again on every call; when playback ends,
        // onPreviewCompleted releases the player.
        if (player != null) player.setOnCompletionListener(completedPlayer -> onPreviewCompleted(completedPlayer));
    }

    /**
     * Callers check that player is non-null first. A released player cannot be reused, so the
     * field is cleared.
     */
    private void stopPreview() {
        player.release();
        player = null;
    }

    /**
     * Builds the MediaStore query for loader 0: rows whose DATA path ends in one of the
     * MediaExtensions extensions, minus paths containing espeak-data/scratch, optionally narrowed
     * by the search text, and sorted by TITLE_KEY. The order of the ? placeholders in selection
     * must match the order of the entries in filters.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        List<String> filters = new ArrayList<>();
        String selection;
        Uri contentUri;

        // On Q and later the external audio collection is reached through
        // getContentUri("external").
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentUri = MediaStore.Audio.Media.getContentUri("external");
        } else {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        selection = "(";
        String[] extensions = MediaExtensions.getExtensions();
        for (int index = 0; index < extensions.length; index++) {
            filters.add("%." + extensions[index]);
            // Adds a separator only between terms, since selection is just "(" before the first
            // term. With two extensions x and y, the loop yields "((_DATA LIKE ?) OR (_DATA LIKE
            // ?)" with arguments "%.x" and "%.y".
            if (selection.length() > 1) {
                selection += " OR ";
            }
            selection += "(_DATA LIKE ?)";
        }
        selection += ")";
        // Wraps the match again and joins it with the exclusion, giving "(((_DATA LIKE ?) OR
        // (_DATA LIKE ?))) AND (_DATA NOT LIKE ?)" for two extensions. Its argument is added right
        // after the extension patterns.
        selection = "(" + selection + ") AND (_DATA NOT LIKE ?)";
        filters.add("%espeak-data/scratch%");

        String filter=null;

        if (args != null) filter = args.getString("filter");

        // A non-empty search matches anywhere in TITLE, ARTIST or ALBUM; for "rain", each of the
        // three added arguments is "%rain%".
        if (filter != null && filter.length() > 0) {
            filter = '%' + filter + '%';
            String where = "(TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)";
            selection = "(" + selection + " AND (" + where + "))";
            filters.add(filter);
            filters.add(filter);
            filters.add(filter);
        }
        String r[]=new String[filters.size()];
        String[] filterArr = filters.toArray(r);
        return new CursorLoader(getContext(), contentUri, projection, selection, filterArr, MediaStore.Audio.Media.TITLE_KEY);
    }

    @Override
    public void onPause() {
        // Leaving the screen releases a preview that is playing.
        if (player != null && player.isPlaying()) stopPreview();
        super.onPause();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursorData(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Removes the cursor from the adapter so the list no longer reads a cursor the loader is
        // invalidating.
        cursorAdapter.swapCursor(null);
    }
}
