package com.RK.voiceover.wav;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the samples of a RIFF WAV stream frame by frame, every sample scaled to -1..1. Integer PCM
 * of 8 to 32 bits and 32 or 64-bit float samples are read.
 */
public class WavFile {
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_FLOAT = 3;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    private final InputStream in;
    private final int numChannels;
    private final int bytesPerSample;
    private final boolean floatSamples;
    private final long numFrames;
    private final byte[] frame;
    private long framesRead;

    private WavFile(InputStream in, int numChannels, int bytesPerSample, boolean floatSamples, long numFrames) {
        this.in = in;
        this.numChannels = numChannels;
        this.bytesPerSample = bytesPerSample;
        this.floatSamples = floatSamples;
        this.numFrames = numFrames;
        this.frame = new byte[numChannels * bytesPerSample];
    }

    /**
     * Reads the header up to the start of the samples, so the stream is left at the first frame.
     */
    public static WavFile open(InputStream in) throws IOException, WavFileException {
        byte[] header = new byte[12];
        if (!readFully(in, header, 12) || !tag(header, 0, "RIFF") || !tag(header, 8, "WAVE")) {
            throw new WavFileException("Not a RIFF WAVE stream");
        }
        int format = -1, channels = 0, bits = 0;
        byte[] chunk = new byte[8];
        while (readFully(in, chunk, 8)) {
            long size = le(chunk, 4, 4) & 0xFFFFFFFFL;
            if (tag(chunk, 0, "fmt ")) {
                if (size < 16 || size > 1024) {
                    throw new WavFileException("Bad fmt chunk");
                }
                byte[] fmt = new byte[(int) (size + (size & 1))];
                if (!readFully(in, fmt, fmt.length)) {
                    break;
                }
                format = (int) le(fmt, 0, 2);
                channels = (int) le(fmt, 2, 2);
                bits = (int) le(fmt, 14, 2);
                if (format == FORMAT_EXTENSIBLE && size >= 26) {
                    format = (int) le(fmt, 24, 2);
                }
            } else if (tag(chunk, 0, "data")) {
                if (format < 0) {
                    throw new WavFileException("Data chunk before fmt chunk");
                }
                boolean floatSamples = format == FORMAT_FLOAT && (bits == 32 || bits == 64);
                if (!floatSamples && (format != FORMAT_PCM || bits < 8 || bits > 32)) {
                    throw new WavFileException("Unsupported WAV format " + format + ", " + bits + " bits");
                }
                if (channels < 1) {
                    throw new WavFileException("No channels");
                }
                int bytesPerSample = (bits + 7) / 8;
                return new WavFile(in, channels, bytesPerSample, floatSamples, size / ((long) channels * bytesPerSample));
            } else {
                skipFully(in, size + (size & 1));
            }
        }
        throw new WavFileException("No data chunk");
    }

    public int getNumChannels() {
        return numChannels;
    }

    /**
     * The frame count the data chunk declares.
     */
    public long getNumFrames() {
        return numFrames;
    }

    /**
     * Reads up to count frames into buffer, channels interleaved, and returns how many were read:
     * 0 once the data has ended.
     */
    public int readFrames(double[] buffer, int count) throws IOException {
        int read = 0;
        while (read < count && framesRead < numFrames && readFully(in, frame, frame.length)) {
            for (int c = 0; c < numChannels; c++) {
                buffer[read * numChannels + c] = sample(c * bytesPerSample);
            }
            read++;
            framesRead++;
        }
        return read;
    }

    public void close() throws IOException {
        in.close();
    }

    private double sample(int offset) {
        long bits = le(frame, offset, bytesPerSample);
        if (floatSamples) {
            return bytesPerSample == 4 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
        }
        if (bytesPerSample == 1) {
            return ((bits & 0xFF) - 128) / 128.0;
        }
        int shift = 64 - 8 * bytesPerSample;
        return ((bits << shift) >> shift) / (double) (1L << (8 * bytesPerSample - 1));
    }

    private static long le(byte[] b, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }

    private static boolean tag(byte[] b, int offset, String id) {
        for (int i = 0; i < 4; i++) {
            if (b[offset + i] != id.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean readFully(InputStream in, byte[] b, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = in.read(b, done, length - done);
            if (n < 0) {
                return false;
            }
            done += n;
        }
        return true;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    return;
                }
                n = 1;
            }
            count -= n;
        }
    }
}
