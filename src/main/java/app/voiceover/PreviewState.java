/*
 * Static, mutable tuning values shared across the whole process; the class is abstract, so it is
 * never instantiated and any code reads or overwrites these fields directly.
 */
package app.voiceover;

public abstract class PreviewState {
    public static int bufferIndex;
    public static float smoothing = 0.125f;
    public static float lowThreshold = 0.3f;
    public static float midpoint = 0.5f;
    public static float highThreshold = 0.8f;
    public static float scaleFactor = 5.0f;
    public static float decayFactor = 0.9f;
    public static float minLevel = 0;
    /**
     * Fields without an initializer start at zero until assigned elsewhere.
     */
    public static float maxLevel;
    public static float zeroLevel;
    public static float ceilingLevel;
    public static int maxTracks = 10;
    public static float dampening = .3f;
    public static float attackRate = .20f;
    public static float releaseRate = .10f;
    public static float epsilon = .003f;
    public static float balance = .5f;
    public static float maxGain = 1;
    public static float unityGain = 1;
    public static float gainOffset = 0;
    public static int peakCount = 0;
    /**
     * Fixed at five entries, all zero at start, so valid indexes are 0 to 4.
     */
    public static int[] bandLevels = new int[5];
    public static float maxDuration = 60;
    public static float fadeLevel = 0.5f;
    public static float startOffset;
    public static float endOffset;
}
