/*
 * Confirms leaving. Exit reports RESULT_OK to the target fragment with the hosting activity's
 * intent, and Cancel dismisses without reporting anything. What leaving means is decided by the
 * target fragment's onActivityResult.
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

import com.RK.voiceover.R;

public class ExitConfirmDialog extends DialogFragment
{
    public static ExitConfirmDialog newInstance() {
        return new ExitConfirmDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
                {
                    // getTargetFragment() is used without a null check, so the caller must set a
                    // target fragment before showing or the Exit click throws.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The result goes to getTargetFragment() with request code getTargetRequestCode(), RESULT_OK and the
                        // activity's intent.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with a null parent, and the AlertDialog places it through setView.
        View dialoglayout = inflater.inflate(R.layout.exit_confirmation_dialog, null);
        mAlertBuilder.setView(dialoglayout);
        AlertDialog alert = mAlertBuilder.create();

        return alert;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
