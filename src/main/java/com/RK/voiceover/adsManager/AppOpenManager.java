/*
 * Loads and shows a full-screen app-open ad when the app as a whole comes to the foreground. The
 * constructor registers this object for per-activity callbacks, which keep currentActivity set to
 * the last started or resumed activity. It also registers for process lifecycle events, whose
 * ON_START calls showAdIfAvailable. A loaded ad counts as usable for four hours after its load
 * time, and dismissing it clears the ad and starts the next load.
 */
package com.RK.voiceover.adsManager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.RK.voiceover.VoiceOverApp;

import java.util.Date;

import common.Utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final VoiceOverApp application;
    private Activity currentActivity;
    private long loadTime = 0;
    /**
     * Static, so every instance shares one showing flag; it is set when the ad reports it is on
     * screen and cleared on dismissal.
     */
    private static boolean isShowingAd;


    public AppOpenManager(VoiceOverApp application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }


    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * With numHours 4 the limit is 4 × 3,600,000 = 14,400,000 ms, so an ad loaded three hours ago
     * (10,800,000 ms) passes and one loaded five hours ago fails; before any load, loadTime is 0
     * and the check fails.
     */
    private boolean wasLoadTimeLessThan(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public void loadAd() {
        // No request is made while Utils.isActivityInvalid rejects the current activity, and a
        // still-fresh ad also skips the request.
        if (Utils.isActivityInvalid(currentActivity))
            return;
        if (isAdAvailable()) {
            return;
        }

        this.loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // The stored ad and its load time are what isAdAvailable reads; a failed
                        // load leaves both unchanged.
                        AppOpenManager.this.appOpenAd = ad;
                        AppOpenManager.this.loadTime = (new Date()).getTime();
                    }
                };
        AdRequest request = createAdRequest();
        AppOpenAd.load(this.application, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request, 1,
                this.loadCallback);
    }

    public boolean isAdAvailable() {
        return this.appOpenAd != null && wasLoadTimeLessThan(4);
    }


    public void showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The used ad must be dropped before loadAd, or loadAd would see a
                            // fresh ad and return without requesting another.
                            AppOpenManager.this.appOpenAd = null;
                            isShowingAd = false;
                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            // The callback is attached before the activity check, so with no valid activity the ad
            // stays loaded for the next ON_START.
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            if (!Utils.isActivityInvalid(currentActivity)) {
                appOpenAd.show(currentActivity);
            }
        } else {
            loadAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Any destroyed activity clears the reference, even one that is not current.
        currentActivity = null;
    }
}
