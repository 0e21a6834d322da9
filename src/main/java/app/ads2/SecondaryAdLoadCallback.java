package app.ads2;

import I5.l_2;

import android.content.Context;

/** Load callback that stores the secondary interstitial ad. */
class SecondaryAdLoadCallback extends V5.b_2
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
    public void b(Object interstitialAd)
    {
        attachAd((V5.a_2) interstitialAd);
    }

    public void attachAd(V5.a_2 interstitialAd)
    {
        // Keep the loaded ad in the manager.

        manager.secondaryAd = interstitialAd;

        interstitialAd.c(new SecondaryAdContentCallback(this));
    }

    /** Called when the interstitial ad failed to load. */
    @Override
    public void a(l_2 adError)
    {
        // A failed load leaves secondaryAd null until another load is requested.
        manager.secondaryAd = null;
    }
}
