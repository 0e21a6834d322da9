/*
 * Declares the Java entry points into the native audio code. Every member is a static native
 * method, so callers invoke them on the class without an instance, and each call runs on the
 * calling thread. Most take input and output paths plus effect settings and return an int whose
 * meaning is set on the native side; the three MP3 encoder calls return nothing. VoiceOverApp's
 * static initializer loads the libraries that hold the implementations, and it has to have run
 * before the first call here.
 */
package com.RK.voiceover;

/**
 * The native side binds to these methods through this class's package and name and each method's
 * exact parameter list. Renaming the class, moving the package or changing a signature makes the
 * affected call fail with UnsatisfiedLinkError.
 */
public abstract class SPOperation {
    public static native int AudioByte(String input, String output, String range, String letterSpacing, int threshold, int volumeLevel, int noiseReduction);
    public static native int AudioDecoder(String input, long chunkSize, String chunkOutputPrefix);
    /**
     * The voice effect methods share one shape: input and output paths, a resetEffect string, two
     * integer settings and a preview flag. Batman, Ghost and Radio also take a stopEffect string.
     * Native code decides what the integers mean.
     */
    public static native int AudioEffectBatman(String input, String output, String resetEffect, String stopEffect, int batmanSize, int sizeRange, boolean preview);
    public static native int AudioEffectChipmunk(String input, String output, String resetEffect, int chirpRate, int wobbleDepth, boolean preview);
    public static native int AudioEffectChorus(String input, String output, String resetEffect, int wobbleDepth, int chirpRate, boolean preview);
    public static native int AudioEffectFemale(String input, String output, String resetEffect, int voiceHigh, int voiceLow, boolean preview);
    public static native int AudioEffectGhost(String input, String output, String resetEffect, String stopEffect, int spookyLevel, int fadeLevel, boolean preview);
    public static native int AudioEffectMale(String input, String output, String resetEffect, int voiceHigh, int voiceLow, boolean preview);
    public static native int AudioEffectMartian(String input, String output, String resetEffect, int alienLevel, int alienDepth, boolean preview);
    public static native int AudioEffectRadio(String input, String output, String resetEffect, String stopEffect, int threshold1, int threshold2, boolean preview);
    public static native int AudioEffectRobot(String input, String output, String resetEffect, int robotLevel, int robotDepth, boolean preview);
    public static native int AudioEffectSecret(String input, String output, String resetEffect, int ghostLevel, int appLowC, boolean preview);

    public static native int AudioFullDecoder(String input, String output);
    /**
     * The three mix calls share their leading parameters. AudioMixAt and AudioMixSegment add a
     * float position, and AudioMixSegment also takes a segmentLength.
     */
    public static native int AudioMixAt(String input, String mix1, String mix2, String oldAudio, float volume1, float volume2, float position, int sFactor, int sOffset, boolean interleave);
    public static native int AudioMixFull(String input, String mix1, String mix2, String oldAudio, float volume1, float volume2, int sFactor, int sOffset, boolean interleave);
    public static native int AudioMixSegment(String input, String mix1, String mix2, String oldAudio, float volume1, float volume2, float position, int sFactor, int sOffset, int segmentLength, boolean interleave);
    public static native int FilterAutoTune(String input, String output, String iata, int gain_in, int gain_out, int xfade, boolean enabled);
    public static native int FilterCompressor(String input, String output, float threshold, float attack, float release, float ratio, float makeupGain, float gain, boolean sideChainMono);
    /**
     * FilterEQ, FilterEcho, FilterGain, FilterPitchShifting and FilterTimeStretch take the sample
     * rate and channel count as arguments from the caller, unlike the other filters.
     */
    public static native int FilterEQ(String input, String output, int sampleRate, int channelCount, int[] bandGains, boolean applyEffect);
    public static native int FilterEcho(String input, String output, int sampleRate, int channelCount, float mix, float delay, float volume, boolean applyEffect);

    public static native int FilterFlanger(String input, String output, int duration, int fadeIn, float ms, float mix, float div, boolean applyEffect);
    public static native int FilterGain(String input, String output, int sampleRate, int channelCount, float gainLeftLinear, boolean applyEffect);
    public static native int FilterLimiter(String input, String output, float threshold, float attack, float release, boolean sidechainMono);
    public static native int FilterPitchShifting(String input, String output, int sampleRate, int channelCount, int gainLeftLinear, boolean applyEffect);
    public static native int FilterReverb(String input, String output, int mLowCut, int mQuality, float mBassBoost, float mRoomSize, float mVolume, float mDamping, float mBassFreq, boolean mEnabled);
    public static native int FilterTimeStretch(String input, String output, int sampleRate, int channelCount, float gainLeftLinear, boolean applyEffect);
    /**
     * All inputs are passed together as one String array.
     */
    public static native int MergeAudios(String[] params, String opPatam, boolean enabled);
    public static native int RenameAudioFile(String input, String output);
    public static native int SuperPoweredFileSupport(String input);
    public static native int cutAudio(String input, String output, int start, int duration);
    /**
     * These three return void, so an encoder failure cannot be reported through a return value.
     */
    public static native void destroyMP3Encoder();
    public static native void initMP3Encoder(int mode, int inChannels, int inSampleRate, int bitrate, int quality);
    public static native void startMP3Encoding(String filePath, String outputDir);
    /**
     * Takes no arguments, so whatever it stops can only be found through state the native code
     * keeps between calls.
     */
    public static native int stopFilterProcessing();
    public static native int trimAudio(String input, String output, int start, int duration);
}
