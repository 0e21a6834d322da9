package com.RK.voiceover.gifMovie.utils;

import java.io.File;

/**
 * Static fields hold one GIF-movie session's files and step, so every screen and worker of the GIF
 * maker shares and overwrites the same values.
 */
public class GIFMovieUtils {
    /**
     * Step of the session: 0 picking, 1 recording, 2 paused, 3 editing, 4 exported.
     */
    private static int GIF_MOVIE_SESSION_STATE;

    /**
     * The last exported GIF movie.
     */
    public static File mGIFMovie;
    /**
     * Path or URL of the chosen GIF, shown as the preview while recording and editing.
     */
    public static String previewPath;

    private GIFMovieUtils() {
    }

    public static void setGIFMovieSessionState(int state) {
        GIF_MOVIE_SESSION_STATE = state;
    }

    public static int getGIFMovieSessionState() {
        return GIF_MOVIE_SESSION_STATE;
    }
}
