/*
 * Asks for confirmation before clearing. The positive button reports RESULT_OK to the target
 * fragment and then sets AudioSession's mixedFile to null. Cancel only dismisses. A target
 * fragment must be set before showing, or requireNonNull throws.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.voiceover.AudioSession;

import com.RK.voiceover.R;

import java.util.Objects;

public class ClearDialog extends DialogFragment {
    private void onConfirm(DialogInterface dialog, int whichButton) {
        // The target is told before mixedFile is cleared, so work it does inside onActivityResult
        // still sees the old file.
        Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, requireActivity().getIntent());
        try {
            AudioSession.getInstance().mixedFile = null;
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    private static void onCancel(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    public static ClearDialog newInstance() {
        return new ClearDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The labels come from the clear and cancel string resources, resolved here with
        // getString.
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.clear), this::onConfirm)
                .setNegativeButton(getString(R.string.cancel), ClearDialog::onCancel);

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.clear_confirmation_dialog, null);
        mAlertBuilder.setView(dialoglayout);
        AlertDialog alert = mAlertBuilder.create();

        return alert;
    }
}
