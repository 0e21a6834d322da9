/*
 * Asks whether to leave the app. Exit turns editor recovery off and finishes the host activity,
 * and Cancel only dismisses. Tapping the rating bar closes this dialog and opens UserFeedback
 * instead.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;

public class ExitVoiceOver extends DialogFragment {

    public static ExitVoiceOver newInstance() {
        return new ExitVoiceOver();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The recovery flag is set to false while the activity is still running,
                        // before finish() ends it.
                        VoiceOverUtils.setEditorRecovery(getActivity(), false);
                        getActivity().finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
        View ratingBar = layoutView.findViewById(R.id.rating_bar);
        ratingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is dismissed first. The feedback dialog is then shown through the
                // parent fragment manager, which remains usable after this fragment goes away.
                dismiss();

                // Passes three string resources to UserFeedback: the question, then the "no" text,
                // then the "yes" text.
                UserFeedback.newInstance(getResources().getString(R.string.enjoying_vo),getResources().getString(R.string.enjoying_vo_no),getResources().getString(R.string.enjoying_vo_yes))
                        .show(getParentFragmentManager(), "User Feedback");
            }
        });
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
