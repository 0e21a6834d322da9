/*
 * Stand-in for the Evernote Android SDK (com.evernote:android-sdk, not served here): only the
 * members the app calls. No Evernote account can be signed in, so no note is ever listed.
 */
package com.evernote.client.android;

import android.app.Activity;

/** The Evernote session of this process; it is never logged in. */
public class EvernoteSession {
    private static final EvernoteSession instance = new EvernoteSession();

    private EvernoteSession() {
    }

    public static EvernoteSession getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return false;
    }

    /** Sign-in is not available here; nothing is started. */
    public void authenticate(Activity activity) {
    }
}
