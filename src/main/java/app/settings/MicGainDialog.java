/*
 * Bottom-sheet dialog with a seek bar for microphone gain, where the raw progress is stored and
 * the gain in dB is progress minus 10. The saved progress under "key_microphone_gain" (default 10,
 * meaning 0 dB) sets both the bar and the label. Dragging updates only the label. Releasing the
 * bar writes the progress to AudioSessionState and shared preferences and posts the dB value to
 * SettingsViewModel.
 */
package app.settings;

import com.RK.voiceover.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.voiceover.AudioSessionState;

import app.viewmodel.SettingsViewModel;

public class MicGainDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    private TextView gainLabel;
    private TextView hintLabel;
    private SettingsViewModel viewModel;

    public static MicGainDialog newInstance() {
        return new MicGainDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = requireActivity()
                .getLayoutInflater()
                .inflate(R.layout.mic_gain_dialog, null);

        gainLabel = view.findViewById(R.id.gain_label);



        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

        SeekBar volumeBar = view.findViewById(R.id.volume_seekbar);
        hintLabel = view.findViewById(R.id.hint_textv);

        int savedGain = sharedPreferences.getInt("key_microphone_gain",10);

        // Progress 10 corresponds to 0 dB gain.
        gainLabel.setText(String.format("Gain %s dB ",savedGain - 10));
        // Set before the listener is attached, so restoring the bar triggers no callback.
        volumeBar.setProgress(savedGain);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Programmatic changes are ignored; for example, dragging to progress 25 shows 15
               // dB.
               if (fromUser){
                   int gain = progress - 10;
                   gainLabel.setText(String.format("%s dB ",gain));
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saving happens only when the drag ends, so intermediate positions are never
                // persisted or posted; the preference stores raw progress, not dB.
                AudioSessionState.getInstance().progress = seekBar.getProgress();
                sharedPreferences.edit().putInt("key_microphone_gain",AudioSessionState.getInstance().progress).apply();
                Log.e("TAG", "Set progress "+seekBar.getProgress() );
                viewModel.gain.postValue(seekBar.getProgress() - 10);
            }
        });

        // Assigned after the listener is created, which works because onStopTrackingTouch only
        // runs on a user touch after the view is shown.
        viewModel = new ViewModelProvider(getActivity()).get(SettingsViewModel.class);

        return view;
    }
}
