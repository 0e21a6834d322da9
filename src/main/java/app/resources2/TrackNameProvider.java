/*
 * Maps a media3 Format to a display name; TrackNameFormatter implements this.
 */
package app.resources2;

import androidx.media3.common.Format;

public interface TrackNameProvider {
    String getTrackName(Format track);
}
