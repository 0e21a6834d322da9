/*
 * Lists audio files from the device media store so the user can search them, preview one and
 * import it as a WAV file. A cursor loader queries the store, limited to known extensions and
 * optional search text, and feeds a SimpleCursorAdapter that highlights the selected row and draws
 * a type icon or album art per row. Tapping a row positions the adapter's cursor, and selectTrack
 * reads that row into the shared fields f, the title view and the album art, then enables the
 * buttons. Play toggles the single MediaPlayer kept in mp. Import enqueues a WorkManager decode
 * job and, once the job reports status -1, adds the output file to the view model's repository and
 * pops the back stack.
 */
package app.symphony2;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.OneTimeWorkRequest;

import org.apache.commons.io.FilenameUtils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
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
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.work.Data;

import app.callbacks.RecorderListener;
import app.format.AppUtils;
import app.media.MediaExtensions;
import audiofiles.AudioFilesViewModel;

import com.RK.voiceover.R;
import com.RK.voiceover.worker.WAVDecoder;
import com.bumptech.glide.Glide;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import androidx.loader.content.Loader;

public class AudioPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Columns the loader asks for: DATA, TITLE and ALBUM_ID are read by selectTrack, and the four
     * IS_ flags choose the row icon in bindTrackIcon.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.ALBUM_ID
    };
    /**
     * Loader id passed to initLoader and restartLoader; onCreateLoader, handleLoadFinished and
     * onLoaderReset only act on loads with this id.
     */
    private static final int LOADER_MEDIA = 0;

    private static String TAG = "AudioPicker";

    private Cursor cursor;
    /**
     * File of the selected track, set by selectTrack; importTrack and the play button read it, so
     * they rely on a row having been chosen first, which the disabled buttons enforce.
     */
    private File f = null;
    private TextView tv = null;
    private SearchView searchView;
    /**
     * Preview player; null whenever nothing is loaded, since stopPlayback releases it and resets
     * it to null.
     */
    private MediaPlayer mp = null;
    private Button playButton;
    private Button importButton;
    private ImageView imgAlbumArt;
    private LinearLayout container;
    private ConstraintLayout clContainer;
    private RecorderListener mListener;
    private SimpleCursorAdapter adp;
    /**
     * Adapter position of the highlighted row, or -1 for none; reset on view creation, pause and
     * resume so no stale highlight survives.
     */
    private int selected_pos = -1;
    private AudioFilesViewModel viewModel;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id.
            switch (v.getId()) {
                case R.id.playButton:
                    // A playing player is stopped and released rather than paused, so the next
                    // press starts again from the beginning with a new player.
                    if (mp != null && mp.isPlaying()) {
                        stopPlayback();
                        playButton.setText(R.string.play);
                    } else {
                        togglePlayback(f);
                        playButton.setText(R.string.act_stop);
                    }
                    break;
                case R.id.importButton:
                    // Playback is stopped before the import starts so the preview does not keep
                    // reading the file while the worker decodes it.
                    if (mp != null && mp.isPlaying()) {
                        stopPlayback();
                        playButton.setText(R.string.play);
                    }
                    importTrack();
                    break;
            }
        }
    };

    /**
     * Walks the view tree depth first, so every descendant of the given view gets the listener,
     * not just its direct children.
     */
    public void attachTouchListeners(View view) {
        //set up touch listener for non text box views to hide keyboard
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    AppUtils.hideKeyboard(getActivity());
                    // Returning false leaves the touch unconsumed, so buttons and list rows still
                    // get their normal clicks after the keyboard is hidden.
                    return false;
                }
            });
        }
        //if a layout container, iterate over children and seed recursion
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                attachTouchListeners(innerView);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement RecorderListener; attaching to any other context
        // throws, so the mismatch shows up at attach time.
        if (context instanceof RecorderListener) {
            mListener = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container1, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_audiopicker, container1, false);

        viewModel = new ViewModelProvider(getActivity()).get(AudioFilesViewModel.class);

        clContainer = rootView.findViewById(R.id.clContainer);

        //set up touch listeners for all the non-textbox views on this layout to hide keyboard
        attachTouchListeners(clContainer);

        rootView.findViewById(R.id.back_audio_picker).setOnClickListener(v -> onBackClick(v));

        // Reads external storage state before the list is built: read-only, shared or unmounted
        // storage shows an error dialog and returns no view, so none of the later setup runs.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showError(getResources().getText(R.string.noedit));
            return null;
        } else if (state.equals(Environment.MEDIA_SHARED)) {
            showError(getResources().getText(R.string.noshared));
            return null;
        } else if (!state.equals(Environment.MEDIA_MOUNTED)) {
            showError(getResources().getText(R.string.nocard));
            return null;
        }

        ListView lv;
        selected_pos = -1;
        lv = rootView.findViewById(R.id.list);
        tv = rootView.findViewById(R.id.selected);
        playButton = rootView.findViewById(R.id.playButton);
        importButton = rootView.findViewById(R.id.importButton);
        imgAlbumArt = rootView.findViewById(R.id.img_album_art);
        container = rootView.findViewById(R.id.detailscontainer);
        tv.setSelected(true);

        try {
            // Binds artist, album and title text to the row views; the album art view is filled by
            // setViewValue through the view binder set below.
            adp = new SimpleCursorAdapter(getActivity(), R.layout.row_adp,
                    null, new String[]{
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media._ID
            }, new int[]{
                    R.id.tv_artist,
                    R.id.tv_album,
                    R.id.tv_title,
                    R.id.imgAlbumArt
            }, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // Rows are recycled, so the background is set in both branches; otherwise a
                    // recycled row could keep the highlight of an earlier position.
                    if (position == selected_pos) {
                        view.setBackgroundResource(R.drawable.listselect);
                    } else {
                        view.setBackgroundResource(R.color.listbackground);
                    }

                    return view;
                }
            };

            lv.setAdapter(adp);
            lv.setItemsCanFocus(true);
            // Clicks are routed to onItemClick, which relies on this adapter's cursor to read the
            // chosen row.
            lv.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

            cursor = null;
            // The first load gets a null bundle, so onCreateLoader adds no search filter and every
            // matching track is listed.
            LoaderManager.getInstance(this).initLoader(LOADER_MEDIA, null, this);
        } catch (SecurityException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }

        adp.setViewBinder((view, cursor, columnIndex) -> setViewValue(view, cursor, columnIndex));

        searchView = rootView.findViewById(R.id.searchView);
        searchView.setQueryHint(getString(R.string.search_hint));

        if (searchView != null) {
            // Every change of the query text restarts the loader, so the list narrows as the user
            // types; a submit also clears the search view's focus.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    reloadTracks();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    reloadTracks();
                    searchView.clearFocus();
                    return true;
                }
            });
        }

        playButton.setOnClickListener(clickListener);
        importButton.setOnClickListener(clickListener);
        // Both buttons stay disabled until selectTrack runs, because they need f to be set.
        playButton.setEnabled(false);
        importButton.setEnabled(false);

        AppUtils.setupTouchToHideKeyboard(rootView, getActivity());

        return rootView;
    }

    @Override
    public Loader onCreateLoader(
            int i, Bundle bundle) {

        ArrayList<String> selectionArgs = new ArrayList<String>();
        // Builds a SQL selection whose placeholders are filled from selectionArgs in the same
        // order they are added.
        if (i == LOADER_MEDIA) {
            Uri media_Uri = Build.VERSION.SDK_INT >= 29 ?
                    MediaStore.Audio.Media.getContentUri("external") :
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = PROJECTION;
            String selection = "(";
            // One LIKE clause per extension joined with OR; the length check skips the OR before
            // the first clause, since selection is only "(" then. With extensions mp3 and wav the
            // result is "((_DATA LIKE ?) OR (_DATA LIKE ?))" with args "%.mp3" and "%.wav".
            for (String s : MediaExtensions.getExtensions()) {
                selectionArgs.add("%." + s);
                if (selection.length() > 1) selection += " OR ";
                selection += "(_DATA LIKE ?)";
            }
            selection += ")";
            // skip the speech engine's scratch files
            selection = "(" + selection + ") AND (_DATA NOT LIKE ?)";
            selectionArgs.add("%espeak-data/scratch%");

            String filter = null;
            if (bundle != null) {
                filter = bundle.getString("filter");
            }
            // An empty filter adds nothing. A filter such as rock becomes "%rock%" and is added
            // three times, once each for the TITLE, ARTIST and ALBUM placeholders, so a match in
            // any one of them keeps the row.
            if (filter != null && filter.length() > 0) {
                filter = "%" + filter + "%";
                selection = "(" + selection + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
                selectionArgs.add(filter);
                selectionArgs.add(filter);
                selectionArgs.add(filter);
            }
            String[] selArr = new String[selectionArgs.size()];
            selArr = selectionArgs.toArray(selArr);
            // Results are sorted by the media store's title_key column.
            return new androidx.loader.content.CursorLoader(getContext(), media_Uri, projection, selection, selArr,
                    "title_key");
        }
        return null;
    }

    @Override
    public void onLoadFinished(
            Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    public void handleLoadFinished(
            Loader loader, Cursor data) {
        if (loader.getId() == LOADER_MEDIA) {
            // Null and closed cursors are kept in the field but never handed to the adapter, so
            // the list keeps whatever it showed before.
            cursor = data;
            if (cursor == null) return;
            if (!cursor.isClosed()) {
                adp.swapCursor(cursor);
            }
        }
    }

    @Override
    public void onLoaderReset(
            Loader loader) {
        // Clears the adapter's cursor when the loader's data is reset, so the list stops reading
        // from a cursor that is going away.
        adp.swapCursor(null);
    }

    @Override
    public void onPause() {
        selected_pos = -1;
        // Leaving the screen stops and releases any preview, so the player does not keep playing
        // in the background.
        if (mp != null && mp.isPlaying()) {
            stopPlayback();
            playButton.setText(R.string.play);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        selected_pos = -1;
        super.onResume();
    }

    private void onBackClick(View view) {
        getParentFragmentManager().popBackStack();
    }

    private void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // A new selection stops the current preview, so what plays always matches the shown title.
        if (mp != null && mp.isPlaying()) {
            stopPlayback();
            playButton.setText(R.string.play);
        }
        // Moving the adapter's cursor is what tells selectTrack which row to read; it must come
        // before that call.
        adp.getCursor().moveToPosition(position);
        selectTrack();
        selected_pos = position;
        // Redraws the rows so getView moves the highlight to the new selected_pos.
        adp.notifyDataSetChanged();
    }

    private boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        int viewId = view.getId();
        // Only the album art view gets custom binding; returning false lets the adapter bind the
        // text columns itself.
        if (viewId == R.id.imgAlbumArt) {
            bindTrackIcon((ImageView) view, cursor);
            return true;
        } else {
            return false;
        }
    }

    private void importTrack() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // The output keeps the source file's base name with a .wav extension in the app's
        // VO_Imports external files folder; for example /music/song.mp3 becomes
        // VO_Imports/song.wav.
        String basename = FilenameUtils.removeExtension(f.getName());
        File file = new File(getActivity().getExternalFilesDir("VO_Imports") + "/" + basename + ".wav");

        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Importing track. Please wait...");
        // The spinner stays up until handleImportResult sees the completion status and dismisses
        // it.
        progressDialog.show();

        WorkManager workScheduler = WorkManager.getInstance(activity);
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder().build();
        Data.Builder builder = new Data.Builder();
        builder.putString("key_in put_path", f.getAbsolutePath());
        builder.putString("key_output_path", file.getAbsolutePath());
        // Input and output paths and decoder type 0 are passed to WAVDecoder as work input data.
        builder.putInt("key_audio_decoder_type", 0);
        WorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WAVDecoder.class)
                .setInputData(builder.build())
                .setConstraints(constraints)
                .build();

        workScheduler.enqueue(oneTimeWorkRequest);
        // Observing through the view lifecycle owner ends the observation when this fragment's
        // view is destroyed, so no result is handled after that.
        workScheduler.getWorkInfoByIdLiveData(oneTimeWorkRequest.getId()).observe(getViewLifecycleOwner(), workResult -> {
            handleImportResult(progressDialog, file, (WorkInfo) workResult);
        });
    }

    private void handleImportResult(ProgressDialog progressDialog, File file, WorkInfo workResult) {
        if (workResult != null) {
            // Status defaults to 0 when the worker has not written one, so earlier WorkInfo
            // updates leave the dialog up and only a status of -1 finishes the import.
            int worker_status = workResult.getOutputData().getInt("key_worker_status", 0);
            if (worker_status == -1) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getActivity(), "Track imported!!", Toast.LENGTH_SHORT).show();
                // Registers the new WAV with the shared view model's repository before leaving
                // this screen.
                viewModel.repository.addTrack(file);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    private static void onDismissDialog(DialogInterface dialog, int which) {
        //no op
    }

    private void onPlaybackComplete(MediaPlayer player) {
        // Rewinds before stopPlayback releases the player, so the next play press creates a fresh
        // player from the file's start.
        mp.seekTo(0);
        stopPlayback();
    }

    private void reloadTracks() {
        cursor = null;
        Bundle bundle = new Bundle();
        // The query is passed under the filter key that onCreateLoader reads; restartLoader drops
        // the old load and runs a new query.
        bundle.putString("filter", searchView.getQuery().toString());
        LoaderManager.getInstance(this).restartLoader(LOADER_MEDIA, bundle, this);
    }

    private void bindTrackIcon(ImageView view, Cursor cursor) {
        // The flags are checked in a fixed order: ringtone, alarm, notification, then music, so a
        // track with several flags gets the first matching icon.
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            view.setImageResource(R.drawable.ic_ringtone);
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            view.setImageResource(R.drawable.ic_alarm);
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow(
                MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            view.setImageResource(R.drawable.ic_notification);
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
            long albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

            RequestOptions options = (RequestOptions) ((RequestOptions) new RequestOptions().centerCrop()).placeholder(R.drawable.default_art);
            Glide.with(this)
                    .load(uri)
                    .apply(options)
                    .into(view);
        }
    }

    private void showError(CharSequence msg) {
        // Cannot be cancelled with back or an outside tap, so the user has to press OK; the button
        // handler does nothing more than let the dialog close.
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, whichButton) -> onDismissDialog(dialog, whichButton))
                .setCancelable(false)
                .show();
    }

    private void togglePlayback(File file) {
        // Three cases: a playing player is paused, a missing one is created and started once
        // asynchronous preparation ends, and an existing idle one is started again.
        if (mp != null && mp.isPlaying()) {
            mp.pause();
        } else if (mp == null) {
            mp = new MediaPlayer();
            try {
                FileInputStream inputStream = new FileInputStream(file);
                // The data source is the open file descriptor of the selected file, and start runs
                // from the prepared listener.
                mp.setDataSource(inputStream.getFD());
                mp.prepareAsync();
                mp.setOnPreparedListener(MediaPlayer::start);
            } catch (IOException | IllegalStateException e) {
                Log.e(TAG, "prepare() failed");
                Toast.makeText(getActivity(), R.string.msg_play_failed, Toast.LENGTH_SHORT).show();
                // On failure the half-built player is released and mp reset to null, so the next
                // press tries a fresh player.
                if (mp != null) {
                    mp.release();
                    mp = null;
                }
            }
        } else {
            mp.start();
        }
        if (mp != null) {
            // Any player still present gets the completion listener, so it is rewound and released
            // when the track ends.
            mp.setOnCompletionListener(mp1 -> onPlaybackComplete(mp1));
        }
    }

    private void stopPlayback() {
        // Callers check that mp is non-null first, because release is called on it without a
        // check.
        playButton.setText(R.string.play);
        mp.release();
        mp = null;
    }

    private void selectTrack() {
        Cursor cursor = adp.getCursor();
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        // Album art for the details panel uses the same URI scheme and Glide options as the list
        // rows.
        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

        RequestOptions options = (RequestOptions) ((RequestOptions) new RequestOptions().centerCrop()).placeholder(R.drawable.default_art);
        Glide.with(this)
                .load(uri)
                .apply(options)
                .into(imgAlbumArt);

        container.setVisibility(View.VISIBLE);
        // Stores the selected file for play and import, then enables both buttons now that f is
        // set.
        f = new File(path);
        tv.setText(title);
        playButton.setText(R.string.play);
        playButton.setEnabled(true);
        importButton.setEnabled(true);
    }
}
