/*
 * Queries the MediaStore audio table once in onCreate and shows title and artist per row through a
 * cursor adapter. A tap reads the same cursor at the tapped row to build the result intent. The
 * cursor is kept in a field because the adapter reads it for as long as the screen lives, and
 * onDestroy closes it. When the query cannot run, the list has no cursor and shows its empty view.
 */
package com.RK.voiceover;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.media.MediaExtensions;

/**
 * Lists the device's audio files for the mixer and the merger to pick one track. The caller
 * sets the extras "TITLE" and "DETAIL" for the header and "TRACK_ID" for the slot it fills. A
 * picked row ends the activity with RESULT_OK and the extras "Title", "Album", "Artist" and
 * "FileName" (the file's path); closing it returns RESULT_CANCELED.
 */
public class vo_track_selection extends AppCompatActivity {

    /**
     * CursorAdapter needs the _ID column; TITLE and ARTIST feed the rows, while ALBUM and DATA are
     * read only for the result.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA
    };

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_selection);

        TextView titleView = findViewById(R.id.track_selection_title);
        TextView detailView = findViewById(R.id.track_selection_detail);
        // A missing extra gives null, which leaves that header line empty.
        titleView.setText(getIntent().getStringExtra("TITLE"));
        detailView.setText(getIntent().getStringExtra("DETAIL"));
        findViewById(R.id.track_selection_close).setOnClickListener(v -> finish());

        ListView listView = findViewById(R.id.track_selection_list);
        listView.setEmptyView(findViewById(R.id.track_selection_empty));
        cursor = queryAudio();
        // Flag 0 registers no content observer, so files added while the list is open do not
        // appear.
        listView.setAdapter(new SimpleCursorAdapter(this, R.layout.track_selection_row, cursor,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                new int[]{R.id.track_row_title, R.id.track_row_artist}, 0));
        listView.setOnItemClickListener((parent, view, position, id) -> returnTrack(position));
    }

    /**
     * Audio files whose path ends in one of MediaExtensions' extensions, by title.
     */
    private Cursor queryAudio() {
        // Each extension adds one LIKE clause joined by OR, with its pattern passed as a query
        // argument; for example two extensions a and b give "DATA LIKE ? OR DATA LIKE ?" with the
        // arguments "%.a" and "%.b".
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (String extension : MediaExtensions.getExtensions()) {
            if (selection.length() > 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Audio.Media.DATA).append(" LIKE ?");
            args.add("%." + extension);
        }
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            return getContentResolver().query(uri, PROJECTION, selection.toString(),
                    args.toArray(new String[0]), MediaStore.Audio.Media.TITLE + " ASC");
        } catch (SecurityException e) {
            return null;
        }
    }

    private void returnTrack(int position) {
        // A null cursor, or a row the cursor does not have, leaves the screen open with no result.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("Title", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        data.putExtra("Album", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
        data.putExtra("Artist", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
        data.putExtra("FileName", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }
}
