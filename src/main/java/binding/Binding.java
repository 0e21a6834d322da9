/*
 * Immutable holder pairing a type with an instance, a listener and an extra value, each set once
 * in the constructor and returned by its getter as stored, with no null checks.
 */
package binding;

public class Binding {
  private final Class type;
  private final Object instance;
  private final Listener listener;
  private final Extra extra;

  public Binding(Class type, Object instance, Listener listener, Extra extra) {
    this.type = type;
    this.instance = instance;
    this.listener = listener;
    this.extra = extra;
  }

  public Object getInstance() {
    return this.instance;
  }

  public Class getType() {
    return this.type;
  }

  public Listener getListener() {
    return this.listener;
  }

  public Extra getExtra() {
    return this.extra;
  }
}
