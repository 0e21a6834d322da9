package com.RK.voiceover.lantazo.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.dialog.ConfirmDeleteDialog;

import com.RK.voiceover.VoiceOverConstants;

/**
 * Asks to delete the sing-along take. OK reports RESULT_OK to the target fragment or, when none
 * is set, to the sing-along recorder shown under FRAGMENT_TAG_SA_RECORDER, with request code 1.
 */
public class DeleteVocal extends ConfirmDeleteDialog {

    public static DeleteVocal newInstance() {
        return new DeleteVocal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getTargetFragment() == null) {
            Fragment recorder = getParentFragmentManager()
                    .findFragmentByTag(VoiceOverConstants.FRAGMENT_TAG_SA_RECORDER);
            if (recorder != null) {
                setTargetFragment(recorder, 1);
            }
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
