package listener;

/**
 * Host contract of the GIF and cover movie screens: GIFMovieMaker implements it, and
 * CoverMovieMaker through CoverMovieListener. The screens cast their context to it.
 */
public interface FragmentInteractionListener {
    /**
     * Shows the screen registered under the tag, e.g. "gif_movie_editing".
     */
    void showFragment(String tag);

    /**
     * Leaves the movie maker.
     */
    void exit();

    /**
     * Shows the interstitial ad to non-premium users when a movie is exported.
     */
    void showInterstitialAd();

    /**
     * Opens the filter sheet of the number: 0 echo, 1 equalizer, 3 gain, 4 reverb, 5 pitch,
     * 7 time stretch.
     */
    void showFilter(int filterNumber);
}
