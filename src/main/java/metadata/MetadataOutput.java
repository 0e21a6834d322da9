package metadata;

import androidx.media3.common.Metadata;

/** A receiver of metadata. */
public interface MetadataOutput {

  /**
   * Called when there is a metadata associated with the current playback time.
   *
   * @param metadata The metadata to process.
   */
  void onMetadata(Metadata metadata);
}
