package media.webp;

import datasource.AssetSource;
import datasource.ContentSource;
import datasource.FileSource;
import datasource.ResourceSource;
import datasource.SourceException;
import datasource.UdpSource;

import extractor.AudioSession;
import extractor.Extractor;
import extractor.ExtractorOutput;
import extractor.PositionHolder;
import extractor.SingleSampleExtractor;

import java.io.EOFException;
import java.io.InterruptedIOException;

import util.ByteReader;

/**
 * Detects WebP from its RIFF header; seeking, init and reading all go straight to webpReader,
 * which handles the file as a single image/webp sample.
 */
public final class WebpExtractor implements Extractor {
    private final ByteReader scratch = new ByteReader(4);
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
    public int read(AudioSession audioSession, PositionHolder positionHolder) throws EOFException, InterruptedIOException,
            AssetSource.AssetException, ContentSource.ContentException, FileSource.FileException, SourceException,
            ResourceSource.ResourceException, UdpSource.UdpException {
        return this.webpReader.read(audioSession, positionHolder);
    }

    @Override
    public boolean sniff(AudioSession audioSession) throws EOFException, InterruptedIOException,
            AssetSource.AssetException, ContentSource.ContentException, FileSource.FileException, SourceException,
            ResourceSource.ResourceException, UdpSource.UdpException {
        // Peeks rather than reads, so a failed sniff leaves the input where the next extractor
        // expects it.
        this.scratch.reset(4);
        audioSession.peekFully(this.scratch.getData(), 0, 4);
        // "RIFF" container header
        if (this.scratch.readUnsignedInt() != 1380533830) {
            return false;
        }
        // Skips the 4-byte RIFF size field so the next peek lands on the form type at offset 8.
        audioSession.advancePeekPosition(4);
        // Rewinds scratch, which the previous readUnsignedInt consumed.
        this.scratch.reset(4);
        audioSession.peekFully(this.scratch.getData(), 0, 4);
        // "WEBP" form type
        if (this.scratch.readUnsignedInt() == 1464156752) {
            return true;
        }
        return false;
    }
}
