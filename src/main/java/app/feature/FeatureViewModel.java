/*
 * Gives the UI access to feature data. The favourites LiveData is created once in the constructor,
 * group lists are fetched fresh on each call, and writes run on background threads so the DAO's
 * blocking calls stay off the calling thread.
 */
package app.feature;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.RK.voiceover.feature.FeatureDatabase;

import java.util.List;
import java.util.concurrent.Executors;

public class FeatureViewModel{
    private FeatureDao dao;
    private LiveData<List<Feature>> featureList;
    public FeatureViewModel(Application application) {
        FeatureDatabase database = FeatureDatabase.getInstance(application);
        dao = database.featureDao();
        featureList = dao.getFeaturesByFavorite(true);
    }

    private void clearFavoritesNow() {
        dao.clearFavorites();
    }

    private void updateFavoriteNow(boolean isFavorite, int id) {
        dao.updateFavorite(isFavorite,id);
    }

    public LiveData<List<Feature>> getFeatureList() {
        // getValue stays null until the LiveData is observed and its query has run, so the size is
        // logged only after that.
        if (featureList != null && featureList.getValue() != null){
            Log.e("DAO", "featureList : " + featureList.getValue().size());
        }
        return featureList;
    }

    public LiveData<List<Feature>> getFeaturesByGroup(int groupId) {
        return dao.getFeaturesByGroup(groupId);
    }

    public void clearFavorites() {
        // Each call makes its own single-thread executor, so two calls run on different threads
        // and may finish in either order.
        Executors.newSingleThreadExecutor().execute(this::clearFavoritesNow);
    }

    public void updateFavorite(boolean isFavorite,int featureId) {
        // The arguments are captured by the lambda and passed unchanged to the DAO, whose SQL
        // stores the inverse of isFavorite.
        Executors.newSingleThreadExecutor().execute(() -> updateFavoriteNow(isFavorite,featureId));
    }
}
