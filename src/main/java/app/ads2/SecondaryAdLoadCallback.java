package app.ads2;

import com.google.android.gms.ads.LoadAdError;

import android.content.Context;

/** Load callback that stores the secondary interstitial ad. */
class SecondaryAdLoadCallback extends com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
{
    /**
     * SecondaryAdContentCallback reads both fields and reloads with this same context after
     * dismissal.
     */
    final InterstitialAdManager manager;
    final Context context;

    SecondaryAdLoadCallback(InterstitialAdManager manager, Context context)
    {
        this.manager = manager;
        this.context = context;
    }

    /** Called when the interstitial ad finished loading. */
    @Override
    public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd)
    {
        attachAd(interstitialAd);
    }

    public void attachAd(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd)
    {
        // Keep the loaded ad in the manager.

        manager.secondaryAd = interstitialAd;

        interstitialAd.setFullScreenContentCallback(new SecondaryAdContentCallback(this));
    }

    /** Called when the interstitial ad failed to load. */
    @Override
    public void onAdFailedToLoad(LoadAdError adError)
    {
        // A failed load leaves secondaryAd null until another load is requested.
        manager.secondaryAd = null;
    }
}
