/*
 * Shows the movie maker screen and puts a VideoSelectFragment into its fragment holder the first
 * time the screen is built. The fragment tag lets a recreated activity detect the fragment it
 * already has instead of adding a second one.
 */
package com.RK.voiceover.movies.video;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.RK.voiceover.R;

public class MovieMaker extends AppCompatActivity {
    public static String videoSelectFragmentTag = "FRG_VIDEO_SELECT";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_maker);

        // Only add the video selection fragment if it isn't already shown
        if (getSupportFragmentManager().findFragmentByTag(videoSelectFragmentTag) == null) {
            VideoSelectFragment videoSelectFragment = new VideoSelectFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.movieFragmentHolder, videoSelectFragment, videoSelectFragmentTag);
            // Unlike commit, this does not throw if the activity state has already been saved, but
            // the transaction may then be lost.
            ft.commitAllowingStateLoss();
        }
    }
}
