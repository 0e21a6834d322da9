/*
 * Stand-in for Huawei Ads Kit (com.huawei.hms:ads-lite, not reachable here): only the members the
 * app calls. No ad ever loads.
 */
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;

/** A banner view, made in code or from a layout. It stays empty: every load fails. */
public class BannerView extends FrameLayout {
    private String adId;
    private BannerAdSize bannerAdSize;
    private long refreshSeconds;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setBannerAdSize(BannerAdSize bannerAdSize) {
        this.bannerAdSize = bannerAdSize;
    }

    public void setBannerRefresh(long seconds) {
        // Kept but never used; the real banner reloads itself on this interval.
        this.refreshSeconds = seconds;
    }

    /** No ad comes: the banner stays empty. */
    public void loadAd(AdParam adParam) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
