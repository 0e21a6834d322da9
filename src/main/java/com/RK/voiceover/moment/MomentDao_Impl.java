/*
 * Implements MomentDao against a RoomDatabase. Each write binds its arguments to a SQL statement
 * and runs it in its own transaction. getMomentList returns LiveData that reruns its query
 * whenever the Moment table changes. Statements are built once in the constructor and reused
 * through acquire and release. The entity adapters map Moment fields to columns in a fixed order,
 * and booleans are stored as 1 or 0 and read back as nonzero.
 */
package com.RK.voiceover.moment;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MomentDao_Impl implements MomentDao {
    // The database that owns every statement and transaction used here.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfMoment;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfMoment;

    // Each shared statement reuses one compiled statement across calls. Every method releases it
    // in finally so the next call can acquire it again.
    private final SharedSQLiteStatement __preparedStmtOfUpdate;

    private final SharedSQLiteStatement __preparedStmtOfUpdate_1;

    private final SharedSQLiteStatement __preparedStmtOfTogglePremiumMomentsLock;

    public MomentDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMoment = new EntityInsertionAdapter<Moment>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `Moment`(`moment_id`,`moment_name`,`moment_uri`,`moment_locked`,`moment_downloaded`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Moment value) {
                // Bind indexes follow the query's column list: 1 id, 2 name, 3 uri, 4 locked, 5
                // downloaded. A null name or URI is bound as SQL NULL.
                stmt.bindLong(1, value.get_ID());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getUri() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUri());
                }
                final int _tmp;
                _tmp = value.isLocked() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isDownloaded() ? 1 : 0;
                stmt.bindLong(5, _tmp_1);
            }
        };
        this.__updateAdapterOfMoment = new EntityDeletionOrUpdateAdapter<Moment>(__db) {
            @Override
            public String createQuery() {
                // The id is both set and matched from the same value, so the key never changes. An
                // entity with no matching row updates nothing.
                return "UPDATE OR ABORT `Moment` SET `moment_id` = ?,`moment_name` = ?,`moment_uri` = ?,`moment_locked` = ?,`moment_downloaded` = ? WHERE `moment_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Moment value) {
                stmt.bindLong(1, value.get_ID());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getUri() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUri());
                }
                final int _tmp;
                _tmp = value.isLocked() ? 1 : 0;
                stmt.bindLong(4, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isDownloaded() ? 1 : 0;
                stmt.bindLong(5, _tmp_1);
                stmt.bindLong(6, value.get_ID());
            }
        };
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "UPDATE Moment SET moment_downloaded=? WHERE moment_id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdate_1 = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "UPDATE Moment SET moment_downloaded=?, moment_locked=? WHERE moment_id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfTogglePremiumMomentsLock = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "UPDATE Moment SET moment_locked=? WHERE moment_id > ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(Moment moment) {
        // If the adapter throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // insert back before the exception leaves the method.
        __db.beginTransaction();
        try {
            __insertionAdapterOfMoment.insert(moment);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(Moment moment) {
        __db.beginTransaction();
        try {
            __updateAdapterOfMoment.handle(moment);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(boolean moment_downloaded, int moment_id) {
        // The statement is acquired before the transaction and released in finally after it ends,
        // so it is returned even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        __db.beginTransaction();
        try {
            // Index 1 is the new downloaded flag and index 2 is the id in the WHERE clause; the
            // order must match the placeholders in the query text.
            int _argIndex = 1;
            final int _tmp;
            _tmp = moment_downloaded ? 1 : 0;
            _stmt.bindLong(_argIndex, _tmp);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, moment_id);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdate.release(_stmt);
        }
    }

    @Override
    public void update(boolean moment_downloaded, boolean moment_locked, int moment_id) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate_1.acquire();
        __db.beginTransaction();
        try {
            // Placeholders in order are downloaded, locked, then id.
            int _argIndex = 1;
            final int _tmp;
            _tmp = moment_downloaded ? 1 : 0;
            _stmt.bindLong(_argIndex, _tmp);
            _argIndex = 2;
            final int _tmp_1;
            _tmp_1 = moment_locked ? 1 : 0;
            _stmt.bindLong(_argIndex, _tmp_1);
            _argIndex = 3;
            _stmt.bindLong(_argIndex, moment_id);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdate_1.release(_stmt);
        }
    }

    @Override
    public void togglePremiumMomentsLock(boolean moment_locked, int last_free_moment) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfTogglePremiumMomentsLock.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            final int _tmp;
            _tmp = moment_locked ? 1 : 0;
            _stmt.bindLong(_argIndex, _tmp);
            _argIndex = 2;
            _stmt.bindLong(_argIndex, last_free_moment);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfTogglePremiumMomentsLock.release(_stmt);
        }
    }

    @Override
    public LiveData<List<Moment>> getMomentList() {
        final String _sql = "SELECT * FROM Moment ORDER BY moment_id";
        // The query is acquired once per call and kept by this LiveData for every recomputation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<Moment>>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<Moment> compute() {
                // The observer is registered only once, on the first compute. After that, any
                // write to Moment calls invalidate, which reruns compute on the query executor and
                // posts the new list. Weak registration lets the tracker drop the observer once
                // this LiveData is no longer referenced.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("Moment") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Columns are looked up by name, so the mapping does not depend on the column
                    // order of SELECT *. A missing column throws.
                    final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("moment_id");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("moment_name");
                    final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("moment_uri");
                    final int _cursorIndexOfLocked = _cursor.getColumnIndexOrThrow("moment_locked");
                    final int _cursorIndexOfDownloaded = _cursor.getColumnIndexOrThrow("moment_downloaded");
                    // An empty table yields an empty list, never null.
                    final List<Moment> _result = new ArrayList<Moment>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Moment _item;
                        final int _tmpID;
                        _tmpID = _cursor.getInt(_cursorIndexOfID);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        final String _tmpUri;
                        _tmpUri = _cursor.getString(_cursorIndexOfUri);
                        final boolean _tmpLocked;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfLocked);
                        // Any nonzero stored value reads as true.
                        _tmpLocked = _tmp != 0;
                        final boolean _tmpDownloaded;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfDownloaded);
                        _tmpDownloaded = _tmp_1 != 0;
                        _item = new Moment(_tmpID,_tmpName,_tmpUri,_tmpLocked,_tmpDownloaded);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed even if mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query when this LiveData source is finalized.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * The type converters this DAO needs: none.
     */
    public static java.util.List<Class<?>> getRequiredConverters() {
        return java.util.Collections.emptyList();
    }
}
