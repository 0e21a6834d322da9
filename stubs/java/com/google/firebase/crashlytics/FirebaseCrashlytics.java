/*
 * Stand-in for Firebase (com.google.firebase, not served here): only the members the app calls.
 * Nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/** Crash reporting: recorded exceptions are written to the log only. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        // The real SDK keeps it as a non-fatal report to upload.
        Log.e("FirebaseCrashlytics", "recorded exception", throwable);
    }
}
