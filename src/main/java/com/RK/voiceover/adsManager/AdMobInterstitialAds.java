/*
 * Holds one AdMob interstitial per placement in a lazily created singleton. Each load method
 * creates a fresh ad for the given Context, requests it, and installs a listener that requests the
 * next ad whenever one is closed. A load call is therefore needed once before the matching show
 * method can show anything. The show methods display an ad that has finished loading or else only
 * log. The interval placement also reads and writes the static timing state in AdsInterval, which
 * the Huawei class shares.
 */
package com.RK.voiceover.adsManager;

import android.content.Context;
import android.util.Log;

import com.RK.voiceover.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitialAds {
    private static final String TAG = "InterstitialAds";
    private static AdMobInterstitialAds Instance = null;
    private AdMobInterstitialAds()  {

    }

    private InterstitialAd mAdMobSaveInterstitialAd;
    private InterstitialAd mAdMobIntervalInterstitial;
    private InterstitialAd mAdMobGIFMovieInterstitialAd;
    private InterstitialAd mAdMobCoverMovieInterstitialAd;

    /**
     * The first call creates the instance and later calls return it. The ad fields stay null until
     * their load method runs.
     */
    public static AdMobInterstitialAds getInstance() {
        if (Instance == null)
            Instance = new AdMobInterstitialAds();

        return Instance;
    }

    //Admob for End Result
    public void loadAdMobSaveInterstitialAds(Context context) {
        // Each call replaces the previous ad object, so an ad that had already loaded on the old
        // one is dropped.
        mAdMobSaveInterstitialAd = new InterstitialAd(context);
        mAdMobSaveInterstitialAd.setAdUnitId(context.getString(R.string.admob_save_interstitial));
        mAdMobSaveInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The listener requests a fresh ad in onAdClosed, so after each show the next ad starts
        // loading without another load call.
        mAdMobSaveInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                mAdMobSaveInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void showAdMobSaveInterstitialAds() {
        // The null check covers a show before any load. isLoaded is false while the request is
        // still pending or after it failed, and then only an error is logged.
        if (mAdMobSaveInterstitialAd != null && mAdMobSaveInterstitialAd.isLoaded()) {
            mAdMobSaveInterstitialAd.show();
        } else {
            Log.e(TAG, "Admob SaveInterstitialAds did not load");
        }
    }

    //Admob for Universal usage
    public void loadAdMobIntervalInterstitialAds(Context context) {
        mAdMobIntervalInterstitial = new InterstitialAd(context);
        mAdMobIntervalInterstitial.setAdUnitId(context.getString(R.string.admob_interval_interstitial));
        mAdMobIntervalInterstitial.loadAd(new AdRequest.Builder().build());
        mAdMobIntervalInterstitial.setAdListener(new AdListener() {

            public void onAdClosed() {
                mAdMobIntervalInterstitial.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Continues only when the previous attempt found no ad ready, or when more than 90000 ms have
     * passed since the last interval ad was shown.
     */
    public void showAdMobIntervalInterstitialAds() {
        //Check interval
        if (AdsInterval.getInstance().showIntervalAds() == false)
            return;

        if (mAdMobIntervalInterstitial != null && mAdMobIntervalInterstitial.isLoaded()) {
            // After a show, the flag is cleared and the clock restarted, so the next ad waits the
            // full interval. Example: an ad shown at t=0 makes a call at t=60000 return early,
            // while a call at t=95000 passes the gate.
            mAdMobIntervalInterstitial.show();
            AdsInterval.mIntervalAdsShow = false;
            AdsInterval.mIntervalStart = System.currentTimeMillis();
        } else {
            // With no ad ready, the flag lets every later call try again until one is shown,
            // without waiting for the interval.
            AdsInterval.mIntervalAdsShow = true;
            Log.e(TAG, "Admob mAdMobIntervalInterstitial did not load");
        }
    }

    //Admob for GIFMovie Application
    public void loadAdMobGIFMovieInterstitialAds(Context context) {
        // Same pattern as the save ad, with its own ad unit id and the same reload on close.
        mAdMobGIFMovieInterstitialAd = new InterstitialAd(context);
        mAdMobGIFMovieInterstitialAd.setAdUnitId(context.getString(R.string.admob_gif_movie_interstitial));
        mAdMobGIFMovieInterstitialAd.loadAd(new AdRequest.Builder().build());
        mAdMobGIFMovieInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                mAdMobGIFMovieInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void showAdMobGIFMovieInterstitialAds() {
        if (mAdMobGIFMovieInterstitialAd != null && mAdMobGIFMovieInterstitialAd.isLoaded()) {
            mAdMobGIFMovieInterstitialAd.show();
        } else {
            Log.e(TAG, "Admob GIFMovieInterstitialAd did not load");
        }
    }

    //Admob for CoverMovie Application
    public void loadAdMobCoverMovieInterstitialAds(Context context) {
        mAdMobCoverMovieInterstitialAd = new InterstitialAd(context);
        mAdMobCoverMovieInterstitialAd.setAdUnitId(context.getString(R.string.admob_cover_movie_interstitial));
        mAdMobCoverMovieInterstitialAd.loadAd(new AdRequest.Builder().build());
        mAdMobCoverMovieInterstitialAd.setAdListener(new AdListener() {

            public void onAdClosed() {
                mAdMobCoverMovieInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void showAdMobCoverMovieInterstitialAds() {

        if (mAdMobCoverMovieInterstitialAd != null && mAdMobCoverMovieInterstitialAd.isLoaded()) {
            mAdMobCoverMovieInterstitialAd.show();
        } else {
            Log.e(TAG, "Admob SaveInterstitialAds did not load");
        }
    }

}
