package app.ads2;

import I5.k_2;

class SaveAdContentCallback extends k_2
{
    final SaveAdLoadCallback loadCallback;

    SaveAdContentCallback(SaveAdLoadCallback loadCallback)
    {
        this.loadCallback = loadCallback;
    }

    /** Called when fullscreen content is dismissed. */
    @Override
    public void b()
    {
        // Cleared before reloading, so showSaveAd cannot reuse the dismissed ad while a new one
        // loads.
        loadCallback.manager.saveAd = null;

        loadCallback.manager.loadSaveAd(loadCallback.context);
    }

    /** Called when fullscreen content failed to show. */
    @Override
    public void c(I5.b_2 adError)
    {
        // Unlike dismissal, this clears the slot without requesting a new ad.
        loadCallback.manager.saveAd = null;
    }

    /** Called when fullscreen content is shown. */
    @Override
    public void e()
    {
    }
}
