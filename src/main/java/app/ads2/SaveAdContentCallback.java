package app.ads2;

import com.google.android.gms.ads.FullScreenContentCallback;

class SaveAdContentCallback extends FullScreenContentCallback
{
    final SaveAdLoadCallback loadCallback;

    SaveAdContentCallback(SaveAdLoadCallback loadCallback)
    {
        this.loadCallback = loadCallback;
    }

    /** Called when fullscreen content is dismissed. */
    @Override
    public void onAdDismissedFullScreenContent()
    {
        // Cleared before reloading, so showSaveAd cannot reuse the dismissed ad while a new one
        // loads.
        loadCallback.manager.saveAd = null;

        loadCallback.manager.loadSaveAd(loadCallback.context);
    }

    /** Called when fullscreen content failed to show. */
    @Override
    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError)
    {
        // Unlike dismissal, this clears the slot without requesting a new ad.
        loadCallback.manager.saveAd = null;
    }

    /** Called when fullscreen content is shown. */
    @Override
    public void onAdShowedFullScreenContent()
    {
    }
}
