package com.RK.voiceover.ui.screens;

import android.widget.ProgressBar;

/**
 * Views of the older main screen that other classes reach statically.
 */
public class MainViews {
    /**
     * The main screen's progress bar, set by the screen that shows it; null while no such screen is
     * shown.
     */
    public static ProgressBar progressBar;
}
