package com.RK.voiceover.ui.state;

/**
 * Flags of the older main screen that other views read.
 */
public class AppFlags {
    /**
     * True while the main screen is shown; its progress bar is then the one to hide once a
     * waveform has loaded.
     */
    public static boolean mainViewActive;
}
