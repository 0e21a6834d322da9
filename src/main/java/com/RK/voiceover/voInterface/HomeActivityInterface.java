package com.RK.voiceover.voInterface;

/**
 * What the older home and library screens ask of the home activity.
 */
public interface HomeActivityInterface {
    /**
     * Shows the screen registered under the tag, e.g. "FRAGMENT_TAG_LIBRARY".
     */
    void loadFragmentByTag(String tag);

    /**
     * Opens the navigation drawer.
     */
    void openNavigationDrawer();

    /**
     * Shows the rewarded ad whose reward unlocks the feature of the id.
     */
    void showRewardedAds(int rewardId);
}
