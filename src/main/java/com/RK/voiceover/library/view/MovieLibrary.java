/*
 * Shows a two-column grid of video thumbnails built from file paths, and turns a tap on one into a
 * request to open the video screen. On each resume, getVoiceOverVideos reads the MediaStore video
 * table and the app's movies directory, refills the static mPictureList in place, and notifies the
 * adapter, which holds that same list. The activity-scoped LibraryViewModel, set in onCreateView,
 * carries the tapped path out to other screens and the sort order in. onActivityCreated subscribes
 * to that view model, so onCreateView must run first. The host activity must implement
 * HomeActivityInterface, and onAttach enforces this.
 */
package com.RK.voiceover.library.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.library.viewmodels.LibraryViewModel;
import com.RK.voiceover.voInterface.HomeActivityInterface;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of movies.
 */
public class MovieLibrary extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Static, so every instance shares one list. The adapter keeps a reference to it, so onResume
     * updates it with clear and addAll rather than replacing it.
     */
    private static List<String> mPictureList = new ArrayList<>();

    /**
     * Columns requested from MediaStore; getVoiceOverVideos reads only DATA, the file path, and
     * looks it up by name.
     */
    private static String[] VideoDataProjection = { MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.ARTIST,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.Media._ID,
    };

    /**
     * Host activity, set in onAttach and cleared in onDetach; thumbnail clicks call it to switch
     * fragments.
     */
    private HomeActivityInterface mListener;

    private Cursor mMediaStoreCursor;

    private LibraryViewModel mLibraryViewModel;

    public static MovieLibrary newInstance() {
        return new MovieLibrary();
    }

    public View onCreateView(LayoutInflater vg, ViewGroup container, Bundle savedInstanceState) {

        View tView = vg.inflate( R.layout.fragment_vo_movies, container, false);

        // Scoped to the activity rather than the fragment, so other fragments of the same activity
        // see the values posted here.
        mLibraryViewModel = ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView recyclerView = tView.findViewById(R.id.rvVideos);
        // The list stays empty until onResume fills it, which runs after this view is created.
        MovieAdapter tAdapter = new MovieAdapter(mPictureList);

        // Two columns per row; each cell is inflated from list_row_movies by the adapter.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(tAdapter);

        return tView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bound to the view lifecycle, so the observer stops when the view is destroyed even if
        // the fragment remains.
        mLibraryViewModel.mSortOrder.observe(getViewLifecycleOwner(), this::updateSortingOrder);
    }

    /**
     * Builds a loader over the external audio collection for rows whose path contains
     * VO_MyVoiceOver. It sorts by the "key_sorting_order" preference, or by title ascending when
     * none is saved.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] arrayOfString2 = { "%VO_MyVoiceOver%" };

        String tSortOrder = mLibraryViewModel.getSharedPreferences()
                .getString( "key_sorting_order", MediaStore.Audio.Media.TITLE + " ASC");

        Log.e( "TAG", "Sorting order " + tSortOrder);

        return new CursorLoader(getContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                VideoDataProjection, "_data like ? ",
                                arrayOfString2, tSortOrder);
    }

    public void onLoadFinished(Loader<Cursor> paramLoader, Cursor paramCursor) {

    }

    public void onLoaderReset(Loader<Cursor> paramLoader) {

    }

    public void onResume() {
        super.onResume();

        // Null means the fragment has no activity; the list is then left empty instead of failing.
        List<String> tVideos = getVoiceOverVideos();
        mPictureList.clear();
        if (tVideos != null) {
            mPictureList.addAll(tVideos);
        }
        // getView is null before the view exists or after it is destroyed. The adapter is looked
        // up through the view because no field keeps it.
        View tView = getView();
        if (tView != null) {
            RecyclerView recyclerView = tView.findViewById(R.id.rvVideos);
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the interface,
        // because clicks later call mListener without a check.
        if (context instanceof HomeActivityInterface) {
            mListener = (HomeActivityInterface)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    private void updateSortingOrder(String tSortOrder) {

    }

    /**
     * Inner rather than static, so binding can reach the fragment's activity, view model and
     * listener.
     */
    public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.MovieViewHolder> {

        private List<String> movieList;

        /**
         * View holder class
         */

        class MovieViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail_view;

            MovieViewHolder(View v) {
                super(v);
                thumbnail_view = v.findViewById( R.id.thumbnail_view );
            }

        }

        MovieAdapter(List<String> tempList) {
            this.movieList = tempList;
        }

        @Override
        public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_movies, parent, false);

            MovieViewHolder viewHolder = new MovieViewHolder(itemView);
            viewHolder.itemView.setTag(viewHolder);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder( MovieViewHolder holder, int position) {

            // The path is taken at the holder's adapter position. The click lambda below captures
            // this string, so a tap reports the path bound at that time.
            String tPicturePath = movieList.get(holder.getAdapterPosition());

            // Center-cropped thumbnail with a placeholder while it loads. The memory cache is
            // skipped, so every bind loads again from Glide's disk cache or from the file.
            RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                                                .centerCrop()
                                                                .placeholder(R.drawable.ic_image_placeholder)
                                                                .skipMemoryCache(true);

            // Tied to the activity, so Glide requests follow the activity's lifecycle.
            Glide.with(getActivity()).load(tPicturePath)
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail_view);

            holder.thumbnail_view.setOnClickListener(view -> {
                // postValue hands the path to observers on the main thread; the host then swaps in
                // the fragment registered under this tag.
                mLibraryViewModel.mUpdateVideoInfo.postValue( tPicturePath );
                mListener.loadFragmentByTag( "FRAGMENT_TAG_LIBRARY_VIDEO");
            });
        }

        @Override
        public int getItemCount() {
            return movieList.size();
        }

    }


    /**
     * Loads all vo movies on the phone and returns a list of the paths.
     * @return A list of the paths of all the video files found.
     */
    private List<String> getVoiceOverVideos() {
        // Without an activity there is no ContentResolver, and callers must treat null as nothing
        // found.
        if (getActivity() == null) {
            return null;
        }

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // LIKE pattern matching any path that contains VO_MyMovies, for example
        // /storage/emulated/0/Movies/VO_MyMovies/clip.mp4.
        String[] selectionArgs  = { "%VO_MyMovies%"};

        List<String> videoPathList = new ArrayList<>();

        // Newest entries come first, so the grid starts with the most recently added video.
        Cursor cursor = getActivity().getContentResolver().query(uri, VideoDataProjection,
                "_data like?", selectionArgs, MediaStore.Video.Media.DATE_ADDED + " DESC");

        if( cursor != null ) {
            while ( cursor.moveToNext() ) {

                String pathProjection = MediaStore.Video.Media.DATA;
                String filePath = cursor.getString(cursor.getColumnIndex(pathProjection));

                File file = new File(filePath);
                // Index rows can outlive their files, so only paths still on disk are kept, each
                // at most once.
                if (file.exists()) {
                    if (!videoPathList.contains(filePath)) {
                        videoPathList.add(filePath);
                    }
                }
            }

            cursor.close();
        }

        /*
        Also include the files in the app's movies directory
         */
        File vosDir = VoiceOverUtils.getVOMoviesDir(this.getContext());
        // listFiles returns null when the directory is missing or unreadable. Otherwise its files
        // are appended after the indexed ones, in listFiles order.
        File[] vosFiles = vosDir.listFiles();
        if (vosFiles != null) {
            for(File file : vosFiles){
                videoPathList.add(file.getAbsolutePath());
            }
        }

        return videoPathList;
    }


}
