/*
 * Routes interstitial ad load and show requests for four placements (save, interval, GIF movie,
 * cover movie) to one of two ad backends. Every method reads the provider code from
 * MobileServiceProvider on each call: 0 goes to AdMobInterstitialAds, 1 goes to HwInterstitialAds,
 * and any other value does nothing. Because the code is read again on each call, a load and a
 * later show for the same placement reach the same backend only if the provider code has not
 * changed between them.
 */
package com.RK.voiceover.adsManager;

import android.content.Context;

import com.RK.voiceover.utility.MobileServiceProvider;

public class InterstitialAds {

    /**
     * Created on the first getInstance call and reused after that; the constructor is private, so
     * this is the only way to get an instance.
     */
    private static InterstitialAds Instance = null;

    private InterstitialAds(){

    }

    public static InterstitialAds getInstance(){
        if(Instance == null){
            Instance = new  InterstitialAds();
        }

        return Instance;
    }

    public void loadSaveInterstitialAds(Context context){
        // A null Context returns before any backend is asked to load, so nothing is loaded for
        // that placement.
        if(context == null){
            return;
        }

        // Read fresh here rather than cached, so a change in the provider code takes effect on the
        // next call.
        int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        // Code 0 selects the AdMob backend and code 1 the Hw backend; with any other code, such as
        // 2, neither branch runs and the call has no effect.
        if(provider == 0){
            AdMobInterstitialAds.getInstance().loadAdMobSaveInterstitialAds(context);

        }else if(provider == 1){
            HwInterstitialAds.getInstance().loadHwSaveInterstitialAds(context);
        }
    }

    /**
     * Takes no Context; it only forwards to the selected backend's show method for the save
     * placement.
     */
    public void showSaveInterstitialAds(){

        int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        if(provider == 0){
            AdMobInterstitialAds.getInstance().showAdMobSaveInterstitialAds();

        }else if(provider == 1){
            HwInterstitialAds.getInstance().showHwSaveInterstitialAds();
        }
    }

    public void loadIntervalInterstitialAds(Context context){
        if(context == null){
            return;
        }

        int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        if(provider == 0){
            AdMobInterstitialAds.getInstance().loadAdMobIntervalInterstitialAds(context);

        }else if(provider == 1){
            HwInterstitialAds.getInstance().loadHwIntervalInterstitialAds(context);
        }
    }

    /**
     * Same provider dispatch as the save placement, for the interval placement.
     */
    public void showIntervalInterstitialAds(){

        int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        if(provider == 0){
            AdMobInterstitialAds.getInstance().showAdMobIntervalInterstitialAds();

        }else if(provider == 1){
            HwInterstitialAds.getInstance().showHwIntervalInterstitialAds();
        }
    }

    public void loadGIFMovieInterstitialAds(Context context){
        if(context == null){
            return;
        }

        int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        if(provider == 0){
            AdMobInterstitialAds.getInstance().loadAdMobGIFMovieInterstitialAds(context);

        }else if(provider == 1){
            HwInterstitialAds.getInstance().loadHwGIFMovieInterstitialAds(context);
        }
    }

    public void showGIFMovieInterstitialAds(){

        int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        if(provider == 0){
            AdMobInterstitialAds.getInstance().showAdMobGIFMovieInterstitialAds();

        }else if(provider == 1){
            HwInterstitialAds.getInstance().showHwGIFMovieInterstitialAds();
        }
    }

    public void loadCoverMovieInterstitialAds(Context context){
        if(context == null){
            return;
        }

        int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        if(provider == 0){
            AdMobInterstitialAds.getInstance().loadAdMobCoverMovieInterstitialAds(context);

        }else if(provider == 1){
            HwInterstitialAds.getInstance().loadHwCoverMovieInterstitialAds(context);
        }
    }

    public void showCoverMovieInterstitialAds(){

        int provider = MobileServiceProvider.getInstance().getMobileServiceProvider();

        if(provider == 0){
            AdMobInterstitialAds.getInstance().showAdMobCoverMovieInterstitialAds();

        }else if(provider == 1){
            HwInterstitialAds.getInstance().showHwCoverMovieInterstitialAds();
        }
    }
}
