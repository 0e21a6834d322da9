/*
 * Initialises whichever ad SDK the device's mobile service provider selects and places banners
 * into FrameLayouts supplied by the caller. The provider value chooses the branch each time. 0
 * uses AdMob AdView and AdRequest, 1 uses Huawei BannerView with a 30-second refresh, and any
 * other value adds nothing. Each load method creates a new view, adds it to the layout and starts
 * a request, so calling one twice adds a second banner. Only initAdsManager initialises an SDK;
 * the load methods do not.
 */
package com.RK.voiceover.adsManager;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.RK.voiceover.AdvManager;
import com.RK.voiceover.R;
import com.RK.voiceover.utility.MobileServiceProvider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.banner.BannerView;

import java.util.Arrays;

public class BannerAds {
    private static final String TAG = "BannerAds";
    private static BannerAds Instance = null;
    private BannerAds() {
    }

    /**
     * Created on the first call without locking. The class holds no other state.
     */
    public static BannerAds getInstance() {
        if (Instance == null)
            Instance = new BannerAds();

        return Instance;
    }

    /**
     * Provider 0 initialises MobileAds with an empty completion callback and registers the ids
     * from AdvManager.TESTDEVICE as test devices for all later requests. Provider 1 initialises
     * HwAds, and any other value initialises nothing.
     */
    public void initAdsManager(Context context) {
        int mobileServiceProvider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        //For AdMob
        if (mobileServiceProvider == 0) {
            MobileAds.initialize(context, initializationStatus -> {
            });
            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Arrays.asList(AdvManager.TESTDEVICE))
                    .build();

            MobileAds.setRequestConfiguration(requestConfiguration);
        }

        //For Huawei
        if (mobileServiceProvider == 1) {
            HwAds.init(context);
        }
    }

    //Banner
    public void loadLandingBanner(Context context, FrameLayout frameLayout) {
        //For AdMob
        if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 0) {
            // Uses a fixed LARGE_BANNER size, so the Context need not be an Activity here, unlike
            // the adaptive banners below.
            AdView adView = new AdView(context);
            adView.setAdUnitId(context.getString(R.string.admob_cover_movie_banner));
            frameLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // AdView needs both its size and its unit id before loadAd, so this call has to stay
            // ahead of the request.
            adView.setAdSize(AdSize.LARGE_BANNER);
            adView.loadAd(adRequest);
        }

        //For Huawei
        else if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 1) {
            BannerView bannerAd = new BannerView(context);
            // BANNER_SIZE_320_100 matches the 320x100 LARGE_BANNER used in the AdMob branch.
            bannerAd.setAdId(context.getString(R.string.hw_landing_screen_banner));
            // Set ad dimensions.
            bannerAd.setBannerAdSize(BannerAdSize.BANNER_SIZE_320_100);
            // Add ad view to base view
            frameLayout.addView(bannerAd);
            // Set the refresh interval to 30 seconds.
            bannerAd.setBannerRefresh(30);
            // Create an ad request to load an ad.
            AdParam adParam = new AdParam.Builder().build();
            bannerAd.loadAd(adParam);
        }
    }

    /**
     * In the AdMob branch the Context must be an Activity, because getAdSize casts it; any other
     * Context type throws ClassCastException.
     */
    public void loadBottomBanner(Context context, FrameLayout bottomLayout) {
        //For AdMob
        if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 0) {
            AdView adView = new AdView(context);
            adView.setAdUnitId(context.getString(R.string.admob_adaptive_banner));
            bottomLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Size is computed from the current screen width, so the banner spans the full width
            // in the current orientation.
            adView.setAdSize(getAdSize((Activity) context));
            adView.loadAd(adRequest);
        }

        //For Huawei
        else if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 1) {
            // The smart size follows the screen width, in step with the adaptive AdMob size.
            BannerView bannerAd = new BannerView(context);
            bannerAd.setAdId(context.getString(R.string.hw_adaptive_banner));
            // Set ad dimensions.
            bannerAd.setBannerAdSize(BannerAdSize.BANNER_SIZE_SMART);
            // Add ad view to base view;
            bottomLayout.addView(bannerAd);
            // Set the refresh interval to 30 seconds.
            bannerAd.setBannerRefresh(30);
            // Create an ad request to load an ad.
            AdParam adParam = new AdParam.Builder().build();
            bannerAd.loadAd(adParam);
        }
    }

    /**
     * Same flow as loadBottomBanner but with the cover movie ad ids. The Activity requirement
     * applies again in the AdMob branch.
     */
    public void loadCoverMovieBanner(Context context, FrameLayout adLayout) {
        if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 0) {
            AdView adView = new AdView(context);
            adView.setAdUnitId(context.getString(R.string.admob_cover_movie_banner));
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdSize(getAdSize((Activity) context));
            adView.loadAd(adRequest);
        }

        //For Huawei
        else if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 1) {
            BannerView bannerAd = new BannerView(context);
            bannerAd.setAdId(context.getString(R.string.hw_cover_movie_banner));
            // Set ad dimensions.
            bannerAd.setBannerAdSize(BannerAdSize.BANNER_SIZE_SMART);
            // Add ad view to base view;
            adLayout.addView(bannerAd);
            // Set the refresh interval to 30 seconds.
            bannerAd.setBannerRefresh(30);
            // Create an ad request to load an ad.
            AdParam adParam = new AdParam.Builder().build();
            bannerAd.loadAd(adParam);
        }
    }

    /**
     * Same flow as loadBottomBanner but with the GIF movie ad ids. Here too the AdMob branch needs
     * an Activity.
     */
    public void loadGIFMovieBanner(Context context, FrameLayout adLayout) {
        //For AdMob
        if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 0) {
            AdView adView = new AdView(context);
            adView.setAdUnitId(context.getString(R.string.admob_gif_movie_banner));
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdSize(getAdSize((Activity) context));
            adView.loadAd(adRequest);
        }

        //For Huawei
        else if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 1) {
            BannerView bannerAd = new BannerView(context);
            bannerAd.setAdId(context.getString(R.string.hw_gif_movie_banner));
            // Set ad dimensions.
            bannerAd.setBannerAdSize(BannerAdSize.BANNER_SIZE_SMART);
            // Add ad view to base view;
            adLayout.addView(bannerAd);
            // Set the refresh interval to 30 seconds.
            bannerAd.setBannerRefresh(30);
            // Create an ad request to load an ad.
            AdParam adParam = new AdParam.Builder().build();
            bannerAd.loadAd(adParam);
        }
    }

    /**
     * Uses a 300x250 unit with both providers: MEDIUM_RECTANGLE for AdMob and BANNER_SIZE_300_250
     * for Huawei. Because the size is fixed, any Context works.
     */
    public void loadShowroomBanner(Context context, FrameLayout adLayout) {
        //For AdMob
        if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 0) {
            AdView adView = new AdView(context);
            adView.setAdUnitId(context.getString(R.string.admob_showroom_banner));
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.loadAd(adRequest);
        }

        //For Huawei
        else if (MobileServiceProvider.getInstance().getMobileServiceProvider() == 1) {
            BannerView bannerAd = new BannerView(context);
            bannerAd.setAdId(context.getString(R.string.hw_showroom_banner));
            // Set ad dimensions.
            bannerAd.setBannerAdSize(BannerAdSize.BANNER_SIZE_300_250);
            // Add ad view to base view;
            adLayout.addView(bannerAd);
            // Set the refresh interval to 30 seconds.
            bannerAd.setBannerRefresh(30);
            // Create an ad request to load an ad.
            AdParam adParam = new AdParam.Builder().build();
            bannerAd.loadAd(adParam);
        }
    }

    //Adaptive banner size for the full screen width in dp
    private AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp is pixels divided by density, truncated. Example: 1080 px at density 2.625
        // gives 411.43, so 411 is passed.
        int adWidth = (int) (widthPixels / density);

        // The SDK picks the height of the anchored adaptive banner for that width in the current
        // orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

}
