/*
 * Lists the device's external audio files, lets the user pick one, preview it and import it as a
 * background track. A CursorLoader queries MediaStore for files with supported extensions,
 * optionally narrowed by the search text, and onLoadFinished swaps the result into a
 * SimpleCursorAdapter that highlights the selected row and loads album art with Glide. A row click
 * moves the adapter cursor to that row, copies its path and tags into fields, enables the buttons
 * and toggles the bottom control panel. Import checks the file through SPOperation, then publishes
 * it through LantaZoSettings and the activity-scoped view model before returning to the recorder
 * fragment.
 */
package com.RK.voiceover.lantazo.view;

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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.RK.voiceover.R;
import com.RK.voiceover.SPOperation;
import com.RK.voiceover.dialog.Notification;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.lantazo.viewmodels.LantazoViewModel;
import com.RK.voiceover.soundfile.SoundFile;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TrackSelect extends Fragment  implements LoaderManager.LoaderCallbacks<Cursor> {

    private FragmentInteractionInterface mListener;
    private TextView selectedTrackTitle = null;

    private File mSelectedFile=null; //full path of selected file.

    private Button play;
    private Button load;

    /**
     * Adapter position drawn with the selected background by getView; -1 means no row is
     * highlighted.
     */
    private int mSelectedItem = -1;
    /**
     * Null whenever no preview is loaded; stopPlaying releases and nulls it, so each use checks
     * for null first.
     */
    private MediaPlayer mPlayer=null;
    private ConstraintLayout mMediaPickerControl;

    /**
     * Loader id shared by initLoader, restartLoader, onCreateLoader and onLoadFinished so the
     * callbacks recognise this query.
     */
    private static final int EXTERNAL_CURSOR_ID =  0;

    static private String TAG = "TrackSelection";

    private String  mTrackTitle;
    private String mTrackAlbum;
    private String mTrackArtist;

    private SearchView mFilter;
    private Cursor mExternalCursor;
    private SimpleCursorAdapter mAdapter;
    /**
     * Together with mLastSelection, decides whether a row click shows or hides the bottom control
     * panel.
     */
    private boolean mControVisible = false;
    private int mLastSelection = -1;

    private LantazoViewModel mLantazoViewModel;

    public TrackSelect() {
        // Required empty public constructor
    }

    /**
     * Query projection: DATA gives the file path used for selection and filtering, ALBUM_ID feeds
     * the album art lookup, and _ID is required by CursorAdapter.
     */
    private static final String[] EXTERNAL_COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Albums.ALBUM_ID,
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mediaSelectionFragment = inflater.inflate(R.layout.fragment_track_selection,
                container,
                false);

        // Scoped to the activity, so the file posted to mFileSelectionDone is seen by other
        // fragments of the same activity.
        mLantazoViewModel = ViewModelProviders.of(getActivity()).get(LantazoViewModel.class);

        ConstraintLayout mediaSelect = mediaSelectionFragment.findViewById(R.id.media_select);
        vo_utilities.setupUI(mediaSelect,getActivity());

        mSelectedItem = -1;
        ListView mediaList = (ListView) mediaSelectionFragment.findViewById(R.id.medialist);
        selectedTrackTitle = mediaSelectionFragment.findViewById(R.id.title);

        play =(Button) mediaSelectionFragment.findViewById(R.id.play);
        mMediaPickerControl =(ConstraintLayout) mediaSelectionFragment.findViewById(R.id.MediaPickerContol);

        load = mediaSelectionFragment.findViewById(R.id.import_background);    //load background for video

        // Returns to the recorder without storing any selection.
        mediaSelectionFragment.findViewById(R.id.back).setOnClickListener(v ->
                {
                    mListener.loadFragmentByTag("FRAGMENT_TAG_SA_RECORDER");
                }
        );

        try{
            // SimpleCursorAdapter pairs columns and views by index: artist, album and title go to
            // the text views, and ALBUM_ID goes to row_icon, which the view binder handles. The
            // cursor starts as null and arrives in onLoadFinished.
            mAdapter =
                    new SimpleCursorAdapter(getActivity(),
                            R.layout.media_select_row, null, //null since cursor pointer is not created yet
                            new String[]{
                                    MediaStore.Audio.Media.ARTIST,
                                    MediaStore.Audio.Media.ALBUM,
                                    MediaStore.Audio.Media.TITLE,
                                    MediaStore.Audio.Media.ALBUM_ID,
                                    MediaStore.Audio.Media._ID,
                            }, new int[]{
                            R.id.row_artist,
                            R.id.row_album,
                            R.id.row_title,
                            R.id.row_icon},
                            0) {

                        // Rows are recycled, so the background is set on every bind; without the
                        // else branch a reused row would keep an old highlight.
                        public View getView(int position,
                                            View convertView,
                                            ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            if (position == mSelectedItem) {
                                v.setBackgroundResource(R.drawable.layout_background_selected);
                            } else {
                                v.setBackgroundResource(R.color.white);
                            }
                            return v;
                        }
                    };

            mediaList.setAdapter(mAdapter);
            mediaList.setItemsCanFocus(true);
            mediaList.setOnItemClickListener((parent,view,position,id)-> {
                // Stops any running preview so the previous track does not keep playing after the
                // selection changes.
                if( (mPlayer!= null)&&(mPlayer.isPlaying()) ) {
                    stopPlaying();
                    play.setText(R.string.preview);
                }
                // read the clicked row, not the row last bound by the adapter
                mAdapter.getCursor().moveToPosition(position);
                updateUserSelection();
                // Set after updateUserSelection, then notifyDataSetChanged redraws the rows so the
                // highlight moves to the clicked one.
                mSelectedItem = position;
                mAdapter.notifyDataSetChanged();
                return;
            });

            mExternalCursor = null;
            // Starts the query with no arguments, so no search filter applies; rows appear when
            // onLoadFinished delivers the cursor.
            LoaderManager.getInstance(this).initLoader(EXTERNAL_CURSOR_ID, null, this);
        }
        catch(SecurityException | IllegalArgumentException e){
            Log.e(TAG,e.toString());
        }

        // Returning true tells the adapter that the icon view is already bound; every other view
        // gets the default text binding.
        mAdapter.setViewBinder((view, c, columnIndex) -> {
            if (view.getId() == R.id.row_icon) {
                setSoundIconFromCursor((ImageView)view, c);
                return true;
            } else {
                return false;
            }
        });

        mFilter = (SearchView) mediaSelectionFragment.findViewById(R.id.search);
        mFilter.setQueryHint("Search library...");
        if (mFilter != null) {
            // Both typing and submitting restart the query, so the list refreshes on each
            // keystroke.
            mFilter.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String arg0) {
                    refreshListView();
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {
                    refreshListView();
                    return true;
                }
            });
        }//End if (mFilter != null)

        play.setOnClickListener(btnClick);
        load.setOnClickListener(btnClick);
        // Disabled until a row is clicked, because mSelectedFile is still null at this point.
        play.setEnabled(false);
        load.setEnabled(false);

        return mediaSelectionFragment;
    }

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.import_background:
                    if(null != mPlayer)
                        if (mPlayer.isPlaying()) {
                            stopPlaying();
                            play.setText(R.string.preview);
                        }
                    // A nonzero result shows the unsupported-file dialog and leaves the user on
                    // this screen; only zero imports the file.
                    if(SPOperation.SuperPoweredFileSupport(mSelectedFile.getAbsolutePath()) != 0) {
                        showFileSupportDialog();
                    }
                    else {
                        // The settings and the view model are updated before navigating, so the
                        // recorder fragment finds the file once it is shown.
                        LantaZoSettings.mLantaZoFile = mSelectedFile;
                        LantaZoSettings.mLantaZoOn = true;
                        mLantazoViewModel.mFileSelectionDone.setValue(mSelectedFile);
                        mListener.loadFragmentByTag("FRAGMENT_TAG_SA_RECORDER");
                    }
                    break;

                case R.id.play:
                    // Toggles the preview: a playing player is released, otherwise startPlaying
                    // creates or resumes one. The label shows stop only when a player still exists
                    // afterwards, since a failed prepare leaves mPlayer null.
                    if ((mPlayer != null) && (mPlayer.isPlaying())) {
                        stopPlaying();
                        play.setText(R.string.preview);
                    }else{
                        startPlaying(mSelectedFile);
                        play.setText(mPlayer != null ? R.string.stop : R.string.preview);
                    }
                    break;
            }
        }
    };

    //update current selection in fragment
    private void updateUserSelection(){
        // Relies on the click handler having already moved the adapter cursor to the clicked row.
        Cursor c = mAdapter.getCursor();
        int index = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        String currentFile = c.getString(index);
        mTrackTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        mTrackAlbum = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        mTrackArtist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

        mSelectedFile = new File(currentFile);
        selectedTrackTitle.setText(mTrackTitle);
        play.setText(R.string.preview);
        play.setEnabled(true);
        load.setEnabled(true);

        // Hidden panel slides up on any click; a visible panel slides down only when the same row
        // is clicked again. Example: click row 3 shows it, click row 5 keeps it, click row 5 again
        // hides it.
        if(mControVisible == false) {
            mMediaPickerControl.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up));
            mMediaPickerControl.setVisibility(View.VISIBLE);
            mControVisible = true;
        }else if(mLastSelection == c.getPosition()) {
            mMediaPickerControl.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down));
            mMediaPickerControl.setVisibility(View.GONE);
            mControVisible = false;
        }
        mLastSelection = c.getPosition();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface, because the back and import actions
        // navigate through mListener.
        if (context instanceof FragmentInteractionInterface) {
        mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    private void setSoundIconFromCursor(ImageView soundFileIcon, Cursor c) {
        long album_id = c.getLong(c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ID));
        // Builds a content URI of the form albumart/<album_id>; Glide shows the placeholder icon
        // while the art loads.
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album_id);

        RequestOptions requestOptions = new RequestOptions();
        requestOptions = requestOptions.centerCrop().placeholder(R.drawable.ic_audiotrack_white_28dp);
        Glide.with(this).load(albumArtUri).apply(requestOptions).into(soundFileIcon);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview when the fragment pauses, so audio does not keep playing off screen.
        if (null != mPlayer) {
            if (mPlayer.isPlaying()) {
                stopPlaying();
                play.setText(R.string.preview);
            }
        }
    }

    private void refreshListView() {
        mExternalCursor = null;
        Bundle args = new Bundle();
        args.putString("filter", mFilter.getQuery().toString());
        // restartLoader discards the running query and builds a new one with the current search
        // text in the bundle.
        LoaderManager.getInstance(this).restartLoader(EXTERNAL_CURSOR_ID, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        String selection;
        String[] selectionArgs;
        ArrayList<String> selectionArgsArray = new ArrayList<String>();
        String[] projection;
        String sortOrder;

        // Only the external audio query is built; any other id gets no loader.
        if (id == 0) {
            baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = EXTERNAL_COLUMNS;
            StringBuilder where = new StringBuilder();
            where.append("(");
            String[] extensions = SoundFile.getSupportedExtensions();
            for (String extension : extensions) {
                selectionArgsArray.add("%." + extension);
                if (where.length() > 1) {
                    where.append(" OR ");
                }
                where.append("(" + MediaStore.Audio.Media.DATA + " LIKE ?)");
            }
            where.append(")");
            // Adds an exclusion for paths containing espeak-data/scratch; its argument follows the
            // extension arguments to match placeholder order.
            selection = where.toString() + " AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE " + "?)";
            selectionArgsArray.add("%espeak-data/scratch%");
            String filter = args != null ? args.getString("filter") : null;
            // A null or empty filter adds nothing; otherwise the text is wrapped in % so it
            // matches anywhere in the title, artist or album.
            if ((filter != null) && (filter.length() > 0)) {
                filter = "%" + filter + "%";
                selection = "(" + selection + " AND " +
                        "((" + MediaStore.Audio.Media.TITLE + " LIKE ?)" +
                        " OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?)" +
                        " OR (" +
                        MediaStore.Audio.Media.ALBUM + " LIKE ?)))";
                // one argument per placeholder: title, artist, album
                selectionArgsArray.add(filter);
                selectionArgsArray.add(filter);
                selectionArgsArray.add(filter);
            }
            // Argument order matches the placeholders: extensions, then the exclusion, then the
            // three filter copies. With two extensions and a filter that makes six arguments.
            selectionArgs = selectionArgsArray.toArray(new String[selectionArgsArray.size()]);
            // TITLE_KEY is the media store's normalised title key, so rows sort by title.
            sortOrder = MediaStore.Audio.Media.TITLE_KEY; //sort alphabetically
            return new CursorLoader(getContext(), baseUri, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    /* called when data is retrieved */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(loader.getId() == EXTERNAL_CURSOR_ID) {
            // swapCursor does not close the previous cursor; the loader owns the cursors it
            // delivers.
            mExternalCursor = data;
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    private void stopPlaying() {
        // Callers must ensure mPlayer is non-null; afterwards the next preview builds a fresh
        // player.
        play.setText(R.string.preview);
        mPlayer.release();
        mPlayer = null;
    }

    private void startPlaying(File f) {

        // Three cases: pause a playing player, resume a paused one, or create, prepare and start a
        // new one.
        if ((mPlayer!= null ) && (mPlayer.isPlaying())) {
            mPlayer.pause();
        } else if(mPlayer!= null) {
            mPlayer.start();
        }
        else {
            mPlayer = new MediaPlayer();
            try { FileInputStream fi = new FileInputStream(f);
                // The player reads the file through its file descriptor, and prepare loads it
                // synchronously before start.
                mPlayer.setDataSource(fi.getFD());
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                Log.e(TAG, "prepare() failed");
                // On failure the player is released and nulled, so the play button falls back to
                // the preview label.
                stopPlaying();
            }
        }//end else

        if(null != mPlayer){
            // On completion the player is rewound and released, so the next preview starts a new
            // player from the beginning.
            mPlayer.setOnCompletionListener((MediaPlayer player)-> {
                //stop & reset when track completed
                mPlayer.seekTo(0);
                stopPlaying();
            });
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clears the highlight index so no row is drawn as selected on the next bind.
        mSelectedItem =-1; //indicating, nothing is selected
    }

    private void showFileSupportDialog() {
        FragmentActivity context = getActivity();
        // Nothing is shown when the fragment is not attached to an activity.
        if(null == context)
            return;

        FragmentManager fm = context.getSupportFragmentManager();
        Notification info = Notification.newInstance("VoiceOver doesn't support processing this type of file. Please check help section");
        info.show(fm, "Background Import");
    }
}
