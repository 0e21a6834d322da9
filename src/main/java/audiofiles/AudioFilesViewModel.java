/*
 * Holds the import folder's location and a LiveData of the track added most recently. The inner
 * ImportRepository is the write side, and it posts to this view model's importsLive so that
 * observers can refresh their listing.
 */
package audiofiles;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

/**
 * The tracks the user imported as background music, kept as WAV files in the VO_Imports folder
 * of the app's external files. The picker adds a track through repository; the Import tab
 * observes importsLive to list the folder again.
 */
public class AudioFilesViewModel extends AndroidViewModel {

    /** The last track added. */
    public final MutableLiveData<File> importsLive = new MutableLiveData<>();

    public final ImportRepository repository = new ImportRepository();

    public AudioFilesViewModel(Application application) {
        super(application);
    }

    public File getImportDir() {
        // getExternalFilesDir returns null when shared storage is unavailable.
        return getApplication().getExternalFilesDir("VO_Imports");
    }

    /**
     * Records the tracks the picker has imported.
     */
    public class ImportRepository {
        public void addTrack(File track) {
            // postValue allows a call from a background thread, and if several tracks are posted
            // before the main thread runs, observers see only the last one.
            importsLive.postValue(track);
        }
    }
}
