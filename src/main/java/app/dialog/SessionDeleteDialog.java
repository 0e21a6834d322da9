package app.dialog;

import com.RK.voiceover.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Confirmation that reports Delete to getTargetFragment() through onActivityResult, with getTargetRequestCode as the
 * request code and RESULT_OK.
 */
public class SessionDeleteDialog extends DialogFragment {

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }


    public static SessionDeleteDialog newInstance() {
        return new SessionDeleteDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Add the buttons
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Delete button
                Fragment target = getTargetFragment();
                // Only Delete notifies the target, so Cancel produces no callback. The data passed
                // is the host activity's own intent from getActivity().
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            }
        });
        // Cancel only dismisses.
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.session_delete_layout, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v);
        return builder.create();
    }
}
