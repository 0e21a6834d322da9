package app.voiceover;

/**
 * Receives audio as arrays of 16-bit signed samples held in shorts.
 */
public interface AudioDataCallback {

    /**
     * Receives a buffer of audio samples.
     */
    void onAudioData(final short[] data);
}
