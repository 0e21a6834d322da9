/*
 * Static holders that let dialogs reach the main screen's drawer and ask whether the user is
 * premium, without a reference to the screen.
 */
package com.RK.voiceover;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * What the older main screen shared with its dialogs: its navigation drawer, and whether the user
 * is premium.
 */
public final class vo_main_activity {

    /**
     * The main screen's navigation drawer, set by the screen that shows it; null before.
     */
    public static DrawerLayout mDrawerLayout;

    /**
     * Never instantiated; only the static members are used.
     */
    private vo_main_activity() {
    }

    /**
     * The premium check of VoiceOverUtils for the app's context; false while no screen has set it.
     */
    public static boolean premiumUser() {
        return VoiceOverUtils.premiumUser(AudioActivity.appContext);
    }
}
