package app.ads2;

import I5.k_2;

class SecondaryAdContentCallback extends k_2
{
    final SecondaryAdLoadCallback loadCallback;

    SecondaryAdContentCallback(SecondaryAdLoadCallback loadCallback)
    {
        this.loadCallback = loadCallback;
    }

    /** Called when fullscreen content is dismissed. */
    @Override
    public void b()
    {
        // Cleared before reloading, so the dismissed ad is never held while the new one loads.
        loadCallback.manager.secondaryAd = null;

        loadCallback.manager.loadSecondaryAd(loadCallback.context);
    }

    /** Called when fullscreen content failed to show. */
    @Override
    public void c(I5.b_2 adError)
    {
        // Unlike dismissal, this clears the slot without requesting a new ad.
        loadCallback.manager.secondaryAd = null;
    }

    /** Called when fullscreen content is shown. */
    @Override
    public void e()
    {
    }
}
