/*
 * Passes the file that the inherited preview sheet produces to the cover editor through
 * RecordingViewModel.selectedFile, looked up on the hosting activity.
 */
package app.effect.ui;

import androidx.fragment.app.FragmentActivity;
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
    protected void onEffectApplied(FragmentActivity host, File file) {
        // Uses the host that the base sheet passes in, which gives the activity-scoped view model
        // the editor reads.
        new ViewModelProvider(host).get(RecordingViewModel.class).selectedFile.postValue(file);
    }
}
