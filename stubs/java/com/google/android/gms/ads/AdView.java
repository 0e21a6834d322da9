/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, not served
 * here): only the members the app calls. No ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** The banner view that the app creates in code. */
public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
