/*
 * Shared constants for the cover-movie feature: integer session states, string tags for its
 * fragments, a time string and the output file extension.
 */
package com.RK.voiceover.coverMovie.constants;

public class CoverMovieConstant {
    /**
     * Session states are separate ints from 0 to 4 compared by value, so a new state needs a
     * number not already used here.
     */
    public static final int COVER_MOVIE_SESSION_READY = 0;
    public static final int COVER_MOVIE_SESSION_RECORDING = 1;
    public static final int COVER_MOVIE_SESSION_PAUSED = 2;
    public static final int COVER_MOVIE_SESSION_EDITING = 3;
    public static final int COVER_MOVIE_SESSION_SHOWROOM = 4;

    //Fragment
    public static final String COVER_MOVIE_FRG_IMPORT = "cover_movie_import";
    public static final String COVER_MOVIE_FRG_RECORDING = "cover_movie_recording";
    public static final String COVER_MOVIE_FRG_EDITING = "cover_movie_editing";
    public static final String COVER_MOVIE_FRG_GET_IMAGE = "cover_movie_get_image";
    public static final String COVER_MOVIE_FRG_PREMIUM = "cover_movie_premium";
    public static final String COVER_MOVIE_FRG_SHOWROOM = "cover_movie_showroom";



    public static final String TIME_OUT="04:00";
    public static final String OUTPUTFORMAT_MP4="mp4";
}
