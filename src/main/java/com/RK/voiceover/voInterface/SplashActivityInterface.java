package com.RK.voiceover.voInterface;

/**
 * What the onboarding dialogs tell the splash activity.
 */
public interface SplashActivityInterface {
    /**
     * Onboarding is over: the splash screen goes on to the app.
     */
    void onBoardingDone();
}
