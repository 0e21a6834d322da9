/*
 * Holds activity-wide symphony state: download text, the finished mixed file, a busy flag, and
 * segment start and end passed to the mixer worker.
 */
package app.theme2;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

public class ThemeViewModel extends AndroidViewModel {

    public MutableLiveData<String> downloadState = new MutableLiveData<>();
    public MutableLiveData<File> mixedMusic = new MutableLiveData<>();
    public MutableLiveData<Boolean> processing = new MutableLiveData<>();
    public int segmentStart;
    public int segmentEnd;

    public ThemeViewModel(Application application) {
        super(application);
    }
}
