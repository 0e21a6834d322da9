/*
 * Shows a prompt for a premium feature and starts the billing flow if the user accepts.
 * newInstance stores the given activity in a static field, which the builder and the billing
 * helper later use. "Be Premium" creates a vo_Billing for that activity and calls its onCreate.
 * onActivityResult forwards results to that helper once it exists.
 */
package com.RK.voiceover.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.vo_Billing;

public class Premium extends DialogFragment {
    private static String TAG = "PREMIUM";
    private vo_Billing mBilling;
    /**
     * This static field is shared by every Premium instance and is replaced on each newInstance
     * call. newInstance must therefore run before the dialog is created.
     */
    static Activity activity;

    public static Premium newInstance(Activity act) {
        Premium dialogFragment = new Premium();
        activity = act;
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("       Premium Feature !!")
                .setPositiveButton("Be Premium", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new billing helper is created on each press and kept in mBilling, so
                        // onActivityResult can reach the latest one.
                        mBilling = new vo_Billing(activity);
                        mBilling.onCreate();
                        dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog. No billing object is created, so mBilling
                        // stays null.
                        dialog.dismiss();
                    }
                });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_be_premium, null);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Until "Be Premium" has been pressed, mBilling is null and incoming results are ignored.
        if (mBilling != null) {
            mBilling.onActivityResult(requestCode, resultCode, data);

        }
    }
}
