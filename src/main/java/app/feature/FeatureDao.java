package app.feature;

import androidx.lifecycle.s_2;

import java.util.List;

public interface FeatureDao {
    s_2<List<Feature>> getFeaturesByGroup(int group_id);
    s_2<List<Feature>> getFeaturesByFavorite(boolean isFavorite);
    /**
     * isFavorite is the current flag; the stored value becomes its negation.
     */
    void updateFavorite(boolean isFavorite, int featureId);
    void clearFavorites();
    void insertFeature(Feature feature);
}
