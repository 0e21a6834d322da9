/*
 * Wraps the symphony DAO so that writes run on background threads. Each write method builds a
 * one-shot AsyncTask holding the DAO and its arguments, then executes it, so the call returns
 * before the database changes. Reads come two ways: getSymphonyList returns the DAO's LiveData,
 * while getSymphonyListByBucket runs its query in a task and waits for the result. The constructor
 * creates the DAO once, and every task shares it; the tasks are static nested classes, so they
 * keep only the DAO and their own parameters.
 */
package com.RK.voiceover.symphony;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class SymphonyRepository {
    private SymphonyDao SymphonyDao;
    /**
     * Holds the LiveData returned by the latest getSymphonyList call; each call replaces it.
     */
    private LiveData<List<Symphony>> symphonyList;
    private List<Symphony> symphonyBucketList;

    public SymphonyRepository(Application application) {
        SymphonyDatabase database = SymphonyDatabase.getInstance(application);
        // Every task created below receives this same DAO instance, built on the database
        // singleton.
        SymphonyDao = new SymphonyDao_Impl(database);
    }

    public void insert(Symphony symphony){
        // execute() only queues the work; the insert happens later on a background thread, so a
        // read made right after this call may not see the new row yet.
        new InsertMomentAsyncTask(SymphonyDao).execute(symphony);
    }

    public void update(Symphony symphony){
        new UpdateMomentAsyncTask(SymphonyDao).execute(symphony);
    }
    /**
     * Changes only the downloaded flag of the row with this id, without passing a whole entity.
     */
    public void update(boolean symphonyDownLoadStatus,  int symphonyId){
        new UpdateDownloadColumnAsyncTask(SymphonyDao, symphonyDownLoadStatus, symphonyId).execute();
    }
    /**
     * Writes both the downloaded and the locked flags for the id in one DAO call.
     */
    public void update(boolean symphonyDownLoadStatus, boolean symphonyLockedStatus, int symphonyId){
        new UpdateDownloadLockedColumnAsyncTask(SymphonyDao, symphonyDownLoadStatus, symphonyLockedStatus, symphonyId).execute();
    }
    /**
     * The locked value is passed in by the caller and written as is; nothing here reads the
     * current value.
     */
    public void togglePremiumMomentLock(boolean symphonyLockedStatus, int symphonyId){
        new TogglePremiumMomentLockAsyncTask(SymphonyDao, symphonyLockedStatus, symphonyId).execute();
    }

    // Blocks the calling thread until the background query has finished
    public List<Symphony> getSymphonyListByBucket(String bucketType){
        List<Symphony> symphonyThemeListByByBucket;
        try {
            // get() blocks until doInBackground returns, so the caller waits for the whole query.
            symphonyThemeListByByBucket  = new getSymphonyThemeListByBucketAsyncTask(SymphonyDao).execute(bucketType).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            // A failed or interrupted query yields null rather than an empty list, so callers must
            // check for both.
            return null;
        }
        return symphonyThemeListByByBucket;
    }


    public LiveData<List<Symphony>> getSymphonyList(){
        symphonyList = SymphonyDao.getSymphonyList();
        return symphonyList;
    }


    /**
     * Receives the entity as the varargs argument to execute(); insert always passes exactly one.
     */
    private static class InsertMomentAsyncTask extends AsyncTask<Symphony, Void, Void>{
        private SymphonyDao SymphonyDao;
        private InsertMomentAsyncTask(SymphonyDao SymphonyDao) {
            this.SymphonyDao = SymphonyDao;
        }
        @Override
        protected Void doInBackground(Symphony... Symphony) {

            // Only the first element is written; any extra arguments are ignored.
            SymphonyDao.insert(Symphony[0]);
            return null;
        }
    }

    /**
     * Takes no execute() arguments, so the constructor captures the values to write.
     */
    private static class UpdateDownloadLockedColumnAsyncTask extends AsyncTask<Void, Void, Void>{
        private SymphonyDao SymphonyDao;
        private boolean downloaded;
        private boolean locked;
        private int id;
        private UpdateDownloadLockedColumnAsyncTask(SymphonyDao SymphonyDao, boolean downloaded, boolean locked, int id) {
            this.SymphonyDao = SymphonyDao;
            this.downloaded = downloaded;
            this.locked = locked;
            this.id = id;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            SymphonyDao.update(downloaded, locked, id);
            return null;
        }
    }

    private static class TogglePremiumMomentLockAsyncTask extends AsyncTask<Void, Void, Void>{
        private SymphonyDao SymphonyDao;
        private boolean locked;
        private int id;
        private TogglePremiumMomentLockAsyncTask(SymphonyDao SymphonyDao, boolean locked, int id) {
            this.SymphonyDao = SymphonyDao;
            this.locked = locked;
            this.id = id;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            SymphonyDao.togglePremiumSymphonyLock(locked, id);
            return null;
        }
    }

    private static class UpdateDownloadColumnAsyncTask extends AsyncTask<Void, Void, Void>{
        private SymphonyDao SymphonyDao;
        private boolean downloaded;
        private int id;
        private UpdateDownloadColumnAsyncTask(SymphonyDao SymphonyDao, boolean downloaded, int id) {
            this.SymphonyDao = SymphonyDao;
            this.downloaded = downloaded;
            this.id = id;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            SymphonyDao.update(downloaded, id);
            return null;
        }
    }

    private static class UpdateMomentAsyncTask extends AsyncTask<Symphony, Void, Void>{
        private SymphonyDao SymphonyDao;
        private UpdateMomentAsyncTask(SymphonyDao SymphonyDao) {
            this.SymphonyDao = SymphonyDao;
        }
        @Override
        protected Void doInBackground(Symphony... Symphony) {
            SymphonyDao.update(Symphony[0]);
            return null;
        }
    }



    /**
     * Its List result becomes the return value of get() in getSymphonyListByBucket.
     */
    private static class getSymphonyThemeListByBucketAsyncTask extends AsyncTask<String, Void, List<Symphony>>{
        private SymphonyDao SymphonyDao;
        private getSymphonyThemeListByBucketAsyncTask(SymphonyDao SymphonyDao) {
            this.SymphonyDao = SymphonyDao;
        }
        @Override
        protected List<Symphony> doInBackground(String... bucket) {
            // The first string is the bucket used to filter the query.
            return SymphonyDao.getSymphonyList(bucket[0]);
        }
    }


}
