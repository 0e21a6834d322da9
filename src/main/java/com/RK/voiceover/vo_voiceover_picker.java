/*
 * Activity that lists device audio whose stored path contains "VO_MyVoiceOver", newest first, and
 * optionally narrowed by a title search. Loader 0 queries MediaStore and swaps its cursor into a
 * list adapter. Tapping a row moves that cursor, records the chosen file and shows a player panel.
 * The play button previews the file with a MediaPlayer, and the add button returns the file path
 * plus the caller's "Provider" extra as a RESULT_OK result. Close finishes with no result set.
 */
package com.RK.voiceover;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.format.AppUtils;

import app.voiceover.AppConstants;

import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class vo_voiceover_picker extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static String logTag = "AudioPicker";
    private static final String[] audioProjection = {
            "_id",
            "_data",
            "title",
            "artist",
            "album",
            MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_ALARM,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_MUSIC,
            "album_id"
    };
    private Cursor cursor;
    private SearchView searchView;
    private SimpleCursorAdapter cursorAdapter;
    private File selectedFile = null;
    private TextView titleText = null;
    private ConstraintLayout rootLayout, playerPanel;
    private Button playButton, confirmButton;
    private MediaPlayer mediaPlayer = null;
    /**
     * Row painted as highlighted by the adapter's getView. -1 means no highlight, and it is reset
     * on pause and resume.
     */
    private int selectedPosition = -1;
    private ImageButton closeButton;
    private boolean panelVisible = false;
    /**
     * Cursor position of the last tapped row. Tapping the same row again while the panel is open
     * hides the panel.
     */
    private int lastSelectedIndex = -1;
    /**
     * Copied from the launching intent and echoed back unchanged in the result.
     */
    private int provider = -1;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close:
                    finish();
                    break;
                case R.id.play:
                    // A player that is playing is released; otherwise a paused or new player is
                    // started.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        stopPlayback();
                    } else {
                        togglePlayback(selectedFile);
                    }
                    break;
                case R.id.add:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        stopPlayback();
                    }
                    Intent data = new Intent();
                    // selectedFile is set before the add button is enabled by showSelectedAudio,
                    // so it is non-null here.
                    data.putExtra("FileName", selectedFile.getAbsolutePath());
                    data.putExtra("Provider", provider);
                    // -1 is Activity.RESULT_OK.
                    setResult(-1, data);
                    finish();
                    break;
            }
        }
    };

    /**
     * Requires a non-null player. After release the field is nulled, so the next play tap builds a
     * fresh player from the file.
     */
    private void stopPlayback() {
        playButton.setBackgroundResource(R.drawable.play);
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void showSelectedAudio() {
        // Reads the row the adapter's cursor currently points at, which the item click moved to
        // beforehand.
        Cursor cursor = cursorAdapter.getCursor();
        int itemAlbumIndex = cursor.getColumnIndexOrThrow("_data");
        String itemTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
        selectedFile = new File(cursor.getString(itemAlbumIndex));
        titleText.setText(itemTitle);
        playButton.setEnabled(true);
        confirmButton.setEnabled(true);
        // The first selection slides the panel up. A repeat tap on the same row slides it down,
        // and a different row keeps it open with the new title.
        if (!panelVisible) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.panel_slide_up);
            playerPanel.startAnimation(animation);
            playerPanel.setVisibility(View.VISIBLE);
            panelVisible = true;
        }
        else if (lastSelectedIndex == cursor.getPosition()) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.panel_slide_down);
            playerPanel.startAnimation(animation);
            playerPanel.setVisibility(View.GONE);
            panelVisible = false;
        }
        lastSelectedIndex = cursor.getPosition();
    }

    /**
     * Returning true tells SimpleCursorAdapter the view has been bound. false lets it apply its
     * default text binding.
     */
    private boolean bindViewValue(View view, Cursor cursor, int columnIndex) {
        switch (view.getId()) {
            case R.id.album_art:
                setAlbumArt((ImageView) view, cursor);
                return true;
            default:
                return false;
        }
    }

    /**
     * Completion callback: rewinds, then releases through stopPlayback, so the play icon resets
     * and the next tap reloads the file.
     */
    private void rewindPlayback(MediaPlayer media) {
        mediaPlayer.seekTo(0);
        stopPlayback();
    }

    /**
     * Restarting loader 0 with the current query makes onCreateLoader build a new filtered
     * selection.
     */
    private void restartSearch() {
        cursor = null;
        Bundle args = new Bundle();
        args.putString("filter", searchView.getQuery().toString());
        getLoaderManager().restartLoader(0, args, this);
    }

    private void setAlbumArt(final ImageView view, Cursor cursor) {
        // Flags are checked in a fixed order, ringtone then alarm then notification then music, so
        // a row with several flags gets the first match. Rows with none of them are not changed
        // here.
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)) != 0) {
			view.setImageResource(R.drawable.ic_ringtone);
        } else if(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)) != 0) {
			view.setImageResource(R.drawable.ic_alarm);
        } else if(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)) != 0) {
			view.setImageResource(R.drawable.ic_notification);
        } else  if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)) != 0) {
            long album_id = cursor.getLong(cursor.getColumnIndex("album_id"));
            // Album art is loaded from the media album-art URI for this album_id. The placeholder
            // depends on whether the artist equals the localized unknown-artist string.
            Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album_id);
            String artistString = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
            CharSequence unknownArtistName = getResources().getText(R.string.unknown_artist);
            RequestOptions glideTask = (artistString != null && artistString.contentEquals(unknownArtistName)) ? new RequestOptions().centerCrop().placeholder(R.drawable.ic_unknown_artist) : new RequestOptions().centerCrop().placeholder(R.drawable.ic_music_placeholder);
            com.bumptech.glide.Glide.with(this)
                    .load(albumArtUri)
                    .apply(glideTask)
                    .into(view);
        }
    }

    private void togglePlayback(File selectedFile) {
        // Three states: a playing player is paused, an existing idle player resumes, and with no
        // player a new one is prepared from the file.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        else if (mediaPlayer != null) mediaPlayer.start();
        else {
            mediaPlayer = new MediaPlayer();
            try {
                FileInputStream fis = new FileInputStream(selectedFile);
                mediaPlayer.setDataSource(fis.getFD());
                // Preparation is asynchronous, and playback starts in the prepared callback.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(m -> m.start());
            } catch (IOException | IllegalStateException e) {
                Log.e(logTag, "prepare() failed");
                // On failure the player is discarded, so the field is null and a later tap retries
                // from scratch.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }

        }
        // Set on every call while a player exists, so a completed track always resets through
        // rewindPlayback.
        if (mediaPlayer != null) mediaPlayer.setOnCompletionListener(this::rewindPlayback);
    }

    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        SharedPreferences preferences = getSharedPreferences(AppConstants.preferenceName, 0);
        AppUtils.themeStyle = preferences.getInt("Theme", 0);
        // The saved theme is applied before setContentView so the layout inflates with it.
        AppUtils.applyTheme(this, AppUtils.themeStyle);
        setContentView(R.layout.activity_voiceover_picker);
        rootLayout = findViewById(R.id.rootLayout);
        setupUI(rootLayout);
        selectedPosition = -1;
        ListView listView = findViewById(R.id.listView);
        titleText = findViewById(R.id.text1);
        playButton = findViewById(R.id.play);
        confirmButton = findViewById(R.id.add);
        closeButton = findViewById(R.id.close);
        playerPanel = findViewById(R.id.playerPanel);
        titleText.setSelected(true);
        try {
            // The adapter starts without a cursor. Loader 0 supplies one in onLoadFinished.
            cursorAdapter = new SimpleCursorAdapter(this, R.layout.voiceover_picker_row, null /* cursor */,
                    new String[]{"artist", "album", "title", "album_id", "_id"},
                    new int[]{R.id.artist, R.id.album, R.id.text, R.id.album_art}, 0) {
                // Highlights the selected row
                public View getView (int position, View convertView, ViewGroup parent){
                    View rowView = super.getView(position, convertView, parent);
                    if (position == selectedPosition) {
                        rowView.setBackgroundResource(R.drawable.file_selected);
                    } else {
                        rowView.setBackgroundResource(R.color.row_background);
                    }
                    return rowView;
                }
            };
            listView.setAdapter(cursorAdapter);
            listView.setItemsCanFocus(true);
            // Any playback is stopped, the shared cursor is moved to the tapped row for
            // showSelectedAudio, and the list is refreshed so getView repaints the highlight.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopPlayback();
                    playButton.setBackgroundResource(R.drawable.play);
                }
                cursorAdapter.getCursor().moveToPosition(position);
                showSelectedAudio();
                selectedPosition = position;
                cursorAdapter.notifyDataSetChanged();
            });
            cursor = null;
            this.getLoaderManager().initLoader(0, null, this);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(logTag, e.toString());
        }
        this.cursorAdapter.setViewBinder((view, cursor, columnIndex) -> bindViewValue(view, cursor, columnIndex));
        searchView = findViewById(R.id.search);
        searchView.setQueryHint("Search VoieceOvers...");
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    restartSearch();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    restartSearch();
                    return true;
                }
            });
        }
        playButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        // Both buttons stay disabled until a row has been selected.
        playButton.setEnabled(false);
        confirmButton.setEnabled(false);
        provider = this.getIntent().getIntExtra("Provider", -1);
        AppUtils.hideKeyboard(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Values are bound as selection arguments, not joined into the SQL. The filter "intro"
        // gives {"%VO_MyVoiceOver%", "%intro%"}, matching paths containing VO_MyVoiceOver and
        // titles containing intro.
        String selectClause = "_data like ? ";
        String path = "%VO_MyVoiceOver%";
        String[] selectionArguments = {path};
        String filter = args != null ? args.getString("filter") : null;
        if (filter != null && !filter.isEmpty()) {
            selectClause += "AND title like ? ";
            selectionArguments = new String[]{path, "%" + filter + "%"};
        }
        return new CursorLoader(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                audioProjection, selectClause, selectionArguments, "date_added DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is about to close.
        cursorAdapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        // The highlight is cleared, and playback is stopped so it does not continue while the
        // activity is in the background.
        selectedPosition = -1;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopPlayback();
            playButton.setBackgroundResource(R.drawable.play);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        selectedPosition = -1;
        super.onResume();
    }

    /**
     * Recursively gives every non-EditText view a touch listener that hides the keyboard.
     * Returning false lets the touch continue to the view's normal handling.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideKeyboardIfFocused(vo_voiceover_picker.this);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        // Only loader 0 is used. A null or already-closed cursor is not given to the adapter.
        if (id != 0) {
            return;
        } else {
            cursor = data;
            if (data == null) return;
            if (!this.cursor.isClosed()) cursorAdapter.swapCursor(cursor);
        }
    }
}
