/*
 * Shows, in a vertical list, the device's media-store audio whose file path contains a fixed
 * fragment, in an order given by a sort string from the shared view model's preferences. Creating
 * the view builds the adapter and starts loader 0. Each cursor the loader delivers goes to the
 * adapter, which stores it in the fragment's cursor field and closes the one it replaces. A new
 * value in the view model's sort order restarts the loader, which reads the order from preferences
 * again. Tapping a row posts its file path to the view model and asks the host activity to show
 * another fragment by tag.
 */
package com.RK.voiceover.library.view;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.RK.voiceover.R;
import com.RK.voiceover.library.viewmodels.LibraryViewModel;
import com.RK.voiceover.voInterface.HomeActivityInterface;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AudioLibrary extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Current result cursor, set only through the adapter's swapCursor; null until the first load
   * finishes and again after a reset.
   */
  private Cursor mMediaStoreCursor;
  private HomeActivityInterface mListener;
  private LibraryViewModel mLibraryViewModel;
  private AudioLibraryAdapter mVoiceOverMediaStoreAdapter;

  /**
   * Columns fetched for each row; onBindViewHolder looks columns up by name in this set, so
   * dropping one it reads makes getColumnIndex return -1.
   */
  private String[] projection = {
    MediaStore.Audio.Media._ID,
    MediaStore.Audio.Media.TITLE,
    MediaStore.Audio.Media.ARTIST,
    MediaStore.Audio.Media.ALBUM,
    MediaStore.Audio.Media.YEAR,
    MediaStore.Audio.Media.DURATION,
    MediaStore.Audio.Media.DATA,
    MediaStore.Audio.Media.ALBUM_ID,
    MediaStore.Audio.Media.DATE_ADDED,
    MediaStore.Audio.Media.DISPLAY_NAME,
  };

  public AudioLibrary() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.vo_fragment_audio_library, container, false);
    // Scoped to the activity, so fragments of the same activity share this view model and its live
    // values.
    mLibraryViewModel =
      ViewModelProviders.of(getActivity()).get(LibraryViewModel.class);
    RecyclerView mainList = view.findViewById(R.id.rv_audio_library);
    mVoiceOverMediaStoreAdapter = new AudioLibraryAdapter();
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mainList.setLayoutManager(linearLayoutManager);
    mainList.setAdapter(mVoiceOverMediaStoreAdapter);
    mainList.setHasFixedSize(true);
    // Id 0 is reused by updateSortingOrder; initLoader keeps an existing loader with that id, so a
    // recreated view gets the loaded data back instead of querying again.
    LoaderManager.getInstance(this).initLoader(0, null, this);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

      // Tied to the view lifecycle, so the observer stops once the view is destroyed.
      mLibraryViewModel.mSortOrder.observe(
        getViewLifecycleOwner(),
        sortingOrder -> AudioLibrary.this.updateSortingOrder(sortingOrder));

  }

  /**
   * The emitted value is ignored; restarting runs onCreateLoader again, which reads the order from
   * shared preferences.
   */
  private void updateSortingOrder(String sortingOrder){
    LoaderManager.getInstance(this).restartLoader(0, null, this);
  }
  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The host activity must implement the interface, because row clicks call it; otherwise
    // attaching throws.
    if (context instanceof HomeActivityInterface) {
      mListener = (HomeActivityInterface) context;
    } else {
      throw new RuntimeException(
        context.toString() + " must implement OnFragmentInteractionListener");
    }
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {

    // The % wildcards on both sides match the fragment anywhere in the file path, and it is bound
    // as an argument rather than joined into the SQL.
    String SELECTION = MediaStore.Audio.Media.DATA + " like ? ";
    String[] SELECTION_ARGS = {
      "%VO_MyVoiceOver%"
    };

    SharedPreferences sf = mLibraryViewModel.getSharedPreferences();
    // Falls back to title ascending when nothing is stored; the string is passed as the query's
    // ORDER BY clause.
    String sortingOrder = sf.getString(
      "key_sorting_order",
      MediaStore.Audio.Media.TITLE + " ASC");

    CursorLoader CL = new CursorLoader
      (
        getContext(),
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        projection,
        SELECTION,
        SELECTION_ARGS,
        sortingOrder
      );
    return CL;
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
    // Hands the new cursor to the adapter, which redraws every row.
    mVoiceOverMediaStoreAdapter.changeCursor(cursor);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    // With no cursor, getItemCount returns 0, so the list empties when the loader's data goes
    // away.
    mVoiceOverMediaStoreAdapter.changeCursor(null);
  }

  public class AudioLibraryAdapter extends RecyclerView.Adapter<AudioLibraryAdapter.AudioViewHolder> {


    AudioLibraryAdapter() {
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_audio_library, parent, false);
      return new AudioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
      // Positions past the end of the cursor are skipped and the holder keeps what it showed
      // before.
      if (!mMediaStoreCursor.moveToPosition(position)) {
        return;
      }

      holder.file_path = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
      if (holder.file_path != null) {
        holder.selected_file = new File(holder.file_path);
      }

      String title = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
      if (title != null) {
        holder.title.setText(title);
      } else {
        // Without a title, the file name minus its extension is shown, e.g. "take1.mp3" becomes
        // "take1"; this reads selected_file set from the path above.
        String file_name = holder.selected_file.getName();
        holder.title.setText(file_name.substring(0, file_name.lastIndexOf('.')));
      }

      String artist = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
      if (artist != null) {
        holder.artist.setText(artist);
      } else {
        holder.artist.setText("<unknown artist>");
      }

      String album = mMediaStoreCursor.getString(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
      if (album != null) {
        holder.album.setText(album);
      } else {
        holder.album.setText("<unknown album>");
      }

      long album_id = mMediaStoreCursor.getLong(mMediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
      Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
      Uri albumArtFinalUri = ContentUris.withAppendedId(albumArtUri, album_id);
      RequestOptions options = new RequestOptions().centerCrop();
      Glide.with(getActivity())
        .load(albumArtFinalUri)
        .apply(options)
        .into(holder.albumArt);
      // The click reads the holder's path at click time, so after recycling it sends the path last
      // bound to this holder.
      holder.audioLayout.setOnClickListener(v -> {
        mLibraryViewModel.mUpdateAudioInfo.postValue(holder.file_path);
        mListener.loadFragmentByTag("FRAGMENT_TAG_LIBRARY_AUDIO");
      });
    }

    @Override
    public int getItemCount() {
      // A missing or closed cursor counts as empty, so the list never reads from it.
      if (mMediaStoreCursor == null || mMediaStoreCursor.isClosed()) {
        return 0;
      }
      return mMediaStoreCursor.getCount();
    }

    /**
     * Returns the replaced cursor, or null when the same cursor is passed again, so the caller
     * never closes the cursor now in use.
     */
    private Cursor swapCursor(Cursor cursor) {
      if (mMediaStoreCursor == cursor) {
        return null;
      }
      Cursor oldCursor = mMediaStoreCursor;
      mMediaStoreCursor = cursor;
      this.notifyDataSetChanged();
      return oldCursor;
    }

    /**
     * Closes the replaced cursor once the swap is done.
     */
    void changeCursor(Cursor cursor) {
      Cursor mySwappedCursor = swapCursor(cursor);
      if (mySwappedCursor != null) {
        mySwappedCursor.close();
      }
    }


    /**
     * Holds a row's views plus the path and File of the bound item, which the click handler reads.
     */
    class AudioViewHolder extends RecyclerView.ViewHolder {

      private TextView title, artist, album;
      File selected_file = null;
      String file_path = null;
      ImageView albumArt;
      ConstraintLayout audioLayout;

      AudioViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.vo_title);
        artist = itemView.findViewById(R.id.vo_artist);
        album = itemView.findViewById(R.id.vo_album);
        albumArt = itemView.findViewById(R.id.vo_ablum_art);
        audioLayout = itemView.findViewById(R.id.library_audio);
      }
    }
  }
}
