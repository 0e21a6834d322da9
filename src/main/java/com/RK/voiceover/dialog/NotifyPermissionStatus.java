package com.RK.voiceover.dialog;

import app.dialog.PermissionDialog;

/**
 * Tells why permissions are needed; OK asks for them again. The permission dialog's own layout.
 */
public class NotifyPermissionStatus extends PermissionDialog {

    public static NotifyPermissionStatus newInstance(String message, String[] permissions) {
        // PermissionDialog keeps the message and permissions for the dialog it shows.
        PermissionDialog.newInstance(message, permissions);
        return new NotifyPermissionStatus();
    }
}
