/*
 * Settings screen where the user picks three recording preferences: output file format, audio
 * quality as a bit rate, and the recording source. Each is stored as an int in the shared
 * preferences that the view model supplies. onCreateView reads each stored value, checks the
 * matching radio button and shows its detail text. Only after that does it attach change listeners
 * that save the new choice. The back button asks the host activity, captured in onAttach, to load
 * the narrator fragment by its tag, so onAttach must succeed before any click.
 */
package com.RK.voiceover.audioNarrator.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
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

import com.RK.voiceover.R;
import com.RK.voiceover.audioNarrator.viewmodel.NarratorViewModel;
import com.RK.voiceover.voInterface.FragmentInteractionInterface;

public class AudioNarratorSettings extends Fragment {

	/**
	 * Host activity, assigned in onAttach; the back button uses it to switch fragments by tag.
	 */
	private FragmentInteractionInterface mListener;
	/**
	 * Scoped to this fragment, not to the activity; here it is used only to reach the shared
	 * preferences.
	 */
	private NarratorViewModel mNarratorViewModel;
	/**
	 * Updated both when the saved format is restored and on each later change.
	 */
	private TextView mFileFormatDetail;
	private TextView mAudioQualityDetail;

	public AudioNarratorSettings() {
		// required empty constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflating layout
		View view = inflater.inflate(R.layout.fragment_audio_narrator_settings, container, false);

		// mListener is read when the click happens; onAttach runs before onCreateView, so it is
		// already set by then.
		view.findViewById(R.id.back).setOnClickListener(view1 -> mListener.loadFragmentByTag("FRAGMENT_AUDIO_NARRATOR"));
		mNarratorViewModel = ViewModelProviders.of(this).get(NarratorViewModel.class);

		mFileFormatDetail = view.findViewById(R.id.audio_output_details);
		mAudioQualityDetail = view.findViewById(R.id.audio_quality_detail);
		SharedPreferences sharedPreferences = mNarratorViewModel.getSharedPreferences();

		RadioGroup radioOutput = view.findViewById(R.id.radioOutput);
		RadioButton radioAac = view.findViewById(R.id.radioAAC);
		RadioButton radioWav = view.findViewById(R.id.radioWav);
		RadioButton radioMp3 = view.findViewById(R.id.radioMP3);

		// 0 = AAC, 1 = WAV, 2 = MP3
		int fileFormat = sharedPreferences.getInt("FileFormat", 0);
		// A stored value outside 0–2 matches no case, so no button is checked and the detail text
		// keeps its layout default.
		switch (fileFormat){
			case 0:
				radioAac.setChecked(true);
				mFileFormatDetail.setText(R.string.file_format_detail_aac);
				break;
			case 1:
				radioWav.setChecked(true);
				mFileFormatDetail.setText(R.string.file_format_detail_wav);
				break;
			case 2:
				radioMp3.setChecked(true);
				mFileFormatDetail.setText(R.string.file_format_detail_mp3);
				break;
		}

		// The listener is attached after the saved state is restored, so restoring it with
		// setChecked does not write the value back.
		radioOutput.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			// One editor is created with the listener and reused for every change; apply writes
			// asynchronously.
			final SharedPreferences.Editor editor = sharedPreferences.edit();

			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Mapping matches the read switch: tapping MP3 stores 2, and the next time the
				// screen opens that 2 checks radioMp3.
				switch (checkedId) {
					case R.id.radioAAC:
						mFileFormatDetail.setText(R.string.file_format_detail_aac);
						editor.putInt("FileFormat", 0);
						editor.apply();
						break;
					case R.id.radioMP3:
						mFileFormatDetail.setText(R.string.file_format_detail_mp3);
						editor.putInt("FileFormat", 2);
						editor.apply();
						break;
					case R.id.radioWav:
						mFileFormatDetail.setText(R.string.file_format_detail_wav);
						editor.putInt("FileFormat", 1);
						editor.apply();
						break;
				}
			}
		});


		RadioGroup audioQualityRadioGroup = view.findViewById(R.id.radio_audio_quality);
		RadioButton radioHigh = view.findViewById(R.id.radioHigh);
		RadioButton radioMedium = view.findViewById(R.id.radioMedium);
		RadioButton radioBasic = view.findViewById(R.id.radioBasic);

		// bit rate in bits per second
		int audioQualityBitRate = sharedPreferences.getInt("key_audio_quality", 128000);
		// With no saved value the default of 128000 checks Medium; any rate other than 256000,
		// 128000 or 64000 checks nothing.
		switch (audioQualityBitRate){
			case 256000:
				radioHigh.setChecked(true);
				mAudioQualityDetail.setText(R.string.audio_quality_high_detail);
				break;
			case 128000:
				radioMedium.setChecked(true);
				mAudioQualityDetail.setText(R.string.audio_quality_medium_detail);
				break;
			case 64000:
				radioBasic.setChecked(true);
				mAudioQualityDetail.setText(R.string.audio_quality_basic_detail);
				break;
		}

		audioQualityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Stores the bit rate itself rather than an index. For example, Basic stores
				// 64000, which the read switch maps back to radioBasic.
				switch (checkedId){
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

		RadioGroup audioSourceGroup = view.findViewById(R.id.radioGroupAudioSource);
		RadioButton defaultSource = view.findViewById(R.id.audioSourceDefault);
		RadioButton micSource = view.findViewById(R.id.audioSourceMic);
		RadioButton camcorderSource = view.findViewById(R.id.audioSourceCamcorder);
		RadioButton voiceRecognizerSource = view.findViewById(R.id.audioSourceVoiceRecognition);

		// The stored value is the platform MediaRecorder.AudioSource constant itself, falling back
		// to DEFAULT when nothing is saved.
		int savedAudioSource = sharedPreferences.getInt("key_audio_source", MediaRecorder.AudioSource.DEFAULT);

		// The source has no detail text; only the radio state is restored.
		switch (savedAudioSource){
			case MediaRecorder.AudioSource.DEFAULT:
				defaultSource.setChecked(true);
				break;
			case MediaRecorder.AudioSource.MIC:
				micSource.setChecked(true);
				break;
			case MediaRecorder.AudioSource.CAMCORDER:
				camcorderSource.setChecked(true);
				break;
			case MediaRecorder.AudioSource.VOICE_RECOGNITION:
				voiceRecognizerSource.setChecked(true);
				break;
		}

		audioSourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each button writes its MediaRecorder constant, so the values stay consistent
				// with the read switch above.
				switch (checkedId){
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
		return view;
	}



	/**
	 * Fails fast with a RuntimeException if the host activity does not implement the interaction
	 * interface the back button relies on.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof FragmentInteractionInterface) {
			mListener = (FragmentInteractionInterface) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}

		super.onAttach(context);
	}
}
