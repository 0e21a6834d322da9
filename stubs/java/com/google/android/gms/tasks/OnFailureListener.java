/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.tasks;

/** Receives the exception of a failed task. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
