package com.RK.voiceover;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media store as the pickers query it: an in-memory table of audio rows behind the
 * "media" authority, answering the pickers' own selection, arguments and order.
 */
public class DeviceAudio extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider; each test gets a fresh, empty one. */
    public static DeviceAudio install() {
        return Robolectric.setupContentProvider(DeviceAudio.class, MediaStore.AUTHORITY);
    }

    /** The rows whose column equals value, as the test reads them back. */
    public Cursor rows(String column, String value) {
        return db.query("audio", null, column + " = ?", new String[] {value}, null, null, null);
    }

    /** Adds a track whose file is path, as the scanner would list it. */
    public void add(File path, String title, String artist, String album) {
        ContentValues row = new ContentValues();
        row.put("_data", path.getAbsolutePath());
        row.put("_display_name", path.getName());
        row.put("title", title);
        row.put("title_key", title.toLowerCase());
        row.put("artist", artist);
        row.put("album", album);
        row.put("album_id", 1);
        db.insert("audio", null, row);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, album TEXT, album_id INTEGER, duration INTEGER,"
                + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1, _size INTEGER, mime_type TEXT,"
                + " composer TEXT, year TEXT, date_added TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query("audio", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return android.content.ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // As on a device, the file goes with its row.
        try (Cursor rows = db.query("audio", new String[] {"_data"}, selection, args, null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        return db.delete("audio", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
