/*
 * Callbacks a host implements so fragments can request a filter dialog, an ad, a fragment swap or
 * closing.
 */
package com.RK.voiceover.movieSound.interfaces;

public interface MovieSoundInterface {
    void openFilterDialog(int mFilterType);
    void showInterstitialAd();
    void MovieSoundLoadFragmentByTag(String mTag);
    void onGetImageDone();
    void finishActivity();
}
