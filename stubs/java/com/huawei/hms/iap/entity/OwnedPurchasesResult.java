/*
 * Stand-in for Huawei In-App Purchases (com.huawei.hms:iap, not reachable here): only the members
 * the app calls. The store answers "unpaid": it owns nothing and sells nothing.
 */
package com.huawei.hms.iap.entity;

import java.util.List;

/** The purchases the user owns, with their signatures; the stand-in store reports none. */
public class OwnedPurchasesResult {
    private List<String> inAppPurchaseDataList;
    private List<String> inAppSignature;
    private String continuationToken;

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }

    public String getContinuationToken() {
        return continuationToken;
    }
}
