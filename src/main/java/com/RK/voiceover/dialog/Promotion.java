/*
 * Shows the dialog_promotion layout in a dialog that has no buttons at all. The user can only
 * leave it by the back key or an outside tap, which AlertDialog allows by default.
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

public class Promotion extends DialogFragment {
    private static String TAG = "Promotion";



    public static Promotion newInstance() {
        Promotion fragment = new Promotion();
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No buttons are added, so every interaction must come from views inside the layout or
        // from cancelling the dialog.
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_promotion, null);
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
