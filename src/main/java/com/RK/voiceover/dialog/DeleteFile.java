package com.RK.voiceover.dialog;

import android.app.Activity;

import app.dialog.ItemDeleteDialog;

/**
 * Asks to delete with the given message; Delete reports RESULT_OK to the target fragment under
 * its request code. Cancel only dismisses.
 */
public class DeleteFile extends ItemDeleteDialog {

    public static DeleteFile newInstance(String message) {
        DeleteFile dialog = new DeleteFile();
        ItemDeleteDialog.pendingMessage = message;
        dialog.setListener(() -> dialog.getTargetFragment().onActivityResult(
                dialog.getTargetRequestCode(), Activity.RESULT_OK, dialog.requireActivity().getIntent()));
        return dialog;
    }
}
