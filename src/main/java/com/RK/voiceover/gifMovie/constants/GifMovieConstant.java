/*
 * Shared constants for the GIF movie feature: fragment tags, the Giphy rating filter, a fetch
 * limit, a download result code, an audio time limit in seconds, and integer session-state codes.
 */
package com.RK.voiceover.gifMovie.constants;

import com.giphy.sdk.core.models.enums.RatingType;

public class GifMovieConstant {
    public static final String GIF_MOVIE_TAG = "GifMovie";
    public static final String GIF_MOVIE_FRG_SHOWROOM = "gif_movie_showroom";
    public static final String GIF_MOVIE_FRG_RECORDING = "gif_movie_recording";
    public static final String GIF_MOVIE_FRG_EDITING = "gif_movie_editing";
    public static final String GIF_MOVIE_FRG_GET_GIF = "gif_movie_get_gif";
    public static final RatingType GIPHY_RATING_TYPE = RatingType.g;
    public static final int GIF_FETCH_LIMIT = 54;
    /**
     * This shares the value 0 with GIF_MOVIE_SESSION_READY, so a result code and a session state
     * cannot be told apart by value and must not be compared with each other.
     */
    public static final int GIF_MOVIE_DOWNLOAD_RESULT = 0;
    public static final int GIF_AUDIO_TIME_LIMIT_SEC = 30;


    /*---------Session States-------*/
    public static final int GIF_MOVIE_SESSION_READY = 0;
    public static final int GIF_MOVIE_SESSION_RECORDING = 1;
    public static final int GIF_MOVIE_SESSION_PAUSED = 2;
    public static final int GIF_MOVIE_SESSION_EDITING = 3;
    public static final int GIF_MOVIE_SESSION_SHOWROOM = 4;


}
