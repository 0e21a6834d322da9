package com.RK.voiceover;

import android.widget.ProgressBar;

/**
 * Views of the older audio files screen that other classes reach statically.
 */
public class AudioFiles {
    /**
     * The audio files screen's progress bar, set by the screen that shows it; null while no such
     * screen is shown.
     */
    public static ProgressBar progressBar;
}
