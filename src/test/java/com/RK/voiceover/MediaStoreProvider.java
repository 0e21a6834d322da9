/*
 * Serves the app's MediaStore queries in tests from one in-memory SQLite table named files. The
 * second path segment of a URI (audio, video or files) chooses a media_type filter that is added
 * to every query, update and delete, and inserts stamp that type on the row, so one table serves
 * all three collections. install registers a fresh provider under the "media" authority, and add
 * fills rows as the scanner would. Query cursors watch their URI, and insert and delete notify it,
 * so open cursors can reload.
 */
package com.RK.voiceover;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The device's media store for the tests (Robolectric has none): one table of files under the
 * authority "media", queried, changed and deleted with the caller's SQL through the audio, video
 * and files collections of the external volume, as MediaStore does. Album art is not kept.
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Created in onCreate, so each install gets its own empty database.
     */
    private SQLiteDatabase db;

    /** Registers a new, empty media store for the running test. */
    public static MediaStoreProvider install() {
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
    }

    /** Indexes a file as the media scanner would: its path, title and date added. */
    public Uri add(File file, String title, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        // The collection is chosen by extension alone: only names ending in .mp4 go to video;
        // every other file, .wav included, is indexed as audio.
        boolean video = file.getName().endsWith(".mp4");
        return insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database that disappears with the provider, so tests
        // never share rows.
        db = SQLiteDatabase.create(null);
        // The defaults make a row count as music, and not as a ringtone, alarm or notification,
        // with duration 0 and album_id 0 unless the insert sets them.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " album TEXT, album_id INTEGER DEFAULT 0, year TEXT, duration INTEGER DEFAULT 0,"
                + " date_added INTEGER, _display_name TEXT, mime_type TEXT, media_type INTEGER,"
                + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, composer TEXT, _size INTEGER, relative_path TEXT, title_key TEXT)");
        return true;
    }

    /** The media type a collection holds (audio 2, video 3), or 0 for the files collection. */
    private static int mediaType(Uri uri) {
        // For external/audio/media the segments are [external, audio, media], so index 1 names the
        // collection; a URI with fewer than two segments throws.
        String collection = uri.getPathSegments().get(1);
        return "audio".equals(collection) ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                : "video".equals(collection) ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : 0;
    }

    private static SQLiteQueryBuilder table(Uri uri) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        if (mediaType(uri) != 0) {
            // appendWhere is ANDed with the caller's selection; the appended value is always one
            // of the int constants.
            builder.appendWhere("media_type = " + mediaType(uri));
        }
        return builder;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Album art URIs get a null cursor, so callers find no art.
        if (uri.getPathSegments().contains("albumart")) {
            return null;
        }
        String id = uri.getLastPathSegment();
        // Worked: .../audio/media/7 adds "_id = ?" and appends "7" after the caller's own
        // arguments, so the placeholders stay in order.
        if (id.matches("\\d+")) { // a row's own URI (.../media/ID) answers that row alone
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id});
        }
        Cursor cursor = table(uri).query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Watching the requested URI lets the notifyChange calls in insert and delete reach this
        // cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPathSegments().contains("albumart")) {
            return null;
        }
        // Overwrites any media_type the caller sent, so a row inserted through the files
        // collection gets 0 and never appears in audio or video queries.
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(uri));
        long id = db.insert("files", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.getPathSegments().contains("albumart")) {
            return 0;
        }
        // Only rows of this collection's media type are deleted, and only those matching the
        // caller's selection.
        int count = table(uri).delete(db, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike insert and delete, no change is notified, so open cursors keep their old values
        // until they are queried again.
        return table(uri).update(db, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
