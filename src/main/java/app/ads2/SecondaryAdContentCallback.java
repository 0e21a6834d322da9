package app.ads2;

import com.google.android.gms.ads.FullScreenContentCallback;

class SecondaryAdContentCallback extends FullScreenContentCallback
{
    final SecondaryAdLoadCallback loadCallback;

    SecondaryAdContentCallback(SecondaryAdLoadCallback loadCallback)
    {
        this.loadCallback = loadCallback;
    }

    /** Called when fullscreen content is dismissed. */
    @Override
    public void onAdDismissedFullScreenContent()
    {
        // Cleared before reloading, so the dismissed ad is never held while the new one loads.
        loadCallback.manager.secondaryAd = null;

        loadCallback.manager.loadSecondaryAd(loadCallback.context);
    }

    /** Called when fullscreen content failed to show. */
    @Override
    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError)
    {
        // Unlike dismissal, this clears the slot without requesting a new ad.
        loadCallback.manager.secondaryAd = null;
    }

    /** Called when fullscreen content is shown. */
    @Override
    public void onAdShowedFullScreenContent()
    {
    }
}
