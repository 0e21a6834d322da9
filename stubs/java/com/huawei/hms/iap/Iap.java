/*
 * Stand-in for Huawei In-App Purchases (com.huawei.hms:iap, not reachable here): only the members
 * the app calls. The store answers "unpaid": it owns nothing and sells nothing.
 */
package com.huawei.hms.iap;

import android.content.Context;

/** Entry point of Huawei IAP. */
public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}
