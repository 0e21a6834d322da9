/*
 * Bottom-sheet dialog that lets the user pick a recording bitrate of 64000, 128000 or 256000. On
 * open it reads the stored bitrate from the "PREFERENCE" shared preferences and checks the
 * matching radio button. Each later selection posts the new value to the activity-scoped
 * SettingsViewModel and writes it back under the same key.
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
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.viewmodel.SettingsViewModel;

public class AudioQualityDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    private TextView label;
    private int audioQuality;
    private SettingsViewModel viewModel;
    public static AudioQualityDialog newInstance() {
        return new AudioQualityDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater li = requireActivity().getLayoutInflater();
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

        View view = li.inflate(R.layout.audio_quality_dialog, null);
        label = view.findViewById(R.id.label);

        // Scoping the provider to the activity gives this dialog the same SettingsViewModel
        // instance as the activity and the other settings dialogs, so their observers receive the
        // posted bitrate.
        viewModel = new ViewModelProvider(getActivity()).get(SettingsViewModel.class);

        RadioGroup group = view.findViewById(R.id.audio_bitrate_group);
        @SuppressLint("UseSwitchCompatOrMaterialCode") RadioButton rb256Bitrate = view.findViewById(R.id.bitrate_256);

        @SuppressLint("UseSwitchCompatOrMaterialCode") RadioButton rb128Bitrate =view.findViewById(R.id.bitrate_128);

        @SuppressLint("UseSwitchCompatOrMaterialCode") RadioButton rb64Bitrate =view.findViewById(R.id.bitrate_64);

        // A missing key falls back to 128000; a stored value other than the three bitrates leaves
        // every button unchecked.
        int prevSetBitrate = sharedPreferences.getInt("key_audio_quality",
                128000);

        switch (prevSetBitrate){
            case 64000:
                rb64Bitrate.setChecked(true);
                break;
            case 128000:
                rb128Bitrate.setChecked(true);
                break;
            case 256000:
                rb256Bitrate.setChecked(true);
                break;
        }

        // The listener is attached after the initial setChecked call, so restoring the saved
        // choice does not trigger a save.
        group.setOnCheckedChangeListener((radioGroup, checkedId) ->
                saveAudioQuality(sharedPreferences,radioGroup,checkedId));

        return view;
    }

    private void saveAudioQuality(SharedPreferences sharedPreferences,
                                  RadioGroup radioGroup,
                                  int checkedId){
        // Maps the checked button id back to its bitrate; for example, selecting bitrate_64 yields
        // 64000.
        switch (checkedId){
            case R.id.bitrate_256:
                audioQuality = 256000;
                break;
            case R.id.bitrate_128:
                audioQuality = 128000;
                break;
            case R.id.bitrate_64:
                audioQuality = 64000;
                break;
        }

        // postValue delivers the value to observers on the main thread, while apply commits the
        // preference write asynchronously.
        viewModel.audioQuality.postValue(audioQuality);
        sharedPreferences.edit().putInt("key_audio_quality",audioQuality).apply();


    }

    @Override
    public void onPause() {
        super.onPause();

    }
}
