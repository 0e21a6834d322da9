/*
 * Plays one YouTube video full screen. onCreate inflates the player layout, reads the video id
 * from the "video_id" intent extra and then initialises the player view, so videoId must be set
 * before initPlayer runs.
 */
package com.RK.voiceover;

import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

public class YoutubePlayerActivity extends YouTubeBaseActivity {

    private YouTubePlayerView playerView;
    private String videoId;

    /**
     * Initialisation completes asynchronously through the listener, using the API key stored as a
     * string resource; failures are only logged.
     */
    private void initPlayer() {

        String youtubeApiKey = getResources().getString(R.string.youtube_api_keys);

        playerView.initialize(youtubeApiKey, new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(
                    YouTubePlayer.Provider provider,
                    YouTubePlayer player,
                    boolean wasRestored) {

                // When the player restored its own state it is left as it was; otherwise the video
                // is cued, switched to full screen and started.
                if (!wasRestored) {
                    player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                    player.cueVideo(videoId);
                    player.setFullscreen(true);
                    player.play();

                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
                Log.e("VO_YOUTUBE", "Youtube Player View initialization failed");
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_player);
        videoId = getIntent().getStringExtra("video_id");

        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        initPlayer();

    }
}
