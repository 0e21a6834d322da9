/*
 * Parses a RIFF/WAVE header when the stream is opened, walking the chunks up to the data chunk and
 * rejecting anything but integer PCM or 32/64-bit float. readFrames then pulls one
 * blockAlign-sized frame at a time from a buffered stream. It converts each channel's
 * little-endian sample to a double. The private constructor means every instance has passed
 * readHeader before any frames are read. close releases the wrapped stream.
 */
package audio;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the samples of a WAV stream (integer PCM of 8 to 32 bits, or 32/64-bit float) as doubles
 * between -1 and 1, frame by frame, with the channels of a frame interleaved.
 */
public class AudioDecoder {
    /**
     * These are the WAVE format codes from the fmt chunk, and EXTENSIBLE is replaced by the
     * sub-format's code when the chunk is long enough.
     */
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_FLOAT = 3;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;

    private final InputStream in;
    private int format;
    private int channels;
    private int bitsPerSample;
    private int blockAlign;
    private long frameCount;
    /**
     * Long.MAX_VALUE when the header gives no length, so reading then stops only at the end of the
     * stream.
     */
    private long framesLeft;

    private AudioDecoder(InputStream in) {
        this.in = new BufferedInputStream(in);
    }

    /**
     * Reads the header up to the start of the samples.
     *
     * @throws AudioDecodeException when the stream is no WAV or holds another encoding
     */
    public static AudioDecoder open(InputStream in) throws IOException, AudioDecodeException {
        AudioDecoder decoder = new AudioDecoder(in);
        decoder.readHeader();
        return decoder;
    }

    private void readHeader() throws IOException, AudioDecodeException {
        if (!"RIFF".equals(readTag())) {
            throw new AudioDecodeException("Not a RIFF stream");
        }
        readInt();
        if (!"WAVE".equals(readTag())) {
            throw new AudioDecodeException("Not a WAVE stream");
        }
        boolean hasFormat = false;
        while (true) {
            String tag = readTag();
            // Masking reads the 32-bit size as unsigned, so sizes over 2 GiB stay positive.
            long size = readInt() & 0xFFFFFFFFL;
            if ("fmt ".equals(tag)) {
                format = readShort();
                channels = readShort();
                readInt();
                readInt();
                blockAlign = readShort();
                bitsPerSample = readShort();
                // Anything past the 16 basic bytes is skipped below, and for a plain 16-byte fmt
                // chunk rest is 0.
                long rest = size - 16;
                if (format == FORMAT_EXTENSIBLE && size >= 26) {
                    // cbSize, valid bits and channel mask come before the sub-format's own code.
                    skip(8);
                    format = readShort();
                    rest -= 10;
                }
                // Chunks are padded to an even length, so an 18-byte fmt chunk skips 2 bytes here,
                // and a 17-byte chunk is followed by one pad byte.
                skip(rest + (size & 1));
                hasFormat = true;
            } else if ("data".equals(tag)) {
                if (!hasFormat) {
                    throw new AudioDecodeException("No fmt chunk before the data");
                }
                // A header written before the end of a recording may still give 0 here.
                frameCount = size / blockAlign;
                break;
            } else {
                skip(size + (size & 1));
            }
            // This check runs after every chunk once fmt has been seen, so the data branch can
            // never divide by a zero blockAlign.
            if (hasFormat && (channels <= 0 || blockAlign <= 0 || bitsPerSample <= 0)) {
                throw new AudioDecodeException("Invalid fmt chunk");
            }
        }
        // An EXTENSIBLE header too short for its sub-format keeps code 0xFFFE and is rejected
        // here.
        boolean pcm = format == FORMAT_PCM && bitsPerSample <= 32;
        boolean floating = format == FORMAT_FLOAT && (bitsPerSample == 32 || bitsPerSample == 64);
        if (!pcm && !floating) {
            throw new AudioDecodeException("Unsupported WAV encoding " + format + "/" + bitsPerSample);
        }
        // With no size in the header yet, read the samples up to the end of the stream.
        framesLeft = frameCount > 0 ? frameCount : Long.MAX_VALUE;
    }

    public int getChannelCount() {
        return channels;
    }

    /**
     * Frames (one sample per channel) in the data chunk, as its header gives them.
     */
    public long getFrameCount() {
        return frameCount;
    }

    /**
     * Fills buf with up to frames frames.
     *
     * @return the frames read; 0 at the end of the data
     */
    public int readFrames(double[] buf, int frames) throws IOException {
        // Bytes per sample are rounded up, so 24-bit gives 3 and 12-bit gives 2.
        int bytesPerSample = (bitsPerSample + 7) / 8;
        int done = 0;
        int pos = 0;
        // A whole block is read for each frame, so any bytes past channels times bytesPerSample
        // are dropped with it. buf must hold frames times channels doubles.
        byte[] frame = new byte[blockAlign];
        while (done < frames && framesLeft > 0) {
            // A partial last frame ends the data for good, and later calls return 0.
            if (!readFully(frame)) {
                framesLeft = 0;
                break;
            }
            for (int c = 0; c < channels; c++) {
                buf[pos++] = sample(frame, c * bytesPerSample, bytesPerSample);
            }
            done++;
            framesLeft--;
        }
        return done;
    }

    private double sample(byte[] b, int off, int bytes) {
        long bits = 0;
        // Builds the value little-endian, last byte first, so bytes 0x34 0x12 give 0x1234.
        for (int i = bytes - 1; i >= 0; i--) {
            bits = (bits << 8) | (b[off + i] & 0xFF);
        }
        if (format == FORMAT_FLOAT) {
            return bytes == 4 ? Float.intBitsToFloat((int) bits) : Double.longBitsToDouble(bits);
        }
        if (bytes == 1) {
            // 8-bit PCM is unsigned, centred on 128.
            return ((int) bits - 128) / 128.0;
        }
        int shift = 64 - bytes * 8;
        // Shifting up and back sign-extends the value: 16-bit 0xFFFF becomes -1, giving -1/32768,
        // and 0x8000 gives -32768/32768 = -1.0.
        long signed = (bits << shift) >> shift;
        return signed / (double) (1L << (bytes * 8 - 1));
    }

    public void close() throws IOException {
        in.close();
    }

    private String readTag() throws IOException {
        byte[] tag = new byte[4];
        if (!readFully(tag)) {
            throw new EOFException("End of stream in the WAV header");
        }
        return new String(tag, StandardCharsets.US_ASCII);
    }

    private int readInt() throws IOException {
        byte[] b = new byte[4];
        if (!readFully(b)) {
            throw new EOFException("End of stream in the WAV header");
        }
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    private int readShort() throws IOException {
        byte[] b = new byte[2];
        if (!readFully(b)) {
            throw new EOFException("End of stream in the WAV header");
        }
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    }

    private void skip(long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                // skip may return 0 without being at the end, so one byte is read to tell a stall
                // from the end of the stream.
                if (in.read() < 0) {
                    throw new EOFException("End of stream in the WAV header");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /**
     * @return false when the stream ends first
     */
    private boolean readFully(byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }
}
