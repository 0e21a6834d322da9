/*
 * Shows the acknowledge_dialog layout in an AlertDialog with a single OK button. Nothing is stored
 * and nothing is reported to another fragment.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class AcknowledgeDialog extends DialogFragment
{
    public static AcknowledgeDialog newInstance() {
        return new AcknowledgeDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK listener has an empty body. An AlertDialog closes itself when one of its buttons
        // is pressed, so the click only closes the dialog.
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with a null parent because setView hands its placement to the
        // AlertDialog.
        View dialoglayout = inflater.inflate(R.layout.acknowledge_dialog, null);
        mAlertBuilder.setView(dialoglayout);
        AlertDialog alert = mAlertBuilder.create();

        return alert;
    }

    /**
     * This lifecycle override and the two below only call through to DialogFragment and add no
     * behaviour.
     */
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
