/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not used here):
 * only the members the app calls. The store answers "unpaid": it offers no product, holds no
 * purchase and cannot start a purchase.
 */
package com.android.billingclient.api;

/** The response code of a store call. */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
