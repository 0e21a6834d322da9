package app.ads2;

import I5.g_2;
import I5.h_2;
import I5.j_2;
import I5.s_2;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.format.AppState;
import app.format.AppUtils;

import java.util.Arrays;

public class BannerAdManager {

    private static BannerAdManager instance;

    private BannerAdManager() {
    }

    /**
     * Converts the pixel width to dp. For example, 1080 px at density 2.625 gives 411.43,
     * truncated to 411.
     */
    private h_2 buildAdSize(Activity activity) {
        // Use the display width in dp as the banner width.

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return h_2.a(activity, adWidth);
    }

    /**
     * get the instance of BannerAd
     */
    public static BannerAdManager getInstance() {
        if (instance == null)
            instance = new BannerAdManager();
        return instance;
    }

    /**
     * The initialization status is ignored.
     */
    private static void onInitialized(O5.b_2 initializationStatus) {
    }

    public void initializeAds(Context context) {
        // initialize the admob sdk
        if (AppState.getInstance().getCount() == 0) {
            MobileAds.a(context, initializationStatus ->
                    BannerAdManager.onInitialized(initializationStatus));

            s_2 requestConfiguration =
                    new s_2.a_2()
                            .b(Arrays.asList(AppUtils.signature))
                            .a();
            MobileAds.b(requestConfiguration);
        }
    }

    /**
     * Load top banner ads
     */
    public void loadTopBanner(Context context, FrameLayout frameLayout) {
        // Each call adds a new view to frameLayout, so calling twice leaves two banners in it.
        if (AppState.getInstance().getCount() == 0) {
            j_2 mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_TOP_BANNER_AD_UNIT_ID");
            // The view is attached before its size and request are set.
            frameLayout.addView(mAdView);

            g_2 adRequest = new g_2.a_2().g();

            // context must be an Activity here, or the cast throws ClassCastException. The inline
            // and large banners need no such cast.
            mAdView.setAdSize(buildAdSize((Activity) context));
            mAdView.b(adRequest);
        }
    }

    /**
     * Load bottom banner ads
     */
    public void loadBottomBanner(Context context, FrameLayout frameLayout) {
        if (AppState.getInstance().getCount() == 0) {
            j_2 mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_BOTTOM_BANNER_AD_UNIT_ID");
            frameLayout.addView(mAdView);

            g_2 adRequest = new g_2.a_2().g();

            mAdView.setAdSize(BannerAdManager.this.buildAdSize((Activity) context));
            mAdView.b(adRequest);
        }
    }

    /**
     * Load middle banner ads
     */
    public void loadMiddleBanner(Context context, FrameLayout frameLayout) {
        if (AppState.getInstance().getCount() == 0) {
            j_2 mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_MIDDLE_BANNER_AD_UNIT_ID");
            frameLayout.addView(mAdView);

            g_2 adRequest = new g_2.a_2().g();

            mAdView.setAdSize(BannerAdManager.this.buildAdSize((Activity) context));
            mAdView.b(adRequest);
        }
    }

    /**
     * Load inline banner ads
     */
    public void loadInlineBanner(Context context, FrameLayout frameLayout) {
        if (AppState.getInstance().getCount() == 0) {
            j_2 mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_BOTTOM_BANNER_AD_UNIT_ID");
            frameLayout.addView(mAdView);

            g_2 adRequest = new g_2.a_2().g();

            // A fixed size constant, independent of the screen width.
            mAdView.setAdSize(h_2.k);
            mAdView.b(adRequest);
        }
    }

    /**
     * Load large banner ads
     */
    public void loadLargeBanner(Context context, FrameLayout frameLayout) {
        if (AppState.getInstance().getCount() == 0) {
            j_2 mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_LARGE_BANNER_AD_UNIT_ID");
            frameLayout.addView(mAdView);

            g_2 adRequest = new g_2.a_2().g();

            mAdView.setAdSize(h_2.m);
            mAdView.b(adRequest);
        }
    }
}
