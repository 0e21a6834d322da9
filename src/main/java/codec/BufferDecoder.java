/*
 * Base decoder that accepts only a frame whose data is an unread, array-backed ByteBuffer at
 * offset 0, and passes that buffer on to the subclass's decodeBuffer.
 */
package codec;

import java.nio.ByteBuffer;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;

public abstract class BufferDecoder implements Decoder {
  @Override
  public final Metadata decode(Frame frame) {
    Object data = Assertions.checkNotNull(frame.data);
    // The buffer must be unread and backed by an array starting at offset 0.
    boolean valid;
    if (((ByteBuffer) data).position() == 0 && ((ByteBuffer) data).hasArray() && ((ByteBuffer) data).arrayOffset() == 0) {
      valid = true;
    } else {
      valid = false;
    }

    // Null data fails at checkNotNull, and a buffer failing any check fails here, so decodeBuffer
    // never sees either.
    Assertions.checkArgument(valid);
    return this.decodeBuffer(frame, (ByteBuffer) data);
  }

  protected abstract Metadata decodeBuffer(Frame frame, ByteBuffer data);
}
