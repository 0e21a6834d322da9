package app.ads2;

import com.google.android.gms.ads.LoadAdError;

import android.content.Context;

/** Load callback that stores the save interstitial ad. */
class SaveAdLoadCallback extends com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
{
    /**
     * SaveAdContentCallback reads both fields and reloads with this same context after dismissal.
     */
    final InterstitialAdManager manager;
    final Context context;

    SaveAdLoadCallback(InterstitialAdManager manager, Context context)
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

        manager.saveAd = interstitialAd;

        interstitialAd.setFullScreenContentCallback(new SaveAdContentCallback(this));
    }

    /** Called when the interstitial ad failed to load. */
    @Override
    public void onAdFailedToLoad(LoadAdError adError)
    {
        // A failed load leaves the slot empty, so showSaveAd only logs.
        manager.saveAd = null;
    }
}
