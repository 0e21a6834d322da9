package app.ads2;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.RequestConfiguration;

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
    private AdSize buildAdSize(Activity activity) {
        // Use the display width in dp as the banner width.

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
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
    private static void onInitialized(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
    }

    public void initializeAds(Context context) {
        // initialize the admob sdk
        if (AppState.getInstance().getCount() == 0) {
            MobileAds.initialize(context, initializationStatus ->
                    BannerAdManager.onInitialized(initializationStatus));

            RequestConfiguration requestConfiguration =
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(Arrays.asList(AppUtils.signature))
                            .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
        }
    }

    /**
     * Load top banner ads
     */
    public void loadTopBanner(Context context, FrameLayout frameLayout) {
        // Each call adds a new view to frameLayout, so calling twice leaves two banners in it.
        if (AppState.getInstance().getCount() == 0) {
            BaseAdView mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_TOP_BANNER_AD_UNIT_ID");
            // The view is attached before its size and request are set.
            frameLayout.addView(mAdView);

            AdRequest adRequest = new AdRequest.Builder().build();

            // context must be an Activity here, or the cast throws ClassCastException. The inline
            // and large banners need no such cast.
            mAdView.setAdSize(buildAdSize((Activity) context));
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Load bottom banner ads
     */
    public void loadBottomBanner(Context context, FrameLayout frameLayout) {
        if (AppState.getInstance().getCount() == 0) {
            BaseAdView mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_BOTTOM_BANNER_AD_UNIT_ID");
            frameLayout.addView(mAdView);

            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.setAdSize(BannerAdManager.this.buildAdSize((Activity) context));
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Load middle banner ads
     */
    public void loadMiddleBanner(Context context, FrameLayout frameLayout) {
        if (AppState.getInstance().getCount() == 0) {
            BaseAdView mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_MIDDLE_BANNER_AD_UNIT_ID");
            frameLayout.addView(mAdView);

            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.setAdSize(BannerAdManager.this.buildAdSize((Activity) context));
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Load inline banner ads
     */
    public void loadInlineBanner(Context context, FrameLayout frameLayout) {
        if (AppState.getInstance().getCount() == 0) {
            BaseAdView mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_BOTTOM_BANNER_AD_UNIT_ID");
            frameLayout.addView(mAdView);

            AdRequest adRequest = new AdRequest.Builder().build();

            // A fixed size constant, independent of the screen width.
            mAdView.setAdSize(AdSize.LARGE_BANNER);
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Load large banner ads
     */
    public void loadLargeBanner(Context context, FrameLayout frameLayout) {
        if (AppState.getInstance().getCount() == 0) {
            BaseAdView mAdView = new AdView(context);
            mAdView.setAdUnitId("YOUR_LARGE_BANNER_AD_UNIT_ID");
            frameLayout.addView(mAdView);

            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            mAdView.loadAd(adRequest);
        }
    }
}
