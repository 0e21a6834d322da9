/*
 * Shows the dialog_notify_stop_rec layout in a dialog with a single OK button. It takes no
 * arguments and reports nothing back to its caller.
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

public class NotifyRecordingStatus extends DialogFragment {
    private static String TAG = "NotifyRecordingStatus";



    public static NotifyRecordingStatus newInstance() {
        NotifyRecordingStatus fragment = new NotifyRecordingStatus();
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK handler is empty. AlertDialog closes itself after any of its buttons is clicked,
        // so pressing OK still dismisses the notice.
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_notify_stop_rec, null);
        // All of the notice text comes from the inflated layout; no view in it is looked up or
        // changed here.
        a_builder.setView(dialogView);
        AlertDialog dialog = a_builder.create();
        return dialog;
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
