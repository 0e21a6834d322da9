/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient:billing, not used here):
 * only the members the app calls. The store answers "unpaid": it offers no product, holds no
 * purchase and cannot start a purchase. Only a test's own call to setPurchaseForTest gives the
 * user a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/** Connection to the store. */
public class BillingClient {
    /** The product the user owns, set only by a test's own call; null: none. */
    private static String ownedSku;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Connects at once and reports success. */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // This answers at once on the caller's thread and never disconnects; Play Billing binds to
        // the store service and calls back later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    /** The store knows none of the products asked for: the list is empty. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        // This answers before returning, where Play Billing answers later.
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>());
    }

    /** The user owns nothing, unless a test gave a purchase: then that acknowledged purchase. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        ArrayList<Purchase> owned = new ArrayList<>();
        if (ownedSku != null) {
            owned.add(new Purchase(ownedSku, "test-purchase-" + ownedSku, Purchase.PurchaseState.PURCHASED, true));
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), owned);
    }

    /** For tests only: the user owns the product (null: nothing), as if bought earlier. */
    public static void setPurchaseForTest(String sku) {
        ownedSku = sku;
    }

    /** Purchases cannot be made here. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /** There is nothing to acknowledge. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED));
    }

    /** Builds a BillingClient. */
    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // This builds even with no listener and without enablePendingPurchases; Play Billing's
            // build() throws in both cases.
            return new BillingClient(listener);
        }
    }

    /** Response codes of the store. */
    public interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types. */
    public interface SkuType {
        String INAPP = "inapp";
    }
}
