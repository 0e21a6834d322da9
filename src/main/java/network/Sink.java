/*
 * Callback receiving a ConstraintsState for a given WorkSpec.
 */
package network;

import androidx.work.impl.model.WorkSpec;

public interface Sink {
  void deliver(WorkSpec stream, androidx.work.impl.constraints.ConstraintsState payload);
}
