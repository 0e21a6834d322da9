/*
 * Registers recorded audio and video files with Android's MediaStore, removes file rows from it,
 * and writes album art for an audio track. addAudio and addVideo each build one ContentValues row
 * from the file's size, duration, name and the current time, pick columns and the target
 * collection by SDK level, and insert it through the application's ContentResolver. saveAlbumArt
 * finds the track by its path in the audio collection, so for a new recording addAudio must have
 * run first, or it logs "No entry found" and stops. The only state shared between calls is the
 * fixed query projection.
 */
package app.media;

import com.RK.voiceover.R;
import org.apache.commons.io.FilenameUtils;

import app.format.AppUtils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MediaStoreViewModel extends AndroidViewModel {

    /**
     * Projection for the query in saveAlbumArt; only ALBUM_ID and ALBUM are read back from it.
     */
    private final String[] columns = new String[]{
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media._ID
    };

    public MediaStoreViewModel(Application application) {
        super(application);
    }

    /**
     * A null path returns at once; a path whose file does not exist builds the row but skips the
     * insert.
     */
    public void addAudio(String filePath, String title, String album, String artist) {
        if (filePath == null) {
            return;
        }

        String mimeType = "audio/mpeg";
        // Below SDK 30 the MIME type follows the extension, case-sensitively: "x.m4a" gives
        // audio/mp4a-latm, "x.wav" gives audio/wav, while "x.WAV" and every file on SDK 30 or
        // later stay audio/mpeg.
        if (Build.VERSION.SDK_INT < 30) {
            if (filePath.endsWith(".m4a")) {
                mimeType = "audio/mp4a-latm";
            } else if (filePath.endsWith(".wav")) {
                mimeType = "audio/wav";
            }
        }

        final File targetFile = new File(filePath);
        final String fileName = FilenameUtils.getName(filePath);
        final long recordSize = targetFile.length();
        final Long songDuration = AppUtils.getDuration(targetFile);

        ContentValues contentValues = new ContentValues();
        // The absolute path goes into DATA only up to SDK 29; on later levels the row carries no
        // path, just DISPLAY_NAME.
        if (Build.VERSION.SDK_INT <= 29) {
            contentValues.put(MediaStore.MediaColumns.DATA, filePath);
        }

        contentValues.put(MediaStore.Audio.AudioColumns.SIZE, recordSize);
        contentValues.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.Audio.AudioColumns.ARTIST, artist);

        contentValues.put(MediaStore.Audio.AudioColumns.TITLE, title);
        contentValues.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        contentValues.put(MediaStore.Audio.AudioColumns.COMPOSER, "VoiceOver");

        Calendar ca = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String date = df.format(ca.getTime());

        // YEAR keeps only the last two digits as text with no leading zero, so a year ending in 07
        // is stored as "7".
        contentValues.put(MediaStore.Audio.AudioColumns.YEAR, Integer.toString((ca.get(Calendar.YEAR) % 100)));
        // DATE_ADDED is in whole seconds, so the millisecond time is divided by 1000 and
        // truncated, for example 1500 ms becomes 1.
        contentValues.put(MediaStore.Audio.AudioColumns.DATE_ADDED, ca.getTimeInMillis() / 1000);

        if (Build.VERSION.SDK_INT >= 29) {
            contentValues.put(MediaStore.Audio.AudioColumns.DURATION, songDuration);
        }

        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, true);

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        Uri collection;
        // From SDK 29 the external volume is addressed by name; earlier levels use the fixed
        // external content URI.
        if (Build.VERSION.SDK_INT >= 29) {
            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        if (!targetFile.exists() || fileName == null) {
            // recording file missing or without a name, do nothing.
        } else {
            getApplication().getContentResolver().insert(collection, contentValues);
        }
    }

    /**
     * Same steps as addAudio but with a fixed video/mp4 type and no title, artist or album; there
     * is no existence check here, so a missing file is still inserted, with SIZE 0 because
     * File.length returns 0 for it.
     */
    public void addVideo(String filePath) {
        if (filePath == null) {
            return;
        }

        final File targetFile = new File(filePath);
        final String fileName = FilenameUtils.getName(filePath);
        final long recordSize = targetFile.length();

        final Long songDuration = AppUtils.getDuration(targetFile);


        ContentValues contentValues = new ContentValues();
        if (Build.VERSION.SDK_INT <= 29) {
            contentValues.put(MediaStore.MediaColumns.DATA, filePath);
        }

        contentValues.put(MediaStore.Video.VideoColumns.SIZE, recordSize);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        contentValues.put(MediaStore.Video.VideoColumns.COMPOSER, "VoiceOver");

        Calendar ca = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String date = df.format(ca.getTime());

        contentValues.put(MediaStore.Video.VideoColumns.YEAR, Integer.toString((ca.get(Calendar.YEAR) % 100)));
        contentValues.put(MediaStore.Video.VideoColumns.DATE_ADDED, ca.getTimeInMillis() / 1000);

        if (Build.VERSION.SDK_INT >= 29) {
            contentValues.put(MediaStore.Video.VideoColumns.DURATION, songDuration);
        }

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        Uri collection;
        if (Build.VERSION.SDK_INT >= 29) {
            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        if (fileName == null) {
            // no display name, nothing to insert
        } else {
            getApplication().getContentResolver().insert(collection, contentValues);
        }
    }

    /**
     * @param file File to be removed from the media store
     */
    public void deleteFromMediaStore(File file) {
        // Matches rows in the Files collection, which spans all media types, whose DATA equals the
        // absolute path; a null file throws before any query.
        String where = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = new String[]{
                file.getAbsolutePath()
        };
        ContentResolver contentResolver = getApplication().getContentResolver();
        Uri filesUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        contentResolver.delete(filesUri, where, selectionArgs);
        // If the file is still on disk after the first delete, the same delete is issued once
        // more.
        if (file.exists()) {
            contentResolver.delete(filesUri, where, selectionArgs);
        }
    }

    /**
     * A null path is logged and ignored; a null bitmap is replaced by the bundled audible
     * drawable.
     */
    public void saveAlbumArt(String filePath, Bitmap bitmap) {
        final String TAG = "MediaStoreViewModel";

        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        if (filePath == null) {
            Log.e(TAG, "Album art not set:filename is null");
            return;
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.audible);
        }

        // Looks the track up by its exact DATA path; when several rows match, only the first in
        // title order is used.
        Cursor cursor = getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.DATA + " = ? ", new String[]{filePath}, MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor == null) {
            Log.e(TAG, "Failed to retrieve");
            return;
        }

        if (cursor.getCount() == 0) {
            Log.e(TAG, "No entry found ");
            cursor.close();
            return;
        }
        cursor.moveToFirst();

        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
        // getColumnIndex does not throw, and if ALBUM is null the string concatenation below names
        // the file "null_albumart.jpeg".
        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
        cursor.close();
        /*
         * There is an album art per album, not track.
         * the album art is named after the album name.
         */
        String artFileName = AppUtils.getStorageDir(getApplication()).getAbsolutePath() + File.separator + album + "_albumart.jpeg";
        // One art file exists per album name, not per track, so tracks sharing an album overwrite
        // each other's art; any old file is deleted before writing.
        File artFile = new File(artFileName);
        if (artFile.exists()) {
            artFile.delete();
        }

        ContentResolver contentResolver = getApplication().getContentResolver();
        // Drops the existing albumart row for this album id, so the insert below adds a fresh
        // mapping.
        contentResolver.delete(ContentUris.withAppendedId(sArtworkUri, albumId), null, null);
        final Uri newArtworkUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        OutputStream outputStream;
        boolean success = false;
        try {
            outputStream = new FileOutputStream(artFileName);
            // A bitmap with no config is copied to RGB_565; the copy can be null, in which case
            // the method returns without writing.
            if (bitmap.getConfig() == null) {
                bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
            }

            if (bitmap == null) {
                return;
            }
            // JPEG at quality 95; compress returns false when encoding fails.
            success = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
            outputStream.close();

            // Only after a successful write is the album id linked to the file path; a null URI
            // from insert counts as failure.
            if (success) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Audio.AlbumColumns.ALBUM_ID, albumId);
                contentValues.put(MediaStore.MediaColumns.DATA, artFileName);

                Uri uri = contentResolver.insert(sArtworkUri, contentValues);

                if (uri == null)
                    success = false;
            }
            // On any failure the written file is removed so no art file is left without a
            // MediaStore row.
            if (!success) {
                new File(artFileName).delete();
            }
        } catch (IOException ioe) {
            // Open or close errors are only logged; the caller gets no signal that the art was not
            // saved.
            Log.e(TAG, "error creating file", ioe);
        }
    }
}
