/*
 * Loads and shows two Google Mobile Ads rewarded ads, one for themes and one for filters, each
 * held in its own field. A create-and-load method builds a new RewardedAd from a string-resource
 * ad unit id and starts loading it. The matching show method displays the ad only once isLoaded
 * reports true, and closing the ad starts a fresh create-and-load so another ad is ready. The show
 * methods dereference the field directly, so create-and-load must run at least once before any
 * show call.
 */
package com.RK.voiceover.adsManager;

import android.app.Activity;
import android.util.Log;

import com.RK.voiceover.R;
import app.format.PreferenceStore;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardedAds {

    private static RewardedAds Instance = null;
    private static final String TAG = "RewardedAds";

    /**
     * Replaced with a new object on every create-and-load, so the show method always checks the
     * most recently requested ad.
     */
    private RewardedAd mThemeRewardedAd = null;
    private RewardedAd mFilterRewardedAd = null;

    private RewardedAds(){

    }

    public static RewardedAds getInstance(){
        if(Instance == null){
            Instance = new RewardedAds();
        }

        return Instance;
    }

    public void createAndLoadThemeRewardedAd(Activity activity){
        String ad_unit_id  = activity.getString(R.string.vo_theme_rew_ad);

        mThemeRewardedAd = new RewardedAd(activity, ad_unit_id);

        // Both load callbacks are empty; the show method learns whether loading succeeded only by
        // calling isLoaded.
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
                // Ad failed to load.
            }
        };

        mThemeRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    public void showRewardedThemeAds(Activity activity){

        // A still-loading or failed ad skips straight to the log line, so nothing is shown and no
        // new load is started.
        if (mThemeRewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                }

                // Reloading on close replaces the field with a fresh ad, because a rewarded ad
                // that has been shown is not shown again.
                @Override
                public void onRewardedAdClosed() {
                    // Ad closed.
                    createAndLoadThemeRewardedAd(activity);
                }

                // Stores the current time in milliseconds under "theme_lock", so other code can
                // tell when the theme reward was last earned.
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // User earned reward.
                    PreferenceStore.getInstance().putLong(activity,"theme_lock",System.currentTimeMillis());
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    // Ad failed to display.
                }
            };
            mThemeRewardedAd.show(activity, adCallback);
        }
        else {
            // Only logs; the caller gets no signal that the ad was not shown.
            Log.d(TAG, "The mThemeRewardedAd wasn't loaded yet.");
        }
    }


    public void createAndLoadFilterRewardedAd(Activity activity){
        String ad_unit_id  = activity.getString(R.string.vo_filter_rew_ad);

        mFilterRewardedAd = new RewardedAd(activity,
                ad_unit_id);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            // This overload takes an int error code, while the theme ad's load callback takes a
            // LoadAdError.
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        mFilterRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    public void showRewardedFilterAds(Activity activity){
        if (mFilterRewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed.
                    createAndLoadFilterRewardedAd(activity);
                }

                // Stores the fixed value 4 under "filter_lock" each time the reward is earned,
                // overwriting any earlier value.
                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    // User earned reward.
                    PreferenceStore.getInstance().putInt(activity,"filter_lock",4);
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display.
                }
            };
            mFilterRewardedAd.show(activity, adCallback);
        }
        else {
            // Logged at error level, while the matching theme case logs at debug level.
            Log.e(TAG, "The mFilterRewardedAd wasn't loaded yet.");
        }
    }










}
