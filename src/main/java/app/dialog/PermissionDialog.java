/*
 * Shows a message and, on OK, asks the system for runtime permissions on behalf of the hosting
 * activity. Both the message and the permission list are static fields set by newInstance, so the
 * latest call decides what every instance shows and requests. The result arrives in the activity's
 * onRequestPermissionsResult.
 */
package app.dialog;

import androidx.core.app.ActivityCompat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class PermissionDialog extends DialogFragment
{
    private static String message;
    /**
     * This is the default list until newInstance runs, and newInstance keeps a reference to the
     * caller's array.
     */
    static String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    public static PermissionDialog newInstance(String message, String[] permissions) {
        PermissionDialog fragment = new PermissionDialog();
        PermissionDialog.message = message;
        PermissionDialog.permissions = permissions;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Request code 1 is what the activity's onRequestPermissionsResult
                        // receives for this request.
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                    }
                });
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.permission_dialog, null);
        TextView messageText = (TextView) dialoglayout.findViewById(R.id.message);
        // The message is read from the static field when the dialog is built, so a rebuilt dialog
        // shows the text from the latest newInstance call.
        messageText.setText(message);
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
