/*
 * Explains why the app needs its permissions and lets the user either finish onboarding or email
 * support. The host activity must implement SplashActivityInterface; onAttach enforces this, and
 * the OK button depends on it to report that onboarding is done. "Contact us" opens a mail chooser
 * whose message body carries the system information from vo_utilities.
 */
package com.RK.voiceover.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.utility.vo_utilities;
import com.RK.voiceover.voInterface.SplashActivityInterface;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PermissionRationale extends DialogFragment {
    /**
     * Set in onAttach to the host activity, so it is non-null whenever a button can be clicked.
     */
    private SplashActivityInterface mListener;


    public static PermissionRationale newInstance() {
        PermissionRationale fragment = new PermissionRationale();
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder a_builder = new MaterialAlertDialogBuilder(requireContext())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The host is told onboarding is done before the dialog goes away.
                    // dismissAllowingStateLoss still works if the activity state has already been
                    // saved.
                    mListener.onBoardingDone();
                    dismissAllowingStateLoss();
                })
                .setNegativeButton(R.string.contact_us, (dialog, which) ->
                        composeEmail(vo_utilities.getSystemInformation()));

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_permission_rationale, null);
        a_builder.setView(dialogView);
        return a_builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SplashActivityInterface) {
            mListener = (SplashActivityInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Builds a mailto URI with the address, subject and body each URI-encoded, so spaces or
     * newlines in the system information cannot break the query string. ACTION_SENDTO with a
     * mailto URI limits the chooser to mail apps.
     */
    private void composeEmail(String carrier_model) {
        String to = "support@app-help.example";
        String subject = "Permission Rationale";
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + Uri.encode(to) +
                "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(carrier_model)));
        startActivity(Intent.createChooser(emailIntent, "Send Feedback ..."));
    }
}
