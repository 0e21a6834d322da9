/*
 * Declares the feature queries: live lists by group or favourite flag, a favourite update, a
 * favourite reset and an insert.
 */
package app.feature;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface FeatureDao {
    LiveData<List<Feature>> getFeaturesByGroup(int group_id);
    LiveData<List<Feature>> getFeaturesByFavorite(boolean isFavorite);
    void updateFavorite(boolean isFavorite, int featureId);
    void clearFavorites();
    void insertFeature(Feature feature);
}
