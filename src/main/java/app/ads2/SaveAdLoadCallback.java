package app.ads2;

import I5.l_2;

import android.content.Context;

/** Load callback that stores the save interstitial ad. */
class SaveAdLoadCallback extends V5.b_2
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
    public void b(Object interstitialAd)
    {
        attachAd((V5.a_2) interstitialAd);
    }

    public void attachAd(V5.a_2 interstitialAd)
    {
        // Keep the loaded ad in the manager.

        manager.saveAd = interstitialAd;

        interstitialAd.c(new SaveAdContentCallback(this));
    }

    /** Called when the interstitial ad failed to load. */
    @Override
    public void a(l_2 adError)
    {
        // A failed load leaves the slot empty, so showSaveAd only logs.
        manager.saveAd = null;
    }
}
