/*
 * Stand-in for the User Messaging Platform consent SDK (com.google.android.ump, not served here):
 * only the members the app calls. No consent is required, so no form is ever shown.
 */
package com.google.android.ump;

import android.app.Activity;

/** A consent form; the stand-in never hands one out. */
public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    /** Called when the form is closed, with an error or null. */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
