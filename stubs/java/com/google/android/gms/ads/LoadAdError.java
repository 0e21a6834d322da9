/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served
 * here): only the members the app calls. No ad ever loads.
 */
package com.google.android.gms.ads;

/** The error a failed ad load reports. */
public class LoadAdError extends AdError {
    /** Code 3 is "no fill": no ad was available. */
    static LoadAdError noFill() {
        return new LoadAdError(3, "No ad available (stand-in)");
    }

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
