package codec;

import buffer.Header;

/**
 * timestampUs is a public mutable field that callers set directly.
 */
public final class Frame extends Header {
  public long timestampUs;

  public Frame() {
    super(1);
  }
}
