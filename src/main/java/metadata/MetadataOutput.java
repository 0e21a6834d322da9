package metadata;

import media.DecodeResult;

/** A receiver of metadata. */
public interface MetadataOutput {

  /**
   * Called when there is a metadata associated with the current playback time.
   *
   * @param metadata The metadata to process.
   */
  void onMetadata(DecodeResult metadata);
}
