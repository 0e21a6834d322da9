/*
 * Holds state shared by the library fragments of one activity and wraps MediaStore calls. The
 * LiveData fields act as channels: MovieLibrary posts a tapped video path to mUpdateVideoInfo and
 * observes mSortOrder. The helpers look up album art, remove index entries by path, and expose the
 * app's private preferences, where the loader reads "key_sorting_order".
 */
package com.RK.voiceover.library.viewmodels;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.RK.voiceover.VoiceOverConstants;

import java.io.File;

public class LibraryViewModel extends AndroidViewModel {

    public MutableLiveData<String> mUpdateAudioInfo  = new MutableLiveData<>();
    public MutableLiveData<String> mUpdateVideoInfo  = new MutableLiveData<>();
    public MutableLiveData<String> mSortOrder  = new MutableLiveData<>();
    public File mLantaZoFile;

    public static final String TAG = "LibraryViewModel";

    public LibraryViewModel(Application app) {
        super(app);
    }

    /**
     * Includes ALBUM_ID, which getAlbumArtByAlbumName reads by name; without it,
     * getColumnIndexOrThrow throws.
     */
    private String[] AudioDataProjection = { MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.Media._ID,
    };

    /**
     * Looks up the album art URI of the first track found in the given album.
     */
    public Uri getAlbumArtByAlbumName( String albumName) {
        String[] arrayOfString2 = new String[1];
        arrayOfString2[0] = albumName;
        String where = MediaStore.Audio.Albums.ALBUM + " = ? ";

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

        Uri albumArtUri = null;

        // A null album name returns null before any query runs.
        if( arrayOfString2[0] == null )
            return albumArtUri;

        // Several tracks can share an album; sorting by title makes the alphabetically first track
        // supply the album id.
        Cursor cursor = getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioDataProjection,
                where, arrayOfString2, MediaStore.Audio.Media.TITLE + " ASC");


        if ( cursor != null )
        {
            if( cursor.getCount() == 0 )
            {
                Log.e(TAG, "Nothing to retrieve");
                cursor.close();
                return albumArtUri;
            }

            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ID);

            long albumId = cursor.getLong(columnIndex);
            cursor.close();

            albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
        }
        else {

            Log.e(TAG,  "Failed to retrieve");
        }

        return albumArtUri;
    }


    public void deleteMediaEntry(File file )
    {
        String[] arrayOfString = { file.getAbsolutePath() };
        String where = MediaStore.Files.FileColumns.DATA + "=?";

        ContentResolver cr =  getApplication().getContentResolver();
        Uri base = MediaStore.Files.getContentUri("external");

        // Removes the row in the external files table whose DATA equals the absolute path.
        cr.delete(base, where, arrayOfString);

        //If the file still exists ...
        if( file.exists() )
        {
            // Sent again only when the file is still on disk after the first delete.
            cr.delete(base, where, arrayOfString);
        }
    }

    public SharedPreferences getSharedPreferences( ) {
        // Private preferences under the app's shared name; MovieLibrary reads the sort order key
        // from here.
        return getApplication().getSharedPreferences( VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

}
