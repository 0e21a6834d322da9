/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** One-tap sign-in client. */
public class SignInClient {
    SignInClient() {
    }

    /** No saved credential exists, so the task fails. */
    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        // The task is returned already failed; the SDK's task completes later.
        return Task.forException(new ApiException(ApiException.API_NOT_CONNECTED));
    }
}
