/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served
 * here): only the members the app calls. No ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Entry point of the ads SDK. */
public class MobileAds {
    private static RequestConfiguration requestConfiguration;

    private MobileAds() {
    }

    /** Reports at once that initialisation finished; no ad network is contacted. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // The listener runs before initialize returns, unlike the Mobile Ads SDK, which calls
            // it asynchronously.
            listener.onInitializationComplete(new InitializationStatus());
        }
    }

    /** Keeps the configuration for later requests. */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
