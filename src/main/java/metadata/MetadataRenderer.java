package metadata;

import static androidx.media3.common.util.Assertions.checkArgument;
import static androidx.media3.common.util.Assertions.checkNotNull;
import static androidx.media3.common.util.Util.castNonNull;
import static androidx.media3.common.util.Util.createHandler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.RendererCapabilities;

import codec.Decoder;
import codec.Frame;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.Metadata;
import androidx.media3.common.Format;

import androidx.media3.exoplayer.FormatHolder;

import androidx.media3.exoplayer.source.MediaSource;

/** A renderer for metadata. */
public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {

  /**
   * Decodes metadata samples and delivers each decoded group to the output once playback reaches
   * its presentation time. At most one group is pending at a time. With legacyDecoding, a group is
   * delivered as soon as it is decoded.
   */
  private final boolean legacyDecoding;
  private final androidx.media3.exoplayer.metadata.MetadataDecoderFactory decoderFactory;
  private final MetadataOutput output;
  private final Handler outputHandler;
  private final Frame inputBuffer;

  private Decoder decoder;

  private boolean inputEnded;
  private boolean outputEnded;
  /**
   * Copied from the most recent format read. It is stamped on each sample buffer before decoding.
   */
  private long subsampleOffsetUs;
  /**
   * Presentation time is in renderer time, that is, stream time minus streamOffsetUs.
   */
  private Metadata pendingMetadata;
  private long streamOffsetUs;

  /**
   * @param output The output.
   * @param outputLooper The looper associated with the thread on which the output should be called,
   *     or null to call the output directly.
   */
  public MetadataRenderer(MetadataOutput output, Looper outputLooper) {
    this(output, outputLooper, androidx.media3.exoplayer.metadata.MetadataDecoderFactory.DEFAULT);
  }

  /**
   * @param output The output.
   * @param outputLooper The looper associated with the thread on which the output should be called,
   *     or null to call the output directly.
   * @param decoderFactory A decoder factory to be used to create {@link Decoder}s.
   */
  public MetadataRenderer(
      MetadataOutput output,
      Looper outputLooper,
      androidx.media3.exoplayer.metadata.MetadataDecoderFactory decoderFactory) {
    this(output, outputLooper, decoderFactory, /* legacyDecoding= */ false);
  }

  /**
   * @param output The output.
   * @param outputLooper The looper associated with the thread on which the output should be called,
   *     or null to call the output directly.
   * @param decoderFactory A decoder factory to be used to create {@link Decoder}s.
   * @param legacyDecoding Whether to output pending metadata as soon as it is decoded, instead of
   *     waiting until its presentation time is reached.
   */
  public MetadataRenderer(
      MetadataOutput output,
      Looper outputLooper,
      androidx.media3.exoplayer.metadata.MetadataDecoderFactory decoderFactory,
      boolean legacyDecoding) {
    super(/* trackType= */ 5);
    this.output = checkNotNull(output);
    // A null looper means the output is called directly on the thread that calls render.
    this.outputHandler =
        outputLooper == null ? null : createHandler(outputLooper, /* callback= */ this);
    this.decoderFactory = checkNotNull(decoderFactory);
    this.legacyDecoding = legacyDecoding;
    inputBuffer = new Frame();
    // Unset until a stream is set.
    streamOffsetUs = -9223372036854775807L;
  }

  @Override
  public int supportsFormat(Format format) {
    // Encrypted formats get a different capability value from clear ones.
    if (decoderFactory.supportsFormat(format)) {
      // Handled unless the format is encrypted.
      return RendererCapabilities.create(format.cryptoType == 0 ? 4 : 2);
    } else {
      return RendererCapabilities.create(0);
    }
  }

  @Override
  public boolean isEnded() {
    return outputEnded;
  }

  @Override
  protected void onDisabled() {
    // The decoder and stream offset are cleared too, so a new stream must go through
    // onStreamChanged before samples can be decoded.
    pendingMetadata = null;
    decoder = null;
    streamOffsetUs = -9223372036854775807L;
  }

  @Override
  public String getName() {
    return "MetadataRenderer";
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Only invokeOutput posts messages here, always with what 1. Any other value throws.
    switch (msg.what) {
      case 1:
        emitMetadata((Metadata) msg.obj);
        return true;
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public boolean isReady() {
    // Metadata never holds back playback, so this renderer always reports ready.
    return true;
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    // The decoder and stream offset are kept. Only pending output and the end flags are dropped,
    // so reading resumes from the new position.
    pendingMetadata = null;
    inputEnded = false;
    outputEnded = false;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    // Loops while groups are being emitted, so every group due at positionUs goes out in one call.
    // It stops once nothing is pending or the next group lies in the future.
    while (true) {
      // Fill the pending metadata.
      readSourceMetadata();

      // Try and output the pending metadata (if there is any) at the specified timestamp.
      boolean metadataRead = outputPendingMetadata(positionUs);

      if (!metadataRead) {
        break;
      }
    }
  }

  @Override
  protected void onStreamChanged(
      Format[] formats,
      long startPositionUs,
      long offsetUs,
      MediaSource.MediaPeriodId mediaPeriodId) {
    // Decoders are only created from the first format of the stream.
    decoder = decoderFactory.createDecoder(formats[0]);
    Metadata metadata = pendingMetadata;
    // A group can only be pending once an offset is set. Its time is rebased to the new offset: at
    // 1,000 with old offset 500 the stream time is 1,500, and with new offset 700 it becomes 800.
    if (metadata != null) {
      pendingMetadata =
          metadata.copyWithPresentationTimeUs(
              (metadata.presentationTimeUs + streamOffsetUs) - offsetUs);
    }
    streamOffsetUs = offsetUs;
  }

  /**
   * Flattens nested metadata in order. An entry whose wrapped format is supported is decoded, and
   * its entries are expanded in place, recursively. All other entries are copied unchanged. If
   * decode returns null, the entry yields nothing.
   */
  private void decodeMetadata(Metadata metadata, List decodedMetadata) {
    for (int i = 0; i < metadata.length(); i++) {
      Format wrappedMetadataFormat = metadata.get(i).getWrappedMetadataFormat();
      if (wrappedMetadataFormat != null && decoderFactory.supportsFormat(wrappedMetadataFormat)) {
        Decoder decoder = decoderFactory.createDecoder(wrappedMetadataFormat);

        // A supported wrapped format with no data throws here.
        byte[] wrappedMetadataBytes =
            checkNotNull(metadata.get(i).getWrappedMetadataBytes());
        // The shared input buffer is reused, which overwrites the sample already decoded by the
        // caller.
        inputBuffer.clear();
        inputBuffer.ensureSpaceForWrite(wrappedMetadataBytes.length);
        castNonNull(inputBuffer.data).put(wrappedMetadataBytes);
        inputBuffer.flip();

        Metadata inPlaceMetadata = decoder.decode(inputBuffer);
        if (inPlaceMetadata != null) {
          decodeMetadata(inPlaceMetadata, decodedMetadata);
        }
      } else {
        decodedMetadata.add(metadata.get(i));
      }
    }
  }

  private long toRendererTime(long timeUs) {
    // Both values must be set, otherwise checkArgument fails. For example, 5,000,000 - 1,000,000 =
    // 4,000,000.
    checkArgument(timeUs != -9223372036854775807L);
    checkArgument(streamOffsetUs != -9223372036854775807L);
    return timeUs - streamOffsetUs;
  }

  private void invokeOutput(Metadata metadata) {
    Handler outputHandler = this.outputHandler;
    if (outputHandler != null) {
      outputHandler.obtainMessage(1, metadata).sendToTarget();
    } else {
      emitMetadata(metadata);
    }
  }

  private void emitMetadata(Metadata metadata) {
    output.onMetadata(metadata);
  }

  /**
   * Check for and output pending metadata.
   *
   * @param positionUs The current playback position in microseconds.
   * @return Whether the pending metadata was outputted (i.e. it didn't need to be processed later).
   */
  private boolean outputPendingMetadata(long positionUs) {
    boolean processed = false;
    // A group is emitted at or after its presentation time, or immediately in legacy mode.
    if (pendingMetadata != null
        && (legacyDecoding || pendingMetadata.presentationTimeUs <= toRendererTime(positionUs))) {
      processed = true;
      invokeOutput(pendingMetadata);
      pendingMetadata = null;
    }
    // Output ends only after the input has ended and the last pending group has been emitted.
    if (inputEnded && pendingMetadata == null) {
      outputEnded = true;
    }
    return processed;
  }

  private void readSourceMetadata() {
    // Nothing is read while a group is still waiting, which keeps at most one group pending.
    if (inputEnded || pendingMetadata != null) {
      return;
    }
    inputBuffer.clear();
    FormatHolder formatWrapper = getFormatHolder();
    int result = readSource(formatWrapper, inputBuffer, /* readFlags= */ 0);
    if (result == -5) {
      // A format was read.
      checkNotNull(formatWrapper.format);
      subsampleOffsetUs = formatWrapper.format.subsampleOffsetUs;
    } else if (result == -4) {
      // A sample buffer was read.
      if (inputBuffer.isEndOfStream()) {
        inputEnded = true;
        return;
      }
      // Samples earlier than Z() are dropped without decoding.
      if (inputBuffer.timeUs < getLastResetPositionUs()) {
        // Do nothing.
        return;
      }
      inputBuffer.timestampUs = this.subsampleOffsetUs;
      inputBuffer.flip();
      // onStreamChanged must have created a decoder before any sample arrives.
      Decoder decoder = castNonNull(this.decoder);
      Metadata metadata = decoder.decode(inputBuffer);
      if (metadata != null) {
        List decodedEntries = new ArrayList<>(metadata.length());
        decodeMetadata(metadata, decodedEntries);
        // Samples that decode to no entries leave nothing pending.
        if (!decodedEntries.isEmpty()) {
          pendingMetadata =
              new Metadata(toRendererTime(inputBuffer.timeUs), decodedEntries);
        }
      }
    }
  }
}
