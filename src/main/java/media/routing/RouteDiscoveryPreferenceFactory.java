/*
 * Wraps the platform RouteDiscoveryPreference.Builder constructor, which takes the preferred route
 * features and whether to scan actively.
 */
package media.routing;

import android.media.RouteDiscoveryPreference;

import java.util.List;

public abstract class RouteDiscoveryPreferenceFactory {
    public static RouteDiscoveryPreference.Builder create(List<String> list, boolean activeScan) {
        return new RouteDiscoveryPreference.Builder(list, activeScan);
    }
}
