/*
 * Makes an activity draw edge to edge and keeps one root view padded clear of the system bars;
 * hiding the keyboard is inherited from AppUtils.
 */
package com.RK.voiceover.utils;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.format.AppUtils;

/**
 * Window helpers of the older image search (searchImage.activity.SearchImages): the screen drawn
 * edge to edge, and the soft keyboard hidden (hideKeyboard(Activity), from AppUtils).
 */
public class WindowUtils extends AppUtils {

    /**
     * Lets the activity's window draw behind the status and navigation bars, and pads root by the
     * bars' insets whenever they change, so its content stays clear of them.
     */
    public static void applyInsets(View root, Activity activity) {
        // With false, the window stops fitting its content inside the bars, so the insets reach
        // root and the listener below does the fitting.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Replaces whatever padding root had, on every inset change, such as the bars
            // appearing or the screen rotating.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returned unconsumed, so views below root still receive the same insets.
            return insets;
        });
    }
}
