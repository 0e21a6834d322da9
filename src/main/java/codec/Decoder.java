/*
 * Turns one input frame into media3 Metadata.
 */
package codec;

import androidx.media3.common.Metadata;

public interface Decoder {
  Metadata decode(Frame frame);
}
