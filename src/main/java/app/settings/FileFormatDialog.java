/*
 * Bottom-sheet dialog for choosing the output file format, stored as an integer code: 0 for the
 * wave button, 1 for 3GP, 2 for AMR. It restores the saved code from the "PREFERENCE" shared
 * preferences under "FileFormat" to check a button. On each change it posts the code to the
 * activity-scoped SettingsViewModel and saves it under the same key.
 */
package app.settings;

import com.RK.voiceover.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.lifecycle.ViewModelProvider;

import app.viewmodel.SettingsViewModel;

public class FileFormatDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    private int selectedFormat;
    private SettingsViewModel viewModel;

    public static FileFormatDialog newInstance() {
        return new FileFormatDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = requireActivity()
                .getLayoutInflater()
                .inflate(R.layout.file_format_dialog, null);

        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

        // The activity scope makes this the same SettingsViewModel the activity and the other
        // settings dialogs use.
        viewModel = new ViewModelProvider(getActivity()).get(SettingsViewModel.class);

        RadioGroup fileRadioGroup = view.findViewById(R.id.rg_audio_file_format);

        @SuppressLint("UseSwitchCompatOrMaterialCode") RadioButton waveFormatRadioButton = view.findViewById(R.id.wave_format);

        @SuppressLint("UseSwitchCompatOrMaterialCode") RadioButton threeGpFormatRadioButton = view.findViewById(R.id.three_gp_format);

        @SuppressLint("UseSwitchCompatOrMaterialCode") RadioButton amrFormatRadioButton = view.findViewById(R.id.amr_format);

        // Default 0 checks the wave button when nothing has been saved; an unknown code leaves all
        // three unchecked.
        int savedFormat = sharedPreferences.getInt("FileFormat", 0);


        switch (savedFormat){
            case 0:
                waveFormatRadioButton.setChecked(true);
                break;
            case 1:
                threeGpFormatRadioButton.setChecked(true);
                break;
            case 2:
                amrFormatRadioButton.setChecked(true);
                break;
        }

        // Attached after the saved button is checked, so restoring the initial state does not
        // write the preference again.
        fileRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
                saveFileFormat(sharedPreferences,group,checkedId)
        );


        return view;
    }

    private void saveFileFormat(SharedPreferences sharedPreferences,
                                RadioGroup radioGroup,
                                int checkedId) {
        // Inverse of the switch in onCreateView; both must use the same codes, or a saved choice
        // would reopen with a different button checked.
        switch (checkedId){
            case R.id.wave_format:
                selectedFormat = 0;
                break;
            case R.id.three_gp_format:
                selectedFormat = 1;
                break;
            case R.id.amr_format:
                selectedFormat = 2;
                break;
        }

        // Observers receive the format code, not the button id, and the stored value matches what
        // is posted.
        viewModel.fileFormat.postValue(selectedFormat);
        sharedPreferences.edit().putInt("FileFormat",selectedFormat).apply();
    }
}
