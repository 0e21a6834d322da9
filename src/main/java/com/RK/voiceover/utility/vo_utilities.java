/*
 * Lets older callers keep their helper names: each method forwards unchanged to its AppUtils
 * counterpart, and getSystemInformation builds its text from Build fields. The class is abstract,
 * so it cannot be instantiated itself.
 */
package com.RK.voiceover.utility;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import app.format.AppUtils;

import java.io.File;

/**
 * The older name of AppUtils, with the older names of its helpers. Every helper is AppUtils' own;
 * only getSystemInformation is added here.
 */
public abstract class vo_utilities extends AppUtils {

    /**
     * Duration in milliseconds, or 0 when the file is null, missing, empty or unreadable.
     */
    public static Long getFileDuration(File file) {
        // The file is passed through unchecked; the 0 for a bad file comes from getMediaDuration.
        return getMediaDuration(file);
    }

    /**
     * Touching any view of the tree outside a text box hides the keyboard.
     */
    public static void setupUI(View view, Activity activity) {
        setupTouchToHideKeyboard(view, activity);
    }

    /**
     * Hides the keyboard only when some view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboardIfFocused(activity);
    }

    /**
     * The app's web page, or a link into the Facebook app when it is installed.
     */
    public static String getFacebookPageURL(Context context) {
        return getFacebookUrl(context);
    }

    /**
     * The installed version name without letters or hyphens, e.g. 2.5.1.
     */
    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /**
     * name, or name_N with the smallest free N, so that no recording in the directory is
     * overwritten.
     */
    public static String getDefaultAudioName(File directory, String name) {
        return getUniqueRecordingName(directory, name);
    }

    /**
     * The device and system the app runs on, one line each, for the body of a support mail.
     */
    public static String getSystemInformation() {
        // The Build fields are read on each call. The Android line shows the release string
        // followed by the API level in parentheses. The last line also ends in a newline, so text
        // appended after it starts on its own line.
        return "Manufacturer: " + Build.MANUFACTURER + "\n"
                + "Model: " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n";
    }
}
