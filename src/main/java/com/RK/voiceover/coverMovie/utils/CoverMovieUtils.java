package com.RK.voiceover.coverMovie.utils;

import java.io.File;

/**
 * State of the cover movie session.
 */
public final class CoverMovieUtils {
    /**
     * The last movie that CoverMovieEncoder wrote.
     */
    public static File mCoverMovie;

    private CoverMovieUtils() {
    }
}
