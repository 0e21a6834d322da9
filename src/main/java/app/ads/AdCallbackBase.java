/*
 * Gives ad load callbacks one shared abstract base type and adds no members.
 */
package app.ads;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class AdCallbackBase extends AdLoadCallback {
}
