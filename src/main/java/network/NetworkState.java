/*
 * Immutable value object for four network flags. Equality, hashing and the string form all come
 * from the same four fields, so two states with matching flags are interchangeable as map or set
 * keys.
 */
package network;

public final class NetworkState {
  private final boolean connected;
  private final boolean validated;
  private final boolean metered;
  private final boolean notRoaming;

  public NetworkState(boolean connected, boolean validated, boolean metered, boolean notRoaming) {
    this.connected = connected;
    this.validated = validated;
    this.metered = metered;
    this.notRoaming = notRoaming;
  }

  public final boolean isConnected() {
    return this.connected;
  }

  public final boolean isMetered() {
    return this.metered;
  }

  public final boolean isNotRoaming() {
    return this.notRoaming;
  }

  public final boolean isValidated() {
    return this.validated;
  }

  /**
   * Compares the fields in the order connected, validated, metered, notRoaming and stops at the
   * first mismatch; any object that is not a NetworkState, including null, is unequal.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof NetworkState)) {
      return false;
    } else {
      NetworkState state = (NetworkState)other;
      if (this.connected != state.connected) {
        return false;
      } else if (this.validated != state.validated) {
        return false;
      } else if (this.metered != state.metered) {
        return false;
      } else {
        return this.notRoaming == state.notRoaming;
      }
    }
  }

  public int hashCode() {
    // Combines the four Boolean hashes with the usual multiplier of 31, so swapping two flags that
    // differ changes the result.
    return (((Boolean.hashCode(this.connected) * 31 + Boolean.hashCode(this.validated)) * 31 + Boolean.hashCode(this.metered)) * 31 + Boolean.hashCode(this.notRoaming));
  }

  public String toString() {
    return "NetworkState(isConnected=" + this.connected + ", isValidated=" + this.validated + ", isMetered=" + this.metered + ", isNotRoaming=" + this.notRoaming + ")";
  }
}
