/*
 * Shows a notice built from the dialog_notify_no_cal layout. Its single OK button opens the left
 * navigation drawer, which it reaches through the static mDrawerLayout on vo_main_activity. The
 * dialog keeps no state of its own.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.vo_main_activity;

public class NotifyNoCalender extends DialogFragment {
    private static String TAG = "NotifyNoCalender";

    public static NotifyNoCalender newInstance() {
        return new NotifyNoCalender();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This depends on vo_main_activity.mDrawerLayout having been assigned
                        // before OK is pressed. Gravity.LEFT picks the drawer attached to the left
                        // edge.
                        vo_main_activity.mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_notify_no_cal, null);
        builder.setView(view);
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
}
