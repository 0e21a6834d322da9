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

import java.util.Objects;

/**
 * OK reports RESULT_OK to getTargetFragment() with getTargetRequestCode as the request code. Cancel only dismisses.
 */
public class ConfirmDeleteDialog extends DialogFragment {

    private void onConfirmed(DialogInterface dialog, int i) {
        // Throws NullPointerException when getTargetFragment returns null, before any result is sent.
        Fragment target = Objects.requireNonNull(getTargetFragment());
        // The data is the intent of requireActivity().
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, requireActivity().getIntent());
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }


    public static ConfirmDeleteDialog newInstance() {
        return new ConfirmDeleteDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.ok_msg), (dialog, which) -> onConfirmed(dialog,which))
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.confirm_delete_dialog_layout, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v);
        return builder.create();
    }
}
