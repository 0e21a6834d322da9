package app.ads2;

import I5.k_2;

class GifMovieAdContentCallback extends k_2
{
    final GifMovieAdLoadCallback loadCallback;

    GifMovieAdContentCallback(GifMovieAdLoadCallback loadCallback)
    {
        this.loadCallback = loadCallback;
    }

    /** Called when fullscreen content is dismissed. */
    @Override
    public void b()
    {
        // Cleared before reloading, and the reload goes through loadCoverMovieAd, which creates
        // another GifMovieAdLoadCallback.
        loadCallback.manager.coverMovieAd = null;

        loadCallback.manager.loadCoverMovieAd(loadCallback.context);
    }

    /** Called when fullscreen content failed to show. */
    @Override
    public void c(I5.b_2 adError)
    {
        // Unlike dismissal, this clears the slot without requesting a new ad.
        loadCallback.manager.coverMovieAd = null;
    }

    /** Called when fullscreen content is shown. */
    @Override
    public void e()
    {
    }
}
