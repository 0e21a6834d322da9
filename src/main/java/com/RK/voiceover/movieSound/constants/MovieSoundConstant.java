/*
 * Holds shared constant values for the movie sound screens: string keys, an output format, a
 * time-out string, and groups of int codes for session state, user features and native media
 * operations. Each int group numbers from 0 upward on its own. The same value therefore recurs
 * across groups and only means something together with the group it is compared against.
 */
package com.RK.voiceover.movieSound.constants;

public class MovieSoundConstant {

    /**
     * Each string value in this group is distinct, so any of them can serve as a unique key within
     * it.
     */
    public static final String MOVIE_SOUND_FRG_GET_MOVIE = "movie_sound_get_movie";
    public static final String MOVIE_SOUND_FRG_IMPORT_THEME = "movie_sound_export_theme";
    public static final String MOVIE_SOUND_FRG_SHOWROOM = "movie_sound_showroom";
    public static final String MOVIE_SOUND_FRG_AUDIO_VIEW = "movie_sound_audio_view";
    public static final String MOVIE_SOUND_FRG_IMPORT_AUDIO = "movie_sound_import_audio";
    public static final String MOVIE_SOUND_FRG_VIDEO_RECORDING = "movie_sound_video_recording";
    public static final String MOVIE_SOUND_FRG_AUDIO_RECORDING = "movie_sound_audio_recording";
    public static final String MOVIE_SOUND_FRG_AUDIO_EDITOR = "movie_sound_audio_editor";
    public static final String MOVIE_SOUND_FRG_PREMIUM = "movie_sound_premium";


    public static final String OUTPUTFORMAT_MP4 = "mp4";
    public static final String TIME_OUT = "04:00";
    public static final int ACTIVITY_RESULT_PICK_VIDEO = 0;


    /** state management */
    public static final int MOVIE_SOUND_SESSION_READY = 0;
    public static final int MOVIE_SOUND_SESSION_RECORDING = 1;
    public static final int MOVIE_SOUND_SESSION_PAUSED = 2;
    public static final int MOVIE_SOUND_SESSION_EDITING = 3;
    public static final int MOVIE_SOUND_SESSION_SHOWROOM = 4;

    /**Benefits to the user **/
    public static final int MOVIE_SOUND_FEAT_REPLACE = 0;
    public static final int MOVIE_SOUND_FEAT_MUTE = 1;
    public static final int MOVIE_SOUND_FEAT_MIX = 2;
    public static final int MOVIE_SOUND_FEAT_EDIT = 3;

    /**
     * Seven operation codes, 0 through 6, with no gaps; these values overlap the session and
     * feature codes above.
     */
    public static final int MOVIE_SOUND_NATIVE_OPS_EXTRACT_AUDIO = 0;
    public static final int MOVIE_SOUND_NATIVE_OPS_EXTRACT_VIDEO = 1;
    public static final int MOVIE_SOUND_NATIVE_OPS_MUTE_AUDIO = 2;
    public static final int MOVIE_SOUND_NATIVE_OPS_REMOVE_AUDIO = 3;
    public static final int MOVIE_SOUND_NATIVE_OPS_ADD_AUDIO = 4;
    public static final int MOVIE_SOUND_NATIVE_OPS_EXTRACT_AUDIO_VIDEO = 5;
    public static final int MOVIE_SOUND_NATIVE_OPS_REPLACE_AUDIO = 6;

}
