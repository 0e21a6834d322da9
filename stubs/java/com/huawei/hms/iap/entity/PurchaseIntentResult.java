/*
 * Stand-in for Huawei In-App Purchases (com.huawei.hms:iap, not reachable here): only the members
 * the app calls. The store answers "unpaid": it owns nothing and sells nothing.
 */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

/** The status whose resolution opens the payment screen. */
public class PurchaseIntentResult {
    private Status status;

    public Status getStatus() {
        return status;
    }
}
