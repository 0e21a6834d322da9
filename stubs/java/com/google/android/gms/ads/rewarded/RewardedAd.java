/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served
 * here): only the members the app calls. No ad ever loads.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/** A rewarded ad of the older API (one object per ad unit). None ever loads. */
public class RewardedAd {
    private final String adUnitId;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Reports at once that no ad was available. */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        // This fails before loadAd returns, unlike the Mobile Ads SDK, which reports
        // asynchronously; both failure overloads run here.
        callback.onRewardedAdFailedToLoad(new LoadAdError(3, "No ad available (stand-in)"));
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing shows and no reward is earned. */
    public void show(Activity activity, RewardedAdCallback callback) {
    }
}
