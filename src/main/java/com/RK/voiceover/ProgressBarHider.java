/*
 * Hides the progress bar of whichever screen is current: the main screen's when AppFlags marks it
 * active and its bar exists, otherwise the audio files screen's bar, if set.
 */
package com.RK.voiceover;

import android.view.View;

import com.RK.voiceover.ui.state.AppFlags;
import com.RK.voiceover.ui.screens.MainViews;

final class ProgressBarHider implements Runnable {

    static final ProgressBarHider instance = new ProgressBarHider();

    @Override
    public final void run() {
        if (AppFlags.mainViewActive && MainViews.progressBar != null) {
            MainViews.progressBar.setVisibility(View.GONE);
        }
        else if (AudioFiles.progressBar != null) {
            AudioFiles.progressBar.setVisibility(View.GONE);
        }
    }
}
