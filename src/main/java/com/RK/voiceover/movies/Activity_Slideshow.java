/*
 * Hosts the image-selection step of the slideshow flow by placing that fragment in the movie
 * fragment holder under a fixed tag.
 */
package com.RK.voiceover.movies;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.RK.voiceover.R;

public class Activity_Slideshow extends AppCompatActivity {
    private static final String TAG = "Slideshow";
    public static String FRAGMENT_IMAGE_SELECTION = "FRG_IMAGE_SELECTION";
    public static String FRAGMENT_IMAGE_REORDER = "FRG_IMAGE_REORDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow);

        // The tag lookup skips the add when the fragment manager has already restored this
        // fragment after a recreation, so a second copy is not stacked on top.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_IMAGE_SELECTION) == null) {
            Fragment registerFrg = new fragment_image_selection();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.movieFragmentHolder, registerFrg, FRAGMENT_IMAGE_SELECTION);
            ft.commit();
        }
    }
}
