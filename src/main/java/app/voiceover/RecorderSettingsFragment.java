/*
 * Lets the user choose recorder settings (file format, audio quality, input source and microphone
 * gain) and stores each choice in the view model's SharedPreferences as soon as it changes.
 * onCreateView reads each stored value and checks the matching control, and only then attaches
 * listeners, so restoring a saved state does not write it back. The stored values are small codes
 * or bitrates under fixed keys. The back button hands the recorder tag to the host, and a separate
 * button opens the system audio effect panel when one exists.
 */
package app.voiceover;

import com.RK.voiceover.R;
import app.dialog.VoiceOverNotificationDialog;
import app.callbacks.RecorderListener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class RecorderSettingsFragment extends Fragment {

    private RecorderListener listener;
    private VoiceOverViewModel viewModel;
    private TextView gainText;
    private TextView formatText;
    private TextView qualityText;

    /**
     * Runs when the back button is clicked and passes the recorder tag to the host listener. That
     * listener is set by onAttach before the view exists.
     */
    private void openRecorder(final View v) {
        listener.setTitle(
            "FRAGMENT_TAG_RECORDER"
        );
    }

    /**
     * Acts only on the audioEffectPanel view. If some app can show the system audio effect control
     * panel, it is started with request code 10; otherwise a notification dialog is shown through
     * the activity's fragment manager.
     */
    private void openAudioEffectPanel(final View view) {
        if(view.getId() == R.id.audioEffectPanel){
            Intent intent = new Intent();
            intent.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, 10);
            }
            else{
                androidx.fragment.app.FragmentManager fm =
                    getActivity().getSupportFragmentManager();
                VoiceOverNotificationDialog dialog =
                    VoiceOverNotificationDialog.newInstance();
                // The tag names the dialog within the activity's fragment manager.
                dialog.show(fm, "Notify Audio Setting");
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host must implement RecorderListener; any other host fails at attach time, so
        // openRecorder never sees a null listener.
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(
        LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View view =
            inflater.inflate(R.layout.recorder_settings, container, false);
        view.findViewById(R.id.backButton)
            .setOnClickListener(this::openRecorder);
        view.findViewById(R.id.audioEffectPanel)
            .setOnClickListener(recordClickListener);
        // Fragment-scoped view model; it supplies the SharedPreferences that every control below
        // reads and writes.
        viewModel = androidx.lifecycle.ViewModelProviders.of(this).get(VoiceOverViewModel.class);
        formatText = view.findViewById(R.id.fileFormat);
        qualityText = view.findViewById(R.id.fileQuality);
        SeekBar seekbar = view.findViewById(R.id.gain);
        gainText = view.findViewById(R.id.gainText);
        // Define the preferences and Theirs components
        SharedPreferences preferences = viewModel.getPreferences();

        RadioGroup fileFormat = view.findViewById(R.id.fileFormat_radiogroup);
        // mp3 holds the m4a_format button and oga holds the ogg_format button.
        RadioButton mp3 = view.findViewById(R.id.m4a_format);
        RadioButton oga = view.findViewById(R.id.ogg_format);
        RadioButton wav = view.findViewById(R.id.wav_format);

        // Stored codes are 0 for m4a, 1 for wav and 2 for mp3. The save listener below must write
        // the same codes. The default 0 matches AppConstants.defaultFileFormat.
        int format = preferences.getInt(
            "FileFormat",
            0
        );

        // Checks a button by stored code: 0 checks the m4a_format button, 1 the ogg_format button
        // and 2 the wav_format button, each with its label. Any other value leaves no button
        // checked and the format label unchanged.
        switch (format) {
            case 0: {
                mp3.setChecked(true);
                formatText.setText(R.string.m4a_format);
                break;
            }
            case 1: {
                oga.setChecked(true);
                formatText.setText(R.string.ogg_format);
                break;
            }
            case 2: {
                wav.setChecked(true);
                this.formatText.setText(R.string.wav_format);
                break;
            }
            default:
                break;
        }

        // Set after the initial setChecked, so restoring the saved choice fires no write. One
        // Editor is created with the listener and reused; each change puts the new code and
        // applies it asynchronously.
        fileFormat.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                SharedPreferences.Editor editor =
                    preferences.edit();

                @Override
                public void onCheckedChanged(
                    RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.m4a_format:
                            formatText.setText(R.string.m4a_format);
                            editor.putInt("FileFormat", 0);
                            editor.apply();
                            break;
                        case R.id.ogg_format:
                            formatText.setText(R.string.ogg_format);
                            editor.putInt("FileFormat", 1);
                            editor.apply();
                            break;
                        case R.id.wav_format:
                            formatText.setText(R.string.wav_format);
                            editor.putInt("FileFormat", 2);
                            editor.apply();
                            break;
                        default:
                            break;
                    }
                }
            }
        );
        RadioGroup quality = view.findViewById(R.id.quality_radiogroup);
        RadioButton high = view.findViewById(R.id.audioQuality320);
        RadioButton medium = view.findViewById(R.id.audioQuality128);
        RadioButton low = view.findViewById(R.id.audioQuality64);
        // The default 128000 is used when nothing is stored, and the switch below checks the
        // medium button for it.
        int defaultQuality = preferences.getInt(
            "key_audio_quality",
            128000
        );
        // Stored values are bitrates: 64000, 128000 and 256000 check the low, medium and high
        // buttons. Other values leave no button checked and the label unchanged.
        switch (defaultQuality) {
            case 64000: {
                low.setChecked(true);
                qualityText.setText(R.string.quality_64);
                break;
            }
            case 128000: {
                medium.setChecked(true);
                qualityText.setText(R.string.quality_128);
                break;
            }
            case 256000: {
                high.setChecked(true);
                qualityText.setText(R.string.quality_256);
                break;
            }
            default:
                break;
        }
        // Same pattern as the format group: one reused Editor, with the label text following the
        // stored bitrate.
        quality.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                SharedPreferences.Editor editor =
                    preferences.edit();

                @Override
                public void onCheckedChanged(
                    RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.audioQuality64:
                            qualityText.setText(R.string.quality_64);
                            editor.putInt("key_audio_quality", 64000);
                            editor.apply();
                            break;
                        case R.id.audioQuality128:
                            qualityText.setText(R.string.quality_128);
                            editor.putInt("key_audio_quality", 128000);
                            editor.apply();
                            break;
                        // The audioQuality320 button stores 256000, the same value the restore
                        // switch above maps back to the high button.
                        case R.id.audioQuality320:
                            qualityText.setText(R.string.quality_256);
                            editor.putInt("key_audio_quality", 256000);
                            editor.apply();
                            break;
                        default:
                            break;
                    }
                }
            }
        );
        RadioGroup audioSource = view.findViewById(R.id.inputSource);
        RadioButton audio0 = view.findViewById(R.id.inputSource_0);
        RadioButton audio1 = view.findViewById(R.id.inputSource_1);
        RadioButton audio2 = view.findViewById(R.id.inputSource_2);
        RadioButton audio3 = view.findViewById(R.id.inputSource_3);
        int defaultSource = preferences.getInt("key_audio_source", 0);
        // The four input-source buttons map to stored codes 0, 1, 5 and 6 in order; a stored value
        // outside these leaves no button checked. The save listener below must write the same
        // codes.
        switch (defaultSource) {
            case 0:
                audio0.setChecked(true);
                break;
            case 1:
                audio1.setChecked(true);
                break;
            case 5:
                audio2.setChecked(true);
                break;
            case 6:
                audio3.setChecked(true);
                break;
            default:
                break;
        }
        // Unlike the format and quality groups, this listener updates no label; only the stored
        // code changes.
        audioSource.setOnCheckedChangeListener(
            new RadioGroup.OnCheckedChangeListener() {
                SharedPreferences.Editor editor =
                    preferences.edit();

                @Override
                public void onCheckedChanged(
                    RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.inputSource_0: {
                            editor.putInt("key_audio_source", 0);
                            editor.apply();
                            break;
                        }
                        case R.id.inputSource_1: {
                            editor.putInt("key_audio_source", 1);
                            editor.apply();
                            break;
                        }
                        // The third and fourth buttons skip codes 2 to 4 and store 5 and 6.
                        case R.id.inputSource_2: {
                            editor.putInt("key_audio_source", 5);
                            editor.apply();
                            break;
                        }
                        case R.id.inputSource_3: {
                            editor.putInt("key_audio_source", 6);
                            editor.apply();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        );
        // The stored gain is offset by 10 from the displayed dB value
        int gain = preferences.getInt(
            "key_microphone_gain", 10
        );
        // The default stored value 10 shows "0 dB "; a stored 25 would show "15 dB ", with a
        // trailing space.
        gainText.setText(
            String.format(
                "%s dB ",
                Integer.toString(gain - 10)
            )
        );
        // The seek bar listener is attached after this, so setting the restored progress does not
        // trigger it; the label was already set above.
        seekbar.setProgress(gain);
        seekbar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(
                    SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags update the label, using the same minus-10 offset; for
                    // example, progress 3 shows "-7 dB ".
                    if (fromUser) {
                        gainText.setText(
                            String.format(
                                "%s dB ",
                                Integer.toString(progress - 10)
                            )
                        );
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Gain is saved only when the user lifts the finger, so one drag produces a single
                // write of the final progress rather than one write per step.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    SharedPreferences.Editor editor =
                        preferences.edit();
                    editor.putInt(
                        "key_microphone_gain",
                        seekBar.getProgress()
                    );
                    editor.apply();
                }
            }
        );
        return view;
    }

    /**
     * Built at construction, so it exists before onCreateView attaches it.
     */
    private final View.OnClickListener recordClickListener = this::openAudioEffectPanel;
}
