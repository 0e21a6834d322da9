/*
 * Shows the three saved recording options (file format, quality and audio source) as radio groups,
 * and writes each change back to the SharedPreferences supplied by RecorderViewModel. onAttach
 * keeps the host activity as the RecorderListener, and the narration row asks that listener to
 * switch screens by passing a tag string to setTitle. onCreateView reads each stored int and
 * checks the matching button, also setting the title label for format and quality. It attaches
 * each change listener only after that, so the initial setChecked calls run before any listener
 * exists and are not written back.
 */
package recorder.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.callbacks.RecorderListener;
import com.RK.voiceover.R;
import app.recorder.ui.RecorderViewModel;

public class AudioSettingsFragment extends Fragment {

    private TextView formatLabel;
    private TextView qualityLabel;
    private RecorderViewModel viewModel;
    /**
     * Host activity cast in onAttach, so it is set before onCreateView can attach the click
     * handler that uses it.
     */
    private RecorderListener navigator;

    /**
     * Click listener for audio narration setting
     * @param view narration view
     */
    private void onNarratorClick(View view){
        // Only sends a tag string to the host, which decides what the narrator screen shows.
        navigator.setTitle("FRAGMENT_AUDIO_NARRATOR");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement RecorderListener fails at attach time, not later when the
        // narration row is tapped.
        if (context instanceof RecorderListener) {
            navigator = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_audio_settings,container,false);
        //Attach onClick listener for narration settings view
        view.findViewById(R.id.narration_txt).setOnClickListener(this::onNarratorClick);
        // ViewModelProviders.of(this) scopes the model to this fragment, so it is a separate
        // instance from the one another fragment gets for itself.
        viewModel = ViewModelProviders.of(this).get(RecorderViewModel.class);
        formatLabel = view.findViewById(R.id.format_label); //Format title label
        qualityLabel = view.findViewById(R.id.quality_label); //Quality title label
        //Shared preference variable
        final SharedPreferences prefs = viewModel.getPreferences();
        //Audio format and group
        final RadioGroup formatGroup = view.findViewById(R.id.format_group);
        final RadioButton mp4 = view.findViewById(R.id.mp4);
        final RadioButton amr = view.findViewById(R.id.amr);
        final RadioButton ogg = view.findViewById(R.id.ogg);
        //Select format type based on saved preference value
        //0: MP4, 1: AMR, 2: OGG
        switch (prefs.getInt("FileFormat",0)){
            case 0:
                mp4.setChecked(true);
                formatLabel.setText(R.string.format_mp4);
                break;
            case 1:
                amr.setChecked(true);
                formatLabel.setText(R.string.format_amr);
                break;
            case 2:
                ogg.setChecked(true);
                formatLabel.setText(R.string.format_ogg);
                break;
        }
        formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //Get shared preferences editor instance
            SharedPreferences.Editor editor = prefs.edit();
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only checked ids trigger a write; each branch keeps the label and the stored int
                // in step, e.g. tapping AMR shows the AMR label and stores 1.
                switch (checkedId){
                    case R.id.mp4:
                        formatLabel.setText(R.string.format_mp4);
                        editor.putInt("FileFormat",0);
                        editor.apply();
                        break;
                    case R.id.amr:
                        formatLabel.setText(R.string.format_amr);
                        editor.putInt("FileFormat",1);
                        editor.apply();
                        break;
                    case R.id.ogg:
                        formatLabel.setText(R.string.format_ogg);
                        editor.putInt("FileFormat",2);
                        editor.apply();
                        break;
                }
            }
        });
        //Audio quality and group
        final RadioGroup qualityGroup = view.findViewById(R.id.quality_group);
        final RadioButton high = view.findViewById(R.id.high);
        final RadioButton medium = view.findViewById(R.id.medium);
        final RadioButton low = view.findViewById(R.id.low);
        //Select quality based on saved preference value
        //64000: LOW, 128000: MID and 256000: HIGH
        switch (prefs.getInt("key_audio_quality",128000)){
            case 64000:
                low.setChecked(true);
                qualityLabel.setText(R.string.low);
                break;
            case 128000:
                medium.setChecked(true);
                qualityLabel.setText(R.string.medium);
                break;
            case 256000:
                high.setChecked(true);
                qualityLabel.setText(R.string.high);
                break;
        }
        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            //Get shared preferences editor instance
            SharedPreferences.Editor editor = prefs.edit();
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Quality is stored as one of exactly three numbers, so any later reader of
                // key_audio_quality only ever sees 64000, 128000 or 256000 from this screen.
                switch (checkedId) {
                    case R.id.high:
                        qualityLabel.setText(R.string.high);
                        editor.putInt("key_audio_quality", 256000);
                        editor.apply();
                        break;
                    case R.id.medium:
                        qualityLabel.setText(R.string.medium);
                        editor.putInt("key_audio_quality", 128000);
                        editor.apply();
                        break;
                    case R.id.low:
                        qualityLabel.setText(R.string.low);
                        editor.putInt("key_audio_quality", 64000);
                        editor.apply();
                        break;
                }
            }
        });
        //Audio source settings group and checkbox
        RadioGroup sourceGroup = view.findViewById(R.id.audio_source_group);
        RadioButton mic = view.findViewById(R.id.mic);
        RadioButton camcorder = view.findViewById(R.id.camcorder);
        RadioButton voiceRecog = view.findViewById(R.id.voice_recognition);
        RadioButton remoteSubmix = view.findViewById(R.id.remoteSubmix);
        // Default 0 checks the mic button; values other than 0, 1, 5 and 6 leave the source group
        // unchecked.
        final int source = prefs.getInt("key_audio_source",0);
        switch (source){
            case 0:
                    mic.setChecked(true);
                break;
            case 1:
                    camcorder.setChecked(true);
                break;
            case 5:
                    voiceRecog.setChecked(true);
                break;
            case 6:
                    remoteSubmix.setChecked(true);
                break;
        }
        sourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = prefs.edit();
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The source group has no title label, so only the preference is written; each id
                // maps to the same number the load switch above checks for.
                switch (checkedId){
                    case R.id.mic:
                        editor.putInt("key_audio_source",0);
                        editor.apply();
                        break;
                    case R.id.camcorder:
                        editor.putInt("key_audio_source",1);
                        editor.apply();
                        break;
                    case R.id.voice_recognition:
                        editor.putInt("key_audio_source",5);
                        editor.apply();
                        break;
                    case R.id.remoteSubmix:
                        editor.putInt("key_audio_source",6);
                        editor.apply();
                        break;
                }
            }
        });
        return view;
    }
}
