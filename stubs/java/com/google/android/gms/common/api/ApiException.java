/*
 * Stand-in for Google Sign-In and Identity (com.google.android.gms:play-services-auth and
 * play-services-tasks, not used here): only the members the app calls. Sign-in never succeeds:
 * every task fails with an ApiException.
 */
package com.google.android.gms.common.api;

/** A failed Google API call with its status code. */
public class ApiException extends Exception {
    /** Status 17: the API is not available on this device. */
    public static final int API_NOT_CONNECTED = 17;

    private final int statusCode;

    public ApiException(int statusCode) {
        // The text is the same for every code; the SDK appends the status's own message.
        super(statusCode + ": Google sign-in is not available");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
