/*
 * Builds the lantazo settings screen and keeps each control in step with its saved value.
 * onCreateView inflates the layout and reads the ViewModel's shared preferences to pre-check the
 * file format, bit rate, audio source, microphone gain and on-stop buttons. It then attaches
 * listeners that write each change back with apply(). Background volume and the on-stop mode are
 * also written into static LantaZoSettings fields, where other code reads them. The audio settings
 * button opens the system audio effects panel or a notice dialog, and onAttach requires the host
 * to implement the interaction interface used by the back button.
 */
package com.RK.voiceover.lantazo.view;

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

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverViewModel;
import com.RK.voiceover.dialog.NotifyAudioSetting;
import com.RK.voiceover.lantazo.utils.LantaZoSettings;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;

import java.util.Locale;

/**
 * VoiceOver settings fragment.
 */

public class FragmentLantaZoSettings extends Fragment {
    /**
     * Gives access to the shared preferences behind every saved setting on this screen.
     */
    private VoiceOverViewModel mVoiceOverViewModel;

    /**
     * Detail texts are set once when a saved value is restored and again on every new selection.
     */
    private TextView mFileFormatDetail;
    private TextView mAudioQualityDetail;

    private TextView tvMicGain;
    private TextView tvBGVolume;
    /**
     * Group whose buttons choose what happens when background playback completes: stop, continue
     * or loop.
     */
    private RadioGroup mBGVolumeRadioGroup;

    /**
     * Set in onAttach; the back button calls it to load the recorder fragment by tag.
     */
    private FragmentInteractionInterface mListener;

    public FragmentLantaZoSettings() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mRootView = inflater.inflate(R.layout.vo_fragment_sa_settings, container, false);

        View backBtn = mRootView.findViewById(R.id.back);
        backBtn.setOnClickListener(v -> mListener.loadFragmentByTag("FRAGMENT_TAG_SA_RECORDER"));

        View audioSettingsBtn = mRootView.findViewById(R.id.audioSettings);

        audioSettingsBtn.setOnClickListener(settingBtnClick);
        // Scoped to this fragment, and it must be obtained before the preference reads below.
        mVoiceOverViewModel = ViewModelProviders.of(this).get(VoiceOverViewModel.class);

        mFileFormatDetail = mRootView.findViewById(R.id.audio_output_details);
        mAudioQualityDetail = mRootView.findViewById(R.id.audio_quality_detail);

        SeekBar mMicrophoneGain = mRootView.findViewById(R.id.micGainBar);
        tvMicGain = mRootView.findViewById(R.id.tvMicGain);

        tvBGVolume = mRootView.findViewById(R.id.tvBackgroundMusicVolume);
        SeekBar mBackgroundVolume = mRootView.findViewById(R.id.backgroundMusicVolume);
        mBGVolumeRadioGroup = mRootView.findViewById(R.id.radioBackgroundCompetion);
        RadioButton mStopOnCompletion = mRootView.findViewById(R.id.radioStopOnCompletion);
        RadioButton mLoop = mRootView.findViewById(R.id.radioLoop);
        RadioButton mContinue = mRootView.findViewById(R.id.radioContinue);

        SharedPreferences sharedPreferences = mVoiceOverViewModel.getSharedPreferences();

        RadioGroup outputRadioGroup = mRootView.findViewById(R.id.radioOutput);
        RadioButton mAAC = mRootView.findViewById(R.id.radioAAC);
        RadioButton mWAV = mRootView.findViewById(R.id.radioWav);
        RadioButton mMP3 = mRootView.findViewById(R.id.radioMP3);

        // File format: 0 = AAC, 1 = WAV, 2 = MP3
        switch (sharedPreferences.getInt("FileFormat", 0)) {
            // A saved value outside 0 to 2 matches no case, so no format button is checked and the
            // detail text keeps its layout value.
            case 2:
                mMP3.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_mp3);
                break;

            case 1:
                mWAV.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_wav);
                break;

            case 0:
                mAAC.setChecked(true);
                mFileFormatDetail.setText(R.string.file_format_detail_aac);
                break;
        }

        // Registered after the restore above, so pre-checking the saved button does not cause a
        // write back.
        outputRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // One editor is created with the listener and reused for every change, and each
            // apply() commits the single key put just before it.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // id is the view id of the newly checked button; ids not listed here are ignored.
                switch (id) {
                    case R.id.radioAAC:
                        mFileFormatDetail.setText(R.string.file_format_detail_aac);
                        editor.putInt("FileFormat", 0);
                        editor.apply();
                        break;
                    case R.id.radioWav:
                        mFileFormatDetail.setText(R.string.file_format_detail_wav);
                        editor.putInt("FileFormat", 1);
                        editor.apply();
                        break;
                    case R.id.radioMP3:
                        mFileFormatDetail.setText(R.string.file_format_detail_mp3);
                        editor.putInt("FileFormat", 2);
                        editor.apply();
                        break;
                }
            }
        });

        RadioGroup audioQualityRadioGroup = mRootView.findViewById(R.id.radio_audio_quality);
        RadioButton mHigh = mRootView.findViewById(R.id.radioHigh);
        RadioButton mMedium = mRootView.findViewById(R.id.radioMedium);
        RadioButton mBasic = mRootView.findViewById(R.id.radioBasic);

        // Audio quality is stored as a bit rate
        switch (sharedPreferences.getInt("key_audio_quality", 128000)) {
            // Only these three rates are recognised; with nothing saved, the default 128000
            // selects Medium, and any other saved number leaves all three unchecked.
            case 256000:
                mHigh.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_high_detail);
                break;

            case 128000:
                mMedium.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_medium_detail);
                break;

            case 64000:
                mBasic.setChecked(true);
                mAudioQualityDetail.setText(R.string.audio_quality_basic_detail);
                break;
        }

        // Maps High, Medium and Basic to 256000, 128000 and 64000, the same values the restore
        // switch above expects.
        audioQualityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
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
                        editor.putInt("key_audio_quality", 64000);
                        editor.apply();
                        break;
                }
            }
        });

        RadioGroup audioSourceRadioGroup = mRootView.findViewById(R.id.radioGroupAudioSource);
        RadioButton mDefaultAudioSource = mRootView.findViewById(R.id.audioSourceDefault);
        RadioButton mMicAudioSource = mRootView.findViewById(R.id.audioSourceMic);
        RadioButton mCamcorderAudioSource = mRootView.findViewById(R.id.audioSourceCamcorder);
        RadioButton mVoiceRecordingAudioSource = mRootView.findViewById(R.id.audioSourceVoiceRecognition);

        // The saved value is a MediaRecorder.AudioSource constant, and 0 is DEFAULT, so a fresh
        // install checks the default source.
        switch (sharedPreferences.getInt("key_audio_source", 0)) {
            case MediaRecorder.AudioSource.DEFAULT:
                mDefaultAudioSource.setChecked(true);
                break;
            case MediaRecorder.AudioSource.MIC:
                mMicAudioSource.setChecked(true);
                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                mCamcorderAudioSource.setChecked(true);
                break;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                mVoiceRecordingAudioSource.setChecked(true);
                break;
            default:
                break;
        }

        // Saves the MediaRecorder constant for the chosen button, ready for the restore switch
        // above on the next visit.
        audioSourceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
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

        // Gain bar progress is offset by 10 so that 10 shows as 0 dB
        int gain = sharedPreferences.getInt("key_microphone_gain",10);
        // For example, a saved progress of 25 shows "15 dB " and the default 10 shows "0 dB ".
        tvMicGain.setText(String.format("%s dB ",Integer.toString(gain-10)));
        // Set before the listener is attached, so this initial position fires no callback from
        // this code.
        mMicrophoneGain.setProgress(gain);
        mMicrophoneGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // b is true only for user drags, so progress set in code leaves the label alone.
                if (b)
                    tvMicGain.setText(String.format("%s dB ",Integer.toString(i-10)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Saved only when the drag ends, so the preference gets the final position and not
            // every step along the way.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("key_microphone_gain", seekBar.getProgress());
                editor.apply();
            }
        });

        // Attached before the setProgress call below; that call reports fromUser as false, so it
        // does not rewrite the volume.
        mBackgroundVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (b) {
                    // Progress is shifted up by one: progress 49 shows 50 and sets the volume to
                    // 0.5, and progress 0 gives 0.01, so a drag never sets zero.
                    tvBGVolume.setText(String.format(Locale.US, "%d", progress + 1));
                    // The volume is held only in LantaZoSettings; this fragment does not store
                    // it in shared preferences.
                    LantaZoSettings.mLantaZoVolume = ((float) (progress + 1) / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Converts the static volume back to a 0 to 100 scale with rounding; the default 0.5 puts
        // the bar at 50 and shows 50.
        mBackgroundVolume.setProgress(Math.round(LantaZoSettings.mLantaZoVolume * 100));
        tvBGVolume.setText(String.format(Locale.US, "%d", Math.round(LantaZoSettings.mLantaZoVolume * 100)));

        // The saved key holds the checked button's view id itself, and radioLoop is the default
        // when nothing has been saved.
        switch (sharedPreferences.getInt("key_karaoke_on_stop", R.id.radioLoop)) {
            case R.id.radioStopOnCompletion:
                // Restoring the button here does not set the three LantaZoSettings flags,
                // because the group listener is registered only afterwards.
                mStopOnCompletion.setChecked(true);
                break;
            case R.id.radioContinue:
                mContinue.setChecked(true);
                break;
            case R.id.radioLoop:
                mLoop.setChecked(true);
                break;
            default:
                break;
        }

        // One editor is shared by the lambda below for every on-stop change.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        mBGVolumeRadioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {

            // The raw checked id is saved first, so the restore switch above can match it
            // directly.
            editor.putInt("key_karaoke_on_stop", checkedId);
            editor.apply();

            // For each recognised id exactly one of the three flags ends up true; any other id
            // leaves all three as they were.
            switch (checkedId) {
                case R.id.radioStopOnCompletion:
                    LantaZoSettings.mLantaZoStopOnCompletion = true;
                    LantaZoSettings.mLantaZoContinueRecord = false;
                    LantaZoSettings.mLantaZoLoop = false;
                    break;

                case R.id.radioContinue:
                    LantaZoSettings.mLantaZoStopOnCompletion = false;
                    LantaZoSettings.mLantaZoContinueRecord = true;
                    LantaZoSettings.mLantaZoLoop = false;
                    break;

                case R.id.radioLoop:
                    LantaZoSettings.mLantaZoStopOnCompletion = false;
                    LantaZoSettings.mLantaZoContinueRecord = false;
                    LantaZoSettings.mLantaZoLoop = true;
                    break;
            }
        });

        return mRootView;
    }

    /**
     * Built as a field initializer, so it already exists when onCreateView attaches it to the
     * audio settings button.
     */
    private View.OnClickListener settingBtnClick = v -> {
        final FragmentActivity activityContext = getActivity();

        // A click that arrives while the fragment is detached does nothing.
        if (activityContext == null) {
            return;
        }

        if (v.getId() == R.id.audioSettings) {
            Intent audioEffectsIntent = new Intent();
            audioEffectsIntent.setAction(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            // resolveActivity checks that an installed activity handles the panel intent, because
            // starting an intent with no handler would throw ActivityNotFoundException; without a
            // handler the user sees a dialog.
            if (audioEffectsIntent.resolveActivity(activityContext.getPackageManager()) != null) {
                startActivityForResult(audioEffectsIntent, 10);
            } else {
                FragmentManager fragmentManager = activityContext.getSupportFragmentManager();
                NotifyAudioSetting notifyAudioSettingDialog = NotifyAudioSetting.newInstance();
                notifyAudioSettingDialog.show(fragmentManager, "Notify Audio Setting");
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once when the host lacks the interface, because the back button calls mListener
        // without a null check.
        if (context instanceof FragmentInteractionInterface) {
            mListener = (FragmentInteractionInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(context);
    }
}
