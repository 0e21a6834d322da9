/*
 * Shows a dialog for choosing the microphone input that recordings use, and applies the choice
 * everywhere it is held. onCreateDialog inflates four option rows, stores their labels in static
 * fields and colours the label that matches vo_constants.audioSource. All four rows share one
 * click listener. That listener stores the new source number in vo_constants, copies its text and
 * tint onto the recorder screen's static views, saves it in the "PREFERENCE" shared preferences
 * under "audioSource" and dismisses the dialog. The stored numbers are passed on as audio source
 * codes, so they must stay in step with the recorder's expectations.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.vo_Recorder;
import com.RK.voiceover.vo_constants;

/**
 * newInstance takes no arguments. The dialog's state is entirely the static fields below plus
 * those in vo_constants and vo_Recorder.
 */
public class AudioSource extends DialogFragment {
    /**
     * These static label references are overwritten on every onCreateDialog call, so they refer to
     * the most recently created dialog.
     */
    public static TextView tvAudioSourceDefault;
    public static TextView tvAudioSourceMic;
    public static TextView tvAudioSourceCamcorder;
    public static TextView tvAudioSourceVoiceRecognition;
    public static AudioSource newInstance() {
        return new AudioSource();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.audio_source));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the builder's setView attaches the inflated view to the
        // dialog.
        View dialogView = inflater.inflate(R.layout.dialog_audio_source, null);
        LinearLayout audioSourceDefault = dialogView.findViewById(R.id.audioSourceDefault);
        LinearLayout audioSourceMic = dialogView.findViewById(R.id.audioSourceMic);
        LinearLayout audioSourceCamcorder = dialogView.findViewById(R.id.audioSourceCamcorder);
        LinearLayout audioSourceVoiceRecognition = dialogView.findViewById(R.id.audioSourceVoiceRecognition);

        tvAudioSourceDefault = dialogView.findViewById(R.id.tvAudioSourceDefault);
        tvAudioSourceMic = dialogView.findViewById(R.id.tvAudioSourceMic);
        tvAudioSourceCamcorder = dialogView.findViewById(R.id.tvAudioSourceCamcorder);
        tvAudioSourceVoiceRecognition = dialogView.findViewById(R.id.tvAudioSourceVoiceRecognition);

        // Highlight the currently selected MediaRecorder audio source
        switch (vo_constants.audioSource) {
            // The values 0, 1, 5 and 6 are the MediaRecorder.AudioSource codes DEFAULT, MIC,
            // CAMCORDER and VOICE_RECOGNITION. Any other stored value leaves every label in its
            // default colour.
            case 0:
                tvAudioSourceDefault.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                break;
            case 1:
                tvAudioSourceMic.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                break;
            case 5:
                tvAudioSourceCamcorder.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                break;
            case 6:
                tvAudioSourceVoiceRecognition.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                break;
        }
        // Listeners are attached after highlighting. The order does not matter, because no click
        // can arrive until the dialog is shown.
        audioSourceDefault.setOnClickListener(mAudioSourceListener);
        audioSourceMic.setOnClickListener(mAudioSourceListener);
        audioSourceCamcorder.setOnClickListener(mAudioSourceListener);
        audioSourceVoiceRecognition.setOnClickListener(mAudioSourceListener);
        builder.setView(dialogView);
        return builder.create();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * One listener branches on the clicked row's id. Each branch sets the same four things with
     * its own code, string and colour, so a new source needs a case both here and in the highlight
     * switch.
     */
    private View.OnClickListener mAudioSourceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.audioSourceDefault:
                    // The shared value is updated before the UI and the preference, so readers of
                    // vo_constants see the choice at once.
                    vo_constants.audioSource = 0;
                    tvAudioSourceDefault.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                    // Each recorder label is updated only when it is non-null, so the dialog can
                    // be used whether or not the recorder screen has created them.
                    if (vo_Recorder.tvAudioSource != null) {
                        vo_Recorder.tvAudioSource.setText(getResources().getString(R.string.audio_source_deafult));
                    }
                    if (vo_Recorder.tvAudioSourceSelected != null) {
                        vo_Recorder.tvAudioSourceSelected.setText(getResources().getString(R.string.audio_source_deafult));
                    }
                    // The same colour state list tints both recorder buttons. This keeps the
                    // regular and the "selected" indicator matching.
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioSource, ContextCompat.getColorStateList(getContext(), R.color.audio_source_default));
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioSourceSelected, ContextCompat.getColorStateList(getContext(), R.color.audio_source_default));
                    // The "audioSource" preference stores the raw code, for example 5 for
                    // Camcorder. apply() saves it asynchronously.
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("audioSource", 0).apply();
                    break;
                case R.id.audioSourceMic:
                    vo_constants.audioSource = 1;
                    tvAudioSourceMic.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                    if (vo_Recorder.tvAudioSource != null) {
                        vo_Recorder.tvAudioSource.setText(getResources().getString(R.string.audio_source_mic));
                    }
                    if (vo_Recorder.tvAudioSourceSelected != null) {
                        vo_Recorder.tvAudioSourceSelected.setText(getResources().getString(R.string.audio_source_mic));
                    }
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioSource, ContextCompat.getColorStateList(getContext(), R.color.audio_source_mic));
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioSourceSelected, ContextCompat.getColorStateList(getContext(), R.color.audio_source_mic));
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("audioSource", 1).apply();
                    break;
                case R.id.audioSourceCamcorder:
                    // Camcorder maps to code 5, not 2. The stored value is the MediaRecorder code,
                    // not the row's position in the list.
                    vo_constants.audioSource = 5;
                    tvAudioSourceCamcorder.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                    if (vo_Recorder.tvAudioSource != null) {
                        vo_Recorder.tvAudioSource.setText(getResources().getString(R.string.audio_source_camcorder));
                    }
                    if (vo_Recorder.tvAudioSourceSelected != null) {
                        vo_Recorder.tvAudioSourceSelected.setText(getResources().getString(R.string.audio_source_camcorder));
                    }
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioSource, ContextCompat.getColorStateList(getContext(), R.color.audio_source_camcorder));
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioSourceSelected, ContextCompat.getColorStateList(getContext(), R.color.audio_source_camcorder));
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("audioSource", 5).apply();
                    break;
                case R.id.audioSourceVoiceRecognition:
                    vo_constants.audioSource = 6;
                    tvAudioSourceVoiceRecognition.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                    if (vo_Recorder.tvAudioSource != null) {
                        vo_Recorder.tvAudioSource.setText(getResources().getString(R.string.audio_source_voice_recognition));
                    }
                    if (vo_Recorder.tvAudioSourceSelected != null) {
                        vo_Recorder.tvAudioSourceSelected.setText(getResources().getString(R.string.audio_source_voice_recognition));
                    }
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioSource, ContextCompat.getColorStateList(getContext(), R.color.audio_source_voice_recognition));
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioSourceSelected, ContextCompat.getColorStateList(getContext(), R.color.audio_source_voice_recognition));
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("audioSource", 6).apply();
                    break;
            }
            // Every click closes the dialog, even if no case matched.
            dismiss();
        }
    };

}
