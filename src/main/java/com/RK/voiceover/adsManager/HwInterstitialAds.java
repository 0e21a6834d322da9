/*
 * Huawei Ads counterpart of the AdMob interstitial holder, with one InterstitialAd per placement
 * in a lazily created singleton. Each load method creates the ad, requests it, and requests it
 * again whenever it is closed. The show methods display an ad only after it has finished loading
 * and otherwise log. The interval placement shares the static flag and start time in AdsInterval,
 * so an interval ad shown through either SDK class delays the next one in both.
 */
package com.RK.voiceover.adsManager;

import android.content.Context;
import android.util.Log;

import com.RK.voiceover.R;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.InterstitialAd;

public class HwInterstitialAds {
    private static final String TAG = "InterstitialAds";
    private static HwInterstitialAds Instance = null;
    private HwInterstitialAds()  {

    }

    private InterstitialAd mHwSaveInterstitialAd;
    private InterstitialAd mHwIntervalInterstitial;
    private InterstitialAd mHwGIFMovieInterstitialAd;
    private InterstitialAd mHwCoverMovieInterstitialAd;

    /**
     * The first call creates the instance and later calls return it. The ad fields stay null until
     * their load method runs.
     */
    public static HwInterstitialAds getInstance() {
        if (Instance == null)
            Instance = new HwInterstitialAds();

        return Instance;
    }


    //HwAds for Save End Result
    public void loadHwSaveInterstitialAds(Context context) {
        // Replaces any earlier ad object, dropping an ad that had already loaded on it.
        mHwSaveInterstitialAd = new InterstitialAd(context);
        mHwSaveInterstitialAd.setAdId(context.getString(R.string.hw_save_interstitial));
        mHwSaveInterstitialAd.loadAd(new AdParam.Builder().build());
        // The listener is set after the first request. Each close starts the next request, so the
        // ad becomes ready again without another load call.
        mHwSaveInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                mHwSaveInterstitialAd.loadAd(new AdParam.Builder().build());
            }
        });
    }

    public void showHwSaveInterstitialAds() {
        // The null check covers a show before any load. isLoaded stays false while the request is
        // pending or after it failed.
        if (mHwSaveInterstitialAd != null && mHwSaveInterstitialAd.isLoaded()) {
            mHwSaveInterstitialAd.show();
        } else {
            Log.e(TAG, "SaveInterstitialAds did not load");
        }
    }

    //HwAds for Universal usage
    public void loadHwIntervalInterstitialAds(Context context) {
        mHwIntervalInterstitial = new InterstitialAd(context);
        mHwIntervalInterstitial.setAdId(context.getString(R.string.hw_interval_interstitial));
        mHwIntervalInterstitial.loadAd(new AdParam.Builder().build());
        mHwIntervalInterstitial.setAdListener(new AdListener() {

            public void onAdClosed() {
                mHwIntervalInterstitial.loadAd(new AdParam.Builder().build());
            }
        });
    }

    /**
     * The gate passes when the retry flag is set or more than 90000 ms have passed since
     * mIntervalStart. Because mIntervalStart starts at 0, the first call always passes.
     */
    public void showHwIntervalInterstitialAds() {
        //Show Ad only after the interval has passed
        if (AdsInterval.getInstance().showIntervalAds() == false)
            return;

        if (mHwIntervalInterstitial != null && mHwIntervalInterstitial.isLoaded()) {
            mHwIntervalInterstitial.show();
            // Clearing the flag and restarting the clock makes the next interval ad, from either
            // SDK class, wait the full interval.
            AdsInterval.mIntervalAdsShow = false;
            AdsInterval.mIntervalStart = System.currentTimeMillis();
        } else {
            AdsInterval.mIntervalAdsShow = true; //Ensure that ads must be shown when ads are ready
            Log.e(TAG, "SaveInterstitialAds did not load");
        }
    }

    //HwAds for GIFMovie Application
    public void loadHwGIFMovieInterstitialAds(Context context) {
        // Same pattern as the save ad, with the GIF movie ad id and the same reload on close.
        mHwGIFMovieInterstitialAd = new InterstitialAd(context);
        mHwGIFMovieInterstitialAd.setAdId(context.getString(R.string.hw_gif_movie_interstitial));
        mHwGIFMovieInterstitialAd.loadAd(new AdParam.Builder().build());
        mHwGIFMovieInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                mHwGIFMovieInterstitialAd.loadAd(new AdParam.Builder().build());
            }
        });
    }

    public void showHwGIFMovieInterstitialAds() {
        if (mHwGIFMovieInterstitialAd != null && mHwGIFMovieInterstitialAd.isLoaded()) {
            mHwGIFMovieInterstitialAd.show();
        } else {
            Log.e(TAG, "SaveInterstitialAds did not load");
        }
    }

    //HwAds for CoverMovie Application
    public void loadHwCoverMovieInterstitialAds(Context context) {
        mHwCoverMovieInterstitialAd = new InterstitialAd(context);
        mHwCoverMovieInterstitialAd.setAdId(context.getString(R.string.hw_cover_movie_interstitial));
        mHwCoverMovieInterstitialAd.loadAd(new AdParam.Builder().build());
        mHwCoverMovieInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                mHwCoverMovieInterstitialAd.loadAd(new AdParam.Builder().build());
            }
        });
    }

    public void showHwCoverMovieInterstitialAds() {

        if (mHwCoverMovieInterstitialAd != null && mHwCoverMovieInterstitialAd.isLoaded()) {
            mHwCoverMovieInterstitialAd.show();
        } else {
            Log.e(TAG, "SaveInterstitialAds did not load");
        }
    }

}
