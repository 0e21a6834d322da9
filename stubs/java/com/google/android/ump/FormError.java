/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served here):
 * only the members the app calls. No consent is required, so no form is ever shown.
 */
package com.google.android.ump;

/** An error of the consent SDK. */
public class FormError {
    /**
     * This stub lacks the SDK's getErrorCode and getMessage.
     */
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
