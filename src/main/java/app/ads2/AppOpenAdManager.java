package app.ads2;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.RK.voiceover.VoiceOverApp;

import app.voiceover.VoiceOverUtils;

import java.util.Date;

public class AppOpenAdManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private final VoiceOverApp app;

    private com.google.android.gms.ads.appopen.AppOpenAd appOpenAd = null;

    private long loadTime = 0;

    /**
     * Static, so the showing flag is shared by every instance of this manager.
     */
    private static boolean isShowingAd = false;

    private Activity currentActivity;

    private com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback loadCallback;

    /** Constructor. */
    public AppOpenAdManager(VoiceOverApp app) {
        this.app = app;

        // Activity tracking is registered first. addObserver replays lifecycle events up to the
        // current state, so onStart may run at once while currentActivity is still null.
        app.registerActivityLifecycleCallbacks(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    /** Shows an app open ad if available. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // ON_START from ProcessLifecycleOwner fires when the whole app comes to the foreground,
        // not once per activity.
        showAdIfAvailable();

    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Checks whether the ad was loaded less than the given number of hours ago.
     */
    private boolean isLoadTimeFresh(long hours) {
        // With hours 4 the limit is 14,400,000 ms. While loadTime is still 0, any current time
        // counts as stale.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * hours));
    }

    /**
     * Request an ad.
     */
    public void loadAd() {
        // Checked against currentActivity, which can be null before any activity starts or after
        // one is destroyed.
        if (VoiceOverUtils.isPremiumUser(currentActivity)) {
            return;
        }

        // Do not load ad if there is an unused ad.
        if (isAdAvailable()) {
            return;
        }

        // Receives the result of the app open ad load.
        loadCallback = new com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback() {

            @Override
            public void onAdLoaded(com.google.android.gms.ads.appopen.AppOpenAd ad) {
                setLoadedAd(ad);
            }

            public void setLoadedAd(com.google.android.gms.ads.appopen.AppOpenAd ad) {
                AppOpenAdManager.this.appOpenAd = ad;
                AppOpenAdManager.this.loadTime = (new Date()).getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }

        };

        AdRequest request = createAdRequest();

        // Passes the Application rather than an activity, so the request does not depend on
        // currentActivity.
        com.google.android.gms.ads.appopen.AppOpenAd.load(
                app,
                "YOUR_APP_OPEN_AD_UNIT_ID", // app open ads id
                request,
                1,
                loadCallback);
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        // An ad older than four hours is treated as unavailable, and showAdIfAvailable then loads
        // a new one.
        return appOpenAd != null && isLoadTimeFresh(4);
    }

    /**
     * Show the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {

            FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback(){

                    @Override
                    public void onAdDismissedFullScreenContent() {

                        // Cleared before loadAd so that isAdAvailable returns false and the load
                        // is not skipped.
                        appOpenAd = null;
                        isShowingAd = false;

                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {}

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        isShowingAd = true;
                    }
                };

            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);

            // For premium users the ad is kept and isShowingAd stays false, so it is offered again
            // on the next start.
            if (!VoiceOverUtils.isPremiumUser(currentActivity)) {
                appOpenAd.show(currentActivity);
            }

        } else {
            loadAd();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears whichever activity was destroyed, so currentActivity stays null until another
        // activity starts or resumes.
        currentActivity = null;
    }

}
