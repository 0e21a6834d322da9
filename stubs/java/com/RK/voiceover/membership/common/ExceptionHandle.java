/*
 * Stand-in for the Huawei IAP helper classes the premium screen uses (shaped after Huawei's IAP
 * sample, which is not reachable here): only the members the app calls. Every store call reports
 * "not available", and no signature ever verifies, so nothing is unlocked.
 */
package com.RK.voiceover.membership.common;

import android.app.Activity;

import com.huawei.hms.iap.IapApiException;

/** Turns an IAP failure into its status code; 0 when the failure is not an IAP one. */
public final class ExceptionHandle {
    private ExceptionHandle() {
    }

    public static int handle(Activity activity, Exception e) {
        if (e instanceof IapApiException) {
            return ((IapApiException) e).getStatus().getStatusCode();
        }
        return 0;
    }
}
