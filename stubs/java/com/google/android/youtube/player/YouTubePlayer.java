/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, not served here):
 * only the members the app calls. No YouTube service is reachable: every player initialisation
 * fails with SERVICE_MISSING, so nothing plays.
 */
package com.google.android.youtube.player;

/** A player of YouTube videos; one is never handed out here, as initialisation always fails. */
public interface YouTubePlayer {

    void setPlayerStyle(PlayerStyle style);

    void cueVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void play();

    /** The controls the player shows. */
    enum PlayerStyle {
        DEFAULT
    }

    /** What initialises a player: a YouTubePlayerView. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /** The result of initialize. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }
}
