/*
 * Hosts the home screen: a navigation drawer whose menu items swap tagged fragments in one content
 * frame through showMessage, starting with the landing fragment. The StatusListener callbacks
 * double as drawer controls: onFinish toggles the drawer, and Back opens it or, when it is already
 * open, asks whether to exit. On resume it re-applies the theme rules, closes the drawer and runs
 * the update check. When the key_check_update preference is 0 it shows the rate screen and resets
 * the flag. The last selected menu item is kept in a static field that handleMenuItem reads back.
 */
package com.RK.voiceover;

import app.audio.AudioDetailsFragment;
import app.audio.LibraryFragment;
import app.audio.LibraryTabsFragment;
import app.audio.VideoDetailsFragment;

import app.callbacks.StatusListener;

import app.dialog.ExitDialog;
import app.dialog.FeedbackPromptDialog;

import app.format.AppUtils;

import app.permission.MultiPermissionFragment;

import app.voiceover.AppConstants;
import app.voiceover.BackButtonFragment;
import app.voiceover.GuideFragment;
import app.voiceover.HelpFragment;
import app.voiceover.HomeFragment;
import app.voiceover.LegalFragment;
import app.voiceover.RateAppFragment;
import app.voiceover.SettingsFragment;
import app.voiceover.SponsorFragment;
import app.voiceover.VoiceOverUtils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

public class HomeActivity extends AppCompatActivity implements StatusListener {

    private final String tag = "HomeActivity";

    public DrawerLayout drawerLayout;
    /**
     * Static, so it is shared by all instances. The listener sets it immediately before
     * handleMenuItem reads it.
     */
    private static MenuItem selectedMenuItem;
    public com.google.android.material.navigation.NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read and applied before setContentView, because the inflated views take
        // their styling from it.
        AppUtils.themeStyle = getSharedPreferences(AppConstants.preferenceName,
                MODE_PRIVATE).getInt("Theme", 0);
        AppUtils.applyThemeFromSettings(this);
        setContentView(R.layout.activity_root_home);

        // Setup drawer layout
        drawerLayout = findViewById(R.id.voice_over_nav_drawer);

        // Setup navigation view
        navigationView = findViewById(R.id.drawer_navigation_view);
        if (navigationView != null){
            navigationView.setNavigationItemSelectedListener(new NavigationItemListener());
            //  keeps the menu icons in their own colours
            navigationView.setItemIconTintList(null);
        }

        // Set initial fragment
        this.showMessage("FRAGMENT_TAG_LANDING");

        // Installs an empty VmPolicy, the same as AudioActivity does, which clears any checks set
        // earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(AppConstants.preferenceName, MODE_PRIVATE);

        int savedTheme = prefs.getInt("Theme", 0);
        if (AppUtils.themeStyle != savedTheme) {
            recreate();
        }
        // Check if app is now running in free more, then change all locked themes back to default
        if ((savedTheme != 0 && savedTheme != 1 && savedTheme != 2)
                && !VoiceOverUtils.isPremiumUser(this) && !SettingsFragment.isThemeLocked(this)) {
            this.setTheme(0);
            prefs.edit().putInt("Theme", 0).apply();
            recreate();
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        VoiceOverUtils.getInstance().checkUpdateIfDue(this);

        // The flag is read after checkUpdateIfDue. A missing key defaults to 10, so only a stored
        // 0 shows the prompt.
        boolean updateRequested = (prefs.getInt("key_check_update", 10) == 0);

        if (updateRequested) {
            this.showMessage("FRAGMENT_TAG_VOICEOVER_UPDATE");
            // Writing 10 back clears the request, so the prompt appears once for each time the
            // flag is set to 0.
            prefs.edit().putInt("key_check_update", 10).apply();
        }
    }

    @Override
    public void onFinish() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void showMessage(String message) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(message);

        if (fragment == null) {

            switch (message) {
                case "FRAGMENT_TAG_REQUEST_ALL_PERMISSION":
                    fragment = new MultiPermissionFragment();
                    break;
                case "FRG_TAG_PREMIUM":
                    fragment = new SettingsFragment();
                    break;
                case "FRG_TAG_SETTING":
                    fragment = new SettingsFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY":
                    fragment = new LibraryTabsFragment();
                    break;
                case "FRAGMENT_TAG_LANDING":
                    fragment = new HomeFragment();
                    break;

                case "FRAGMENT_TAG_FAQS":
                    fragment = new BackButtonFragment();
                    break;
                case "FRAGMENT_TAG_GUIDE":
                    fragment = new GuideFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY_SETTINGS":
                    fragment = new LibraryFragment();

                    break;
                case "FRAGMENT_TAG_LIBRARY_AUDIO":
                    fragment = new AudioDetailsFragment();
                    break;
                case "FRAGMENT_TAG_LIBRARY_VIDEO":
                    fragment = new VideoDetailsFragment();
                    break;
                case "FRAGMENT_TAG_HELP":
                    fragment = new HelpFragment();
                    break;
                case "FRAGMENT_TAG_VOICEOVER_UPDATE":
                    fragment = new RateAppFragment();
                    break;
                case "FRAGMENT_TAG_LEGAL":
                    fragment = new LegalFragment();
                    break;
                case "FRG_TAG_SPONSOR":
                    fragment = new SponsorFragment();
                    break;
            }
            if (fragment == null) {
                Log.e("HomeActivity", "Failed to create fragment");
                return;
            }

            // The tag serves as both the fragment tag and the back stack name, and later lookups
            // by tag rely on that.
            fragmentTransaction.replace(R.id.drawer_content_frame, fragment, message);
            fragmentTransaction.addToBackStack(message);
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            // An existing instance is put back instead of a new one being constructed.
            fragmentTransaction.replace(R.id.drawer_content_frame, fragment, message);
            fragmentTransaction.addToBackStack(message);
            fragmentTransaction.commitAllowingStateLoss();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * An inner class because it closes the drawer and dispatches through the enclosing activity.
     * Returning true keeps the chosen item shown as selected.
     */
    private class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            item.setChecked(true);
            selectedMenuItem = item;
            drawerLayout.closeDrawer(GravityCompat.START);
            handleMenuItem();
            return true;
        }
    }

    /**
     * Requires selectedMenuItem to be set first; it is only called from the listener right after
     * that assignment. Most items map to a showMessage tag, the feedback item opens a dialog
     * instead, and an id that matches no branch does nothing.
     */
    private void handleMenuItem() {
        int itemId = selectedMenuItem.getItemId();

        if (itemId == R.id.nav_main) {
            showMessage("FRAGMENT_TAG_LANDING");
        } else if (itemId == R.id.nav_aVideos) {
            showMessage("FRAGMENT_TAG_LIBRARY");
        } else if (itemId == R.id.nav_cloud) {
            showMessage("FRAGMENT_TAG_CLOUD");
        } else if (itemId == R.id.nav_settings) {
            showMessage("FRG_TAG_SETTING");
        } else if (itemId == R.id.nav_help) {
            showMessage("FRAGMENT_TAG_HELP");
        } else if (itemId == R.id.nav_guide) {
            showMessage("FRAGMENT_TAG_GUIDE");
        } else if (itemId == R.id.nav_feedback) {
            // The dialog receives its title, prompt and app name as localised strings, and is
            // added to the fragment manager under the tag User Feedback.
            FeedbackPromptDialog feedbackDialog = FeedbackPromptDialog.newInstance(getResources().getString(R.string.feedback),
                    getResources().getString(R.string.how_was_your_experience_with_voiceover),
                    getResources().getString(R.string.voiceover));
            feedbackDialog.show(this.getSupportFragmentManager(), "User Feedback");
        } else if (itemId == R.id.nav_sponsor) {
            showMessage("FRG_TAG_SPONSOR");
        }
    }

    @Override
    public void onBackPressed() {
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            // create the Fragment and show it as a dialog
            ExitDialog mixerDialog = ExitDialog.newInstance();
            mixerDialog.show(fragmentManager, "DIALOG_EXIT_VOICEOVER");
        } else {
            this.drawerLayout.openDrawer(GravityCompat.START);
        }
    }
}
