/*
 * Wraps a SQLite database handle for compiling statements, running queries and raw SQL, and
 * updates with a conflict algorithm. Transactions are controlled through begin, set-successful and
 * end calls, and it can report open, in-transaction and write-ahead-logging state.
 */
package app.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface SqlDatabase extends Closeable {
    SqlStatement compileStatement(String sql);

    List getAttachedDbs();

    Cursor query(SqlQuery query);

    Cursor query(SqlQuery query, CancellationSignal cancellationSignal);

    boolean isWriteAheadLoggingEnabled();

    boolean isOpen();

    void endTransaction();

    void setTransactionSuccessful();

    boolean inTransaction();

    String getPath();

    void yieldIfContended();

    void execSQL(String sql);

    void execSQL(String sql, Object[] bindArgs);

    Cursor rawQuery(String sql);

    int update(String table, int conflictAlgorithm, ContentValues values, String where, Object[] whereArgs);

    void beginTransaction();
}
