package heif;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.PositionHolder;
import extractor.SingleSampleExtractor;

import java.io.EOFException;
import java.io.InterruptedIOException;

import mediautil.ParsableByteArray;

/**
 * Only checks the file header. Init, read and seek all go to a single-sample extractor that emits
 * the whole input as one "image/heif" sample.
 */
public final class HeifExtractor implements Extractor {
    private final ParsableByteArray scratch = new ParsableByteArray(4);
    private final SingleSampleExtractor imageExtractor = new SingleSampleExtractor(-1, -1, "image/heif");

    @Override
    public boolean sniff(ExtractorInput input) throws EOFException, InterruptedIOException, s0.a_2.a_3, s0.d_2.a_2, s0.o_2.a_2, s0.q_2, s0.v_2.a_2, s0.y_2.a_2 {
        // Skip the box size, then expect the "ftyp" box with the "heic" brand
        input.g(4);
        // Short-circuits: the second 4-byte word is read only if the first matched, so a mismatch
        // stops after 8 bytes.
        return peekAndCompare(input, 1718909296) && peekAndCompare(input, 1751476579);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.imageExtractor.init(output);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws EOFException, InterruptedIOException, s0.a_2.a_3, s0.d_2.a_2, s0.o_2.a_2, s0.q_2, s0.v_2.a_2, s0.y_2.a_2 {
        return this.imageExtractor.read(input, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        this.imageExtractor.seek(position, timeUs);
    }

    @Override
    public void release() {
    }

    private boolean peekAndCompare(ExtractorInput input, int expected) throws EOFException, InterruptedIOException, s0.a_2.a_3, s0.d_2.a_2, s0.o_2.a_2, s0.q_2, s0.v_2.a_2, s0.y_2.a_2 {
        // The scratch buffer is reused for every comparison, so each call replaces the previous 4
        // bytes.
        this.scratch.S(4);
        input.o(this.scratch.getData(), 0, 4);
        return this.scratch.J() == expected;
    }
}
