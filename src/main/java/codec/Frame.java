/*
 * Decoder input buffer extended with a public long timestampUs field.
 */
package codec;

import androidx.media3.decoder.DecoderInputBuffer;

public final class Frame extends DecoderInputBuffer {
  public long timestampUs;

  public Frame() {
    super(1);
  }
}
