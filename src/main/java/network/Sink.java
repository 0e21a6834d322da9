package network;

import model.Stream;

/**
 * Called with the stream each payload belongs to.
 */
public interface Sink {
  void deliver(Stream stream, Payload payload);
}
