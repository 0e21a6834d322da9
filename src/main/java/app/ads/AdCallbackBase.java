package app.ads;

import adsdk.LoadCallback;

/**
 * Adds no members and gives the load task its own callback type.
 */
public abstract class AdCallbackBase extends LoadCallback {
}
