package app.effect.ui;

import androidx.lifecycle.ViewModelProvider;

import app.effects.PreviewEffectSheet;
import recording.viewmodel.RecordingViewModel;

import java.io.File;

/**
 * The cover maker's time-stretch sheet: the GIF maker's sheet (FilterProcessor 7), whose result
 * becomes the cover editor's selected file.
 */
public class EnhanceFragment extends PreviewEffectSheet {

    public static EnhanceFragment newInstance() {
        return new EnhanceFragment();
    }

    @Override
    protected void onEffectApplied(File file) {
        new ViewModelProvider(requireActivity()).get(RecordingViewModel.class).selectedFile.postValue(file);
    }
}
