/*
 * Stand-in for Huawei Ads Kit (com.huawei.hms:ads-lite, not reachable here): only the members the
 * app calls. No ad ever loads.
 */
package com.huawei.hms.ads;

/** The size of a banner, in dp; 0 for a side that follows the screen. */
public final class BannerAdSize {
    public static final BannerAdSize BANNER_SIZE_320_100 = new BannerAdSize(320, 100);
    public static final BannerAdSize BANNER_SIZE_300_250 = new BannerAdSize(300, 250);
    public static final BannerAdSize BANNER_SIZE_SMART = new BannerAdSize(0, 0);

    private final int width;
    private final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
