/*
 * Asks whether to continue and overwrite a session, and reports a "Continue" answer back to a
 * target fragment. The caller must register that fragment and a request code with
 * setTargetFragment before showing the dialog, because the positive button delivers RESULT_OK
 * through onActivityResult. Cancel just closes the dialog and sends no result.
 */
package com.RK.voiceover.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.RK.voiceover.R;

public class OverwriteSession extends DialogFragment {
    private static String TAG = "OVERWRITESESSION";



    public static OverwriteSession newInstance() {
        OverwriteSession fragment = new OverwriteSession();
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getTargetFragment returns whatever the caller registered. Without a
                        // registered target, the next line has no fragment to call.
                        Fragment fragment = getTargetFragment();
                        // Passes the host activity's launching intent as the result data and the
                        // caller's own request code. The receiving fragment should match on that
                        // code to tell this answer apart from other results.
                        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sends nothing to the target, so the caller sees no result at all
                        // rather than a RESULT_CANCELED.
                        dialog.dismiss();
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_overwrite_session, null);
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
