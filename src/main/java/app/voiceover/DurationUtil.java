/*
 * Converts an interleaved sample count into a duration in whole milliseconds.
 */
package app.voiceover;

public abstract class DurationUtil {
    public static int computeDurationMillis(int lengthInSamples,
                                            int sampleRate,
                                            int channels) {
        int frameCount = lengthInSamples / channels;
        // The long cast keeps frameCount * 1000 from overflowing int; for example, 88200 samples
        // with 2 channels at 44100 Hz gives 44100 frames, which is 1000 ms.
        return (int) ((long) frameCount * 1000 / sampleRate);
    }
}
