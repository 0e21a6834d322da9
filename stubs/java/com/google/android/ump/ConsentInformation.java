/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served here):
 * only the members the app calls. No consent is required, so no form is ever shown.
 */
package com.google.android.ump;

import android.app.Activity;

/** Consent status of this user: consent is not required (status 1). */
public class ConsentInformation {
    /** Status values: 0 unknown, 1 not required, 2 required, 3 obtained. */
    private int consentStatus = 0;

    ConsentInformation() {
    }

    /** Settles the status to "not required" and reports success. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        // Set at once with no server request, ignoring params, and onFailure is never called; the
        // real SDK asks its server and answers later.
        consentStatus = 1;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    /** No form is needed, so none is available. */
    public boolean isConsentFormAvailable() {
        return false;
    }

    /** Called when the status has been updated. */
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Called when the status could not be updated. */
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
