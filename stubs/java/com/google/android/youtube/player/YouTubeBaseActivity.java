/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, not served here):
 * only the members the app calls. No YouTube service is reachable: every player initialisation
 * fails with SERVICE_MISSING, so nothing plays.
 */
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity that hosts YouTubePlayerViews. */
public class YouTubeBaseActivity extends Activity {
}
