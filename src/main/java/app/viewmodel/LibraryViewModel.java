/*
 * Extends the older library view model with activity-scoped LiveData that the library screens
 * share, plus thin wrappers over its preference and MediaStore helpers. Several fields are aliases
 * of one another, so screens can observe the same value under different names.
 */
package app.viewmodel;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;

import java.io.File;

/**
 * Activity-scoped state of the library screens: the sort order, the recording or movie picked in
 * a list, and the MediaStore look-ups of the older library view model it extends.
 */
public class LibraryViewModel extends com.RK.voiceover.library.viewmodels.LibraryViewModel {

    /** The sort order the library settings chose ("title ASC", "date_added DESC", ...). */
    public final MutableLiveData<String> sortOrder = new MutableLiveData<>();
    /** The movie list reloads on the same change as the audio list. */
    public final MutableLiveData<String> libraryUpdate = sortOrder;
    /** Path of the recording picked in the audio list; the details screen reads it. */
    public final MutableLiveData<String> selectedAudioPath = new MutableLiveData<>();
    /**
     * Same instance as selectedAudioPath, so posting to either one reaches the observers of both.
     */
    public final MutableLiveData<String> selectedAudio = selectedAudioPath;
    /** Path of the movie picked in the movie list; the movie details screen reads it. */
    public final MutableLiveData<String> selectedVideo = new MutableLiveData<>();
    /**
     * Same instance as selectedVideo.
     */
    public final MutableLiveData<String> filePath = selectedVideo;

    public LibraryViewModel(Application application) {
        // Passes the Application on to the inherited view model, which uses it for preferences and
        // MediaStore queries.
        super(application);
    }

    /** The app's private preferences ("PREFERENCE"), which hold key_sorting_order. */
    public SharedPreferences getPreferences() {
        // Each wrapper only forwards to the inherited method of the older view model.
        return getSharedPreferences();
    }

    /** The album art of the first track of the named album, or null. */
    public Uri getAlbumArtUri(String album) {
        // The album name is passed on unchanged, so the match rules are those of the inherited
        // look-up.
        return getAlbumArtByAlbumName(album);
    }

    /** Drops a deleted file's MediaStore row, so the lists no longer show it. */
    public void removeFile(File file) {
        deleteMediaEntry(file);
    }
}
