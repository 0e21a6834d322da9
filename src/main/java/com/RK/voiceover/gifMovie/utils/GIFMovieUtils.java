package com.RK.voiceover.gifMovie.utils;

import java.io.File;

/**
 * State of the GIF movie session.
 */
public final class GIFMovieUtils {
    /**
     * The last movie that GIFMovieEncoder wrote.
     */
    public static File mGIFMovie;

    private GIFMovieUtils() {
    }
}
