/*
 * Stand-in for Huawei Mobile Services' Status (com.huawei.hms, not reachable here): only the
 * members the app calls. No status carries a resolution.
 */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.IntentSender;

/** The status code of an HMS call. */
public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean hasResolution() {
        return false;
    }

    /** Without a resolution there is nothing to start. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("No resolution");
    }
}
