package com.RK.voiceover.audioNarrator.utils;

/**
 * Narrator State management
 */
public class NarratorUtils {
    /**
     * Static, so the state outlives fragment recreation and starts at 0 (READY) in each new
     * process.
     */
    private static int AUDIO_NARRATOR_SESSION_STATE;
    private static final NarratorUtils ourInstance = new NarratorUtils();

    /**
     * Instance created & keeps constant unless process killed
     * @return inst
     */
    public static NarratorUtils getInstance() {
        return ourInstance;
    }

    private NarratorUtils() {

    }

    /**
     * Get Narrator state based on #NarratorConstant
     *
     * @return session state
     */
    public static int getNarratorSessionState() {
        return AUDIO_NARRATOR_SESSION_STATE;
    }

    /**
     * Set Narrator State based on #NarratorConstant
     *
     * @param narratorSessionState session state
     */
    public static void setNarratorSessionState(int narratorSessionState) {
        // No range check: any int is stored as given.
        NarratorUtils.AUDIO_NARRATOR_SESSION_STATE = narratorSessionState;
    }
}
