package app.subtitle;

import M0.O_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

import q0.A_2;
import q0.N_2;

import s0.y_2;

/** Provides a {@link O_2} wrapper that decodes supported subtitle formats into cue samples. */
final class SubtitleTrackOutput implements O_2 {

  private final O_2 output;
  private final PreviewState.DecoderFactory decoderFactory;
  private final DialogListener cueEncoder;

  private int bufferStartIndex;
  private int bufferFilledSize;
  private byte[] sampleBuffer;
  private final A_2 scratch;

  private n0.s_2 format;
  private PreviewState decoder;

  public SubtitleTrackOutput(O_2 output, PreviewState.DecoderFactory decoderFactory) {
    this.output = output;
    this.decoderFactory = decoderFactory;
    cueEncoder = new DialogListener();
    bufferStartIndex = 0;
    bufferFilledSize = 0;
    sampleBuffer = N_2.f;
    scratch = new A_2();
  }

  /**
   * Moves the unconsumed bytes to the front and grows the array only when those bytes plus
   * requiredSpace no longer fit. Example: with 10 unconsumed bytes and 30 required, the new size
   * is max(20, 40) = 40.
   */
  private void ensureSpaceInBuffer(int requiredSpace) {
    int remainingSpace = sampleBuffer.length - bufferFilledSize;
    if (remainingSpace >= requiredSpace) {
      return;
    }

    int currentDataLength = bufferFilledSize - bufferStartIndex;
    int bufferSize = Math.max(currentDataLength * 2, currentDataLength + requiredSpace);

    // The existing array is reused when moving the data to the front frees enough room.
    // System.arraycopy copies overlapping ranges correctly.
    byte[] newSampleBuffer = bufferSize <= sampleBuffer.length ? sampleBuffer : new byte[bufferSize];
    System.arraycopy(sampleBuffer, bufferStartIndex, newSampleBuffer, 0, currentDataLength);

    bufferStartIndex = 0;
    bufferFilledSize = currentDataLength;
    sampleBuffer = newSampleBuffer;
  }

  private void outputSample(long timeUs, int flags, TimedCues cuesWithTiming) {
    writeSample(cuesWithTiming, timeUs, flags);
  }

  private void writeSample(TimedCues cuesWithTiming, long timeUs, int flags) {
    q0.a_2.i(format);
    byte[] sampleData = cueEncoder.encode(cuesWithTiming.cues, cuesWithTiming.durationUs);
    scratch.T(sampleData);
    output.d(scratch, sampleData.length);

    // When format.t is Long.MAX_VALUE, the cue start time is added to the sample time as an
    // offset. Otherwise, the cue start plus format.t replaces the sample time.
    long adjustedTimeUs = timeUs;
    // -9223372036854775807L marks an unset start time
    if (cuesWithTiming.startTimeUs == -9223372036854775807L) {
      q0.a_2.g(format.t == Long.MAX_VALUE);
    } else {
      if (format.t == Long.MAX_VALUE) {
        adjustedTimeUs += cuesWithTiming.startTimeUs;
      } else {
        adjustedTimeUs = cuesWithTiming.startTimeUs + format.t;
      }
    }
    output.e(adjustedTimeUs, flags, sampleData.length, 0, null);
  }

  @Override
  public int a(
      n0.j_2 input,
      int length,
      boolean allowEndOfInput,
      int sampleDataPart)
      throws EOFException, InterruptedIOException, s0.a_2.a_3,
          s0.d_2.a_2, s0.o_2.a_2, s0.q_2, s0.v_2.a_2,
          y_2.a_2 {
    if (decoder == null) {
      return output.a(input, length, allowEndOfInput, sampleDataPart);
    }
    // This is only reached when a decoder is present. The read bytes are appended after the data
    // already buffered.
    ensureSpaceInBuffer(length);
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
  public void b(
      A_2 input, int length, int sampleDataPart) {
    if (decoder == null) {
      output.b(input, length, sampleDataPart);
      return;
    }
    ensureSpaceInBuffer(length);
    input.l(sampleBuffer, bufferFilledSize, length);
    bufferFilledSize += length;
  }

  @Override
  public void c(n0.s_2 format) {
    q0.a_2.e(format.o);
    q0.a_2.a(n0.A_2.k(format.o) == 3);
    // The decoder is rebuilt only when the format changes, so a repeated identical format keeps
    // the current decoder.
    if (!format.equals(this.format)) {
      this.format = format;
      decoder =
          decoderFactory.supportsFormat(format) ? decoderFactory.createDecoder(format) : null;
    }
    if (decoder == null) {
      output.c(format);
    } else {
      n0.s_2 cueReplacementFormat =
          format
              .b()
              .s0("application/x-media3-cues")
              .R(format.o)
              .w0(Long.MAX_VALUE)
              .V(decoderFactory.getCueFormat(format))
              .M();
      output.c(cueReplacementFormat);
    }
  }

  @Override
  public void e(
      long timeUs,
      int flags,
      int sampleSize,
      int remainingSampleDataLength,
      O_2.a_2 cryptoData) {
    if (decoder == null) {
      output.e(timeUs, flags, sampleSize, remainingSampleDataLength, cryptoData);
      return;
    }
    q0.a_2.b(cryptoData == null, "DRM on subtitles is not supported");
    // The sample ends remainingSampleDataLength bytes before the fill point. Example: with 100
    // bytes filled, 20 remaining and a size of 30, the sample starts at 50.
    int sampleStartIndex = bufferFilledSize - remainingSampleDataLength - sampleSize;
    decoder.decode(
        sampleBuffer,
        sampleStartIndex,
        sampleSize,
        PreviewState.Timing.unset(),
        cuesWithTiming ->
            outputSample(
                timeUs, flags, (TimedCues) cuesWithTiming));
    bufferStartIndex = sampleStartIndex + sampleSize;
    // Once every buffered byte is consumed, both indices return to 0, so the next sample starts at
    // the front without a copy.
    if (bufferStartIndex == bufferFilledSize) {
      bufferStartIndex = 0;
      bufferFilledSize = 0;
    }
  }
}
