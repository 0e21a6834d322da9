package com.RK.voiceover.movieSound.utils;

import java.io.File;

/**
 * Static fields hold one movie-sound session's files and state, so every caller shares and
 * overwrites the same values.
 */
public class MovieSoundUtils {
    private static int MOVIE_SOUND_SESSION_STATE;
    private static final MovieSoundUtils ourInstance = new MovieSoundUtils();

    public static File mInputMovie;
    public static File mAudio;
    public static File mVidMicMovie;
    /**
     * The track operation chosen in the audio view, read when its import page closes: 1 replaces
     * the track, 2 mixes into it, 10 adds one.
     */
    public static int state;

    public static MovieSoundUtils getInstance() {
        return ourInstance;
    }
    private MovieSoundUtils() {
    }

    public static void setMovieSoundSessionState(int state) {
        MOVIE_SOUND_SESSION_STATE = state;
    }

    public static int getMovieSoundSessionState() { return MOVIE_SOUND_SESSION_STATE; }

    public boolean checkMovieFileExist(File root, String filename){
        // ".mp4" is appended, so checkMovieFileExist(dir, "a") checks dir/a.mp4.
        File mMovie = new File(root, filename + ".mp4");
        return mMovie.exists();
    }

}
