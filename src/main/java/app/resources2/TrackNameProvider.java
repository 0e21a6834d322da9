package app.resources2;

import n0.Format;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface TrackNameProvider {
    String getTrackName(Format track);
}
