/*
 * A Room database singleton holding Moment rows, the sound clips listed in the app's gallery.
 * getInstance builds it once on the application context, with destructive migration and a creation
 * callback. The callback runs only when the database file is first created, and it starts a
 * background task that inserts the built-in moments through MomentDao. The generated
 * MomentDatabase_Impl supplies the DAO and the table schema.
 */
package com.RK.voiceover.moment;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.RK.voiceover.moment.Moment;
import com.RK.voiceover.moment.MomentDao;

import android.content.Context;
import android.os.AsyncTask;

public abstract class MomentDatabase extends RoomDatabase {

    public abstract MomentDao momentDao();

    /**
     * This singleton is shared by every caller, and it is assigned only inside the synchronized
     * getInstance.
     */
    private static MomentDatabase instance;

    // Fills the freshly created database with the built-in moments
    private static RoomDatabase.Callback callback = new RoomDatabase.Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            super.onCreate(db);
            // This relies on instance already being set: Room opens the database lazily on first
            // access, which comes after build() has returned and getInstance has stored the
            // result. The inserts go to an AsyncTask so they run off the main thread.
            new PopulateMomentsTask(instance).execute();
        }
    };

    /**
     * Being synchronized ensures concurrent first callers build only one database. Using the
     * application context keeps the singleton from holding on to an Activity.
     */
    public static synchronized MomentDatabase getInstance(Context context) {
        if (instance == null) {
            // "Moment" is the database file name. With destructive fallback, a schema version
            // change that has no migration drops the tables, and all rows are lost.
            instance = Room.databaseBuilder(context.getApplicationContext(), MomentDatabase.class, "Moment")
                    .fallbackToDestructiveMigration()
                    .addCallback(callback)
                    .build();
        }
        return instance;
    }

    /**
     * This task grabs the DAO when it is constructed and performs every insert in doInBackground
     * on an AsyncTask worker thread.
     */
    private static class PopulateMomentsTask extends AsyncTask<Void, Void, Void> {
        private MomentDao dao;

        public PopulateMomentsTask(MomentDatabase database) {
            dao = database.momentDao();
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // Each URI is this prefix plus a file name. The file name does not always match the
            // display name, e.g. id 8 "Laughter" points to Laugh.m4a and id 7 "Kid Hooray" to Kids
            // Hooray.m4a.
            String host = "https://cdn.example/gallery/moments/";

            // The ids are given explicitly: 1 to 9 and then 11 to 28, so 27 rows and no id 10.
            // Every row gets false for both boolean arguments.
            dao.insert(new Moment(1, "Applause", host + "Applause.m4a", false, false));
            dao.insert(new Moment(2, "Cheer", host + "Cheer.m4a", false, false));
            dao.insert(new Moment(3, "Claps", host + "Claps.m4a", false, false));
            dao.insert(new Moment(4, "Clock Ticks", host + "Clock Ticks.m4a", false, false));
            dao.insert(new Moment(5, "Crowd Aww", host + "Crowd Aww.m4a", false, false));
            dao.insert(new Moment(6, "Crowd Woah", host + "Crowd Woah.m4a", false, false));
            dao.insert(new Moment(7, "Kid Hooray", host + "Kids Hooray.m4a", false, false));
            dao.insert(new Moment(8, "Laughter", host + "Laugh.m4a", false, false));
            dao.insert(new Moment(9, "Laughter", host + "Laughter.m4a", false, false));
            dao.insert(new Moment(11, "Shhh", host + "Shhh.m4a", false, false));
            dao.insert(new Moment(12, "Suspense", host + "Suspense.m4a", false, false));
            dao.insert(new Moment(13, "Warning Alarm", host + "Warning Alarm.m4a", false, false));
            dao.insert(new Moment(14, "Blooper Beep", host + "BlooperBeep.mp3", false, false));
            dao.insert(new Moment(15, "Ba Dum Tss", host + "BaDumTss.mp3", false, false));
            dao.insert(new Moment(16, "Crickets", host + "Crickets.mp3", false, false));
            dao.insert(new Moment(17, "Denied", host + "Denied.mp3", false, false));
            dao.insert(new Moment(18, "Ding", host + "Ding.mp3", false, false));
            dao.insert(new Moment(19, "DJ Record Scratch", host + "DJRecordScratch.mp3", false, false));
            dao.insert(new Moment(20, "Game Over", host + "GameOver.mp3", false, false));
            dao.insert(new Moment(21, "Illuminati", host + "Illuminati.mp3", false, false));
            dao.insert(new Moment(22, "Mystery Accent", host + "MysteryAccent.mp3", false, false));
            dao.insert(new Moment(23, "Run", host + "Run.mp3", false, false));
            dao.insert(new Moment(24, "Tape Rewinding", host + "TapeRewinding.mp3", false, false));
            dao.insert(new Moment(25, "Thug Life", host + "ThugLife.mp3", false, false));
            dao.insert(new Moment(26, "Fail", host + "fail.mp3", false, false));
            dao.insert(new Moment(27, "Whoosh", host + "Whoosh.mp3", false, false));
            dao.insert(new Moment(28, "WrongBuzzer", host + "WrongBuzzer.mp3", false, false));

            return null;
        }
    }
}
