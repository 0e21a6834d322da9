/*
 * Builds an AlertDialog titled VoiceOver Notification around the voiceover_notification_dialog
 * layout.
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

/**
 * Notice dialog with a single OK button. The click handler only calls dismiss(). Nothing is stored or
 * reported.
 */
public class VoiceOverNotificationDialog extends DialogFragment {
    public static VoiceOverNotificationDialog newInstance() {
        return new VoiceOverNotificationDialog();
    }
    /**
     * This calls the fragment's dismiss(), not the dialog's, so the DialogFragment is removed from
     * its FragmentManager as well.
     */
    private void onPositiveClick(DialogInterface dialog, int whichButton) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(" VoiceOver Notification ")
                .setPositiveButton("OK", this::onPositiveClick);
        // getActivity() is used without a null check, so the dialog must be created while the
        // fragment is attached.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.voiceover_notification_dialog, null);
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
