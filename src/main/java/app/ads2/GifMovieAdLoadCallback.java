package app.ads2;

import com.google.android.gms.ads.LoadAdError;

import android.content.Context;

/** Load callback that stores the cover movie interstitial ad. */
class GifMovieAdLoadCallback extends com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
{
    /**
     * Despite the class name, this callback writes coverMovieAd. It is created by
     * loadCoverMovieAd.
     */
    final InterstitialAdManager manager;
    final Context context;

    GifMovieAdLoadCallback(InterstitialAdManager manager, Context context)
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

        manager.coverMovieAd = interstitialAd;

        interstitialAd.setFullScreenContentCallback(new GifMovieAdContentCallback(this));
    }

    /** Called when the interstitial ad failed to load. */
    @Override
    public void onAdFailedToLoad(LoadAdError adError)
    {
        // A failed load leaves the slot empty, so showCoverMovieAd only logs.
        manager.coverMovieAd = null;
    }
}
