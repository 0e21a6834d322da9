/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/** Client that starts the sign-in screen. */
public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** An intent that no activity here answers; no account can come back from it. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
