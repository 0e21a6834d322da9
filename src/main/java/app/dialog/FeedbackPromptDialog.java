/*
 * Runs a short chain of feedback prompts. Each prompt is a new instance of this dialog, and its
 * message and two button labels come from static fields set by newInstance. A click is routed by
 * which button was pressed and by that button's current label. Those labels lead to a feedback
 * question, a rating question, FeedbackDialog2 or the Play Store. Because the texts are static,
 * any existing instance that is rebuilt shows whatever newInstance set last.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;

public class FeedbackPromptDialog extends DialogFragment
{
    /**
     * These fields are shared by every instance and read in onCreateDialog, so newInstance must
     * set them before show is called.
     */
    private static String messageText = "";
    private static String firstButtonText = "";
    private static String secondButtonText = "";

    TextView messageView;
    Button firstButton;
    Button secondButton;

    /**
     * Writes -1 to SaveCount in PREFERENCE. Only openPlayStore calls it, after a store intent has
     * been started.
     */
    private void resetSaveCount() {
        getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                .edit().putInt("SaveCount", -1).apply();
    }

    private void onButtonClick(View view) {
        switch (view.getId()) {
            // Each branch compares the first button's label case-insensitively. A label that
            // matches none of them leaves the dialog open. The first branch dismisses this prompt
            // and reuses the static fields for the feedback question.
            case R.id.firstButton:
                if(firstButtonText.equalsIgnoreCase(getResources().getString(R.string.no_thanks))) {
                    dismiss(); // this dismisses the dialog
                    newInstance("Would you mind giving us some feedback?", "Not now", "Ok, why not").show(getParentFragmentManager(), "User Feedback");
                } else if(firstButtonText.equalsIgnoreCase("No, thanks")) {
                    dismiss(); // this dismisses the dialog
                } else if(firstButtonText.equalsIgnoreCase("Not now")) {
                    dismiss(); // this dismisses the dialog
                }
                break;

            case R.id.secondButton:
                // A second button labelled with the ok_why resource leads to the rating prompt,
                // Ok, sure opens the store, and Ok, why not opens FeedbackDialog2. Any other label
                // does nothing.
                if(secondButtonText.equalsIgnoreCase(getResources().getString(R.string.ok_why))) {
                    dismiss(); // this dismisses the dialog
                    newInstance("How about a rating on the Play Store, then?", "No, thanks", "Ok, sure").show(getParentFragmentManager(), "User Feedback");
                } else if(secondButtonText.equalsIgnoreCase("Ok, sure")) {
                    dismiss(); // this dismisses the dialog
                    openPlayStore();
                } else if(secondButtonText.equalsIgnoreCase("Ok, why not")) {
                    dismiss(); // this dismisses the dialog
                    FeedbackDialog2.newInstance().show(getParentFragmentManager(), "Collect Feedback");
                }
                break;
        }
    }

    private View.OnClickListener clickListener = this::onButtonClick;

    /**
     * The fragment framework needs a public no-argument constructor to recreate the dialog. A
     * recreated dialog takes its texts from the current static fields.
     */
    public FeedbackPromptDialog() {}

    public static FeedbackPromptDialog newInstance(String messageText, String firstText, String secondText) {
        FeedbackPromptDialog fragment = new FeedbackPromptDialog();
        FeedbackPromptDialog.messageText = messageText;
        FeedbackPromptDialog.firstButtonText = firstText;
        FeedbackPromptDialog.secondButtonText = secondText;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.feedback_prompt_dialog, null);
        messageView = (TextView) dialoglayout.findViewById(R.id.feedback_message);
        firstButton = (Button) dialoglayout.findViewById(R.id.firstButton);
        secondButton = (Button) dialoglayout.findViewById(R.id.secondButton);

        messageView.setText(messageText);
        firstButton.setText(firstButtonText);
        secondButton.setText(secondButtonText);
        firstButton.setOnClickListener(clickListener);
        secondButton.setOnClickListener(clickListener);

        builder.setView(dialoglayout);
        AlertDialog alert = builder.create();

        return alert;
    }

    public void openPlayStore() {
        // The market scheme is tried first. If no activity handles it, ActivityNotFoundException
        // triggers a fallback to the web URL for the same package name.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store in a separate document task instead of on top of this app's
        // task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
        // SaveCount is reset only after one of the two startActivity calls returns without
        // throwing.
        resetSaveCount();
    }
}
