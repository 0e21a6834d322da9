/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served
 * here): only the members the app calls. No ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad of the older API (one object per ad unit). None ever loads. */
public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports a failed load to the listener, if one is set. */
    public void loadAd(AdRequest request) {
        if (adListener != null) {
            // The failure arrives before loadAd returns; the Mobile Ads SDK reports it
            // asynchronously.
            adListener.onAdFailedToLoad(LoadAdError.noFill());
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
