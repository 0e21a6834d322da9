/*
 * Stand-in for com.google.android.gms.ads_2, a class of the ads bundle that LauncherActivity calls
 * before its content is set (not served here; not part of the Mobile Ads SDK). No ad is shown.
 */
package com.google.android.gms;

import android.app.Activity;

/** Shows an ad over the given activity when one is ready; none ever is. */
public final class ads_2 {
    private ads_2() {
    }

    public static void show(Activity activity) {
    }
}
