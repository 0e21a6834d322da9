/*
 * Shows a dialog for choosing one of three recording bitrates (256, 128 and 64) and applies the
 * choice everywhere it is held. onCreateDialog inflates the layout, stores the three label views
 * in static fields and colours the label that matches the current vo_constants.audioQuality. A tap
 * on any row goes to one shared listener. That listener writes the new value into vo_constants,
 * copies its label and tint onto the recorder screen's static views, saves it in the "PREFERENCE"
 * shared preferences and closes the dialog.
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
 * newInstance takes no arguments. Everything the dialog reads or writes is held in static fields
 * of vo_constants and vo_Recorder, not in fragment arguments.
 */
public class AudioQuality extends DialogFragment {
    /**
     * These are static, and each onCreateDialog call replaces them with views from the newest
     * layout. After several dialogs have been shown, they point only at the last one inflated.
     */
    public static TextView tvAudioQualityHigh;
    public static TextView tvAudioQualityMedium;
    public static TextView tvAudioQualityBasic;

    public static AudioQuality newInstance() {
        return new AudioQuality();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.audio_quality));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because AlertDialog.Builder.setView attaches the view itself. As a
        // result, no parent layout params are applied to the root.
        View dialogView = inflater.inflate(R.layout.dialog_audio_quality, null);
        LinearLayout audioQualityHigh = dialogView.findViewById(R.id.audioQualityHigh);
        LinearLayout audioQualityMedium = dialogView.findViewById(R.id.audioQualityMedium);
        LinearLayout audioQualityBasic = dialogView.findViewById(R.id.audioQualityBasic);
        tvAudioQualityHigh = dialogView.findViewById(R.id.tvAudioQualityHigh);
        tvAudioQualityMedium = dialogView.findViewById(R.id.tvAudioQualityMedium);
        tvAudioQualityBasic = dialogView.findViewById(R.id.tvAudioQualityBasic);

        audioQualityHigh.setOnClickListener(mQualityListener);
        audioQualityMedium.setOnClickListener(mQualityListener);
        audioQualityBasic.setOnClickListener(mQualityListener);

        // Highlight the currently selected bitrate
        int audioQuality = vo_constants.audioQuality;
        // Only the exact values 256, 128 and 64 match. Any other stored value leaves all three
        // labels in their default colour.
        switch (audioQuality){
            case 256:
                tvAudioQualityHigh.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout)) ;
                break;
            case 128:
                tvAudioQualityMedium.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                break;
            case 64:
                tvAudioQualityBasic.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                break;
        }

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
     * One listener serves all three rows and branches on the clicked view's id. Each branch
     * repeats the same steps with its own number, string and colour, so a new quality level needs
     * a case both here and in the highlight switch in onCreateDialog.
     */
    private View.OnClickListener mQualityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.audioQualityHigh:
                    // The shared value is set first, so code that reads vo_constants sees the new
                    // bitrate before the asynchronous preference write finishes.
                    vo_constants.audioQuality = 256;
                    tvAudioQualityHigh.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout)) ;
                    // Each recorder label is updated only when it is non-null. This lets the
                    // dialog work whether or not those views exist.
                    if (vo_Recorder.tvAudioQuality != null) {
                        vo_Recorder.tvAudioQuality.setText(getResources().getString(R.string.audio_quality_high));
                    }
                    if (vo_Recorder.tvAudioQualitySelected != null) {
                        vo_Recorder.tvAudioQualitySelected.setText(getResources().getString(R.string.audio_quality_high));
                    }
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioQuality, ContextCompat.getColorStateList(getContext(), R.color.audio_quality_high));
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioQualitySelected, ContextCompat.getColorStateList(getContext(), R.color.audio_quality_high));
                    // apply() writes asynchronously. The "audioQuality" key holds the raw bitrate,
                    // so choosing High stores 256 and Basic stores 64.
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("audioQuality", 256).apply();
                    break;
                case R.id.audioQualityMedium:
                    vo_constants.audioQuality = 128;
                    tvAudioQualityMedium.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                    if (vo_Recorder.tvAudioQuality != null) {
                        vo_Recorder.tvAudioQuality.setText(getResources().getString(R.string.audio_quality_medium));
                    }
                    if (vo_Recorder.tvAudioQualitySelected != null) {
                        vo_Recorder.tvAudioQualitySelected.setText(getResources().getString(R.string.audio_quality_medium));
                    }
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioQuality, ContextCompat.getColorStateList(getContext(), R.color.audio_quality_medium));
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioQualitySelected, ContextCompat.getColorStateList(getContext(), R.color.audio_quality_medium));
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("audioQuality", 128).apply();
                    break;
                case R.id.audioQualityBasic:
                    vo_constants.audioQuality = 64;
                    tvAudioQualityBasic.setTextColor(ContextCompat.getColor(getActivity(), R.color.celebration_layout));
                    if (vo_Recorder.tvAudioQuality != null) {
                        vo_Recorder.tvAudioQuality.setText(getResources().getString(R.string.audio_quality_basic));
                    }
                    if (vo_Recorder.tvAudioQualitySelected != null) {
                        vo_Recorder.tvAudioQualitySelected.setText(getResources().getString(R.string.audio_quality_basic));
                    }
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioQuality, ContextCompat.getColorStateList(getContext(), R.color.audio_quality_basic));
                    ViewCompat.setBackgroundTintList(vo_Recorder.ibAudioQualitySelected, ContextCompat.getColorStateList(getContext(), R.color.audio_quality_basic));
                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("audioQuality", 64).apply();
                    break;
            }
            // This runs after every click, including an id that no case matches, so any tap closes
            // the dialog.
            dismiss();
        }
    };

}
