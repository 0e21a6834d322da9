/*
 * Stand-in for Huawei In-App Purchases (com.huawei.hms:iap, not reachable here): only the members
 * the app calls. The store answers "unpaid": it owns nothing and sells nothing.
 */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

/** Client of the Huawei store. */
public class IapClient {
    IapClient() {
    }

    /** No payment screen exists here, so every result reads as cancelled. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        // Ignores data; the SDK reads the return code and purchase from it.
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL);
    }
}
