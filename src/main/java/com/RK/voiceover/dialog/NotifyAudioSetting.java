/*
 * Shows a fixed notice titled " VoiceOver Notification ", whose body comes entirely from the
 * dialog_notify_audio_setting layout. Its single OK button closes it, and it needs no arguments or
 * shared state.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class NotifyAudioSetting extends DialogFragment {


    public static NotifyAudioSetting newInstance() {
        NotifyAudioSetting fragment = new NotifyAudioSetting();
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity())
                .setTitle(" VoiceOver Notification ")
                .setPositiveButton("OK", (dialog, which) -> dismiss());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_notify_audio_setting, null);
        a_builder.setView(dialogView);

        // The layout is attached as the dialog body unchanged; this class reads no views from it.
        return a_builder.create();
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

}
