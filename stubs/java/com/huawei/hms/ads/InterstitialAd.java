/*
 * Stand-in for Huawei Ads Kit (com.huawei.hms:ads-lite, not reachable here): only the members the
 * app calls. No ad ever loads.
 */
package com.huawei.hms.ads;

import android.content.Context;

/** A full-screen ad. None ever loads, so isLoaded stays false and show shows nothing. */
public class InterstitialAd {
    private String adId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Reports a failed load to the listener, if one is set. */
    public void loadAd(AdParam adParam) {
        if (adListener != null) {
            // Called synchronously inside loadAd; the real SDK calls back once its ad request
            // finishes.
            adListener.onAdFailed(AdParam.ErrorCode.NO_AD);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
