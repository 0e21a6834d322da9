/*
 * Provides the Symphony list and a background update of the download and lock flags, using the DAO
 * from the SymphonyDatabase singleton. Reads return the DAO's LiveData directly, while updates run
 * on an AsyncTask so the blocking DAO write stays off the calling thread.
 */
package app.symphony;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.RK.voiceover.symphony.SymphonyDatabase;

public class SymphonyRepository {

    private SymphonyDao dao;
    private LiveData symphonies;

    public SymphonyRepository(Application application) {
        SymphonyDatabase sqLiteDatabase = SymphonyDatabase.getInstance(application);
        dao = sqLiteDatabase.symphonyDao();
    }

    public LiveData getSymphonies() {
        // Every call asks the DAO for a new LiveData and stores the latest one in the field.
        return symphonies = dao.getAllSymphonies();
    }

    public void updateDownloadAndLockAsync(boolean downloaded, boolean locked, int id) {
        // Fire-and-forget: nothing reports back, and observers of getSymphonies see the change
        // through the DAO's LiveData. AsyncTask.execute must be called on the main thread.
        new UpdateSymphonyTask(dao, downloaded, locked, id).execute();
    }

    private static class UpdateSymphonyTask extends AsyncTask<Void, Void, Void> {
        private SymphonyDao dao;
        private boolean locked, downloaded;
        private int id;

        /**
         * The downloaded flag comes before lock here, in the same order as the DAO method it is
         * passed to.
         */
        private UpdateSymphonyTask(SymphonyDao symphonyDao, boolean downloaded, boolean lock, int id) {
            dao = symphonyDao;
            this.downloaded = downloaded;
            this.locked = lock;
            this.id = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            dao.updateDownloadAndLock(downloaded, locked, id);
            return null;
        }
    }
}
