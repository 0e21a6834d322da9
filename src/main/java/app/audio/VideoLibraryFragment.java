/*
 * Shows a two-column grid of thumbnails for MediaStore videos whose file path contains
 * "VO_MyMovies". A CursorLoader with id 0 runs the query, sorted by a stored preference, and its
 * results are handed to VideoAdapter, which swaps the fragment's cursor field and closes the
 * replaced one. The loader is restarted on every resume and whenever the shared view model's
 * libraryUpdate emits. Tapping a thumbnail posts that video's path to selectedVideo and navigates
 * through the host's ProgressListener.
 */
package app.audio;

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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import app.callbacks.ProgressListener;

import app.viewmodel.LibraryViewModel;

public class VideoLibraryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks {
    /**
     * Only the _data column is read when binding; the other columns are fetched but unused here.
     */
    private static final String[] PROJECTION = {"_data", "title", "artist", "album", "date_added", MediaStore.MediaColumns.DISPLAY_NAME, "_id"};
    private LibraryViewModel viewModel;
    private ProgressListener listener;
    /**
     * Current query result, set and closed only through the adapter's exchangeCursor; null before
     * the first load and after a reset.
     */
    private Cursor cursor;
    VideoAdapter adapter;

    private void openVideoLanding(View view) {
        listener.setName("FRAGMENT_TAG_VIDEO_LANDING");
    }

    private void openLibrarySettings(View view) {
        listener.setName("FRAGMENT_TAG_LIBRARY_SETTINGS");
    }

    /**
     * The emitted value is ignored; any libraryUpdate emission re-runs the query.
     */
    private void restartLoader(String unused) {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observing against the view lifecycle stops restarts once the view is destroyed.
        viewModel.libraryUpdate.observe(this.getViewLifecycleOwner(), this::restartLoader);
    }

    /**
     * The new cursor replaces the old one, which replaceCursor then closes.
     */
    public void onLoadFinishedCursor(Loader loader, Cursor data) {
        adapter.replaceCursor(data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ProgressListener)) {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
        this.listener = (ProgressListener) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_library, container, false);
        viewModel = new ViewModelProvider(this.requireActivity()).get(LibraryViewModel.class);

        RecyclerView recyclerView = view.findViewById(R.id.library_record_list);
        adapter = new VideoAdapter();
        // Two thumbnails per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this.getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.library_videos).setOnClickListener(this::openVideoLanding);
        view.findViewById(R.id.library_settings).setOnClickListener(this::openLibrarySettings);

        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Matches any path containing "VO_MyMovies" through the LIKE pattern. The sort order comes
     * from the key_sorting_order preference, defaulting to "title ASC", and is used as the ORDER
     * BY text as stored. On API 29 and up it queries the external volume's video collection; on
     * older releases it uses EXTERNAL_CONTENT_URI.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String[] selectionArgs = new String[]{"%VO_MyMovies%"};
        final String sortOrder = viewModel.getPreferences().getString("key_sorting_order","title ASC");
        final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return new CursorLoader(requireContext(),
                uri,
                PROJECTION,
                "_data like ? ",
                selectionArgs,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onLoadFinishedCursor(loader, (Cursor) data);
    }

    /**
     * Clearing the cursor on reset leaves the adapter with nothing to read once the loader's data
     * is gone.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        adapter.replaceCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-querying on each resume picks up videos added while the fragment was off screen.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    public class VideoAdapter extends RecyclerView.Adapter {

        /**
         * postValue delivers the path on the main thread later, so navigation starts before
         * observers have seen the new selection.
         */
        private void onItemClick(VideoViewHolder holder, View view) {
            viewModel.selectedVideo.postValue(holder.path);
            listener.setName("FRAGMENT_TAG_LIBRARY_VIDEO");
        }

        /**
         * Returns null when the same cursor is passed in, so replaceCursor never closes the cursor
         * still in use. Otherwise it stores the new one, refreshes the whole list and returns the
         * old one, which may be null.
         */
        private Cursor exchangeCursor(Cursor newCursor) {
            if (cursor == newCursor) {
                return null;
            }
            Cursor oldCursor = cursor;
            cursor = newCursor;
            this.notifyDataSetChanged();
            return oldCursor;
        }

        void replaceCursor(Cursor newCursor) {
            Cursor oldCursor = exchangeCursor(newCursor);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        /**
         * Returns without binding when the position is past the cursor, leaving the holder's
         * earlier content. A null path makes Glide show the placeholder. The click listener is
         * replaced on every bind so a recycled holder opens its current video.
         */
        public void bindThumbnail(VideoViewHolder holder, int position) {
            if (!cursor.moveToPosition(position)) {
                return;
            }
            int dataIdx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            holder.path = cursor.getString(dataIdx);
            if (holder.path != null) {
                holder.file = new File(holder.path);
            }

            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .placeholder(R.drawable.ic_video_placeholder)
                    .skipMemoryCache(true);

            Glide.with(requireContext())
                    .load(holder.path)
                    .apply(requestOptions)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail);

            holder.thumbnail.setOnClickListener(view -> this.onItemClick(holder, view));
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.thumbnail_video_library, parent, false);
            VideoViewHolder viewHolder = new VideoViewHolder(view);
            viewHolder.itemView.setTag(viewHolder);
            return viewHolder;
        }

        /**
         * Reports zero rows while there is no cursor or it has been closed.
         */
        @Override
        public int getItemCount() {
            if (cursor != null && !cursor.isClosed()) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindThumbnail((VideoViewHolder) holder, position);
        }

        /**
         * path and file hold the values from the most recent bind; onItemClick reads path.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            File file = null;
            String path = null;

            VideoViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.thumbnail);
            }
        }
    }

}
