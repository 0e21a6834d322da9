/*
 * Stand-in for Huawei Ads Kit (com.huawei.hms:ads-lite, not reachable here): only the members the
 * app calls. No ad ever loads.
 */
package com.huawei.hms.ads;

import android.content.Context;

/** Entry point of the Ads Kit. */
public final class HwAds {
    private HwAds() {
    }

    /** Nothing to set up: no ad is ever asked for. */
    public static void init(Context context) {
    }
}
