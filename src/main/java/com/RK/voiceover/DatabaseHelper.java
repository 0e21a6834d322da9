/*
 * Keeps a set of file names in a one-column SQLite table, with the name as primary key so each
 * name is stored at most once. getInstance hands out a single process-wide helper. Each public
 * method opens the writable database, runs one statement or query and closes it again. addItem
 * first calls isItemPresent, so adding a name already stored does nothing. A schema version change
 * runs onUpgrade, which drops and rebuilds the table and so empties it.
 */
package com.RK.voiceover;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "VoiceOver.db";
    private static final String TABLE_NAME = "favorites_table";
    private static final String COLUMN_FILENAME = "FILENAME ";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper mLibraryDatebase;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads making the first call cannot build two helpers; the context
     * passed on that first call is the one kept.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        if (mLibraryDatebase == null) {
            mLibraryDatebase = new DatabaseHelper(context);
        }
        return mLibraryDatebase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String create_query = "CREATE TABLE " + TABLE_NAME + " ( " +
                COLUMN_FILENAME + " TEXT PRIMARY KEY )";

        db.execSQL(create_query);
    }

    /**
     * Dropping and recreating the table discards every stored name rather than migrating it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String drop_query = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(drop_query);
        onCreate(db);
    }


    public void addItem(String fileName) {
        // Returns early for a name already present, so the insert never meets the primary-key
        // conflict.
        if (isItemPresent(fileName))
            return;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COLUMN_FILENAME, fileName);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public void removeItem(String fileName) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_FILENAME + " = ?", new String[]{fileName});
        db.close();
    }

    public void clearTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME);
        db.close();
    }

    public ArrayList<String> getList() {
        ArrayList<String> favoritesList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            // Column 0 is the table's only column, the file name.
            favoritesList.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return favoritesList;
    }

    public boolean isItemPresent(String fileName) {

        boolean isFileloaded = false;
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + COLUMN_FILENAME + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{fileName});

        // Because the name is the primary key, this count is either 0 or 1.
        int itemId = cursor.getCount();
        if (itemId > 0) {
            isFileloaded = true;
        }
        cursor.close();
        db.close();
        return isFileloaded;
    }
}
