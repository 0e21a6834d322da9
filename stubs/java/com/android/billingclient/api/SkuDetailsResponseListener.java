/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not used here):
 * only the members the app calls. The store answers "unpaid": it offers no product, holds no
 * purchase and cannot start a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

/** Receives the products querySkuDetailsAsync found. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
