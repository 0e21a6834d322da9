/*
 * Shows a notice built from the side-loading installation string and offers two ways out. "Contact
 * us" opens an email chooser with the device information as the body. "Uninstall" asks the system
 * to remove this app's package. The notice is shown in the shared notify layout, with its status
 * text replaced.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.utility.vo_utilities;

public class ContactUs extends DialogFragment {

    public static ContactUs newInstance() {
        return new ContactUs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Contact us", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The system information text becomes the mail body, under a fixed
                        // subject.
                        String deviceInfo = vo_utilities.getSystemInformation();
                        composeEmail("App not supported",deviceInfo);
                    }
                })
                .setNegativeButton("Uninstall", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DELETE with a package: URI opens the system uninstall prompt for
                        // that package. The user still has to confirm removal there.
                        android.content.Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:com.RK.voiceover"));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notify, null);
        TextView statusText = layoutView.findViewById(R.id.status);
        statusText.setText(R.string.side_loading_installation);
        builder.setView(layoutView);
        return builder.create();
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // intiating intent to send mail

    private void composeEmail(String subject, String message) {
        // Builds the same kind of encoded mailto URI as the feedback dialog. It does not call
        // dismiss, because an AlertDialog button click already closes the dialog.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.parse("mailto:"+ Uri.encode("support@feedback.example")+"?subject="+Uri.encode(subject)+"&body="+Uri.encode(message));
        intent.setData(data);
        startActivity(Intent.createChooser(intent, "Send Feedback ..."));
    }
}
