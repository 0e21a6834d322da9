package codec;

import java.nio.ByteBuffer;

import media.DecodeResult;
import util.Preconditions;

public abstract class BufferDecoder implements Decoder {
  /**
   * Final so no subclass can skip these buffer checks before decodeBuffer runs.
   */
  @Override
  public final DecodeResult decode(Frame frame) {
    Object data = Preconditions.checkNotNull(frame.data);
    // The buffer must be unread and backed by an array starting at offset 0.
    boolean valid;
    // Data that is not a ByteBuffer fails this cast with a ClassCastException.
    if (((ByteBuffer) data).position() == 0 && ((ByteBuffer) data).hasArray() && ((ByteBuffer) data).arrayOffset() == 0) {
      valid = true;
    } else {
      valid = false;
    }

    Preconditions.checkArgument(valid);
    return this.decodeBuffer(frame, (ByteBuffer) data);
  }

  protected abstract DecodeResult decodeBuffer(Frame frame, ByteBuffer data);
}
