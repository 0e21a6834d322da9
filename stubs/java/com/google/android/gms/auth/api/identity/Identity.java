/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

/** Entry point of the Identity (one-tap) API. */
public final class Identity {
    private Identity() {
    }

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient();
    }
}
