package com.RK.voiceover.dialog;

import app.dialog.MessageDialog;

/** A one-line notice with the message dialog's layout. */
public class Notification extends MessageDialog {

    public Notification() {
    }

    private Notification(String message) {
        super(message);
    }

    public static Notification newInstance(String message) {
        return new Notification(message);
    }
}
