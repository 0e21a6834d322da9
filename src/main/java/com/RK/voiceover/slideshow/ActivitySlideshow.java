/*
 * Hosts the slideshow screen: on first creation it places the image-selection fragment in the
 * holder, and for users who are not premium it initialises the ad manager and shows a banner.
 */
package com.RK.voiceover.slideshow;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.RK.voiceover.R;
import com.RK.voiceover.PremiumUtils;
import com.RK.voiceover.ads.AdManager;

import java.util.ArrayList;
import java.util.List;

public class ActivitySlideshow extends AppCompatActivity {

    public static String FRAGMENT_SELECTION_TAG = "FRG_IMAGE_SELECTION";
    public static String FRAGMENT_REORDER_TAG = "FRG_IMAGE_REORDER";

    public static List<SlideImage> slideImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slideshow);

        // The static list is replaced on every onCreate, including recreation after a
        // configuration change, so earlier selections are dropped.
        slideImages = new ArrayList<>();

        // The tag check skips adding when the fragment manager has already restored the fragment,
        // which avoids a second copy.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_SELECTION_TAG) == null) {
            ImageSelectionFragment frgOne = new ImageSelectionFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.movieFragmentHolder, frgOne, FRAGMENT_SELECTION_TAG);
            transaction.commitAllowingStateLoss();
        }
        FrameLayout bannerContainer = findViewById(R.id.banner_view_container);
        if (!PremiumUtils.isPremium(this)) {
            AdManager.getInstance().initialize(this);
            AdManager.getInstance().showBanner(this, bannerContainer);
        }
    }
}
