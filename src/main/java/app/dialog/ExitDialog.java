package app.dialog;

import com.RK.voiceover.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.voiceover.VoiceOverUtils;

import java.util.Objects;

/**
 * Exit confirmation that also offers a link to send feedback.
 */
public class ExitDialog extends DialogFragment {

    /**
     * The editor recovery flag is written as false before the activity finishes, and getActivity() must be
     * non-null for finish.
     */
    private void onExitConfirmed(DialogInterface dialog, int i) {
        VoiceOverUtils.setEditorRecovery(getActivity(), false);
        Objects.requireNonNull(getActivity()).finish();
    }

    public static ExitDialog newInstance() {
        return new ExitDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // Exit and Cancel labels come from string resources through getString. Cancel only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.exit), (dialog, which) -> onExitConfirmed(dialog, which))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                });

        // Get the layout inflater
        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
        View v = inflater.inflate(R.layout.exit_layout, null);
        //Feedback Button
        v.findViewById(R.id.feedback_to_email).setOnClickListener(new View.OnClickListener() {
            // dismiss runs before the feedback dialog is created. Its subject, message and hint come
            // from getResources(), and it is shown through getParentFragmentManager() under the tag "User Feedback".
            public void onClick(View v) {
                dismiss();
                FeedbackPromptDialog.newInstance(getResources().getString(R.string.feedback_subject), getResources().getString(R.string.feedback_message),
                        getResources().getString(R.string.your_message)).
                        show(getParentFragmentManager(), "User Feedback");
            }
        });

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
