/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served
 * here): only the members the app calls. No ad ever loads.
 */
package com.google.android.gms.ads;

/** Result of loading a full-screen ad. */
public abstract class AdLoadCallback<AdT> {
    /** Called with the loaded ad; never called here. */
    public void onAdLoaded(AdT ad) {
    }

    /** Called when no ad could be loaded. */
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
