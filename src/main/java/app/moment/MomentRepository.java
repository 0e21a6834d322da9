package app.moment;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.RK.voiceover.moment.Moment;
import com.RK.voiceover.moment.MomentDao;
import com.RK.voiceover.moment.MomentDatabase;

import java.util.List;

/**
 * Gives the moment list as a single LiveData query and applies flag updates off the main thread.
 */
public class MomentRepository {
    private MomentDao dao;
    private LiveData<List<Moment>> moments;

    public MomentRepository(Application application) {
        MomentDatabase momentDatabase = MomentDatabase.getInstance(application);
        dao = momentDatabase.momentDao();
        // The query is built once, and every caller of getMoments shares this same LiveData.
        moments = dao.getMomentList();
    }

    public LiveData<List<Moment>> getMoments() {
        if(moments != null && moments.getValue() != null){
            Log.e("DAO", "momentList : "+ moments.getValue().size());
        }
        return moments;
    }

    public void setMomentFlags(boolean downloaded, boolean looping, int id){
        new UpdateTask(dao, downloaded, looping, id).execute();
    }

    /** The same shared LiveData as getMoments, under the name the older view model calls. */
    public LiveData<List<Moment>> getMomentList() {
        return moments;
    }

    /** Writes the whole row off the main thread. */
    public void update(Moment moment) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> dao.update(moment));
    }

    /** Changes only the downloaded flag of the moment with this id, off the main thread. */
    public void update(boolean downloaded, int id) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> dao.update(downloaded, id));
    }

    /** Sets the downloaded and locked flags together, as setMomentFlags does. */
    public void update(boolean downloaded, boolean locked, int id) {
        setMomentFlags(downloaded, locked, id);
    }

    /**
     * flagA is the downloaded flag, flagB is the looping flag and index is the moment id, in that
     * order for updateMoment.
     */
    private static class UpdateTask extends AsyncTask<Void, Void, Void>{

        private MomentDao dao;
        private boolean flagA, flagB;
        private int index;

        protected Void doInBackground(Void... voids) {
            dao.update(flagA, flagB,index);
            return null;
        }

        private UpdateTask(MomentDao dao, boolean flagA, boolean flagB, int index) {
            this.dao = dao;
            this.flagA = flagA;
            this.flagB = flagB;
            this.index = index;
        }
    }
}
