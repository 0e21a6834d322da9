/*
 * Holds the audio effect parameters and their starting values as public static fields, so every
 * part of the program reads and writes one shared copy. Equalizer writes mEqualizerBands directly.
 * getInstance returns a single object, but because every field is static, that object carries no
 * state of its own.
 */
package com.RK.voiceover;

public class FilterSettings {

    public static float mEchoDecay = 0;
    public static float mEchoBPM = 60;
    public static float mEchoBeats = 0.125f;

    public static float mGateWet = 0.5f;
    public static float mGateBPM = 40;
    public static float mGateBeat = 0.1f;

    public static float mFlangerWet = 0.5f;
    public static float mFlangerLFO = 5f;
    public static float mFlangerDepth = 0.5f;

    public static float mReverbRoomSize = 0.2f;
    public static float mReverbWet =0.1f;
    public static float mReverbDamping = 1f;
    public static float mReverbWidth = 0.9f;
    public static float mReverbDry = 0.8f;

    public static float mCompAttack = 0.003f;
    public static float mCompRelease = 0.3f;
    public static float mCompThreshold =0f;
    public static float mCompWet =1f;
    public static float mCompInputGain =0f;
    public static float mCompOutputGain =0f;

    public static float mClipperThreshold = 0;
    public static float mClipperMax = 1f;

    public static float mLimiterThreshold = 0;
    public static float mLimiterRelease = 0.3f;
    public static float mLimiterCeiling = 0;

    public static int mAutoTuneId =0;

    /**
     * Five entries, all 0 at start; Equalizer stores dB values here, with index 0 for its first
     * bar.
     */
    public static int[] mEqualizerBands = new int[5];

    public static int mGain = 10;
    private static int mResampler = 441100;

    public static int mPitchFactor =0;
    public static float mTimeStretchFactor =0.5f;

    private FilterSettings(){

    }

    public static FilterSettings getInstance()
    {
        return FilterSettingsSingleton.INSTANCE;
    }

    /**
     * The JVM initializes this nested class only on its first use, so INSTANCE is built once, on
     * the first getInstance call, without explicit locking.
     */
    private static class FilterSettingsSingleton
    {
        private static final FilterSettings INSTANCE = new FilterSettings();
    }

}
