/*
 * Converts an audio byte count into a duration in milliseconds.
 */
package com.RK.voiceover;

public final class AudioUtils {

    public static int calculateAudioLength(int audioBytes, int sampleRate, int channelCount) {
        int bytesPerSample = channelCount;

        final int sampleCount = audioBytes / bytesPerSample; // Getting sample count
        // The long cast stops sampleCount * 1000 from overflowing int; e.g. 88200 bytes, 2
        // channels, 44100 Hz gives 44100 samples, so 1000 ms.
        return (int) ((long) sampleCount * 1000 / sampleRate); // length in milliseconds
    }
}
