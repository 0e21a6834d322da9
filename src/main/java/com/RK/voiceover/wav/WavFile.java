/*
 * A thin wrapper in which each method hands straight to one AudioDecoder. open turns the decoder's
 * format error into WavFileException, so callers catch only this package's types.
 */
package com.RK.voiceover.wav;

import java.io.IOException;
import java.io.InputStream;

import audio.AudioDecodeException;
import audio.AudioDecoder;

/**
 * The WAV reader under the names RangeSeekBar uses: audio.AudioDecoder reads the stream, every
 * sample scaled to -1..1.
 */
public class WavFile {
    private final AudioDecoder decoder;

    private WavFile(AudioDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Reads the header up to the start of the samples.
     */
    public static WavFile open(InputStream in) throws IOException, WavFileException {
        try {
            return new WavFile(AudioDecoder.open(in));
        } catch (AudioDecodeException e) {
            // Only the message is kept; the decoder's exception is not attached as the cause.
            throw new WavFileException(e.getMessage());
        }
    }

    public int getNumChannels() {
        return decoder.getChannelCount();
    }

    /**
     * The frame count the data chunk declares.
     */
    public long getNumFrames() {
        return decoder.getFrameCount();
    }

    /**
     * Reads up to count frames into buffer, channels interleaved, and returns how many were read:
     * 0 once the data has ended.
     */
    public int readFrames(double[] buffer, int count) throws IOException {
        // A frame holds one value per channel, so buffer needs at least count times getNumChannels
        // entries.
        return decoder.readFrames(buffer, count);
    }

    public void close() throws IOException {
        decoder.close();
    }
}
