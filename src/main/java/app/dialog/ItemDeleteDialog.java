/*
 * Asks the user to confirm deleting an item and passes Delete on to the DeleteListener given to
 * setListener. Cancel only dismisses. The text shown comes from the static pendingMessage, which
 * newInstance fills.
 */
package app.dialog;

import com.RK.voiceover.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class ItemDeleteDialog extends DialogFragment {


    /**
     * Because this is static, every instance shows the message from the latest newInstance call.
     * onCreateDialog reads this field rather than the "message" argument.
     */
    public static String pendingMessage = "";

    private DeleteListener listener;

    /**
     * With no listener set, Delete does nothing beyond closing the dialog.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int i) {
        if (listener != null) {
            listener.onDeleteConfirmed();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }


    public static ItemDeleteDialog newInstance(String message) {
        ItemDeleteDialog dialog = new ItemDeleteDialog();

        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);

        pendingMessage = message;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Delete", (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(R.string.cancel, ItemDeleteDialog::dismissDialog);

        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.delete_layout, null);

        TextView messageBox = view.findViewById(R.id.item_delete_dialog_message);
        messageBox.setText(pendingMessage);
        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Must be called before the user presses Delete for the confirmation to reach a listener.
     */
    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }
}
