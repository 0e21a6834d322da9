/*
 * Opens the movie maker on its video-selection step, adding that fragment to the holder only once
 * under a fixed tag.
 */
package com.RK.voiceover.movies;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.RK.voiceover.R;

public class MovieMaker extends AppCompatActivity {
    public static String FRAGMENT_VIDEO_SELECTION = "FRG_VIDEO_SELECT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_maker);

        // When the fragment manager has restored a fragment with this tag after recreation, it is
        // kept rather than replaced with a new one.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_VIDEO_SELECTION) == null) {
            Fragment registerFrg = new fragment_video_selection();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.movieFragmentHolder, registerFrg, FRAGMENT_VIDEO_SELECTION);
            ft.commit();
        }
    }
}
