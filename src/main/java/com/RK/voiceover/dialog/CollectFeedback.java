/*
 * Collects yes/no answers to five fixed questions plus free text, then opens an email app chooser
 * with everything as the message body. Each switch writes "Yes" or "No" into the answer column of
 * its row in Queries. The send button joins every row's question and answer, each line ended by
 * the system line separator, then adds the free text. composeFeedback turns the result into a
 * mailto URI, starts the chooser and dismisses the dialog.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class CollectFeedback extends DialogFragment {

    //TAG for debug
    private static String TAG = "UserFeedback";
    private static String mPositive = "";
    private static String mNegative = "";

    Switch q1, q2, q3, q4, q5;
    Button btnNegative, btnPositive;
    EditText otherReasons;

    /**
     * Each row holds a question label and its answer, and row n-1 belongs to switch Qn. Answers
     * start empty, so a switch that was never touched sends only its label, with no Yes or No.
     */
    String[][] Queries = new String[][] { { "Recording quality is not good : ", "" }, { "Not able to save file :", "" }, { "I don't understand  app design : ", "" }, { "VoiceOver quality is not good : ", "" }, { "VoiceOver has background noise : ", "" } };

    public static CollectFeedback newInstance() {
        return new CollectFeedback();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layoutView = getActivity().getLayoutInflater().inflate(R.layout.dialog_collect_feedback, null);
        q1 = layoutView.findViewById(R.id.switchQ1);
        q2 = layoutView.findViewById(R.id.switchQ2);
        q3 = layoutView.findViewById(R.id.switchQ3);
        q4 = layoutView.findViewById(R.id.switchQ4);
        q5 = layoutView.findViewById(R.id.switchQ5);
        otherReasons = layoutView.findViewById(R.id.otherReason);
        // All five switches share one listener, which tells them apart by view id.
        q1.setOnCheckedChangeListener(switchListenr);
        q2.setOnCheckedChangeListener(switchListenr);
        q3.setOnCheckedChangeListener(switchListenr);
        q4.setOnCheckedChangeListener(switchListenr);
        q5.setOnCheckedChangeListener(switchListenr);
        btnNegative = layoutView.findViewById(R.id.cancelFeeback);
        btnPositive = layoutView.findViewById(R.id.sendFeedback);
        btnNegative.setOnClickListener(btnListener);
        btnPositive.setOnClickListener(btnListener);
        builder.setView(layoutView);

        return builder.create();
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
       @Override
       public void onClick(View view) {
          switch (view.getId()) {
              case R.id.cancelFeeback:
                  dismiss();
                  break;
              case R.id.sendFeedback:
                  // Example: if only Q2 was turned on, the body starts "Recording quality is not
                  // good : ", a line break, then "Not able to save file :Yes", a line break, and
                  // goes on with the remaining labels.
                  String X1 = Queries[0][0];
                  String Y1 = Queries[0][1];
                  String N1 = System.getProperty("line.separator");
                  String X2 = Queries[1][0];
                  String Y2 = Queries[1][1];
                  String N2 = System.getProperty("line.separator");
                  String X3 = Queries[2][0];
                  String Y3 = Queries[2][1];
                  String N3 = System.getProperty("line.separator");
                  String X4 = Queries[3][0];
                  String Y4 = Queries[3][1];
                  String N4 = System.getProperty("line.separator");
                  String X5 = Queries[4][0];
                  String Y5 = Queries[4][1];
                  String N5 = System.getProperty("line.separator");
                  // Empty when nothing was typed. It is appended after the last separator with
                  // nothing after it.
                  String other = otherReasons.getText().toString();
                  composeFeedback(X1 + Y1 + N1 + X2 + Y2 + N2 + X3 + Y3 + N3 + X4 + Y4 + N4 +X5 + Y5 + N5 + other);
                  break;
          }
       }
    };

    public CompoundButton.OnCheckedChangeListener switchListenr = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean onOF) {
         // Turning a switch off writes "No", so once a switch has been touched its row never goes
         // back to an empty answer.
         switch (compoundButton.getId()) {
             case R.id.switchQ1:
                if (onOF) {
                    Queries[0][1] = "Yes";
                } else {
                    Queries[0][1] = "No";
                }
                break;
             case R.id.switchQ2:
                if (onOF) {
                    Queries[1][1] = "Yes";
                } else {
                    Queries[1][1] = "No";
                }
                break;
             case R.id.switchQ3:
                 if (onOF) {
                     Queries[2][1] = "Yes";
                 } else {
                     Queries[2][1] = "No";
                 }
                 break;
             case R.id.switchQ4:
                 if (onOF) {
                     Queries[3][1] = "Yes";
                 } else {
                     Queries[3][1] = "No";
                 }
                 break;
             case R.id.switchQ5:
                 if (onOF) {
                     Queries[4][1] = "Yes";
                 } else {
                     Queries[4][1] = "No";
                 }
                 break;
         }
        }
    };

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

    public void composeFeedback(String message) {
        // ACTION_SENDTO with a mailto URI targets apps that handle email addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Uri.encode percent-escapes the recipient, the subject and the body, so spaces and line
        // breaks in the message survive inside the query string.
        String uriText = "mailto:" + Uri.encode("support@feedback.example") +
                "?subject=" +Uri.encode("User Feedback") +
                "&body=" + Uri.encode(message);
        Uri uri = Uri.parse(uriText);
        intent.setData(uri);
        // The chooser lets the user pick the mail app. The dialog is dismissed right after the
        // chooser is started, whether or not the mail is sent.
        startActivity(Intent.createChooser(intent, "Send Feedback ..."));
        dismiss();
    }
}
