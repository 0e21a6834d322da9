/*
 * Dialog that reports a choice through a Message: closeAndSendResult stores it in arg1, sends the
 * message to its target handler and dismisses.
 */
package com.RK.voiceover.trim;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;

public class AfterSaveActionDialog extends Dialog {
    private Message mResponse;

    public AfterSaveActionDialog(Context context, Message response) {
        super(context);
        mResponse = response;
    }


    private void closeAndSendResult(int which) {
        mResponse.arg1 = which;
        mResponse.sendToTarget();
        dismiss();
    }

}
