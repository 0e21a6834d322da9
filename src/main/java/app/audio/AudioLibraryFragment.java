/*
 * Shows a scrolling list of audio items from the device media store whose file path contains the
 * text VO_MyVoiceOver, sorted by a saved preference. onCreateLoader builds a CursorLoader over the
 * external audio collection, and onLoadFinished hands each result to the inner adapter. The
 * adapter stores that cursor in the fragment's cursor field, closes the cursor it replaces and
 * redraws, then reads the columns for each row as it binds. The loader restarts on resume and
 * whenever the shared LibraryViewModel's sort order changes. Taps publish the chosen path to that
 * view model and ask the host ProgressListener to switch screens by tag name.
 */
package app.audio;

import com.RK.voiceover.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import app.callbacks.ProgressListener;

import app.viewmodel.LibraryViewModel;

import androidx.loader.content.CursorLoader;

public class AudioLibraryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreateView, so onLoadFinished and onLoaderReset depend on onCreateView having
     * run first.
     */
    private AudioAdapter adapter;
    /**
     * The current result set, shared by getItemCount and bindItem; only replaceCursor assigns it.
     */
    private Cursor cursor;
    private LibraryViewModel viewModel;
    private ProgressListener listener;
    /**
     * Columns requested from the media store; bindItem reads only DATA, TITLE, ARTIST and ALBUM,
     * looking each up by name.
     */
    private final String[] projection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DISPLAY_NAME
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);

        // viewModel is already set here because onCreateView runs before onViewCreated; each
        // emitted sort order reloads the list.
        viewModel.sortOrder.observe(getViewLifecycleOwner(), this::restartLoader);
    }

    public void onCursorLoaded(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement ProgressListener because every navigation in this
        // fragment goes through listener.setName.
        if (context instanceof ProgressListener) {
            listener = (ProgressListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frame_audio_browser, container, false);

        // Scoped to the activity so other fragments of the same activity share this view model,
        // including selectedAudioPath.
        viewModel = new ViewModelProvider(requireActivity()).get(LibraryViewModel.class);

        RecyclerView recyclerView = v.findViewById(R.id.audio_list);

        adapter = new AudioAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        // Tells the RecyclerView that adapter content changes will not resize the list itself.
        recyclerView.setHasFixedSize(true);

        v.findViewById(R.id.audio_library).setOnClickListener(this::openAudioLanding);

        v.findViewById(R.id.library_settings).setOnClickListener(this::openLibrarySettings);

        v.findViewById(R.id.playlist).setOnClickListener(this::openFavorites);

        // Loader id 0 is the only loader; onResume and restartLoader reuse the same id, which
        // replaces the running query.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void openAudioLanding(View view) {

        listener.setName("FRAGMENT_TAG_AUDIO_LANDING");
    }

    private void openLibrarySettings(View view) {

        listener.setName("FRAGMENT_TAG_LIBRARY_SETTINGS");
    }

    private void openFavorites(View view) {

        listener.setName("FRAGMENT_TAG_LIBRARY_FAVORITE");
    }

    @NonNull
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Bound to the single ? in the selection below; the % wildcards make the LIKE match any
        // _data path that contains the marker anywhere.
        String[] selectionArgs = {"%VO_MyVoiceOver%"};

        // The sort order is read fresh on each loader creation, so a restart picks up a changed
        // preference; "title ASC" applies when none is saved.
        String sortBy = viewModel.getPreferences().getString(
                "key_sorting_order",
                "title ASC");

        Uri audioCollectionUri;

        // On Android 10 and above the collection URI is taken from the external volume name; older
        // versions use the fixed external content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioCollectionUri = MediaStore.Audio.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL);
        } else {
            audioCollectionUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        return new CursorLoader(requireContext(), audioCollectionUri, projection,
                "_data like ? ", selectionArgs, sortBy);
    }

    @Override
    public void onLoadFinished(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(@NonNull androidx.loader.content.Loader<Cursor> loader) {
        // Passing null empties the list, because getItemCount returns 0 for a null cursor, and the
        // adapter closes the previous cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarting on each resume re-runs the query, so media added while the fragment was away
        // appears and the saved sort order is re-read.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * The emitted sort order is not used directly; the restart makes onCreateLoader read the order
     * from preferences again.
     */
    private void restartLoader(String sortBy) {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    public class AudioAdapter extends RecyclerView.Adapter {

        AudioAdapter() {
        }

        @Override
        public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(R.layout.list_item_view, parent, false);

            return new AudioViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((AudioViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // A missing or closed cursor reports zero rows, so no bind is attempted against it.
            return AudioLibraryFragment.this.cursor == null || AudioLibraryFragment.this.cursor.isClosed() ?
                    0 : AudioLibraryFragment.this.cursor.getCount();
        }

        @SuppressLint("SetTextI18n")
        public void bindItem(AudioViewHolder holder, int position) {

            // If the cursor cannot reach this position, the method returns and the holder keeps
            // whatever it showed before.
            boolean isCursorMoved =
                    AudioLibraryFragment.this.cursor.moveToPosition(position);

            if (!isCursorMoved) {
                return;
            }

            holder.path = AudioLibraryFragment.this.cursor.
                    getString(AudioLibraryFragment.this.cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

            // path and file stay on the holder so the click handler can later publish the path of
            // the row this holder shows.
            if (holder.path != null) {
                holder.file = new File(holder.path);
            }

            String title = AudioLibraryFragment.this.cursor.
                    getString(AudioLibraryFragment.this.cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

            if (title != null) {
                holder.titleView.setText(title);
            } else {
                // Without a media-store title, the file name minus its last extension is shown,
                // e.g. "take1.mp3" becomes "take1".
                String fileName = holder.file.getName();
                holder.titleView.setText(fileName.substring(0, fileName.lastIndexOf('.')));
            }

            String artist = AudioLibraryFragment.this.cursor.
                    getString(AudioLibraryFragment.this.cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

            if (artist != null) {
                holder.artistView.setText(artist);
            } else {
                holder.artistView.setText("<unknown artist>");
            }

            String album = AudioLibraryFragment.this.cursor.
                    getString(AudioLibraryFragment.this.cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));

            if (album != null) {
                holder.albumView.setText(album);
            } else {
                holder.albumView.setText("<unknown album>");
            }

            // The listener is reassigned on every bind, so a recycled holder always reports the
            // row it currently shows.
            holder.container.setOnClickListener(view -> onItemClicked(holder, view));
        }

        private void onItemClicked(AudioViewHolder holder, View view) {
            // postValue delivers the path on the main thread; setName then asks the host to show
            // the tag's screen.
            AudioLibraryFragment.this.viewModel.selectedAudioPath.postValue(holder.path);
            AudioLibraryFragment.this.listener.setName("FRAGMENT_TAG_LIBRARY_AUDIO");
        }

        /**
         * Closes the outgoing cursor only when a different one replaces it; when the same cursor
         * is passed again, replaceCursor returns null and nothing is closed.
         */
        void swapCursor(Cursor newCursor) {
            Cursor oldCursor = replaceCursor(newCursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        private Cursor replaceCursor(Cursor newCursor) {
            if (AudioLibraryFragment.this.cursor == newCursor) {
                return null;
            }

            Cursor oldCursor = AudioLibraryFragment.this.cursor;
            AudioLibraryFragment.this.cursor = newCursor;

            // The whole list is redrawn because the new cursor may differ in any row.
            notifyDataSetChanged();
            return oldCursor;
        }

        /**
         * Caches the row's views from list_item_view, plus the file and path of the bound item for
         * use on click.
         */
        class AudioViewHolder extends RecyclerView.ViewHolder {

            File file = null;
            String path = null;
            ImageView artworkView;
            ConstraintLayout container;

            private TextView titleView;
            private TextView artistView;
            private TextView albumView;

            AudioViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.audio_title);
                artistView = itemView.findViewById(R.id.audio_artist);
                albumView = itemView.findViewById(R.id.audio_album);
                artworkView = itemView.findViewById(R.id.audio_album_artwork);
                container = itemView.findViewById(R.id.item_container);
            }
        }
    }
}
