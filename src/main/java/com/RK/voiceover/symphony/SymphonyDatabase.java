/*
 * Holds the background-music catalogue in a Room database file named Symphony, opened once per
 * process through a synchronized lazy singleton. When the stored schema version differs and no
 * migration exists, Room drops and recreates the tables instead of migrating. When the file is
 * first created, the creation callback starts a background task that fills it with 33 built-in
 * tracks. Each seeded row pairs a display name and a genre from AppConstants.musicGenres with the
 * entry of symphonyUris at the matching position, so the list order and the row ids must stay in
 * step.
 */
package com.RK.voiceover.symphony;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import android.content.Context;
import android.os.AsyncTask;

import app.symphony.SymphonyDao;
import app.symphony.SymphonyEntity;
import app.voiceover.AppConstants;

import java.util.Arrays;
import java.util.List;

public abstract class SymphonyDatabase extends RoomDatabase {

    /**
     * Shared by getInstance and the creation callback; it stays null until the first getInstance
     * call.
     */
    private static SymphonyDatabase instance;

    /**
     * Room calls onCreate only when the database file is first created, not on later opens, so
     * seeding runs at that point alone.
     */
    private static androidx.room.RoomDatabase.Callback databaseCallback = new androidx.room.RoomDatabase.Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            super.onCreate(db);
            // Reads the static instance rather than db, so it relies on getInstance having
            // assigned instance before the first open. The inserts run on AsyncTask's background
            // thread because this builder does not allow main-thread queries.
            new PopulateTask(instance).execute(new Void[0]);
        }
    };

    /**
     * Synchronized so two threads calling at once cannot build two databases. The application
     * context is used so the singleton holds no activity.
     */
    public static synchronized SymphonyDatabase getInstance(Context context) {
        if(instance == null) {
            // fallbackToDestructiveMigration discards all rows when the stored version differs and
            // no migration path exists.
            instance = Room.databaseBuilder(context.getApplicationContext(),
                    SymphonyDatabase.class, "Symphony")
                    .fallbackToDestructiveMigration()
                    .addCallback(databaseCallback)
                    .build();
        }
        return instance;
    }

    public abstract SymphonyDao symphonyDao();

    /**
     * Positions 0 to 32 hold the track addresses. Position n-1 belongs to the row with id n,
     * grouped in the same genre order as the inserts.
     */
    private static List symphonyUris = Arrays.asList(new String[]{
            "https://media-library.example/gallery/backgrounds/celebration/Christmas_wish.mp3",
            "https://media-library.example/gallery/backgrounds/celebration/Diwali.mp3",
            "https://media-library.example/gallery/backgrounds/celebration/firework.mp3",
            "https://media-library.example/gallery/backgrounds/celebration/Happy_Birthday_Guitar.mp3",
            "https://media-library.example/gallery/backgrounds/celebration/Happy_Birthday_Romantic.mp3",
            "https://media-library.example/gallery/backgrounds/celebration/Happy_Birthday_Tango.mp3",
            "https://media-library.example/gallery/backgrounds/celebration/Mothersday.mp3",
            "https://media-library.example/gallery/backgrounds/nature/Birds_chirp.mp3",
            "https://media-library.example/gallery/backgrounds/nature/Dewdrop_Fantasy.mp3",
            "https://media-library.example/gallery/backgrounds/nature/Howling Wind.mp3",
            "https://media-library.example/gallery/backgrounds/nature/Ocean.mp3",
            "https://media-library.example/gallery/backgrounds/nature/Rain.mp3",
            "https://media-library.example/gallery/backgrounds/nature/Water_fountain.mp3",
            "https://media-library.example/gallery/backgrounds/inspiring/Ascending_the_Vale.mp3",
            "https://media-library.example/gallery/backgrounds/inspiring/Delight.mp3",
            "https://media-library.example/gallery/backgrounds/inspiring/Dreamer.mp3",
            "https://media-library.example/gallery/backgrounds/inspiring/Easy_Lemon.mp3",
            "https://media-library.example/gallery/backgrounds/inspiring/Free.mp3",
            "https://media-library.example/gallery/backgrounds/inspiring/Fretless.mp3",
            "https://media-library.example/gallery/backgrounds/romantic/Angel_Share.mp3",
            "https://media-library.example/gallery/backgrounds/romantic/Desert.mp3",
            "https://media-library.example/gallery/backgrounds/romantic/Joyous.mp3",
            "https://media-library.example/gallery/backgrounds/romantic/Romantic.mp3",
            "https://media-library.example/gallery/backgrounds/romantic/There_is_Romance.mp3",
            "https://media-library.example/gallery/backgrounds/relaxing/Clean_Soul.mp3",
            "https://media-library.example/gallery/backgrounds/relaxing/Music_for_Manatees.mp3",
            "https://media-library.example/gallery/backgrounds/rock/Last_Kiss_Goodnight.mp3",
            "https://media-library.example/gallery/backgrounds/rock/Rock.mp3",
            "https://media-library.example/gallery/backgrounds/rock/Silent_Night.mp3",
            "https://media-library.example/gallery/backgrounds/sadness/At_Rest.mp3",
            "https://media-library.example/gallery/backgrounds/sadness/Without You.mp3",
            "https://media-library.example/gallery/backgrounds/other/Coffee Time.mp3",
            "https://media-library.example/gallery/backgrounds/other/Crazy Loops.mp3"});

    /**
     * A raw AsyncTask, so doInBackground takes and returns Object. The DAO is taken from the
     * database once, in the constructor.
     */
    private static class PopulateTask extends AsyncTask {

        private SymphonyDao dao;

        public PopulateTask(SymphonyDatabase database) {
            dao = database.symphonyDao();
        }

        /**
         * Inserts ids 1 to 33 in a fixed order, every row with both flags false. Genre indices run
         * from 0 to 7, so AppConstants.musicGenres needs at least eight entries. Example: row 8,
         * Bird chirps, takes genre index 1 and symphonyUris.get(7).
         */
        protected Void populateSymphonies(Void... voids) {

            String[] musicGenres = AppConstants.musicGenres;

            dao.insertSymphony( new SymphonyEntity(1, "Christmas", musicGenres[0], (String) symphonyUris.get(0), false, false));
            dao.insertSymphony( new SymphonyEntity(2, "Diwali", musicGenres[0], (String) symphonyUris.get(1), false, false));
            dao.insertSymphony( new SymphonyEntity(3, "Firework", musicGenres[0], (String) symphonyUris.get(2), false, false));
            dao.insertSymphony( new SymphonyEntity(4, "BirthDay", musicGenres[0], (String) symphonyUris.get(3), false, false));
            // Rows 4 to 6 share the name BirthDay and differ only in id and address.
            dao.insertSymphony( new SymphonyEntity(5, "BirthDay", musicGenres[0], (String) symphonyUris.get(4), false, false));
            dao.insertSymphony( new SymphonyEntity(6, "BirthDay", musicGenres[0], (String) symphonyUris.get(5), false, false));
            dao.insertSymphony( new SymphonyEntity(7, "Mothers Day", musicGenres[0], (String) symphonyUris.get(6), false, false));

            dao.insertSymphony( new SymphonyEntity(8, "Bird chirps", musicGenres[1], (String) symphonyUris.get(7), false, false));
            dao.insertSymphony( new SymphonyEntity(9, "Dewdrop Fantasy", musicGenres[1],(String) symphonyUris.get(8), false, false));
            dao.insertSymphony( new SymphonyEntity(10, "Howling Wind", musicGenres[1], (String) symphonyUris.get(9), false, false));
            dao.insertSymphony( new SymphonyEntity(11, "Ocean", musicGenres[1], (String) symphonyUris.get(10), false, false));
            dao.insertSymphony( new SymphonyEntity(12, "Rain", musicGenres[1], (String) symphonyUris.get(11), false, false));
            dao.insertSymphony( new SymphonyEntity(13, "Water fountain", musicGenres[1], (String) symphonyUris.get(12), false, false));

            dao.insertSymphony( new SymphonyEntity(14, "Ascending vale", musicGenres[2], (String) symphonyUris.get(13), false, false));
            dao.insertSymphony( new SymphonyEntity(15, "Delight", musicGenres[2], (String) symphonyUris.get(14), false, false));
            dao.insertSymphony( new SymphonyEntity(16, "Dreamer", musicGenres[2], (String) symphonyUris.get(15), false, false));
            dao.insertSymphony( new SymphonyEntity(17, "Easy lemon", musicGenres[2], (String) symphonyUris.get(16), false, false));
            dao.insertSymphony( new SymphonyEntity(18, "Free", musicGenres[2], (String) symphonyUris.get(17), false, false));
            dao.insertSymphony( new SymphonyEntity(19, "Fretless", musicGenres[2], (String) symphonyUris.get(18), false, false));

            dao.insertSymphony( new SymphonyEntity(20, "Angel share", musicGenres[3], (String) symphonyUris.get(19), false, false));
            dao.insertSymphony( new SymphonyEntity(21, "Desert", musicGenres[3],(String) symphonyUris.get(20), false, false));
            dao.insertSymphony( new SymphonyEntity(22, "Joyous", musicGenres[3], (String) symphonyUris.get(21), false, false));
            dao.insertSymphony( new SymphonyEntity(23, "Romantic", musicGenres[3], (String) symphonyUris.get(22), false, false));
            dao.insertSymphony( new SymphonyEntity(24, "Love", musicGenres[3], (String) symphonyUris.get(23), false, false));

            dao.insertSymphony( new SymphonyEntity(25, "Clean soul", musicGenres[4], (String) symphonyUris.get(24), false, false));
            dao.insertSymphony( new SymphonyEntity(26, "Music for manatees", musicGenres[4],(String) symphonyUris.get(25), false, false));

            dao.insertSymphony( new SymphonyEntity(27, "Last_Kiss_Goodnight", musicGenres[5], (String) symphonyUris.get(26), false, false));
            dao.insertSymphony( new SymphonyEntity(28, "Rock", musicGenres[5], (String) symphonyUris.get(27), false, false));
            dao.insertSymphony( new SymphonyEntity(29, "Silent night", musicGenres[5], (String) symphonyUris.get(28), false, false));

            dao.insertSymphony( new SymphonyEntity(30, "At rest", musicGenres[6], (String) symphonyUris.get(29), false, false));
            dao.insertSymphony( new SymphonyEntity(31, "Without you", musicGenres[6], (String) symphonyUris.get(30), false, false));

            dao.insertSymphony( new SymphonyEntity(32, "Coffee Time", musicGenres[7], (String) symphonyUris.get(31), false, false));
            dao.insertSymphony( new SymphonyEntity(33, "Crazy loops", musicGenres[7], (String) symphonyUris.get(32), false, false));

            
            // Nothing is returned, since the task has no follow-up step.
            return null;
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            // The cast holds because the only caller, the creation callback, runs execute with a
            // Void array.
            return populateSymphonies((Void[]) voids);
        }
    }

}
