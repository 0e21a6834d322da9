/*
 * Implements FeatureDao on a Room database. Writes use statements built in the constructor: an
 * entity insert adapter, a per-row favourite update and a reset of every favourite. Each runs in
 * its own transaction and is refused while a suspending transaction is open. The two queries
 * return LiveData that reruns its Callable whenever the Feature table is invalidated, mapping each
 * cursor row to a new Feature. Booleans are stored as 1 or 0 and read back as true for any nonzero
 * value.
 */
package app.feature;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FeatureDaoImpl implements FeatureDao {
    // Shared by every statement, transaction and LiveData query in this class.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Feature> __insertionAdapterOfFeature;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfFeature;

    // A SharedSQLiteStatement hands out one reusable compiled statement; every acquire must be
    // paired with a release.
    private final SharedSQLiteStatement __preparedStmtOfUpdateFavorite;

    private final SharedSQLiteStatement __preparedStmtOfClearFavorites;

    public FeatureDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFeature = new EntityInsertionAdapter<Feature>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) binds an id of 0 as NULL, while any other id, such as 7, is
                // inserted as given. OR ABORT makes a constraint failure, such as a duplicate id,
                // throw and undo just this statement.
                return "INSERT OR ABORT INTO `Feature` (`feature_id`,`feature_name`,`feature_description`,`feature_icon_uri`,`feature_group_id`,`feature_favorite`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement stmt, final Feature value) {
                // Bind positions follow the column list in the INSERT, starting at 1.
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDescription());
                }
                if (value.getIconRes() == null) {
                    stmt.bindNull(4);
                } else {
                    // The integer icon resource is stored as-is in the feature_icon_uri column.
                    stmt.bindLong(4, value.getIconRes());
                }
                stmt.bindLong(5, value.getGroupId());
                // SQLite has no boolean type, so the flag is written as 1 or 0.
                final int _tmp = value.isFavorite() ? 1 : 0;
                stmt.bindLong(6, _tmp);
            }
        };
        this.__updateAdapterOfFeature = new EntityDeletionOrUpdateAdapter(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `Feature` SET `feature_id` = ?,`feature_name` = ?,`feature_description` = ?,`feature_icon_uri` = ?,`feature_group_id` = ?,`feature_favorite` = ? WHERE `feature_id` = ?";
            }

            /**
             * Binds the six columns in the order of the SET list, then the id of the WHERE clause.
             */
            @Override
            protected void bind(final SupportSQLiteStatement stmt, final Object entity) {
                final Feature value = (Feature) entity;
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDescription());
                }
                if (value.getIconRes() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getIconRes());
                }
                stmt.bindLong(5, value.getGroupId());
                final int _tmp = value.isFavorite() ? 1 : 0;
                stmt.bindLong(6, _tmp);
                // The same id goes to the WHERE clause, so the row is found by its current id and
                // its id column is rewritten with the same value.
                stmt.bindLong(7, value.getId());
            }
        };
        this.__preparedStmtOfUpdateFavorite = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // NOT ? stores the inverse of the argument. For example, updateFavorite(true, 5)
                // binds 1 and sets row 5's feature_favorite to 0, while false sets it to 1.
                final String _query = "UPDATE Feature SET feature_favorite = NOT ? WHERE feature_id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClearFavorites = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // With no WHERE clause, every row's flag becomes 0.
                final String _query = "UPDATE Feature SET feature_favorite = 0";
                return _query;
            }
        };
    }

    // Returns an empty list.
    public static List getRequiredTypes() {
        return Collections.emptyList();
    }

    /**
     * The DAO uses no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void clearFavorites() {
        // Room throws here if the calling thread is inside a suspending transaction, where
        // blocking calls are not allowed.
        this.__db.assertNotSuspendingTransaction();
        // If the shared statement is already in use, acquire returns a new one; the outer finally
        // returns it whether or not the update throws.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfClearFavorites.acquire();
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                // Without this mark, endTransaction rolls the update back, which is what happens
                // when executeUpdateDelete throws.
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfClearFavorites.release(_stmt);
        }
    }

    @Override
    public void insertFeature(final Feature feature) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls
            // back.
            this.__insertionAdapterOfFeature.insert(feature);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public LiveData<List<Feature>> getFeaturesByFavorite(final boolean isFavorite) {
        // The flag is bound as 1 or 0 to match how it is stored; ORDER BY feature_id keeps rows in
        // a stable order across reruns.
        final String _sql = "SELECT * FROM Feature  WHERE feature_favorite = ? ORDER BY feature_id";
        // Takes a pooled query with room for one bound argument; it is kept for the LiveData's
        // lifetime because each rerun reuses it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        final int _tmp = isFavorite ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        // Observes only the Feature table, and inTransaction is false. The Callable runs on Room's
        // query executor once observed and again after each write to that table.
        return __db.getInvalidationTracker().createLiveData(new String[]{"Feature"}, false, new Callable<List<Feature>>() {
            @Override
            public List<Feature> call() throws Exception {
                // No cursor copy and no cancellation signal, so the cursor is read directly until
                // closed.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up once per run, and a missing column throws
                    // instead of reading the wrong index.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_name");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_description");
                    final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_icon_uri");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_group_id");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_favorite");
                    // With no matching rows the loop never runs, and observers get an empty list,
                    // not null.
                    final List<Feature> _result = new ArrayList<Feature>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final String _tmpDescription;
                        if (_cursor.isNull(_cursorIndexOfDescription)) {
                            _tmpDescription = null;
                        } else {
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        }
                        final Integer _tmpIconRes;
                        // A NULL icon stays null rather than becoming 0.
                        if (_cursor.isNull(_cursorIndexOfIconRes)) {
                            _tmpIconRes = null;
                        } else {
                            _tmpIconRes = _cursor.getInt(_cursorIndexOfIconRes);
                        }
                        final int _tmpGroupId;
                        _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                        final boolean _tmpFavorite;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfFavorite);
                        // Any nonzero stored value counts as favourite.
                        _tmpFavorite = _tmp != 0;
                        _result.add(new Feature(_tmpId,_tmpName,_tmpDescription,_tmpIconRes,_tmpGroupId,_tmpFavorite));
                    }
                    return _result;
                } finally {
                    // Closed even when mapping a row throws.
                    _cursor.close();
                }
            }

            // The pooled query is released only when this Callable is finalized, since every
            // invalidation reruns it with the same bound argument.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public void updateFavorite(final boolean isFavorite, final int featureId) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateFavorite.acquire();
        int _argIndex = 1;
        final int _tmp = isFavorite ? 1 : 0;
        // Arguments are bound before the transaction opens; the SQL's NOT then inverts the first
        // one.
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, featureId);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            this.__preparedStmtOfUpdateFavorite.release(_stmt);
        }
    }

    @Override
    public LiveData<List<Feature>> getFeaturesByGroup(final int group_id) {
        // Same mapping as the favourite query, filtered by group id and ordered by id.
        final String _sql = "SELECT * FROM Feature  WHERE feature_group_id = ? ORDER BY feature_id";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, group_id);
        return __db.getInvalidationTracker().createLiveData(new String[]{"Feature"}, false, new Callable<List<Feature>>() {
            @Override
            public List<Feature> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_name");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_description");
                    final int _cursorIndexOfIconRes = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_icon_uri");
                    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_group_id");
                    final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "feature_favorite");
                    final List<Feature> _result = new ArrayList<Feature>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final String _tmpDescription;
                        if (_cursor.isNull(_cursorIndexOfDescription)) {
                            _tmpDescription = null;
                        } else {
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        }
                        final Integer _tmpIconRes;
                        if (_cursor.isNull(_cursorIndexOfIconRes)) {
                            _tmpIconRes = null;
                        } else {
                            _tmpIconRes = _cursor.getInt(_cursorIndexOfIconRes);
                        }
                        final int _tmpGroupId;
                        _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                        final boolean _tmpFavorite;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfFavorite);
                        _tmpFavorite = _tmp != 0;
                        _result.add(new Feature(_tmpId,_tmpName,_tmpDescription,_tmpIconRes,_tmpGroupId,_tmpFavorite));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
