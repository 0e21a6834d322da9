/*
 * Collects feedback through five yes/no switches and a free text field, then sends it as an email.
 * One shared checked-change listener writes "Yes" or "No" into the answer column of issues. Send
 * joins all five question and answer pairs and the typed text into one body, then hands a mailto
 * intent to a chooser. A switch's answer appears in the body only after it has been toggled,
 * because issues is updated only by the listener.
 */
package app.dialog;

import com.RK.voiceover.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

public class FeedbackDialog2 extends DialogFragment {

    EditText recordingInput;
    Switch recordingQualitySwitch, saveProblemSwitch, designProblemSwitch, voiceQualitySwitch, noiseSwitch;
    Button sendButton, cancelButton;
    private final String[] appNames = new String[]{"Smart Recorder", "Audio Notes",
            "LantaZo", "Audio Mixer", "Audio Merger", "Audio Editor", "SoundTrack Editor",
            "Gif Movie", "Cover Editor"
    };

    /**
     * Column 0 holds the question and column 1 the answer. Answers start empty, so a switch that
     * is never toggled adds its question with nothing after it.
     */
    String[][] issues = {
            {"Recording quality is not good : ", ""},
            {"Not able to save file :", ""},
            {"I don't understand  app design : ", ""},
            {"VoiceOver quality is not good : ", ""},
            {"VoiceOver has background noise : ", ""}};


    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id.
            switch (v.getId()) {
                case R.id.cancel_button:
                    dismiss();
                    break;
                case R.id.button_send_feedback:
                    // Rows are joined in a fixed order, each followed by a line separator, with
                    // the free text last. For example, if only the noise switch is turned on, the
                    // body has four questions with empty answers, then "VoiceOver has background
                    // noise : Yes", then the typed text.
                    String message = issues[0][0] + issues[0][1] + System.lineSeparator() +
                            issues[1][0] + issues[1][1] + System.lineSeparator() +
                            issues[2][0] + issues[2][1] + System.lineSeparator() +
                            issues[3][0] + issues[3][1] + System.lineSeparator() +
                            issues[4][0] + issues[4][1] + System.lineSeparator() +
                            recordingInput.getText().toString();
                    sendFeedbackEmail(message);
                    break;
            }
        }
    };

    /**
     * One listener serves all five switches and branches on the view id.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> setIssueAnswer(buttonView, isChecked);

    /**
     * Turning a switch on and then off leaves "No", which differs from the empty answer of a
     * switch that was never touched.
     */
    private void setIssueAnswer(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_recording_quality:
                if (isChecked) {
                    issues[0][1] = "Yes";
                } else
                    issues[0][1] = "No";
                break;
            case R.id.switch_save_problem:
                if (isChecked) {
                    issues[1][1] = "Yes";
                } else
                    issues[1][1] = "No";
                break;
            case R.id.switch_design_problem:
                if (isChecked) {
                    issues[2][1] = "Yes";
                } else
                    issues[2][1] = "No";
                break;
            case R.id.switch_voice_quality:
                if (isChecked) {
                    issues[3][1] = "Yes";
                } else
                    issues[3][1] = "No";
                break;
            case R.id.switch_noise:
                if (isChecked) {
                    issues[4][1] = "Yes";
                } else
                    issues[4][1] = "No";
                break;
        }
    }

    public static FeedbackDialog2 newInstance() {
        return new FeedbackDialog2();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view fields are assigned here from the layout inflated for this dialog, so they stay
        // null until onCreateDialog runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.feedback_layout2, null);
        recordingQualitySwitch = view.findViewById(R.id.switch_recording_quality);
        saveProblemSwitch = view.findViewById(R.id.switch_save_problem);
        designProblemSwitch = view.findViewById(R.id.switch_design_problem);
        voiceQualitySwitch = view.findViewById(R.id.switch_voice_quality);
        noiseSwitch = view.findViewById(R.id.switch_noise);
        recordingInput = view.findViewById(R.id.input_text_feedback);

        recordingQualitySwitch.setOnCheckedChangeListener(checkedChangeListener);
        saveProblemSwitch.setOnCheckedChangeListener(checkedChangeListener);
        designProblemSwitch.setOnCheckedChangeListener(checkedChangeListener);
        voiceQualitySwitch.setOnCheckedChangeListener(checkedChangeListener);
        noiseSwitch.setOnCheckedChangeListener(checkedChangeListener);

        cancelButton = view.findViewById(R.id.cancel_button);
        sendButton = view.findViewById(R.id.button_send_feedback);

        cancelButton.setOnClickListener(clickListener);
        sendButton.setOnClickListener(clickListener);

        builder.setView(view);

        return builder.create();
    }

    public void sendFeedbackEmail(String message) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
        // Uri.encode percent-encodes the address, subject and body, so spaces, colons and line
        // separators in the message survive the query string.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" +
                Uri.encode("feedback@mail.example") +
                "?subject=" +
                Uri.encode("User Feedback") +
                "&body=" +
                Uri.encode(message)));
        // dismiss runs right after the chooser starts, not after an email is actually sent.
        startActivity(Intent.createChooser(intent, "Send Feedback ..."));
        this.dismiss();
    }


}
