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
 * OK reports RESULT_OK to getTargetFragment() through onActivityResult with getTargetRequestCode as the request code.
 * Cancel only dismisses.
 */
public class ResultConfirmDialog extends DialogFragment {

    private void onConfirmed(DialogInterface dialog, int i) {
        Fragment target = getTargetFragment();
        // getTargetFragment is used unchecked, so a null target throws NullPointerException on this line. The
        // data is requireActivity()'s intent.
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, requireActivity().getIntent());
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }


    public static ResultConfirmDialog newInstance() {
        return new ResultConfirmDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.ok_msg), (dialog, which) -> onConfirmed(dialog,which))
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.confirm_result_layout, null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v);
        return builder.create();
    }
}
