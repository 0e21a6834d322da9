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

import java.util.Objects;

/**
 * Shows one message with an OK button.
 */
public class InfoDialog extends DialogFragment {

    /**
     * Static, so every InfoDialog shows the text from the most recent newInstance call.
     */
    private static String message;

    public static InfoDialog newInstance(String info_message) {
        InfoDialog dialog = new InfoDialog();
        message = info_message;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Add the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // Empty handler; the AlertDialog still closes when the button is tapped.
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button

            }
        });


        // Get the layout inflater
        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
        View v = inflater.inflate(R.layout.info_layout, null);

        TextView infoMessage = v.findViewById(R.id.info_message);
        // A null message leaves the TextView empty.
        infoMessage.setText(message);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(v);

        return builder.create();
    }


    /**
     * This override, onDismiss and onResume only call super and add no behaviour.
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
