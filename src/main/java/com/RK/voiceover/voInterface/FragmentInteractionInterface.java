package com.RK.voiceover.voInterface;

/**
 * What the older audio screens ask of their host activity: to show another screen and ads.
 */
public interface FragmentInteractionInterface {
    /**
     * Shows the screen registered under the tag, e.g. "FRAGMENT_TAG_SA_RECORDER".
     */
    void loadFragmentByTag(String tag);

    /**
     * Shows the interstitial ad to a user who is not premium.
     */
    void showInterstitialAd();

    /**
     * Shows the interstitial ad only once its interval has passed since the last one.
     */
    void showIntervalInterstitialAds();

    /**
     * Shows the rewarded ad whose reward unlocks the feature of the id.
     */
    void showRewardedAds(int rewardId);
}
