/*
 * Builds the settings screen and keeps each control in step with the SharedPreferences that the
 * view model hands out. onCreateView first reads each stored value to check the matching radio
 * button or position a seek bar and its label. It then attaches a listener that writes the user's
 * later choice back under the same key with apply(). The background volume and the karaoke
 * end-of-track mode are also written into static fields of AudioMixState, so any code reading
 * those fields sees the change at once. The hosting context must implement RecorderListener, which
 * the menu button calls with a fragment tag.
 */
package app.ui;

import app.dialog.VoiceOverNotificationDialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import app.voiceover.VoiceOverViewModel;
import app.callbacks.RecorderListener;
import mixer.AudioMixState;

import com.RK.voiceover.R;

import java.util.Locale;

public class SettingsFragment extends Fragment {

    /**
     * Host cast in onAttach; showRecorderDialog calls it, so it is only usable after the fragment
     * is attached.
     */
    private RecorderListener listener;
    private RadioGroup karaokeGroup;
    private TextView formatLabel;
    private TextView qualityLabel;
    private TextView gainLabel;
    private TextView volumeLabel;

    /**
     * Fragment-scoped view model whose SharedPreferences every control on this screen reads and
     * writes.
     */
    private VoiceOverViewModel viewModel;

    /**
     * Asks the host for the recorder screen by tag; the clicked view is not used.
     */
    private void showRecorderDialog(View itemView) {
        listener.setTitle("FRAGMENT_TAG_SA_RECORDER");
    }

    private View.OnClickListener effectClickListener = view -> {
        openAudioEffects(view);
    };

    /**
     * Handles clicks from the effect-preferences button by opening the system audio-effect panel,
     * or a notice when nothing can show it.
     */
    private void openAudioEffects(View v) {

        // Returns early when getActivity() yields null, because the package manager and fragment manager
        // below both come from that activity.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        Intent intent;
        switch (v.getId()) {
            // Only this button id is handled; a click from any other view passes through the
            // switch with no effect.
            case R.id.button_effect_preferences:

                intent = new Intent();
                intent.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                // resolveActivity returns null when no installed app offers the audio-effect
                // control panel. In that case the notification dialog is shown, because
                // startActivityForResult would otherwise throw ActivityNotFoundException.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivityForResult(intent, 10);
                } else {
                    FragmentManager manager = activity.getSupportFragmentManager();
                    VoiceOverNotificationDialog.newInstance().show(manager, "Notify Audio Setting");
                }

                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement RecorderListener,
        // since the menu click handler depends on listener.
        if (context instanceof RecorderListener) {
            listener = (RecorderListener) context;
            super.onAttach(context);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_lantazo_settings, container, false);
        view.findViewById(R.id.show_main_menu).setOnClickListener(v -> showRecorderDialog(v));
        view.findViewById(R.id.button_effect_preferences).setOnClickListener(effectClickListener);

        // ViewModelProviders.of(this) scopes the view model to this fragment rather than to its
        // activity.
        viewModel = ViewModelProviders.of(this).get(VoiceOverViewModel.class);

        formatLabel = view.findViewById(R.id.audio_format_description);

        qualityLabel = view.findViewById(R.id.audio_quality_description);

        SeekBar gainSeekBar = view.findViewById(R.id.microphone_gain_seek_bar);
        gainLabel = view.findViewById(R.id.microphone_gain_description);
        volumeLabel = view.findViewById(R.id.audio_volume_description);

        SeekBar volumeSeekBar = view.findViewById(R.id.audio_volume_seek_bar);


        karaokeGroup = view.findViewById(R.id.karaoke_on_stop);

        final RadioButton stopChoice = view.findViewById(R.id.stop_on_end);
        final RadioButton continueChoice = view.findViewById(R.id.continue_on_end);
        final RadioButton saveChoice = view.findViewById(R.id.save_on_end);

        SharedPreferences preferences = viewModel.getPreferences();

        final RadioGroup formatGroup = view.findViewById(R.id.audio_format_options);
        final RadioButton m4aChoice = view.findViewById(R.id.m4a_button);
        final RadioButton wavChoice = view.findViewById(R.id.wav_button);
        final RadioButton mp3Choice = view.findViewById(R.id.mp3_button);

        // Format codes: 0 is m4a and also the default when the key is missing, 1 is wav, 2 is mp3.
        // Any other stored value leaves every button unchecked and the label at its layout text.
        int fileFormat = preferences.getInt("FileFormat", 0);

        switch (fileFormat) {
            case 0:
                m4aChoice.setChecked(true);
                formatLabel.setText(R.string.audio_file_format_m4a);
                break;
            case 1:
                wavChoice.setChecked(true);
                formatLabel.setText(R.string.audio_file_format_wav);
                break;
            case 2:
                mp3Choice.setChecked(true);
                formatLabel.setText(R.string.audio_file_format_mp3);
                break;
        }

        // Each anonymous listener takes one Editor when it is created and reuses it for every
        // later change; apply() writes in the background and does not report failure.
        formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            SharedPreferences.Editor editor = preferences.edit();

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int button) {
                // Writes the same codes the restore switch above reads, so a choice made here is
                // shown the same way on the next visit.
                switch (button) {
                    case R.id.mp3_button:
                        formatLabel.setText(R.string.audio_file_format_mp3);
                        editor.putInt("FileFormat", 2);
                        editor.apply();
                        break;
                    case R.id.wav_button:
                        formatLabel.setText(R.string.audio_file_format_wav);
                        editor.putInt("FileFormat", 1);
                        editor.apply();
                        break;
                    case R.id.m4a_button:
                        formatLabel.setText(R.string.audio_file_format_m4a);
                        editor.putInt("FileFormat", 0);
                        editor.apply();
                        break;
                }
            }
        });


        RadioGroup qualityGroup = view.findViewById(R.id.audio_quality_options);
        final RadioButton mediumQualityChoice = view.findViewById(R.id.medium_quality);
        final RadioButton highQualityChoice = view.findViewById(R.id.high_quality);
        final RadioButton lowQualityChoice = view.findViewById(R.id.low_quality);


        // Quality is stored as a bit rate: 128000 is shown as high and is the default, 256000 as
        // medium, and 64000 as low. Any other number checks nothing.
        int quality = preferences.getInt("key_audio_quality", 128000);

        switch (quality) {
            case 128000:
                highQualityChoice.setChecked(true);
                qualityLabel.setText(R.string.audio_quality_high);
                break;
            case 256000:
                mediumQualityChoice.setChecked(true);
                qualityLabel.setText(R.string.audio_quality_medium);
                break;
            case 64000:
                lowQualityChoice.setChecked(true);
                qualityLabel.setText(R.string.audio_quality_low);
                break;

        }

        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            SharedPreferences.Editor editor = preferences.edit();

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int button) {
                // Stores the bit rate paired with each button, matching the restore switch, so low
                // saves 64000 and reads back as low.
                switch (button) {
                    case R.id.low_quality:
                        qualityLabel.setText(R.string.audio_quality_low);
                        editor.putInt("key_audio_quality", 64000);
                        editor.apply();
                        break;
                    case R.id.medium_quality:
                        qualityLabel.setText(R.string.audio_quality_medium);
                        editor.putInt("key_audio_quality", 256000);
                        editor.apply();
                        break;
                    case R.id.high_quality:
                        qualityLabel.setText(R.string.audio_quality_high);
                        editor.putInt("key_audio_quality", 128000);
                        editor.apply();
                        break;
                }
            }
        });

        final RadioGroup sourceGroup = view.findViewById(R.id.microphone_input_source);
        final RadioButton defaultSourceChoice = view.findViewById(R.id.default_source);
        final RadioButton microphoneSourceChoice = view.findViewById(R.id.microphone_source);
        final RadioButton cameraSourceChoice = view.findViewById(R.id.camcorder_source);
        final RadioButton unprocessedSourceChoice = view.findViewById(R.id.unprocessed_source);


        // The source is stored as the MediaRecorder.AudioSource value, with DEFAULT used when the
        // key is unset. The literal 6 is the value paired with the unprocessed button here and in
        // the listener below.
        int source = preferences.getInt("key_audio_source", MediaRecorder.AudioSource.DEFAULT);

        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT:
                defaultSourceChoice.setChecked(true);
                break;
            case MediaRecorder.AudioSource.MIC:
                microphoneSourceChoice.setChecked(true);

                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                cameraSourceChoice.setChecked(true);
                break;

            case 6:
                unprocessedSourceChoice.setChecked(true);
                break;
        }


        // Unlike format and quality, the source choice updates no label; it only saves the value.
        sourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            SharedPreferences.Editor editor = preferences.edit();

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int button) {
                switch (button) {
                    case R.id.default_source:
                        editor.putInt("key_audio_source", MediaRecorder.AudioSource.DEFAULT);
                        editor.apply();
                        break;
                    case R.id.microphone_source:
                        editor.putInt("key_audio_source", MediaRecorder.AudioSource.MIC);
                        editor.apply();
                        break;
                    case R.id.camcorder_source:
                        editor.putInt("key_audio_source", MediaRecorder.AudioSource.CAMCORDER);
                        editor.apply();
                        break;
                    case R.id.unprocessed_source:
                        editor.putInt("key_audio_source", 6);
                        editor.apply();
                        break;
                }
            }
        });


        // the stored gain is the bar's progress; the label shows it shifted down by 10 dB
        gainLabel.setText(String.format("%s dB ", Integer.toString(preferences.getInt("key_microphone_gain", 10) - 10)));
        // Setting progress here does not touch the label, which was written just above from the
        // same stored value.
        gainSeekBar.setProgress(preferences.getInt("key_microphone_gain", 10));

        // The label follows every drag, but the preference is written only when the touch is
        // released. A drag from 10 through 20 to 30 saves only 30.
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Example: progress 0 reads "-10 dB " and progress 25 reads "15 dB ".
                    gainLabel.setText(String.format("%s dB ", Integer.toString(progress - 10)));

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("key_microphone_gain", seekBar.getProgress());
                editor.apply();

            }
        });

        // Each user move maps progress p to label p + 1 and volume (p + 1) / 100, so p = 49 shows
        // 50 and sets 0.5. The value is kept only in AudioMixState and is never saved to
        // preferences.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    volumeLabel.setText(String.format(Locale.US, "%d", progress + 1));
                    AudioMixState.backgroundVolume = (float) (progress + 1) / 100f;

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The listener is already attached here, but fromUser is false, so
        // AudioMixState.backgroundVolume is not rewritten. A volume of 0.5 puts the bar at 50.
        volumeSeekBar.setProgress(Math.round(AudioMixState.backgroundVolume * 100f));


        // The label shows the rounded percentage of the current volume, so 0.5 reads 50.
        volumeLabel.setText(String.format(Locale.US, "%d", Math.round(AudioMixState.backgroundVolume * 100f)));

        // The stored value is the checked button's resource id itself, with continue_on_end as the
        // default. Restoring only checks a button: the group listener is attached further down, so
        // AudioMixState's karaoke flags are not set here.
        int action = preferences.getInt("key_karaoke_on_stop", R.id.continue_on_end);
        switch (action) {
            case R.id.stop_on_end:

                stopChoice.setChecked(true);
                break;
            case R.id.continue_on_end:

                continueChoice.setChecked(true);
                break;
            case R.id.save_on_end:

                saveChoice.setChecked(true);
                break;
        }

        // One editor is shared by every later karaoke change.
        final SharedPreferences.Editor editor = preferences.edit();

        karaokeGroup.setOnCheckedChangeListener((radioGroup, button) -> {
            saveKaraokeOnStop(editor, radioGroup, button);
        });

        return view;

    }

    /**
     * Saves the checked id, then sets exactly one of the three AudioMixState karaoke flags true
     * and the other two false, so readers see a single mode. An id that matches no case is still
     * saved but leaves the flags as they were; radioGroup is not used.
     */
    private static void saveKaraokeOnStop(SharedPreferences.Editor editor, RadioGroup radioGroup, int button) {
        editor.putInt("key_karaoke_on_stop", button);
        editor.apply();
        switch (button) {
            case R.id.stop_on_end:
                AudioMixState.stopOnKaraoke = true;
                AudioMixState.saveOnKaraoke = false;
                AudioMixState.continueOnKaraoke = false;
                break;
            case R.id.continue_on_end:
                AudioMixState.stopOnKaraoke = false;
                AudioMixState.saveOnKaraoke = false;
                AudioMixState.continueOnKaraoke = true;
                break;
            case R.id.save_on_end:
                AudioMixState.stopOnKaraoke = false;
                AudioMixState.saveOnKaraoke = true;
                AudioMixState.continueOnKaraoke = false;
                break;
        }
    }
}
