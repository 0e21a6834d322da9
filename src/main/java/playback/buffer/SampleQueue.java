/*
 * Pools input and output buffers for a subtitle decoder whose actual decoding lives in a subclass.
 * A caller takes one of ten SampleEntry inputs with dequeueInputBuffer, fills it and hands the
 * same object to queueInputBuffer. That call keeps the sample in arrival order unless it precedes
 * the output start time. dequeueOutputBuffer then feeds each pending sample at or before the
 * current position to decodeSample and, once shouldDrainOutput agrees, packs createSeekMap into
 * one of two output buffers. Released output buffers come back to the pool through
 * releaseOutputBuffer.
 */
package playback.buffer;

import androidx.media3.extractor.text.SubtitleOutputBuffer;
import androidx.media3.extractor.text.SubtitleDecoder;
import androidx.media3.extractor.text.SubtitleInputBuffer;
import androidx.media3.extractor.text.Subtitle;

import java.util.ArrayDeque;

import androidx.media3.common.util.Util;
import androidx.media3.common.util.Assertions;

import androidx.media3.decoder.DecoderOutputBuffer;

abstract class SampleQueue implements SubtitleDecoder {
  /**
   * Pool of idle input entries. Only ten are ever made, so at most ten samples can be outstanding
   * or pending at once.
   */
  private final ArrayDeque freeSamples;
  /**
   * Pool of idle output buffers; two exist, and each returns here when its holder calls release.
   */
  private final ArrayDeque freeBuffers;
  /**
   * Queued samples, held in the order queueInputBuffer accepted them.
   */
  private final ArrayDeque pendingSamples;
  /**
   * The one input handed out by dequeueInputBuffer and not yet queued; null otherwise.
   */
  private SampleEntry pendingInput;
  private long startTimeUs;
  private long positionUs;
  /**
   * Counter stamped on each accepted sample so samples with equal times can be ordered; flush
   * resets it.
   */
  private long nextSequence;

  public SampleQueue() {
    this.freeSamples = new ArrayDeque();
    for (int index = 0; index < 10; index += 1) {
      freeSamples.add(new SampleEntry());
    }
    freeBuffers = new ArrayDeque();
    for (int index = 0; index < 2; index += 1) {
      freeBuffers.add(
          new ListenerBuffer(
              outputBuffer -> releaseOutputBuffer((SubtitleOutputBuffer) outputBuffer)));
    }
    pendingSamples = new ArrayDeque();
    // Long.MIN_VALUE + 1 is the initial start time, and while it stays, queueInputBuffer drops no
    // sample.
    startTimeUs = -9223372036854775807L;
  }

  private void recycleSample(SampleEntry sampleEntry) {
    sampleEntry.clear();
    freeSamples.add(sampleEntry);
  }

  @Override
  public final void setOutputStartTimeUs(long startTimeUs) {
    this.startTimeUs = startTimeUs;
  }

  @Override
  public void setPositionUs(long positionUs) {
    this.positionUs = positionUs;
  }

  @Override
  public void queueInputBuffer(Object input) {
    queueInputBuffer((SubtitleInputBuffer) input);
  }

  @Override
  public void flush() {
    // Returns all pending inputs and any half-filled input to the pool. startTimeUs is kept, and
    // output buffers already handed out stay with their holders.
    nextSequence = 0;
    positionUs = 0;
    while (!pendingSamples.isEmpty()) {
      recycleSample(Util.castNonNull((SampleEntry) pendingSamples.poll()));
    }
    if (pendingInput != null) {
      recycleSample(pendingInput);
      pendingInput = null;
    }
  }

  @Override
  public void release() {
    // Do nothing.
  }

  @Override
  public SubtitleInputBuffer dequeueInputBuffer() {
    // Only one input may be outstanding; a second call before queueInputBuffer fails the state
    // check. Returns null once all ten entries are in use.
    Assertions.checkState(pendingInput == null);
    if (freeSamples.isEmpty()) {
      return null;
    }
    pendingInput = (SampleEntry) freeSamples.pollFirst();
    return pendingInput;
  }

  @Override
  public SubtitleOutputBuffer dequeueOutputBuffer() {
    // This check comes before any sample is consumed, so when no output buffer is free, the
    // pending samples wait for a later call.
    if (freeBuffers.isEmpty()) {
      return null;
    }

    // Example: with position 500 and samples at 200 and 600, only the sample at 200 is handled
    // now. A decoded sample that does not trigger output is recycled, and the loop continues.
    while (!pendingSamples.isEmpty() && Util.castNonNull((SampleEntry) pendingSamples.peek()).timeUs <= positionUs) {
      SampleEntry sample = Util.castNonNull((SampleEntry) pendingSamples.poll());
      if (sample.isEndOfStream()) {
        SubtitleOutputBuffer buffer = Util.castNonNull((SubtitleOutputBuffer) freeBuffers.pollFirst());
        // An end-of-stream sample yields a buffer with flag 4 and no seek map.
        buffer.addFlag(4);
        recycleSample(sample);
        return buffer;
      }
      decodeSample(sample);

      if (shouldDrainOutput()) {
        Subtitle seekMap = createSeekMap();
        SubtitleOutputBuffer buffer = Util.castNonNull((SubtitleOutputBuffer) freeBuffers.pollFirst());
        buffer.setContent(sample.timeUs, seekMap, Long.MAX_VALUE);
        recycleSample(sample);
        return buffer;
      } else {
        recycleSample(sample);
      }
    }

    return null;
  }

  /**
   * Gives subclasses the next idle output buffer, or null when both are out.
   */
  protected final SubtitleOutputBuffer takeOutputBuffer() {
    return (SubtitleOutputBuffer) freeBuffers.pollFirst();
  }

  protected final long getPosition() {
    return positionUs;
  }

  protected abstract boolean shouldDrainOutput();

  protected abstract Subtitle createSeekMap();

  protected abstract void decodeSample(SubtitleInputBuffer sample);

  /**
   * Clears the buffer before pooling it, so no earlier content carries into the next output.
   */
  protected void releaseOutputBuffer(SubtitleOutputBuffer outputBuffer) {
    outputBuffer.clear();
    freeBuffers.add(outputBuffer);
  }

  public void queueInputBuffer(SubtitleInputBuffer input) {
    // The buffer must be the one returned by the last dequeueInputBuffer.
    Assertions.checkArgument(input == pendingInput);
    // A timeUs of Long.MIN_VALUE is always accepted. With a start time of 1000, a sample at 900 is
    // recycled, while one at 1000 is kept with the next sequence number.
    SampleEntry sampleEntry = (SampleEntry) input;
    // Samples that end before the output start time are dropped.
    if (sampleEntry.timeUs == Long.MIN_VALUE
        || startTimeUs == -9223372036854775807L
        || sampleEntry.timeUs >= startTimeUs) {
      sampleEntry.sequence = nextSequence++;
      pendingSamples.add(sampleEntry);
    } else {
      recycleSample(sampleEntry);
    }
    pendingInput = null;
  }

  /**
   * Output buffer whose release passes it to the owner given in the constructor, here
   * releaseOutputBuffer, so it returns to the pool.
   */
  private static final class ListenerBuffer extends SubtitleOutputBuffer {
    private DecoderOutputBuffer.Owner listener;

    public ListenerBuffer(DecoderOutputBuffer.Owner listener) {
      this.listener = listener;
    }

    @Override
    public final void release() {
      listener.releaseOutputBuffer(this);
    }
  }

  /**
   * Input entry that carries the sequence number stamped by queueInputBuffer.
   */
  private static final class SampleEntry extends SubtitleInputBuffer implements Comparable {
    private long sequence;

    /**
     * Orders end-of-stream entries last, then by timeUs, then by sequence; two entries at time 100
     * with sequences 3 and 5 compare as -1.
     */
    public int compareOrder(SampleEntry otherEntry) {
      if (isEndOfStream() != otherEntry.isEndOfStream()) {
        return isEndOfStream() ? 1 : -1;
      }
      long result = timeUs - otherEntry.timeUs;
      if (result == 0) {
        result = sequence - otherEntry.sequence;
        if (result == 0) {
          return 0;
        }
      }
      return result > 0 ? 1 : -1;
    }

    @Override
    public int compareTo(Object other) {
      return compareOrder((SampleEntry) other);
    }
  }
}
