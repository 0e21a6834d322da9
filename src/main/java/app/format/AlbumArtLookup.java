/*
 * Resolves album-art content URIs and display names for audio files by querying the platform media
 * store's external audio table. Both art lookups select rows by one column, read ALBUM_ID from the
 * first row ordered by title, and append it to the albumart base URI. They return null for a null
 * argument, a failed query or no matching row. The display-name lookup instead falls back to the
 * file's own name. Every cursor that gets opened is closed before returning, and no state is kept
 * between calls.
 */
package app.format;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public abstract class AlbumArtLookup
{
    /**
     * Log tag; only getAlbumArtByAlbum writes to the log with it, while the path lookup returns
     * null without logging.
     */
    public static String tag = "vo_mediastore";
    private static String[] audioColumns =
            {
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.DATE_ADDED,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns._ID
            };
    /**
     * Projection used by both album-art queries; it has to keep ALBUM_ID, because
     * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
     */
    private static String[] albumColumns =
            {
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns._ID
            };


    public static Uri getAlbumArtByPath(Context context, String albumPath)
    {
        // default album art uri
        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        if(context == null)
        {
            return null;
        }
        if(albumPath == null)
            return null;

        // get album art uri from media store
        Cursor cursor = context.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            albumColumns,
            MediaStore.Audio.AudioColumns.DATA + " = ? ",
            new String[]{albumPath}, MediaStore.Audio.Media.TITLE + " ASC"
        );
        // A null cursor means the provider could not be queried, which is different from an empty
        // result; there is nothing to close here.
        if (cursor == null)
        {
            return null;
        }

        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }
        // Only the first row is read, so with the TITLE ASC sort, several rows sharing one DATA
        // path resolve to the album of the alphabetically first title.
        cursor.moveToFirst();
        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
        cursor.close();
        albumArtUri = ContentUris.withAppendedId(albumArtUri, albumId);
        return albumArtUri;
    }

    /**
     * Works like getAlbumArtByPath but matches the ALBUM name, so two different albums with the
     * same name resolve to whichever row sorts first by title.
     */
    public static Uri getAlbumArtByAlbum(Context context, String album)
    {
        // default album art uri
        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        if(context == null)
        {
            return null;
        }
        if(album == null)
        {
            return null;
        }

        // get album art uri from media store
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                albumColumns,
                MediaStore.Audio.AlbumColumns.ALBUM + " = ? ",
                new String[]{album}, MediaStore.Audio.Media.TITLE + " ASC"
        );
        if (cursor == null)
        {
            Log.e(tag, "Failed to retrieve");
            return null;
        }

        if (cursor.getCount() == 0)
        {
            Log.e(tag, "Nothing to retrieve");
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
        cursor.close();
        albumArtUri = ContentUris.withAppendedId(albumArtUri, albumId);
        return albumArtUri;
    }



    /**
     * The store's display name of the track at this DATA path; the file's own name when the
     * store has no such track, and null for a null context or path.
     */
    public static String getAudioFileDisplayName(Context context, String path)
    {
        if(context == null || path == null)
        {
            return null;
        }
        // The fallback is computed before querying, so a null cursor or a path with no row still
        // yields a name; for example, /sdcard/Music/song.mp3 gives song.mp3.
        String displayName = new java.io.File(path).getName();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.AudioColumns.DISPLAY_NAME},
                MediaStore.Audio.AudioColumns.DATA + " = ? ",
                new String[]{path}, null
        );
        if (cursor == null)
        {
            return displayName;
        }
        // moveToFirst returns false on an empty cursor, which keeps the fallback; column 0 is
        // DISPLAY_NAME, the only projected column.
        if (cursor.moveToFirst())
        {
            displayName = cursor.getString(0);
        }
        cursor.close();
        return displayName;
    }
}
