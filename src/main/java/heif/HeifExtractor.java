/*
 * Recognises a HEIF image by its leading bytes and hands all other extractor work to a
 * single-sample extractor set up with the image/heif MIME type. sniff only peeks at the input, so
 * the read position does not move. init, read and seek forward directly to the inner extractor, so
 * the extractor output reaches it through init.
 */
package heif;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.EOFException;
import java.io.InterruptedIOException;

import androidx.media3.common.util.ParsableByteArray;

public final class HeifExtractor implements Extractor {
    /**
     * A four-byte buffer reused by each peekAndCompare call; reset(4) rewinds it and sets its
     * limit before every peek.
     */
    private final ParsableByteArray scratch = new ParsableByteArray(4);
    private final SingleSampleExtractor imageExtractor = new SingleSampleExtractor(-1, -1, "image/heif");

    @Override
    public boolean sniff(ExtractorInput input) throws EOFException, InterruptedIOException, androidx.media3.datasource.AssetDataSource.AssetDataSourceException, androidx.media3.datasource.ContentDataSource.ContentDataSourceException, androidx.media3.datasource.FileDataSource.FileDataSourceException, androidx.media3.datasource.DataSourceException, androidx.media3.datasource.RawResourceDataSource.RawResourceDataSourceException, androidx.media3.datasource.UdpDataSource.UdpDataSourceException, java.io.IOException {
        // Skip the box size, then expect the "ftyp" box with the "heic" brand
        input.advancePeekPosition(4);
        // The second check runs only if the first one matches, and a mismatch returns false
        // without consuming any input.
        return peekAndCompare(input, 1718909296) && peekAndCompare(input, 1751476579);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.imageExtractor.init(output);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws EOFException, InterruptedIOException, androidx.media3.datasource.AssetDataSource.AssetDataSourceException, androidx.media3.datasource.ContentDataSource.ContentDataSourceException, androidx.media3.datasource.FileDataSource.FileDataSourceException, androidx.media3.datasource.DataSourceException, androidx.media3.datasource.RawResourceDataSource.RawResourceDataSourceException, androidx.media3.datasource.UdpDataSource.UdpDataSourceException, java.io.IOException {
        return this.imageExtractor.read(input, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        this.imageExtractor.seek(position, timeUs);
    }

    /**
     * Nothing is freed here, and the inner extractor is not called.
     */
    @Override
    public void release() {
    }

    private boolean peekAndCompare(ExtractorInput input, int expected) throws EOFException, InterruptedIOException, androidx.media3.datasource.AssetDataSource.AssetDataSourceException, androidx.media3.datasource.ContentDataSource.ContentDataSourceException, androidx.media3.datasource.FileDataSource.FileDataSourceException, androidx.media3.datasource.DataSourceException, androidx.media3.datasource.RawResourceDataSource.RawResourceDataSourceException, androidx.media3.datasource.UdpDataSource.UdpDataSourceException, java.io.IOException {
        this.scratch.reset(4);
        input.peekFully(this.scratch.getData(), 0, 4);
        // The four peeked bytes are compared as one big-endian unsigned value. peekFully advances
        // the peek position, so consecutive calls read consecutive four-byte words.
        return this.scratch.readUnsignedInt() == expected;
    }
}
