/*
 * Stand-in for Huawei Ads Kit (com.huawei.hms:ads-lite, not reachable here): only the members the
 * app calls. No ad ever loads.
 */
package com.huawei.hms.ads;

/** Events of an ad. */
public class AdListener {
    public void onAdFailed(int errorCode) {
    }

    public void onAdClosed() {
    }
}
