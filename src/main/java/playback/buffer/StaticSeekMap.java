/*
 * Implements Subtitle with a single event time at 0: every non-negative time shows the stored cue
 * list, and any earlier time shows none.
 */
package playback.buffer;

import androidx.media3.extractor.text.Subtitle;

import java.util.Collections;
import java.util.List;

import androidx.media3.common.util.Assertions;

// A single list of events that applies from time 0 onwards.
final class StaticSeekMap implements Subtitle {
  private final List events;

  public StaticSeekMap(List events) {
    this.events = events;
  }

  @Override
  public int getEventTimeCount() {
    return 1;
  }

  @Override
  public List getCues(long timeUs) {
    return timeUs >= 0 ? events : Collections.emptyList();
  }

  @Override
  public long getEventTime(int index) {
    Assertions.checkArgument(index == 0);
    return 0;
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    // Before time 0 the next event is index 0; from 0 onward no event follows, so -1 is returned.
    return timeUs < 0 ? 0 : -1;
  }
}
