/*
 * Holds the app-wide constants that other classes share. These are string keys for stored or
 * passed values, fragment tags, package names of share targets, permission lists, request codes,
 * and small integer sets for session states, recorder and player actions, file formats, features,
 * filters, themes and movie types. Nothing here runs logic; other code compares values against
 * these fields. The same numbers are reused across groups, so a value only has meaning together
 * with the group it came from. Several fields are left non-final, so any class can reassign them
 * at runtime and every later reader sees the change.
 */
package com.RK.voiceover;

import android.Manifest;
import android.media.MediaRecorder;

/**
 * Used only through its static fields; an instance would carry no state of its own.
 */
public class VoiceOverConstants {



    /**
     * Keys are matched by their string values, not their field names, so changing a string means
     * anything looked up under the old string no longer matches. KEY_SCREEN_ON and KEY_FILE_FORMAT
     * use a different spelling style from the snake_case keys and must keep their exact values.
     */
    public static final String KEY_SCREEN_ON = "ScreenOn";
    public static final String KEY_MOMENT_LOCK = "moment_lock";
    public static final String KEY_THEME_LOCK = "theme_lock";
    public static final String KEY_FILTER_LOCK = "filter_lock";
    public static final String KEY_RECENT_WORK = "key_recent_work";
    public static final String KEY_BACKGROUND_PATH = "key_background_path";
    /**
     * Every fragment tag value in this class, including those further down, is distinct, so one
     * tag names one screen. Some values use the shorter FRG_TAG_ prefix. The value, not the field
     * name, is what must match wherever a tag is set and later read.
     */
    public static final String FRAGMENT_TAG_SETTING = "FRG_TAG_SETTING";
    public static final String FRAGMENT_TAG_PREMIUM = "FRG_TAG_PREMIUM";
    public static final String FRAGMENT_TAG_FAQS = "FRAGMENT_TAG_FAQS";
    public static final String FRAGMENT_TAG_GUIDE = "FRAGMENT_TAG_GUIDE";
    public static final String FRAGMENT_TAG_LEGAL = "FRAGMENT_TAG_LEGAL";
    public static final String FRAGMENT_TAG_CLOUD = "FRAGMENT_TAG_CLOUD";
    public static final String FRAGMENT_TAG_LIBRARY = "FRAGMENT_TAG_LIBRARY";
    public static final String FRAGMENT_TAG_HELP = "FRAGMENT_TAG_HELP";
    public static final String FRAGMENT_TAG_SPONSOR = "FRG_TAG_SPONSOR";
    public static final String FRAGMENT_TAG_LANDING = "FRAGMENT_TAG_LANDING";
    public static final String FRAGMENT_TAG_IMPORT = "FRAGMENT_TAG_IMPORT";
    public static final String FRAGMENT_TAG_SA_EDITOR = "FRAGMENT_TAG_SA_EDITOR";
    public static final String FRAGMENT_TAG_SA_IMPORT = "FRAGMENT_TAG_SA_IMPORT";
    public static final String FRAGMENT_TAG_SYM_IMP = "FRAGMENT_TAG_SYM_IMP";
    public static final String FRAGMENT_LANTAZO_SETTINGS = "FRAGMENT_LANTAZO_SETTINGS";
    public static final String FRAGMENT_AUDIO_SETTINGS = "FRAGMENT_AUDIO_SETTINGS";
    public static final String KEY_AUDIO_OUTPUT = "key_audio_output";
    public static final String KEY_OUTPUT_PATH = "key_output_path";
    public static final String KEY_INPUT_PATH = "key_input_path";
    public static final String KEY_GIF_URL = "key_gif_url";
    public static final String KEY_AUDIO_SOURCE = "key_audio_source";
    public static final String KEY_RECORDER_TYPE = "key_recorder_type";
    public static final String KEY_AUDIO_QUALITY = "key_audio_quality";
    public static final String KEY_MIC_GAIN = "key_microphone_gain";
    public static final String KEY_KARAOKE_ON_STOP = "key_karaoke_on_stop";
    public static final String KEY_AUDIO_INPUT = "key_audio_input";
    /**
     * Field name and key string differ: the key is key_audio_ops, and only that string matters
     * when matching.
     */
    public static final String KEY_AUDIO_FEAT = "key_audio_ops";
    public static final String KEY_FILE_FORMAT = "FileFormat";
    public static final String KEY_SEGMENT_START = "key_segment_start";
    public static final String KEY_SEGMENT_END = "key_segment_end";
    public static final String KEY_AUDIO_BYTE_ID = "key_audio_byte_id";


    public static final String KEY_INPUT_IMAGE = "key_input_image";
    public static final String KEY_LANTAZO_PATH = "key_lantazo_path";
    public static final String KEY_MOVIE_INPUT = "key_movie_input";
    public static final String KEY_VIDEO_INPUT = "key_video_input";
    public static final String KEY_VIDEO_OUTPUT = "key_video_output";
    public static final String KEY_NARRATOR_INFO = "key_narrator_info";
    public static final String KEY_NARRATOR_URL = "key_narrator_url";
    public static final String KEY_MOVIE_OUTPUT = "key_movie_output";
    public static final String KEY_SORTING_ORDER = "key_sorting_order";
    public static final String DIALOG_VOICEOVER_EXIT = "DIALOG_EXIT_VOICEOVER";
    public static final String KEY_MOVIE_SOUND_OPS = "key_movie_audio_ops";
    public static final String KEY_MIX_OUTPUT_PATH = "key_mix_output_path";
    public static final String KEY_WORKER_STATUS = "key_worker_status";

    /**
     * The first, second, third and fifth values have the form of app package names. The value for
     * SHOWROOM_PACKAGE_INSTAGRAM_STORY and the value share.more have a different form, so code
     * treating every entry as an installed package has to handle those two on their own.
     */
    public static final String SHOWROOM_PACKAGE_INSTAGRAM = "com.instagram.android";
    public static final String SHOWROOM_PACKAGE_FACEBOOK  = "com.facebook.katana";
    public static final String SHOWROOM_PACKAGE_WHATSAPP  = "com.whatsapp";
    public static final String SHOWROOM_PACKAGE_INSTAGRAM_STORY  = "com.instagram.share.ADD_TO_STORY";
    public static final String SHOWROOM_PACKAGE_YOUTUBE  = "com.google.android.youtube";
    public static final String SHOWROOM_PACKAGE_MORE  = "share.more";

    /**
     * Both strings are non-final, so a class can replace them at runtime. FACEBOOK_PAGE_ID repeats
     * the last path part of FACEBOOK_URL, so changing one means changing the other to match.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/SamplePage-100000000000001";
    public static String FACEBOOK_PAGE_ID = "SamplePage-100000000000001";

    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    /**
     * PERMISSIONS_BASIC is PERMISSIONS_FILESYSTEM plus RECORD_AUDIO. Both arrays are public and
     * non-final, so any class can swap the reference or overwrite elements.
     */
    public static String[] PERMISSIONS_BASIC = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    public static String[] PERMISSIONS_FILESYSTEM ={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Starts as the platform's default recording source. It is non-final, so recorder code that
     * reads it later sees whatever another class last assigned.
     */
    public static int audioSource = MediaRecorder.AudioSource.DEFAULT;

    /**
     * Album art is 100 by 100, which gives 10000 pixels per image.
     */
    public static final int ALBUMART_WIDTH  = 100;
    public static final int ALBUMART_HEIGHT = 100;

    /**
     * 44100 samples per second is the common CD rate. It is final, unlike audioQuality beside it,
     * which callers may reassign from its starting value of 128.
     */
    public static final int SAMPLING_RATE   = 44100;
    public static int audioQuality          = 128;

    public static final String KEY_GENERATE_PREVIEW = "key_generate_preview";


    /**
     * The two permission codes (1, 2) and the eleven REQUEST_* codes below (3 to 13) form one run
     * with no repeats. A result callback can therefore tell every request apart by its code alone.
     */
    public static final int REQUEST_CODE_PERMISSION_ALL = 1;
    public static final int REQUEST_CODE_PERMISSION_BASIC = 2;

    public static final int REQUEST_IMAGE_CAPTURE = 3;
    public static final int REQUEST_GET_STICKER   = 4;
    public static final int REQUEST_GOOGLE_LOGIN  = 5;
    public static final int REQUEST_ACTIVITY_SLIDESHOW = 6;
    public static final int REQUEST_ACTIVITY_GIFMOVIE = 7;
    public static final int REQUEST_ACTIVITY_ADD_TO_MOVIE = 8;
    public static final int REQUEST_ACTIVITY_CROP_IMAGE   = 9;
    public static final int REQUEST_ACTIVITY_SCORE_IMPORT = 10;
    public static final int REQUEST_LAUNCH_AUDIO_EDITOR   = 11;
    public static final int REQUEST_AUDIO_SELECTION       = 12;
    public static final int REQUEST_VOICEOVER_SELECTION       = 13;

    /**
     * Session states run from 0 to 4 with no gaps; a new state needs a number not already in use.
     */
    public static final int VOICEOVER_SESSION_READY = 0;
    public static final int VOICEOVER_SESSION_RECORDING = 1;
    public static final int VOICEOVER_SESSION_PAUSED = 2;
    public static final int VOICEOVER_SESSION_EDITING = 3;
    public static final int VOICEOVER_SESSION_SHOWROOM = 4;

    public static final String FRAGMENT_TAG_RECORDER = "FRAGMENT_TAG_RECORDER";
    public static final String FRAGMENT_TAG_RESULT = "FRAGMENT_TAG_RESULT";
    public static final String FRAGMENT_TAG_LIBRARY_AUDIO = "FRAGMENT_TAG_LIBRARY_AUDIO";
    public static final String FRAGMENT_TAG_LIBRARY_VIDEO = "FRAGMENT_TAG_LIBRARY_VIDEO";
    public static final String FRAGMENT_TAG_LIBRARY_SETTINGS = "FRAGMENT_TAG_LIBRARY_SETTINGS";
    public static final String FRAGMENT_TAG_EDITOR = "FRAGMENT_TAG_EDITOR";
    public static final String FRAGMENT_TAG_AUDIO_BYTE = "FRAGMENT_AUDIO_BYTE";
    public static final String FRAGMENT_TAG_AUDIO_NARRATOR = "FRAGMENT_AUDIO_NARRATOR";
    public static final String FRAGMENT_TAG_AUDIO_MIXER = "FRAGMENT_TAG_AUDIO_MIXER";
    public static final String FRAGMENT_TAG_NARRATOR_SETTING = "FRAGMENT_TAG_NARRATOR_SETTING";
    public static final String FRAGMENT_TAG_MERGE = "FRAGMENT_TAG_MERGE";
    public static final String FRAGMENT_TAG_ID3EDITOR = "FRAGMENT_TAG_ID3EDITOR";
    public static final String FRAGMENT_TAG_SA_RECORDER = "FRAGMENT_TAG_SA_RECORDER";

    /**
     * Recorder actions run 1 to 6, and player actions below reuse 1 to 4. For example, 2 is PAUSE
     * for both, but 3 is STOP for the recorder and RESUME for the player. An action number is only
     * meaningful alongside its target.
     */
    public static final int AUDIORECORDER_ACTION_START  = 1;
    public static final int AUDIORECORDER_ACTION_PAUSE  = 2;
    public static final int AUDIORECORDER_ACTION_STOP   = 3;
    public static final int AUDIORECORDER_ACTION_RESUME = 4;
    public static final int AUDIORECORDER_ACTION_RESET  = 5;
    public static final int AUDIORECORDER_ACTION_DELETE  = 6;

    /**
     * -1 sits below the real trimmer types 0 to 2, so a check for a value of at least 0 separates
     * valid types from the invalid one.
     */
    public static final int TRIMMER_TYPE_INVALID = -1;
    public static final int TRIMMER_TYPE_AUDIO_EDITOR = 0;
    public static final int TRIMMER_TYPE_AUDIO_LANTAZO = 1;
    public static final int TRIMMER_TYPE_AUDIO_SYMPHONY = 2;

    public static final int AUDIOPLAYER_ACTION_START  = 1;
    public static final int AUDIOPLAYER_ACTION_PAUSE  = 2;
    public static final int AUDIOPLAYER_ACTION_RESUME = 3;
    public static final int AUDIOPLAYER_ACTION_STOP   = 4;

    /**
     * Format ids run 0 to 2; renumbering them changes the meaning of any number already held
     * elsewhere under KEY_FILE_FORMAT.
     */
    public static final int FILE_FORMAT_AAC = 0;
    public static final int FILE_FORMAT_WAV = 1;
    public static final int FILE_FORMAT_MP3 = 2;

    /**
     * Feature ids run 0 to 6 without gaps.
     */
    public static final int AUDIO_FEAT_SMART_RECORDER = 0;
    public static final int AUDIO_FEAT_LANTAZO = 1;
    public static final int AUDIO_FEAT_MERGE = 2;
    public static final int AUDIO_FEAT_EDIT = 3;
    public static final int AUDIO_FEAT_BYTE = 4;
    public static final int AUDIO_FEAT_NARRATOR = 5;
    public static final int AUDIO_FEAT_MIXER = 6;


    /**
     * Recovery targets start at 1, so 0 is not one of these ids.
     */
    public static final int RECOVER_EDITOR = 1;
    public static final int RECOVER_SINGALONGEDITOR = 2;

    /**
     * Autotune presets run 0 to 5 without gaps.
     */
    public static final int AUTOTUNE_1 = 0;
    public static final int AUTOTUNE_2 = 1;
    public static final int AUTOTUNE_POP = 2;
    public static final int AUTOTUNE_ROCK = 3;
    public static final int AUTOTUNE_JAZZ = 4;
    public static final int AUTOTUNE_ACOUSTIC = 5;

    /**
     * Every failure code is negative (-1 to -4), while success is 0 and a recovered error is 1. A
     * sign test alone separates failures from usable results.
     */
    public static final int AUDIO_RECORD_ERROR = -1;
    public static final int AUDIO_RECORD_SUCCESS = 0;
    public static final int AUDIO_RECORD_ERROR_RECOVERED = 1;
    public static final int AUDIO_RECORD_BUSY = -2;
    public static final int AUDIO_RECORD_NOT_INITIALIZED = -3;
    public static final int AUDIO_RECORD_INVALID_DURATION = -4;



    /**
     * Recorder types run 0 to 8.
     */
    public static final int AUDIO_RECORDER_TYPE_STUDIO = 0;
    public static final int AUDIO_RECORDER_TYPE_LANTAZO = 1;
    public static final int AUDIO_RECORDER_TYPE_SYMPHONY = 2;
    public static final int AUDIO_RECORDER_TYPE_GIF_MOVIE = 3;
    public static final int AUDIO_RECORDER_TYPE_AUDIO_BYTE = 4;
    public static final int AUDIO_RECORDER_TYPE_COVER_MOVIE = 5;
    public static final int AUDIO_RECORDER_TYPE_MOVIE_SOUND = 6;
    public static final int AUDIO_RECORDER_TYPE_SLIDE_SHOW = 7;
    public static final int AUDIO_RECORDER_TYPE_VIDEO = 8;

    public static final int DELETE_VOICEOVER_DIALOG = 1;
    public static final int DELETE_RECORDING_DIALOG = 1;

    /**
     * These are bit rates in bits per second: 256000, 128000 and 64000 are 256, 128 and 64 kbps,
     * each half of the one before.
     */
    public static final int AUDIO_QUALITY_HIGH = 256000;
    public static final int AUDIO_QUALITY_MEDIUM = 128000;
    public static final int AUDIO_QUALITY_BASIC = 64000;

    public static  int COMPRESSED_AUDIO_FILE_BIT_RATE = 128000; // 128kbps


    /**
     * Filter ids 0 to 5 here continue as 6 to 12 below, forming one run with no repeats.
     */
    public static final int FILTER_EQ = 0;
    public static final int FILTER_ECHO = 1;
    public static final int FILTER_AUTOTUNE = 2;
    public static final int FILTER_GAIN = 3;
    public static final int FILTER_REVERB = 4;
    public static final int FILTER_PITCH = 5;

    /**
     * These four strings pair by name with filter ids 6 to 9 below: flanger, time stretch,
     * compressor and limiter.
     */
    public static final String PRO_FILTER_COMPRESSOR = "FILTER_COMPRESSOR";
    public static final String PRO_FILTER_TIMESTRETCH = "FILTER_TIMESTRETCH";
    public static final String PRO_FILTER_FLANGER = "FILTER_FLANGER";
    public static final String PRO_FILTER_LIMITER = "FILTER_LIMITER";

    public static final int FILTER_FLANGER = 6;
    public static final int FILTER_TIMESTRETCH = 7;
    public static final int FILTER_COMPRESSOR = 8;
    public static final int FILTER_LIMITER = 9;
    public static final int FILTER_FADE = 10;
    public static final int FILTER_MUTE = 11;
    public static final int FILTER_REVERSE = 12;

    public static final int NOTIFICATION_SUPPORT_API_LEVEL = 23;

    public static final String KEY_FILTER_ID = "key_filter_id";

    public static final int LANTAZO_FILTER_SYNC = 0;
    public static final int LANTAZO_FILTER_EQ = 1;
    public static final int LANTAZO_FILTER_ECHO = 2;
    public static final int LANTAZO_FILTER_REVERB = 3;
    public static final int LANTAZO_FILTER_PITCH = 4;
    public static final int LANTAZO_FILTER_VOLUME = 5;
    public static final int LANTAZO_FILTER_CHORUS = 6;
    /**
     * This action uses the same number range as the LANTAZO_FILTER_* ids. Its value of 7 sits
     * just above the last filter (6), so the two never clash.
     */
    public static final int LANTAZO_RECORDER_ACTION_STOP = 7;

    /**
     * Eight categories, so an index into this array runs from 0 to 7.
     */
    public static final String[] SymphonyThemeBucketList = {"Celebration", "Nature", "Inspiring", "Romantic",
            "Relaxing", "Rock", "Sadness", "Other"};

    /**
     * Holder ids 0 and 1 pick between the studio and result slots.
     */
    public static final int FRAGMENT_HOLDER_STUDIO = 0;
    public static final int FRAGMENT_HOLDER_RESULT = 1;

    public static final int PICK_ALBUM_ART = 2;

    /**
     * Non-final, so any class can reassign this name and readers after that point get the new
     * value.
     */
    public static String SHARED_PREF_NAME = "PREFERENCE";
    public static final int HW_ADS_REFRESH_TIME = 30;

    /**
     * Movie types run 0 to 5 and use a different numbering from the AUDIO_RECORDER_TYPE_* ids. For
     * example, cover is 0 here but 5 there, so the two sets cannot be used in place of each other.
     */
    public static final int MOVIE_TYPE_COVER = 0;
    public static final int MOVIE_TYPE_GIF = 1;
    public static final int MOVIE_TYPE_SLIDESHOW = 2;
    public static final int MOVIE_TYPE_SMART_VIDEO = 3;
    public static final int MOVIE_TYPE_LANTAZO = 4;
    public static final int MOVIE_TYPE_VIDEO_MIC = 5;

    /**
     * One id for each of KEY_MOMENT_LOCK, KEY_THEME_LOCK and KEY_FILTER_LOCK, in the same order.
     */
    public static final int REWARDED_AD_MOMENT = 0;
    public static final int REWARDED_AD_THEME = 1;
    public static final int REWARDED_AD_FILTER = 2;


    /**
     * String names for four of the six THEME_* ids below; THEME_ORCHID and THEME_MINT (0 and 1)
     * have no such name.
     */
    public static final String PRO_THEME_MAGNOLIA = "THEME_MAGNOLIA";
    public static final String PRO_THEME_ALLIUM = "THEME_ALLIUM";
    public static final String PRO_THEME_SPRING = "THEME_SPRING";
    public static final String PRO_THEME_TULIP = "THEME_TULIP";

    public static final int THEME_ORCHID = 0;
    public static final int THEME_MINT = 1;
    public static final int THEME_MAGNOLIA = 2;
    public static final int THEME_ALLIUM = 3;
    public static final int THEME_SPRING = 4;
    public static final int THEME_TULIP = 5;

    /**
     * 86400000 is 24 × 60 × 60 × 1000, the number of milliseconds in one day.
     */
    public static final long PRO_THEME_TRIAL_PERIOD = 86400000L;

    //Prompts
    public static final int PROMPT_CUT_AUDIO = 0;
    /**
     * Prompt ids run 0 to 2 without gaps.
     */
    public static final int PROMPT_TRIM_AUDIO = 1;
    public static final int PROMPT_SAVE_AUDIO = 2;

}
