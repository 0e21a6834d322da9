/*
 * Wraps a downstream TrackOutput for text tracks. If the parser factory supports the incoming
 * format, sample bytes are held in a local buffer instead of being passed on. Each sampleMetadata
 * call then parses the buffered sample into cue groups, encodes each group with CueEncoder and
 * writes it downstream as its own sample under a cues format. Formats the factory does not support
 * pass straight through. format must be called before any sample data, because the decoder it sets
 * decides which path every later call takes.
 */
package app.subtitle;

import androidx.media3.extractor.TrackOutput;

import java.io.EOFException;
import java.io.InterruptedIOException;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

import androidx.media3.datasource.UdpDataSource;

/** Provides a {@link O_2} wrapper that decodes supported subtitle formats into cue samples. */
final class SubtitleTrackOutput implements TrackOutput {

  private final TrackOutput output;
  private final androidx.media3.extractor.text.SubtitleParser.Factory decoderFactory;
  private final androidx.media3.extractor.text.CueEncoder cueEncoder;

  /**
   * Unparsed bytes sit in sampleBuffer between bufferStartIndex inclusive and bufferFilledSize
   * exclusive. Bytes before bufferStartIndex have already been parsed and may be overwritten.
   */
  private int bufferStartIndex;
  private int bufferFilledSize;
  private byte[] sampleBuffer;
  private final ParsableByteArray scratch;

  private androidx.media3.common.Format format;
  private androidx.media3.extractor.text.SubtitleParser decoder;

  public SubtitleTrackOutput(TrackOutput output, androidx.media3.extractor.text.SubtitleParser.Factory decoderFactory) {
    this.output = output;
    this.decoderFactory = decoderFactory;
    cueEncoder = new androidx.media3.extractor.text.CueEncoder();
    bufferStartIndex = 0;
    bufferFilledSize = 0;
    sampleBuffer = Util.EMPTY_BYTE_ARRAY;
    scratch = new ParsableByteArray();
  }

  /**
   * Guarantees requiredSpace free bytes after bufferFilledSize. When space runs short, it first
   * moves the unparsed bytes to the front and grows the array only if that is still too small.
   */
  private void ensureSpaceInBuffer(int requiredSpace) {
    int remainingSpace = sampleBuffer.length - bufferFilledSize;
    if (remainingSpace >= requiredSpace) {
      return;
    }

    int currentDataLength = bufferFilledSize - bufferStartIndex;
    // Example: length 10, start 5, filled 8, required 6. Free space is 2, so current is 3 and size
    // is max(6, 9) = 9. Since 9 ≤ 10 the same array is reused: bytes 5..7 move to 0..2, filled
    // becomes 3 and 7 bytes are free.
    int bufferSize = Math.max(currentDataLength * 2, currentDataLength + requiredSpace);

    byte[] newSampleBuffer = bufferSize <= sampleBuffer.length ? sampleBuffer : new byte[bufferSize];
    System.arraycopy(sampleBuffer, bufferStartIndex, newSampleBuffer, 0, currentDataLength);

    bufferStartIndex = 0;
    bufferFilledSize = currentDataLength;
    sampleBuffer = newSampleBuffer;
  }

  private void outputSample(long timeUs, int flags, androidx.media3.extractor.text.CuesWithTiming cuesWithTiming) {
    writeSample(cuesWithTiming, timeUs, flags);
  }

  private void writeSample(androidx.media3.extractor.text.CuesWithTiming cuesWithTiming, long timeUs, int flags) {
    androidx.media3.common.util.Assertions.checkStateNotNull(format);
    // Each cue group becomes its own downstream sample. scratch wraps the encoded bytes so they
    // can be written through the ParsableByteArray overload.
    byte[] sampleData = cueEncoder.encode(cuesWithTiming.cues, cuesWithTiming.durationUs);
    scratch.reset(sampleData);
    output.sampleData(scratch, sampleData.length);

    // this.format is the incoming format, not the replacement one. Example: timeUs 1,000,000,
    // startTimeUs 200,000 and no offset give 1,200,000. With an offset of 50,000 the result is
    // 250,000, and timeUs is ignored.
    long adjustedTimeUs = timeUs;
    // -9223372036854775807L marks an unset start time
    if (cuesWithTiming.startTimeUs == -9223372036854775807L) {
      // Without a cue start time, the sample timestamp is kept, and this is allowed only when the
      // format carries no subsample offset.
      androidx.media3.common.util.Assertions.checkState(format.subsampleOffsetUs == Long.MAX_VALUE);
    } else {
      if (format.subsampleOffsetUs == Long.MAX_VALUE) {
        adjustedTimeUs += cuesWithTiming.startTimeUs;
      } else {
        adjustedTimeUs = cuesWithTiming.startTimeUs + format.subsampleOffsetUs;
      }
    }
    // The offset is 0 because the whole encoded sample has just been written, and the null crypto
    // data means the sample is unencrypted.
    output.sampleMetadata(adjustedTimeUs, flags, sampleData.length, 0, null);
  }

  @Override
  public int sampleData(
      androidx.media3.common.DataReader input,
      int length,
      boolean allowEndOfInput,
      int sampleDataPart)
      throws EOFException, InterruptedIOException, androidx.media3.datasource.AssetDataSource.AssetDataSourceException,
          androidx.media3.datasource.ContentDataSource.ContentDataSourceException, androidx.media3.datasource.FileDataSource.FileDataSourceException, androidx.media3.datasource.DataSourceException, androidx.media3.datasource.RawResourceDataSource.RawResourceDataSourceException,
          UdpDataSource.UdpDataSourceException, java.io.IOException {
    // Passthrough: with no decoder, data goes downstream untouched and is not buffered.
    if (decoder == null) {
      return output.sampleData(input, length, allowEndOfInput, sampleDataPart);
    }
    ensureSpaceInBuffer(length);
    // read may return fewer than length bytes, so only bytesRead is added to the filled size. A
    // return of -1 means the input has ended.
    int bytesRead = input.read(sampleBuffer, bufferFilledSize, length);
    if (bytesRead == -1) {
      if (allowEndOfInput) {
        return -1;
      }
      throw new EOFException();
    }

    bufferFilledSize += bytesRead;
    return bytesRead;
  }

  @Override
  public void sampleData(
      ParsableByteArray input, int length, int sampleDataPart) {
    if (decoder == null) {
      output.sampleData(input, length, sampleDataPart);
      return;
    }
    // Unlike the DataReader overload, this copies exactly length bytes from input.
    ensureSpaceInBuffer(length);
    input.readBytes(sampleBuffer, bufferFilledSize, length);
    bufferFilledSize += length;
  }

  @Override
  public void format(androidx.media3.common.Format format) {
    androidx.media3.common.util.Assertions.checkNotNull(format.sampleMimeType);
    // A null MIME type throws NullPointerException, and a MIME type that is not of track type 3
    // throws IllegalArgumentException.
    androidx.media3.common.util.Assertions.checkArgument(androidx.media3.common.MimeTypes.getTrackType(format.sampleMimeType) == 3);
    // The decoder is rebuilt only when the format changes, so repeating an equal format keeps the
    // current parser.
    if (!format.equals(this.format)) {
      this.format = format;
      decoder =
          decoderFactory.supportsFormat(format) ? decoderFactory.create(format) : null;
    }
    if (decoder == null) {
      output.format(format);
    } else {
      // Downstream sees the cues MIME type with the original MIME type in codecs. The offset is
      // set to Long.MAX_VALUE because writeSample already folds the offset into each timestamp.
      androidx.media3.common.Format cueReplacementFormat =
          format
              .buildUpon()
              .setSampleMimeType("application/x-media3-cues")
              .setCodecs(format.sampleMimeType)
              .setSubsampleOffsetUs(Long.MAX_VALUE)
              .setCueReplacementBehavior(decoderFactory.getCueReplacementBehavior(format))
              .build();
      output.format(cueReplacementFormat);
    }
  }

  @Override
  public void sampleMetadata(
      long timeUs,
      int flags,
      int sampleSize,
      int remainingSampleDataLength,
      TrackOutput.CryptoData cryptoData) {
    if (decoder == null) {
      output.sampleMetadata(timeUs, flags, sampleSize, remainingSampleDataLength, cryptoData);
      return;
    }
    androidx.media3.common.util.Assertions.checkArgument(cryptoData == null, "DRM on subtitles is not supported");
    // Metadata arrives after the sample's bytes, and remainingSampleDataLength bytes of the next
    // sample may already follow them. Example: filled 120, size 100, remaining 20 gives start 0,
    // so bytes 0..99 are parsed and the last 20 are kept.
    int sampleStartIndex = bufferFilledSize - remainingSampleDataLength - sampleSize;
    decoder.parse(
        sampleBuffer,
        sampleStartIndex,
        sampleSize,
        androidx.media3.extractor.text.SubtitleParser.OutputOptions.allCues(),
        cuesWithTiming ->
            outputSample(
                timeUs, flags, (androidx.media3.extractor.text.CuesWithTiming) cuesWithTiming));
    bufferStartIndex = sampleStartIndex + sampleSize;
    // Once everything buffered has been parsed, both indices return to 0 so the next sample is
    // written from the front without compacting.
    if (bufferStartIndex == bufferFilledSize) {
      bufferStartIndex = 0;
      bufferFilledSize = 0;
    }
  }
}
