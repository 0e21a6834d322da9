package listeners;

/**
 * Host contract of the movie-sound screens, implemented by MovieSoundActivity. The screens cast
 * their context to it to switch screens, open the filter sheets, show the save ad and leave.
 */
public interface MovieSoundListener {
    /**
     * Shows the screen registered under the tag, e.g. "movie_sound_audio_view".
     */
    void openFragment(String fragmentType);

    /**
     * Shows the interstitial ad to non-premium users when a movie is saved.
     */
    void showCoverAd();

    /**
     * Leaves the movie-sound flow.
     */
    void onClose();

    /**
     * Opens the filter sheet of the type: 0 echo, 1 equalizer, 3 gain, 4 reverb.
     */
    void showFilterSheet(int type);
}
