/*
 * Shows the recorder's audio settings and saves each choice to the SharedPreferences held by
 * VoiceOverViewModel as soon as it changes. For the output format, bit rate, input source and
 * microphone gain, onCreateView first reads the stored value to preset the widgets, then installs
 * a listener that writes new values under the same key. Another button opens the system
 * audio-effects panel when some activity can handle it, or shows a NotifyAudioSetting dialog
 * otherwise. The back button asks the host, captured in onAttach, to show the recorder fragment.
 */
package com.RK.voiceover;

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
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.RK.voiceover.dialog.NotifyAudioSetting;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;

public class FragmentAudioSettings extends Fragment {

    private VoiceOverViewModel mVoiceOverViewModel;
    private TextView mFileFormatDetail;
    private TextView mAudioQualityDetail;
    /**
     * dB label for the gain bar, set at setup and updated while the user drags.
     */
    private TextView tvMicGain;
    /**
     * Host, set in onAttach; only the back button uses it.
     */
    private FragmentInteractionInterface mListener;

    public FragmentAudioSettings() {
        // Required empty public constructor
    }

    /**
     * Every preset is applied before its listener is attached, so checking the stored buttons here
     * fires no change events and writes nothing back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recorder_audio_settings, container, false);

        v.findViewById(R.id.back).setOnClickListener(view ->
                mListener.loadFragmentByTag("FRAGMENT_TAG_RECORDER"));
        v.findViewById(R.id.audioSettings).setOnClickListener(settingBtnClick);

        // ViewModel scoped to this fragment; only its SharedPreferences are used here.
        mVoiceOverViewModel = ViewModelProviders.of(this).get(VoiceOverViewModel.class);
        mFileFormatDetail = v.findViewById(R.id.audio_output_details);
        mAudioQualityDetail = v.findViewById(R.id.audio_quality_detail);
        SeekBar mMicGain = v.findViewById(R.id.micGainBar);
        tvMicGain = v.findViewById(R.id.tvMicGain);

        SharedPreferences sharedPreferences = mVoiceOverViewModel.getSharedPreferences();

        // Format
        RadioGroup radioGroup = v.findViewById(R.id.radioOutput);
        RadioButton aac = v.findViewById(R.id.radioAAC);
        RadioButton wav = v.findViewById(R.id.radioWav);
        RadioButton mp3 = v.findViewById(R.id.radioMP3);

        // 0 = AAC, 1 = WAV, 2 = MP3
        int format = sharedPreferences.getInt("FileFormat", 0);

        // Presets the button and description from the stored code; a code outside 0 to 2 leaves no
        // button checked and the description as the layout defines it.
        switch(format)
        {
            case 0:
            {
                aac.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_aac);
            }
            break;
            case 2:
            {
                mp3.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_mp3);
            }
            break;
            case 1:
            {
                wav.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_wav);
            }
            break;
        }

        radioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    // One Editor is created per listener and reused; apply after each put saves
                    // the change asynchronously without blocking the UI thread.
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    @Override
                    public void onCheckedChanged(RadioGroup rg, int checkedId)
                    {
                        switch(checkedId) {
                            case R.id.radioAAC: // AAC
                                {
                                    mFileFormatDetail.setText(R.string.file_format_detail_aac);
                                    // The codes written here must match the preset switch above:
                                    // AAC 0, MP3 2, WAV 1.
                                    editor.putInt("FileFormat", 0);
                                    editor.apply();
                                }
                                break;
                            case R.id.radioMP3: // MP3
                                {
                                    mFileFormatDetail.setText(R.string.file_format_detail_mp3);
                                    editor.putInt("FileFormat", 2);
                                    editor.apply();
                                }
                                break;
                            case R.id.radioWav: // WAV
                                {
                                    mFileFormatDetail.setText(R.string.file_format_detail_wav);
                                    editor.putInt("FileFormat", 1);
                                    editor.apply();
                                }
                                break;
                        }
                    }
                });

        // Quality
        RadioGroup radioGroupAudioQuality = v.findViewById(R.id.radio_audio_quality);
        RadioButton radioButtonHigh = v.findViewById(R.id.radioHigh);
        RadioButton radioButtonMedium = v.findViewById(R.id.radioMedium);
        RadioButton radioButtonBasic = v.findViewById(R.id.radioBasic);

        // Bit rate in bits per second, defaulting to 128000 (medium); only 64000, 128000 and
        // 256000 select a button, and any other stored value leaves the group unchecked.
        int currBitRate = sharedPreferences.getInt("key_audio_quality", 128000);

        switch (currBitRate){
            case 128000:
                radioButtonMedium.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_medium_detail);
                break;
            case 64000:
                radioButtonBasic.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_basic_detail);
                break;
            case 256000:
                radioButtonHigh.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_high_detail);
                break;
        }

        radioGroupAudioQuality.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    @Override
                    public void onCheckedChanged(RadioGroup rg, int checkedId)
                    {
                        switch(checkedId) {
                            // Each choice stores its exact rate, so values written here always
                            // match a case of the preset switch.
                            case R.id.radioHigh:
                                mAudioQualityDetail.setText(R.string.audio_quality_high_detail);
                                editor.putInt("key_audio_quality", 256000);
                                editor.apply();
                                break;
                            case R.id.radioMedium:
                                mAudioQualityDetail.setText(R.string.audio_quality_medium_detail);
                                editor.putInt("key_audio_quality", 128000);
                                editor.apply();
                                break;
                            case R.id.radioBasic:
                                mAudioQualityDetail.setText(R.string.audio_quality_basic_detail);
                                editor.putInt("key_audio_quality",64000);
                                editor.apply();
                                break;
                        }
                    }
                });


        // Audio Source
        RadioGroup radioGroupAudioSrc = v.findViewById(R.id.radioGroupAudioSource);
        RadioButton prefDefault = v.findViewById(R.id.audioSourceDefault);
        RadioButton audioSourceMic = v.findViewById(R.id.audioSourceMic);
        RadioButton audioSourceCamcorder = v.findViewById(R.id.audioSourceCamcorder);
        RadioButton audioSourceVoice = v.findViewById(R.id.audioSourceVoiceRecognition);

        // The stored values are MediaRecorder.AudioSource constants, with DEFAULT used when
        // nothing has been saved.
        int currAudioSrc = sharedPreferences.getInt("key_audio_source",
                MediaRecorder.AudioSource.DEFAULT);

        // A stored source other than the four offered leaves the group unchecked.
        switch (currAudioSrc){
            case MediaRecorder.AudioSource.DEFAULT:
                prefDefault.setChecked(true);
                break;
            case MediaRecorder.AudioSource.MIC:
                audioSourceMic.setChecked(true);
                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                audioSourceCamcorder.setChecked(true);
                break;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                audioSourceVoice.setChecked(true);
                break;
        }

        radioGroupAudioSrc.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {

                    // Same reused-Editor pattern as the groups above; this group only saves and
                    // shows no description.
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    @Override
                    public void onCheckedChanged(RadioGroup rg, int checkedId)
                    {
                        switch(checkedId) {
                            case R.id.audioSourceDefault:
                                editor.putInt("key_audio_source", MediaRecorder.AudioSource.DEFAULT);
                                editor.apply();
                                break;
                            case R.id.audioSourceMic:
                                editor.putInt("key_audio_source", MediaRecorder.AudioSource.MIC);
                                editor.apply();
                                break;
                            case R.id.audioSourceCamcorder:
                                editor.putInt("key_audio_source", MediaRecorder.AudioSource.CAMCORDER);
                                editor.apply();
                                break;
                            case R.id.audioSourceVoiceRecognition:
                                editor.putInt("key_audio_source", MediaRecorder.AudioSource.VOICE_RECOGNITION);
                                editor.apply();
                                break;
                        }
                    }
                });

        // Mic Gain

        int currMicGain = sharedPreferences.getInt("key_microphone_gain", 10);
        // Gain is stored as the raw bar progress and the label subtracts 10: the default of 10
        // shows 0 dB, progress 0 shows -10 dB and progress 25 shows 15 dB.
        tvMicGain.setText(String.format("%s dB ", Integer.toString(currMicGain - 10)));
        // Progress is set before the listener is attached, so no change callback fires for the
        // initial value.
        mMicGain.setProgress(currMicGain);

        mMicGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label live; programmatic changes leave it alone.
                if(fromUser) {
                    tvMicGain.setText(String.format("%s dB ", Integer.toString(progress - 10)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved once when the drag ends rather than at every progress step,
                // so a single drag writes the preference only once.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("key_microphone_gain", seekBar.getProgress());
                editor.apply();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The back button depends on this cast; a host that does not implement
        // FragmentInteractionInterface makes attaching throw.
        if (context instanceof com.RK.voiceover.voInterface.FragmentInteractionInterface) {
            mListener = (com.RK.voiceover.voInterface.FragmentInteractionInterface) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    /**
     * Handles only the audioSettings button; any other id does nothing.
     */
    private View.OnClickListener settingBtnClick = v -> {
        switch (v.getId()) {
            case R.id.audioSettings:
                // Android settings Intent
                Intent audioEffectsIntent = new Intent();
                audioEffectsIntent.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                // resolveActivity checks that an installed activity handles the audio-effects
                // panel intent, since starting an intent nobody handles throws
                // ActivityNotFoundException.
                if (audioEffectsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(audioEffectsIntent, 10);
                }
                else {
                    // With no handler available, the NotifyAudioSetting dialog is shown instead.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    NotifyAudioSetting settingDialog = NotifyAudioSetting.newInstance();
                    settingDialog.show(fragmentManager, "Notify Audio Setting");
                }
                break;
        }
    };
}
