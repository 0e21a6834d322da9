/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served here):
 * only the members the app calls. No consent is required, so no form is ever shown.
 */
package com.google.android.ump;

import android.content.Context;

/** Entry point of the consent SDK. */
public final class UserMessagingPlatform {
    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    /** The process-wide consent state. */
    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null) {
            consentInformation = new ConsentInformation();
        }
        return consentInformation;
    }

    /** No form is available, so loading always fails. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        // Fails synchronously and never calls onSuccess; the real SDK loads the configured form
        // and calls back later.
        onFailure.onConsentFormLoadFailure(new FormError(1, "No consent form available"));
    }

    /** Receives a loaded form. */
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    /** Receives the reason a form could not be loaded. */
    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
