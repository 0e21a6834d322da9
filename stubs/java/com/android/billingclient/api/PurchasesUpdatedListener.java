/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not used here):
 * only the members the app calls. The store answers "unpaid": it offers no product, holds no
 * purchase and cannot start a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

/** Receives the purchases a billing flow made. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
