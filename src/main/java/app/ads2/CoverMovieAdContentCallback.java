package app.ads2;

import I5.k_2;

class CoverMovieAdContentCallback extends k_2
{
    final CoverMovieAdLoadCallback loadCallback;

    CoverMovieAdContentCallback(CoverMovieAdLoadCallback loadCallback)
    {
        this.loadCallback = loadCallback;
    }

    /** Called when fullscreen content is dismissed. */
    @Override
    public void b()
    {
        // Cleared before reloading, and the reload goes through loadGifMovieAd, which creates
        // another CoverMovieAdLoadCallback.
        loadCallback.manager.gifMovieAd = null;

        loadCallback.manager.loadGifMovieAd(loadCallback.context);
    }

    /** Called when fullscreen content failed to show. */
    @Override
    public void c(I5.b_2 adError)
    {
        // Unlike dismissal, this clears the slot without requesting a new ad.
        loadCallback.manager.gifMovieAd = null;
    }

    /** Called when fullscreen content is shown. */
    @Override
    public void e()
    {
    }
}
