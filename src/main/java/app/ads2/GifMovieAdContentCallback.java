package app.ads2;

import com.google.android.gms.ads.FullScreenContentCallback;

class GifMovieAdContentCallback extends FullScreenContentCallback
{
    final GifMovieAdLoadCallback loadCallback;

    GifMovieAdContentCallback(GifMovieAdLoadCallback loadCallback)
    {
        this.loadCallback = loadCallback;
    }

    /** Called when fullscreen content is dismissed. */
    @Override
    public void onAdDismissedFullScreenContent()
    {
        // Cleared before reloading, and the reload goes through loadCoverMovieAd, which creates
        // another GifMovieAdLoadCallback.
        loadCallback.manager.coverMovieAd = null;

        loadCallback.manager.loadCoverMovieAd(loadCallback.context);
    }

    /** Called when fullscreen content failed to show. */
    @Override
    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError)
    {
        // Unlike dismissal, this clears the slot without requesting a new ad.
        loadCallback.manager.coverMovieAd = null;
    }

    /** Called when fullscreen content is shown. */
    @Override
    public void onAdShowedFullScreenContent()
    {
    }
}
