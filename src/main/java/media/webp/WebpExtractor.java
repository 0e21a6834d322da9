/*
 * Recognizes a WebP image in a RIFF container and hands the input to Media3's
 * SingleSampleExtractor, which outputs it as one sample of type image/webp. sniff peeks at the
 * container tag, skips four bytes and checks the form type, without consuming input. init, seek
 * and read all go straight to the single-sample reader, so the only state of its own is a
 * four-byte scratch buffer used during sniffing.
 */
package media.webp;

import androidx.media3.datasource.AssetDataSource;
import androidx.media3.datasource.ContentDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.UdpDataSource;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

import java.io.EOFException;
import java.io.InterruptedIOException;

import androidx.media3.common.util.ParsableByteArray;

public final class WebpExtractor implements Extractor {
    /**
     * Holds one four-byte tag at a time and is reused by each sniff call.
     */
    private final ParsableByteArray scratch = new ParsableByteArray(4);
    /**
     * Does all of the actual reading once sniff has accepted the input.
     */
    private final SingleSampleExtractor webpReader = new SingleSampleExtractor(-1, -1, "image/webp");

    @Override
    public void release() {
    }

    @Override
    public void seek(long position, long timeUs) {
        this.webpReader.seek(position, timeUs);
    }

    @Override
    public void init(ExtractorOutput output) {
        this.webpReader.init(output);
    }

    @Override
    public int read(ExtractorInput audioSession, PositionHolder positionHolder) throws EOFException, InterruptedIOException,
            AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, DataSourceException,
            RawResourceDataSource.RawResourceDataSourceException, UdpDataSource.UdpDataSourceException, java.io.IOException {
        return this.webpReader.read(audioSession, positionHolder);
    }

    @Override
    public boolean sniff(ExtractorInput audioSession) throws EOFException, InterruptedIOException,
            AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException, DataSourceException,
            RawResourceDataSource.RawResourceDataSourceException, UdpDataSource.UdpDataSourceException, java.io.IOException {
        // reset(4) rewinds the buffer's position, so readUnsignedInt decodes exactly the four
        // bytes just peeked as one big-endian value.
        this.scratch.reset(4);
        audioSession.peekFully(this.scratch.getData(), 0, 4);
        // "RIFF" container header
        if (this.scratch.readUnsignedInt() != 1380533830) {
            // Any other start means the input is not this container, so it is declined before
            // peeking further.
            return false;
        }
        // Skips the four size bytes between the container tag and the form type. Peeking leaves
        // the read position untouched, so read still starts at the first byte.
        audioSession.advancePeekPosition(4);
        this.scratch.reset(4);
        audioSession.peekFully(this.scratch.getData(), 0, 4);
        // "WEBP" form type
        if (this.scratch.readUnsignedInt() == 1464156752) {
            return true;
        }
        return false;
    }
}
