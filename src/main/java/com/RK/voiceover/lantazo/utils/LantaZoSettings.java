/*
 * Holds the lantazo state as static fields shared across the app: working audio files, background
 * and vocal volumes, on-completion flags, sync values and seek bar markers. The helper methods
 * pick which file feeds the editor or the encoder, and delete a finished input.
 */
package com.RK.voiceover.lantazo.utils;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * VoiceOver lantazo's setting and input storage.
 */

public class LantaZoSettings {
    public static boolean mLantaZoOn;

    public static File mLantaZoFile;
    public static File mLantaZoEditorInput;
    public static File mLantaZoEditorOutput;
    public static File mLantaZoBaseMixFile;
    public static File mLantaZoRecordingOutputPreview;
    public static File mLantaZoMixedOutputFile;
    public static File mVocalRecordingFile;
    public static volatile boolean mLantaZoWithHeadset;
    public static float mLantaZoVolume = (float) 0.5;
    public static float mVocalVolume = (float) 1.0;
    public static boolean mLantaZoStopOnCompletion;
    public static boolean mLantaZoContinueRecord = true;
    public static boolean mLantaZoLoop;

    public static int mMasterSyncFactor;
    public static int mSyncFactor;
    public static int MASTER_SYNC_DEFAULT = 10580;
    public static int mChorusFactor = 1;

    public static int mLantaZoRangeSeekBarStartMarker;
    public static int mLantaZoRangeSeekBarEndMarker;

    private static LantaZoSettings Instance = null;

    /**
     * Creating the single instance resets both volumes to 0.5 and 1.0, which overwrites any value
     * set before getInstance is first called.
     */
    private LantaZoSettings() {
        mLantaZoVolume = (float) 0.5;
        mVocalVolume = (float) 1.0;
    }

    public static LantaZoSettings getInstance() {
        if (Instance == null) {
            Instance = new LantaZoSettings();
        }
        return Instance;
    }

    public static File UpdateInput() {
        return ((mLantaZoEditorOutput == null) ? mLantaZoEditorInput : mLantaZoEditorOutput);
    }

    public static File getOutputForEncoder() {
        // When the headset flag is set, the mixed file wins; otherwise this falls back as
        // UpdateInput does, editor output first, then editor input.
        return ((mLantaZoWithHeadset) ? mLantaZoMixedOutputFile : ((mLantaZoEditorOutput == null) ? mLantaZoEditorInput : mLantaZoEditorOutput));
    }

    public static void clearInput(File file) {
        // A file named rec_vocal.wav is kept; any other file is deleted, and deleteQuietly ignores
        // a failed delete.
        if (!file.getName().equals("rec_vocal.wav")) {
            FileUtils.deleteQuietly(file);
        }
    }
}
