package com.RK.voiceover.adsManager;

/**
 * Throttle for interval interstitials. The static fields are written by the show methods of both
 * interstitial classes.
 */
public class AdsInterval {

    public static boolean mIntervalAdsShow = false;//Show ads as soon as they are loaded
    public static long mIntervalStart = 0; //Time the last interval ad was shown

    //Ads will be shown every 90s
    private long intervalDuration = 90000; //ms
    public long getIntervalDuration() {
        return intervalDuration;
    }

    private static AdsInterval Instance = null;
    private AdsInterval() {
    }

    public static AdsInterval getInstance() {
        if (Instance == null)
            Instance = new AdsInterval();

        return Instance;
    }

    /**
     * Example: last shown at 10,000 ms, now 100,001 ms gives a delta of 90,001 > 90,000, so true.
     * While mIntervalStart is still 0, the first check passes.
     */
    public boolean showIntervalAds() {
        //Check interval time for ads
            long delta = System.currentTimeMillis() - mIntervalStart;
            return mIntervalAdsShow  || (delta > intervalDuration);
    }
}
