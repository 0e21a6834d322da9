/*
 * A static pass-through to VoiceOverUtils for older callers.
 */
package com.RK.voiceover;

/**
 * The older name under which preference keys and values were obscured; VoiceOverUtils does it.
 */
public final class vo_setting {

    /**
     * Holds only a static method, so it has no instances.
     */
    private vo_setting() {
    }

    /**
     * Base64 of the text, as VoiceOverUtils.encrypt.
     */
    public static String encrypt(String data) {
        return VoiceOverUtils.encrypt(data);
    }
}
