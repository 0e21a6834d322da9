/*
 * Drives a one-product purchase for an activity. onCreate connects a BillingClient with this
 * object as its purchase listener; a successful connection queries the premium product and
 * launches its purchase flow. Results arrive in onPurchasesUpdated or, when the host forwards it,
 * in onActivityResult. Both paths pass purchases to saveMembership, which maps a completed
 * purchase of any of the three known products to a membership key in shared preferences; only
 * onPurchasesUpdated also acknowledges. onCreate must run first, because the other entry points
 * use the client it builds.
 */
package com.RK.voiceover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.RK.voiceover.membership.constants.MembershipConstants;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * The older premium purchase: buys the premium product (the one that removes the ads) through
 * Play Billing for the activity that asks, and keeps what the user owns as the membership
 * VoiceOverUtils.premiumUser reads.
 */
public class vo_Billing implements PurchasesUpdatedListener {
    private static final String TAG = "vo_Billing";
    /**
     * These are product ids in the store. saveMembership maps each one to its membership key, but
     * only SKU_PREMIUM is ever offered for purchase here.
     */
    private static final String SKU_PREMIUM = "remove_voiceover_ads";
    private static final String SKU_JOURNEY = "be_part_of_journey";
    private static final String SKU_LIFELONG = "all_features_lifelong";

    private final Activity mActivity;
    /**
     * Null until onCreate builds it; onActivityResult checks for that.
     */
    private BillingClient mBillingClient;

    public vo_Billing(Activity activity) {
        mActivity = activity;
    }

    /**
     * Connects to the store and, once the store lists the premium product, starts its purchase.
     * A product the store does not list starts nothing.
     */
    public void onCreate() {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Asynchronous: the purchase is launched from the callback only when setup returns OK. A
        // dropped connection is logged and nothing else happens.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Every successful connection launches the purchase, so calling onCreate means
                    // the user is asked to buy.
                    launchPremiumPurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    private void launchPremiumPurchase() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SKU_PREMIUM))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // The answer arrives in the callback. A failed query or a null list ends quietly, without
        // any purchase screen.
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || skuDetailsList == null)
                return;
            for (SkuDetails item : skuDetailsList) {
                // The list is matched by id rather than by taking its first entry; the first match
                // launches the flow and the loop stops.
                if (SKU_PREMIUM.equals(item.getSku())) {
                    mBillingClient.launchBillingFlow(mActivity,
                            BillingFlowParams.newBuilder().setSkuDetails(item).build());
                    break;
                }
            }
        });
    }

    /**
     * A finished purchase becomes the membership and is acknowledged to the store.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed purchase, or an OK result with no purchases, changes nothing.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
            return;
        for (Purchase purchase : purchases) {
            // Short-circuit: only a purchase that saveMembership accepted is acknowledged, and one
            // already acknowledged is not sent again. The outcome is only logged.
            if (saveMembership(purchase) && !purchase.isAcknowledged()) {
                mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(),
                        result -> Log.d(TAG, "acknowledged: " + result.getResponseCode()));
            }
        }
    }

    /**
     * When the purchase screen returns, the products the store says the user owns become the
     * membership. Nothing happens before onCreate has connected.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are not examined; any return from a screen re-reads what
        // the user owns.
        if (mBillingClient == null || !mBillingClient.isReady())
            return;
        // Answers at once, with a result whose list may be null.
        List<Purchase> owned = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (owned == null)
            return;
        for (Purchase purchase : owned) {
            // Owned purchases are saved here but not acknowledged.
            saveMembership(purchase);
        }
    }

    /**
     * Saves the membership of a purchased product under its key, as the premium screen does;
     * false for a purchase not completed or a product that is not a membership.
     */
    private boolean saveMembership(Purchase purchase) {
        // A pending purchase stops here, so it is neither saved nor, through onPurchasesUpdated,
        // acknowledged.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return false;
        String key;
        switch (purchase.getSku()) {
            case SKU_PREMIUM:
                key = MembershipConstants.PREMIUM_MEMBERSHIP_KEY;
                break;
            case SKU_JOURNEY:
                key = MembershipConstants.JOURNEY_MEMBERSHIP_KEY;
                break;
            case SKU_LIFELONG:
                key = MembershipConstants.LIFETIME_MEMBERSHIP_KEY;
                break;
            default:
                return false;
        }
        // Both the key and the value go through VoiceOverUtils.encrypt, so a reader must encrypt
        // the key the same way to find the entry; apply writes in the background.
        mActivity.getSharedPreferences(VoiceOverConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(VoiceOverUtils.encrypt(key), VoiceOverUtils.encrypt("yes")).apply();
        return true;
    }
}
