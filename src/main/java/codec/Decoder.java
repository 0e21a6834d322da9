package codec;

import media.DecodeResult;

/**
 * Implementations turn one frame into one decode result.
 */
public interface Decoder {
  DecodeResult decode(Frame frame);
}
