package app.cover.callback;

import listener.FragmentInteractionListener;

/**
 * Host contract of the cover movie screens, implemented by CoverMovieMaker: the GIF and cover
 * makers' common calls plus the step that follows the chosen cover image.
 */
public interface CoverMovieListener extends FragmentInteractionListener {
    /**
     * Goes on from the cover image to the audio: recording, or editing when the maker was started
     * with an audio file.
     */
    void proceedToAudio();
}
