/*
 * Shows a one-button warning whose message and "don't show again" preference depend on a numeric
 * prompt id given to newInstance. onCreateDialog builds the dialog from the dialog_notify_prompt
 * layout and picks the message text from the id. A checkbox listener writes a "skip" or "show"
 * string under a per-id preference key each time the box is toggled. Other code can read that key
 * to decide whether to show the prompt again.
 */
package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.vo_setting;

public class NofityPrompt extends DialogFragment {

    /**
     * Holds the prompt id for the message switch and the checkbox listener. The field is static
     * rather than a fragment argument, so every instance shares it and the most recent newInstance
     * call decides the value.
     */
    private static int mPromptId;


    /**
     * Stores the id in the shared static field before returning the new fragment, so the id must
     * be set this way before the dialog is created.
     */
    public static NofityPrompt newInstance(int promptId) {
        NofityPrompt fragment = new NofityPrompt();
        mPromptId = promptId;
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The single positive button only closes the dialog; the preference has already been
        // written by the checkbox listener by then.
        AlertDialog.Builder a_builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_notify_prompt, null);
        TextView promptMessage = dialogView.findViewById(R.id.promptMessage);
        // Only ids 0 and 1 replace the message. Any other id, including 2, keeps whatever text the
        // layout itself defines.
        switch (mPromptId) {
            case 0:
                promptMessage.setText("Selected segment will be deleted!");
                break;
            case 1:
                promptMessage.setText("Un-selected segments will be deleted!");
                break;
        }

        final CheckBox checkBox = dialogView.findViewById(R.id.checkBox);
        // The listener writes the preference on every toggle, not when the dialog closes, so the
        // last checkbox state stays stored even if the user leaves without pressing the button.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Maps id 0 to audioCutNotified, 1 to audioTrimNotified and 2 to
                // audioSaveNotified. Other ids write nothing. For example, id 1 with the box
                // ticked stores encrypt("skip") under encrypt("audioTrimNotified"). A reader must
                // therefore look up the encrypted key and compare against the encrypted value.
                switch (mPromptId) {
                    case 0:
                        if (isChecked) {
                            // The write goes to the private "PREFERENCE" file; apply commits it in
                            // the background without blocking the click.
                            getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                    .putString(vo_setting.encrypt("audioCutNotified"), vo_setting.encrypt("skip")).apply();

                        } else {
                            getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                    .putString(vo_setting.encrypt("audioCutNotified"), vo_setting.encrypt("show")).apply();
                        }
                        break;
                    case 1:
                        if (isChecked) {
                            getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                    .putString(vo_setting.encrypt("audioTrimNotified"), vo_setting.encrypt("skip")).apply();
                        } else {
                            getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                    .putString(vo_setting.encrypt("audioTrimNotified"), vo_setting.encrypt("show")).apply();
                        }
                        break;

                    case 2:
                        if (isChecked) {
                            getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                    .putString(vo_setting.encrypt("audioSaveNotified"), vo_setting.encrypt("skip")).apply();
                        } else {
                            getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                                    .putString(vo_setting.encrypt("audioSaveNotified"), vo_setting.encrypt("show")).apply();
                        }
                        break;
                }


            }
        });
        // The inflated view, with its message and checkbox already wired, becomes the whole dialog
        // body.
        a_builder.setView(dialogView);

        return a_builder.create();

    }

    /**
     * These lifecycle overrides only call through to DialogFragment and add no behaviour of their
     * own.
     */
    @Override
    public void onResume() {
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


}
