package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Activity-scoped recorder settings: the settings sheets post each new choice here (already saved
 * to the preferences), and the recorder screen observes them to update its chips.
 */
public class SettingsViewModel extends ViewModel {
    /**
     * Bitrate in bits per second: 64000, 128000 or 256000.
     */
    public final MutableLiveData<Integer> audioQuality = new MutableLiveData<>();
    /**
     * 0 m4a, 1 wav, 2 ogg.
     */
    public final MutableLiveData<Integer> fileFormat = new MutableLiveData<>();
    /**
     * Mic gain from -10 to 10.
     */
    public final MutableLiveData<Integer> gain = new MutableLiveData<>();
}
