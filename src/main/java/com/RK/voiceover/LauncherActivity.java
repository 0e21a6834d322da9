/*
 * Hosts the main screen: a bottom navigation bar plus one fragment container. Tab taps and screen
 * tags sent in through the ProgressListener and StatusListener callbacks all go to setName, which
 * finds or builds the fragment for that tag and swaps it into the container. openTool is the other
 * entry point; it starts separate activities instead, either an AudioActivity mode chosen by an
 * integer extra or a movie activity. onCreate must assign bottomNavigation and backgroundLayout
 * before setName or the tab listener runs, because both use those views.
 */
package com.RK.voiceover;

import app.audio.AudioLibraryFragment;
import app.audio.AudioDetailsFragment;
import app.audio.LibraryFragment;
import app.audio.VideoDetailsFragment;
import app.audio.VideoLibraryFragment;
import app.audio.RecordingListFragment;

import com.RK.voiceover.membership.SubscriptionFragment;

import app.permission.MultiPermissionFragment;
import app.permission.PermissionRequestFragment;

import app.cloud.CloudBackupFragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.callbacks.ProgressListener;
import app.callbacks.StatusListener;

import com.RK.voiceover.coverMovie.view.CoverMovieMaker;
import com.RK.voiceover.gifMovie.views.GIFMovieMaker;
import com.RK.voiceover.movieSound.view.MovieSoundActivity;
import com.google.android.gms.ads_2;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import main.MoreFragment;
import app.voiceover.LegalFragment;
import main.ToolsLandingFragment;
import main.VideoLandingFragment;
import app.voiceover.SettingsFragment;
import app.voiceover.GuideFragment;
import app.voiceover.HelpFragment;
import app.voiceover.RateAppFragment;
import app.voiceover.SponsorFragment;
import app.voiceover.BackButtonFragment;
import app.voiceover.AppConstants;
import app.format.AppUtils;
import androidx.core.content.ContextCompat;

public class LauncherActivity extends AppCompatActivity implements ProgressListener, StatusListener {
    static {
        // Runs once when the class is loaded, before any instance exists, so AppCompat vector
        // support from resources is switched on before this activity inflates any layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * setName uses this to tint the favorite icon, so it has to be assigned before the first
     * setName call.
     */
    public BottomNavigationView bottomNavigation;
    /**
     * Only the navigation listener changes this background, which is why it is looked up before
     * that listener is attached.
     */
    private ConstraintLayout backgroundLayout;

    // Navigation listener for BottomNavigationView
    private final NavigationBarView.OnItemSelectedListener navigationListener = item -> {
        // Each tab first swaps the screen background and then passes a fixed tag to setName; for
        // example, the video tab sets the video background and shows "FRAGMENT_TAG_VIDEO_LANDING".
        // Returning true for every id, including ids not listed, tells the bar to mark the tapped
        // item as selected.
        int itemId = item.getItemId();
        if (itemId == R.id.navigation_audio_activity) {
            backgroundLayout.setBackgroundResource(R.drawable.hashed_background);
            setName("FRAGMENT_TAG_AUDIO_LANDING");
            return true;
        } else if (itemId == R.id.navigation_video_activity) {
            backgroundLayout.setBackgroundResource(R.drawable.ic_hashed_background_video);
            setName("FRAGMENT_TAG_VIDEO_LANDING");
            return true;
        } else if (itemId == R.id.navigation_toolkit) {
            backgroundLayout.setBackgroundResource(R.drawable.tool_background_default);
            setName("FRAGMENT_TAG_TOOLS_LANDING");
            return true;
        } else if (itemId == R.id.navigation_favorite) {
            backgroundLayout.setBackgroundResource(R.drawable.ic_hashed_background_favorite);
            setName("FRAGMENT_TAG_FAVORITE_LANDING");
            return true;
        } else if (itemId == R.id.navigation_more) {
            backgroundLayout.setBackgroundResource(R.drawable.more_background_default);
            setName("FRAGMENT_TAG_MORE");
            return true;
        }
        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so it runs before any view of this activity exists.
        ads_2.show(this);

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(AppConstants.preferenceName, MODE_PRIVATE);
        // The saved theme index, 0 when never saved, goes into the shared static
        // AppUtils.themeStyle and is then applied. Both steps come before setContentView, so the
        // layout is inflated after the theme step.
        AppUtils.themeStyle = prefs.getInt("Theme", 0);
        AppUtils.applyThemeFromSettings(this);

        setContentView(R.layout.activity_launcher);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        // Makes the bar's own background see-through, so whatever lies behind it shows.
        bottomNavigation.setBackgroundColor(
                ContextCompat.getColor(
                        getApplicationContext(),
                        android.R.color.transparent
                )
        );

        backgroundLayout = findViewById(R.id.background_layout);

        // Initialize the fragment based on the navigation item
        setName("FRAGMENT_TAG_AUDIO_LANDING");

        // Set the default selected item to audio
        bottomNavigation.setSelectedItemId(R.id.navigation_audio_activity);

        // The listener is attached only after the default tab was shown and selected directly, so
        // that selection does not fire it and add the audio landing fragment a second time. If
        // attaching throws, only a log line is written and tab taps then do nothing.
        try {
            bottomNavigation.setOnItemSelectedListener(navigationListener);
        } catch (Exception e) {
            Log.e("HomeActivity", "Unknown exception");
        }

    }

    @Override
    public void openTool(int position) {
        // Maps tool positions 1 to 10 to an activity launch, and any other value is ignored.
        // Positions 1, 2, 3, 7, 8, 9 and 10 all open AudioActivity and differ only in the
        // key_audio_ops extra, which does not follow position order: position 2 sends 5 and
        // position 8 sends 2.
        switch (position) {
            case 1:
                Intent intent = new Intent(this, AudioActivity.class);
                intent.putExtra("key_audio_ops", 0);
                startActivity(intent);
                break;
            case 2:
                Intent intent1 = new Intent(this, AudioActivity.class);
                intent1.putExtra("key_audio_ops", 5);
                startActivity(intent1);
                break;
            case 3:
                Intent intent2 = new Intent(this, AudioActivity.class);
                intent2.putExtra("key_audio_ops", 1);
                startActivity(intent2);
                break;
            // Cases 4 and 6 pass a MOVIE_TYPE string extra, while case 5 starts the GIF maker with
            // no extra.
            case 4: // movie sound
                Intent i = new Intent(this, MovieSoundActivity.class);
                i.putExtra("MOVIE_TYPE", "movie_sound");
                startActivity(i);
                break;
            case 5: // gif movie
                Intent intent3 = new Intent(this, GIFMovieMaker.class);
                startActivity(intent3);
                break;
            case 6: // cover movie
                Intent intent4 = new Intent(this, CoverMovieMaker.class);
                intent4.putExtra("MOVIE_TYPE", "cover");
                startActivity(intent4);
                break;
            case 7:
                Intent intent5 = new Intent(this, AudioActivity.class);
                intent5.putExtra("key_audio_ops", 6);
                startActivity(intent5);
                break;
            case 8:
                Intent intent6 = new Intent(this, AudioActivity.class);
                intent6.putExtra("key_audio_ops", 2);
                startActivity(intent6);
                break;
            case 9:
                Intent intent7 = new Intent(this, AudioActivity.class);
                intent7.putExtra("key_audio_ops", 3);
                startActivity(intent7);
                break;
            case 10:
                Intent intent8 = new Intent(this, AudioActivity.class);
                intent8.putExtra("key_audio_ops", 7);
                startActivity(intent8);
                break;
            default:
                break;
        }
    }

    /**
     * Overridden without calling super, so the Back key neither pops the entries that setName
     * pushes onto the back stack nor closes this activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void setName(String Name) {
        // The tag is looked up first, so a fragment the manager already holds is reused; the
        // switch below builds one only when none exists. The tag is also the back stack entry
        // name.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment newFragment = getSupportFragmentManager().findFragmentByTag(Name);
        if (newFragment == null) {
            // The Google Drive, Evernote and Dropbox tags each build their own CloudBackupFragment
            // under their own tag. There are two LibraryFragment classes and two
            // RecordingListFragment classes: the landing tabs use the app.voiceover ones written
            // with full names, and the library tags use the imported app.audio ones.
            switch (Name) {
                case "FRAGMENT_TAG_AUDIO_LANDING":
                    newFragment = new app.voiceover.LibraryFragment();
                    break;
                case "FRAGMENT_TAG_MORE":
                    newFragment = new MoreFragment();
                    break;
                case "FRAGMENT_TAG_GUIDE":
                    newFragment = new GuideFragment();
                    break;
                case "FRAGMENT_TAG_REQUEST_ALL_PERMISSION":
                    newFragment = new MultiPermissionFragment();
                    break;
                case "FRAGMENT_TAG_AUDIO_READ_PERMISSION":
                    newFragment = new PermissionRequestFragment();
                    break;
                case "FRAGMENT_TAG_FAQS":
                    newFragment = new BackButtonFragment();
                    break;
                case "FRAGMENT_TAG_VIDEO_LANDING":
                    newFragment = new VideoLandingFragment();
                    break;
                case "FRAGMENT_TAG_HELP":
                    newFragment = new HelpFragment();
                    break;
                case "FRG_TAG_SETTING":
                    newFragment = new SettingsFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY":
                    newFragment = new AudioLibraryFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY_AUDIO":
                    newFragment = new AudioDetailsFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY_SETTINGS":
                    newFragment = new LibraryFragment();
                    break;
                case "FRAGMENT_TAG_LEGAL":
                    newFragment = new LegalFragment();
                    break;
                case "FRAGMENT_TAG_VOICEOVER_UPDATE":
                    newFragment = new RateAppFragment();
                    break;
                case "FRG_TAG_PREMIUM":
                    newFragment = new SubscriptionFragment();
                    break;
                case "FRAGMENT_TAG_GOOGLE_DRIVE":
                    newFragment = new CloudBackupFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY_FAVORITE":
                    newFragment = new RecordingListFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY_VIDEO":
                    newFragment = new VideoDetailsFragment();
                    break;
                case "FRAGMENT_TAG_TOOLS_LANDING":
                    newFragment = new ToolsLandingFragment();
                    break;
                case "FRAGMENT_TAG_FAVORITE_LANDING":
                    newFragment = new app.voiceover.RecordingListFragment();
                    // Tints the favorite tab icon opaque red. This runs only when the favorite
                    // landing fragment is newly created, not when an existing one is found by tag.
                    bottomNavigation.getMenu().findItem(R.id.navigation_favorite).getIcon().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
                    break;
                case "FRAGMENT_TAG_MOVIE_LIBRARY":
                    newFragment = new VideoLibraryFragment();
                    break;
                case "FRG_TAG_SPONSOR":
                    newFragment = new SponsorFragment();
                    break;
                case "FRAGMENT_TAG_EVERNOTE":
                case "FRAGMENT_TAG_DROPBOX":
                    newFragment = new CloudBackupFragment();
                    break;
                case "FRAGMENT_TAG_EDITOR":
                    // This tag opens AudioActivity with key_audio_ops 3, the same mode as openTool
                    // position 9. It leaves newFragment null, so the null branch below also logs
                    // its failure message.
                    Intent intent = new Intent(this, AudioActivity.class);
                    intent.putExtra("key_audio_ops", 3);
                    intent.putExtra("key_audio_ops", 3);
                    startActivity(intent);
                    break;
                default:
                    break;
            }

            // A tag not in the switch also arrives here with null; it only produces a log line and
            // the screen does not change.
            if (newFragment != null) {
                ft.replace(R.id.launcher_activity_container, newFragment, Name);
                ft.addToBackStack(Name);
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Unlike commit, this does not throw when the activity has already saved its
                // state; in that case the transaction can be lost when state is restored.
                ft.commitAllowingStateLoss();
            } else {
                Log.e("HomeActivity", "Failed to create fragment");
            }
        } else {
            // Puts the found instance back into the same container under the same tag and still
            // pushes a new back stack entry, so each repeated visit to a tab adds one entry.
            ft.replace(R.id.launcher_activity_container, newFragment, Name);
            ft.addToBackStack(Name);
            ft.commitAllowingStateLoss();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * StatusListener, for the screens written for a StatusListener host (the sponsor page):
     * finishing one goes back to the More tab, where it was opened.
     */
    @Override
    public void onFinish() {
        setName("FRAGMENT_TAG_MORE");
    }

    /**
     * StatusListener: the message is a screen tag, shown as setName shows it.
     */
    @Override
    public void showMessage(String message) {
        // A message that matches no tag in setName only logs an error.
        setName(message);
    }
}
