package com.RK.voiceover;

import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.b_2;
import com.google.android.youtube.player.c_2;

public class YoutubePlayerActivity extends YouTubeBaseActivity {

    private YouTubePlayerView playerView;
    private String videoId;

    private void initPlayer() {

        // The API key comes from string resources.
        String youtubeApiKey = getResources().getString(R.string.youtube_api_keys);

        // Setup is asynchronous: a(...) gets the player once ready, b(...) runs if setup fails.
        playerView.v(youtubeApiKey, new c_2.a_2() {

            @Override
            public void a(
                    c_2.c_3 provider,
                    c_2 player,
                    boolean wasRestored) {

                // A restored player keeps its own state, so the video is only loaded and started
                // on a fresh start.
                if (!wasRestored) {
                    player.c(c_2.b_2.DEFAULT);
                    player.a(videoId);
                    player.b(true);
                    player.play();

                }
            }

            @Override
            public void b(c_2.c_3 provider, b_2 error) {
                Log.e("VO_YOUTUBE", "Youtube Player View initialization failed");
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_player);
        // Null when the intent carries no "video_id" extra.
        videoId = getIntent().getStringExtra("video_id");

        playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        initPlayer();

    }
}
