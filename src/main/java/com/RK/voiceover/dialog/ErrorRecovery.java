package com.RK.voiceover.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.RK.voiceover.R;
import com.RK.voiceover.VoiceOverUtils;
import com.RK.voiceover.vo_Editor;

/**
 * Tells that the editing session's files are gone. Start over clears the session (the editor's
 * files and the recovery flag) and closes the screen; Cancel only dismisses.
 */
public class ErrorRecovery extends DialogFragment {

    public static ErrorRecovery newInstance() {
        return new ErrorRecovery();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.error_recovery_message)
                .setPositiveButton(R.string.error_recovery_start_over, (dialog, which) -> {
                    vo_Editor.resetInputOutput();
                    VoiceOverUtils.setEditorRecovery(getActivity(), false);
                    requireActivity().finish();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }
}
