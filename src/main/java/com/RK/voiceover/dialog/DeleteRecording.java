/*
 * Asks the user to confirm deleting a recording. Delete sends RESULT_OK with the host activity's
 * Intent to the target fragment, and Cancel only dismisses.
 */
package com.RK.voiceover.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

import java.util.Objects;

public class DeleteRecording extends DialogFragment {

    public static DeleteRecording newInstance() {
        return new DeleteRecording();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireNonNull makes a missing target fragment fail at once with a NullPointerException.
        // The button labels come from string resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.delete), (dialog, which) -> Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,requireActivity().getIntent()))
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        View layoutView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_delete, null);
        builder.setView(layoutView);
        return builder.create();
    }
}
