/*
 * Stores a set of favorite file names in a one-column SQLite table whose primary key is the file
 * name, through one shared helper from getInstance. Each method opens the database, runs one
 * statement or query and closes it before returning, so calls do not depend on each other's order.
 * addFavorite calls isFavorite first and skips names that are already stored.
 */
package app.voiceover;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FavoritesDb extends SQLiteOpenHelper {

    private static FavoritesDb instance;

    private FavoritesDb(Context context) {
        super(context, "VoiceOver.db", null, 1);
    }

    public static synchronized FavoritesDb getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesDb(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorites_table ( FILENAME  TEXT PRIMARY KEY )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        db.execSQL("DROP TABLE IF EXISTS favorites_table");
        onCreate(db);
    }

    public void addFavorite(String filename) {
        // Checked first so adding an existing name does nothing, instead of attempting an insert
        // that the primary key would reject.
        if (isFavorite(filename)) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FILENAME ", filename);
        db.insert("favorites_table", null, values);
        db.close();
    }

    public void removeFavorite(String filename) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("favorites_table",
                "FILENAME  = ?",
                new String[]{filename});
        db.close();
    }

    public boolean isFavorite(String filename) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM favorites_table WHERE FILENAME  = ?", new String[]{filename});
        // Any matching row means the name is a favorite; the primary key allows at most one such
        // row.
        boolean isFavorite = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return isFavorite;
    }

    /**
     * Returns the names as Strings in an untyped list, which is empty when the table has no rows.
     */
    public ArrayList getFavorites() {
        ArrayList favorites = new ArrayList();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM favorites_table", null);
        while (cursor.moveToNext()) {
            // Column 0 is the file name, the table's only column.
            String filename = cursor.getString(0);
            favorites.add(filename);
        }
        cursor.close();
        db.close();
        return favorites;
    }

    public void clearFavorites() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM favorites_table");
        db.close();
    }
}
