package app.ads2;

import com.google.android.gms.ads.FullScreenContentCallback;

class CoverMovieAdContentCallback extends FullScreenContentCallback
{
    final CoverMovieAdLoadCallback loadCallback;

    CoverMovieAdContentCallback(CoverMovieAdLoadCallback loadCallback)
    {
        this.loadCallback = loadCallback;
    }

    /** Called when fullscreen content is dismissed. */
    @Override
    public void onAdDismissedFullScreenContent()
    {
        // Cleared before reloading, and the reload goes through loadGifMovieAd, which creates
        // another CoverMovieAdLoadCallback.
        loadCallback.manager.gifMovieAd = null;

        loadCallback.manager.loadGifMovieAd(loadCallback.context);
    }

    /** Called when fullscreen content failed to show. */
    @Override
    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError)
    {
        // Unlike dismissal, this clears the slot without requesting a new ad.
        loadCallback.manager.gifMovieAd = null;
    }

    /** Called when fullscreen content is shown. */
    @Override
    public void onAdShowedFullScreenContent()
    {
    }
}
