/*
 * Hosts the movie-sound screens in one container and switches between them by string tag through
 * openFragment. It also shows the effect sheets as dialogs, chosen by number through
 * showFilterSheet. The hosted screens reach both methods, the cover ad and closing through the
 * MovieSoundListener interface. On first creation it opens the video-picking screen and clears the
 * shared AudioSession files. The saved theme is applied before the layout is set and checked again
 * on each resume.
 */
package com.RK.voiceover.movieSound.view;

import com.RK.voiceover.membership.SubscriptionFragment;

import app.effects2.VoiceEffectsFragment;
import app.effects2.EnhanceEffectSheet;
import app.effects2.GainEffectSheet;
import app.effects2.EnhanceFragment;

import listeners.MovieSoundListener;

import app.audiopicker.AudioViewFragment;
import app.audiopicker.AudioPickerFragment;
import app.audiopicker.AudioViewFragment2;
import app.audiopicker.ShowroomFragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ads2.InterstitialAdHelper;
import com.RK.voiceover.R;
import app.voiceover.AppConstants;
import app.voiceover.AudioSession;
import app.voiceover.VoiceOverUtils;
import logging.Logger;
import app.format.AppUtils;

public class MovieSoundActivity extends AppCompatActivity implements MovieSoundListener {

    /**
     * A fragment already registered under the tag is reused; otherwise one is created for one of
     * the six known tags. The tag also names the back stack entry, so each call adds an entry.
     */
    @Override
    public void openFragment(String fragmentType) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentType);

        if (fragment == null) {
            switch (fragmentType) {
                case "movie_sound_showroom" -> {
                    fragment = new ShowroomFragment();
                }
                case "movie_sound_get_movie" -> {
                    fragment = new GetVideo();
                }
                case "movie_sound_audio_view" -> {
                    fragment = new AudioViewFragment();
                }
                case "movie_sound_import_audio" -> {
                    fragment = new AudioPickerFragment();
                }
                case "movie_sound_export_theme" -> {
                    fragment = new AudioViewFragment2();
                }
                case "movie_sound_premium" -> {
                    fragment = new SubscriptionFragment();
                }
            }
            // An unknown tag leaves the switch with no fragment, so the failure is logged and the
            // transaction is never committed.
            if (fragment == null) {
                Logger.log("Failed to create fragment");
                return;
            }
            transaction.replace(R.id.fragment_container, fragment, fragmentType);
            transaction.addToBackStack(fragmentType);
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // Committing with state loss allowed lets the switch run after the activity state is
            // saved, but the change can then be lost if the activity is restored later.
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.fragment_container, fragment, fragmentType);
            transaction.addToBackStack(fragmentType);
            transaction.commitAllowingStateLoss();
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void showCoverAd() {
        // Premium users never get the cover ad.
        if (VoiceOverUtils.isPremiumUser(this)) {
            return;
        }
        InterstitialAdHelper.getInstance().showCoverMovieAd(this);
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void showFilterSheet(int type) {
        // Types 0, 1, 3 and 4 each show a sheet under its own tag; type 2 or any other value shows
        // nothing.
        switch (type) {
            case 0 -> {
                FragmentManager fragmentManager = getSupportFragmentManager();
                EnhanceEffectSheet filterFragment = EnhanceEffectSheet.newInstance();
                filterFragment.show(fragmentManager, "FILTER_ECHO");
            }
            case 1 -> {
                FragmentManager fragmentManager = getSupportFragmentManager();
                VoiceEffectsFragment filterFragment = VoiceEffectsFragment.newInstance();
                filterFragment.show(fragmentManager, "FILTER_EQ");
            }
            case 3 -> {
                GainEffectSheet filterFragment = GainEffectSheet.newInstance();
                filterFragment.show(getSupportFragmentManager(), "FILTER_GAIN");
            }
            case 4 -> {
                EnhanceFragment filterFragment = EnhanceFragment.newInstance();
                filterFragment.show(getSupportFragmentManager(), "FILTER_REVERB");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme stored under "Theme" (default 0) goes into the static AppUtils.themeStyle and
        // is applied before setContentView, so the inflated views use it.
        AppUtils.themeStyle = getSharedPreferences(AppConstants.preferenceName, MODE_PRIVATE).getInt("Theme", 0);
        AppUtils.applyTheme(this, AppUtils.themeStyle);
        setContentView(R.layout.activity_movie_sound);
        // Only a fresh start opens the picker and resets the mixed and vocal files. After
        // recreation the fragment manager restores the screen, and the session keeps its files.
        if (savedInstanceState == null) {
            openFragment("movie_sound_get_movie");
            AudioSession.getInstance().mixedFile = null;
            AudioSession.getInstance().vocalFile = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        int style = getSharedPreferences(AppConstants.preferenceName, MODE_PRIVATE).getInt("Theme", 0);
        // A theme changed while this activity was in the background no longer matches the value
        // read in onCreate, so the activity is recreated to apply it.
        if (AppUtils.themeStyle != style) {
            recreate();
        }
    }

    /**
     * Back presses do nothing here; leaving goes through onClose.
     */
    @Override
    public void onBackPressed() {

    }
}
