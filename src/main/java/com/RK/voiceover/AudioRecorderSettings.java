/*
 * Shared recorder options held in one lazily created instance whose public fields any caller can
 * read or change.
 */
package com.RK.voiceover;

import java.io.File;

public class AudioRecorderSettings {


    public int mVocalRecordingVolume;

    public int mAudioSource;
    /**
     * Starts at 0; the other int fields default to 0 and the file to null until set.
     */
    public int mMicrophoneGain = 0;
    public int mAudioQuality;
    public File mRecorderOutputFile;
    /**
     * Static, unlike the other fields, so it is shared by the class rather than by the instance.
     */
    public static int WAV_RECORDER_TYPE;
    private static AudioRecorderSettings Instance;


    private AudioRecorderSettings(){

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AudioRecorderSettings getInstance()
    {
        if(Instance==null)
            Instance = new AudioRecorderSettings();

        return Instance;
    }


}
