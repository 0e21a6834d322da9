/*
 * Holds the shared log tag and the five integer narrator session states, from ready through
 * showroom, which are stored and compared through NarratorUtils.
 */
package com.RK.voiceover.audioNarrator.constant;

public class NarratorConstant {
    public static final String TAG = "AudioNarrator";
    public static final int AUDIO_NARRATOR_SESSION_READY = 0;
    public static final int AUDIO_NARRATOR_SESSION_RECORDING = 1;
    public static final int AUDIO_NARRATOR_SESSION_PAUSED = 2;
    public static final int AUDIO_NARRATOR_SESSION_EDITING = 3;
    public static final int AUDIO_NARRATOR_SESSION_SHOWROOM = 4;

}
