/*
 * Asks the user to confirm deleting an event. OK reports RESULT_OK to the target fragment, and the
 * target decides what to delete, most likely by request code, since the Intent passed is just the
 * host activity's own. Cancel dismisses without any callback.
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

public class DeleteEvent extends DialogFragment {

    public static DeleteEvent newInstance() {
        return new DeleteEvent();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("      Delete VoiceOver Event ?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getTargetFragment() is not checked, so the caller must have set it. The
                        // AlertDialog closes itself after this button's handler runs.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,getActivity().getIntent());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_delete_event, null);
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
