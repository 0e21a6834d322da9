/*
 * Hands the output of the inherited vocal-enhance sheet to the cover editor by posting it to the
 * activity-scoped RecordingViewModel.selectedFile.
 */
package app.effect.ui;

import androidx.lifecycle.ViewModelProvider;

import app.effects2.EnhanceFragment;
import recording.viewmodel.RecordingViewModel;

import java.io.File;

/**
 * The cover maker's reverb sheet: the vocal-enhance sheet (FilterProcessor 4), whose result
 * becomes the cover editor's selected file.
 */
public class EffectSheet extends EnhanceFragment {

    public static EffectSheet newInstance() {
        return new EffectSheet();
    }

    @Override
    protected void onEffectApplied(File file) {
        // postValue lets this be called off the main thread.
        new ViewModelProvider(requireActivity()).get(RecordingViewModel.class).selectedFile.postValue(file);
    }
}
