/*
 * Routes the inherited vocal-enhance sheet's output to the GIF editor by posting it to the
 * activity-scoped RecorderViewModel.filePathLiveData.
 */
package app.effects;

import androidx.lifecycle.ViewModelProvider;

import app.effects2.EnhanceFragment;
import app.recorder.RecorderViewModel;

import java.io.File;

/**
 * The GIF maker's reverb sheet: the vocal-enhance sheet (FilterProcessor 4), whose result goes to
 * the GIF editor's waveform.
 */
public class ReverbSheet extends EnhanceFragment {

    public static ReverbSheet newInstance() {
        return new ReverbSheet();
    }

    @Override
    protected void onEffectApplied(File file) {
        // Replaces the file the editor shows, and postValue allows a call off the main thread.
        new ViewModelProvider(requireActivity()).get(RecorderViewModel.class).filePathLiveData.postValue(file);
    }
}
