package com.RK.voiceover.coverMovie.utils;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Static fields hold one cover-movie session's files and step, so every screen and worker of the
 * cover maker shares and overwrites the same values.
 */
public class CoverMovieUtils {
    /**
     * Step of the recording: 0 idle, 1 recording, 2 paused, 3 stopped, 4 exported.
     */
    private static int COVER_MOVIE_SESSION_STATE;
    private static final CoverMovieUtils ourInstance = new CoverMovieUtils();

    /**
     * The chosen cover image.
     */
    public static File mCover;
    /**
     * The last exported cover movie.
     */
    public static File mCoverMovie;
    public static Bitmap mImageBitmap;

    public static CoverMovieUtils getInstance() {
        return ourInstance;
    }

    private CoverMovieUtils() {
    }

    public static void setCoverMovieSessionState(int state) {
        COVER_MOVIE_SESSION_STATE = state;
    }

    public static int getCoverMovieSessionState() {
        return COVER_MOVIE_SESSION_STATE;
    }

    /**
     * ".mp4" is appended, so checkMovieFileExist(dir, "a") checks dir/a.mp4.
     */
    public boolean checkMovieFileExist(File root, String filename) {
        return new File(root, filename + ".mp4").exists();
    }
}
