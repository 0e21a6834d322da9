/*
 * Keeps the current audio byte session state in a static field behind a static setter and getter;
 * it starts at 0, the value of AUDIO_BYTE_SESSION_READY.
 */
package com.RK.voiceover.audioByte.utils;

public class AudioByteUtils {

    private static final AudioByteUtils ourInstance = new AudioByteUtils();
    private static int AUDIO_BYTE_SESSION_STATE;

    public static AudioByteUtils getInstance() {
        return ourInstance;
    }

    public static void setAudioByteSessionState(int audioByteSessionState) {
        AUDIO_BYTE_SESSION_STATE = audioByteSessionState;
    }

    public static int getAudioByteSessionState() {
        return AUDIO_BYTE_SESSION_STATE;
    }

}
