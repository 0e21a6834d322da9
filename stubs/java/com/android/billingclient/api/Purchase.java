/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not used here):
 * only the members the app calls. The store answers "unpaid": it offers no product, holds no
 * purchase and cannot start a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

/** A purchase of one product; the stand-in store creates one only when a test sets it. */
public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String sku, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** States of a purchase. */
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    /** The purchases the store reports, with the result of the query. */
    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
