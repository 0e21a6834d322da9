/*
 * Stand-in for Huawei In-App Purchases (com.huawei.hms:iap, not reachable here): only the members
 * the app calls. The store answers "unpaid": it owns nothing and sells nothing.
 */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase record parsed from its JSON text. */
public class InAppPurchaseData {
    private final JSONObject json;

    public InAppPurchaseData(String purchaseData) throws JSONException {
        json = new JSONObject(purchaseData);
    }

    /** 0 means purchased; -1 when the record has no state. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", -1);
    }

    public String getProductId() {
        return json.optString("productId");
    }
}
