package app.ads2;

import I5.l_2;

import android.content.Context;

/** Load callback that stores the GIF movie interstitial ad. */
class CoverMovieAdLoadCallback extends V5.b_2
{
    /**
     * Despite the class name, this callback writes gifMovieAd. It is created by loadGifMovieAd.
     */
    final InterstitialAdManager manager;
    final Context context;

    CoverMovieAdLoadCallback(InterstitialAdManager manager, Context context)
    {
        this.manager = manager;
        this.context = context;
    }

    /** Called when the interstitial ad finished loading. */
    @Override
    public void b(Object interstitialAd)
    {
        attachAd((V5.a_2) interstitialAd);
    }

    public void attachAd(V5.a_2 interstitialAd)
    {
        // Keep the loaded ad in the manager.

        manager.gifMovieAd = interstitialAd;

        interstitialAd.c(new CoverMovieAdContentCallback(this));
    }

    /** Called when the interstitial ad failed to load. */
    @Override
    public void a(l_2 adError)
    {
        // A failed load leaves the slot empty, so showGifMovieAd only logs.
        manager.gifMovieAd = null;
    }
}
