/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served
 * here): only the members the app calls. No ad ever loads.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

/** Events of a rewarded ad being shown. */
public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(AdError error) {
    }

    /** The older form: the error's code only. */
    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
