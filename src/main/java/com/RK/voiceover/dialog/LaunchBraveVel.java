/*
 * Asks whether to launch. Launch reports RESULT_OK to the target fragment, which then acts on it,
 * and Cancel only dismisses.
 */
package com.RK.voiceover.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class LaunchBraveVel extends DialogFragment {

    public static LaunchBraveVel newInstance() {
        return new LaunchBraveVel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Launch", (dialog, which) -> getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,getActivity().getIntent()))
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_lauch_editor, null);
        builder.setView(layoutView);
        return builder.create();
    }
    @Override
    public void onResume()
    {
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
