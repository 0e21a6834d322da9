/*
 * Implements SymphonyDao with Room on the Symphony table. Insert and update adapters and shared
 * statements are built once in the constructor and reused across calls. Writes assert they are not
 * inside a suspending transaction and run inside their own transaction. getAllSymphonies returns
 * LiveData whose query runs again whenever Room's invalidation tracker reports a change to the
 * symphony table, so a write through updateDownloadAndLock reaches observers without any extra
 * call.
 */
package app.symphony;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SymphonyDaoImpl implements SymphonyDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSymphonyEntity;

  private final androidx.room.EntityDeletionOrUpdateAdapter __updateAdapterOfSymphonyEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloaded;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadAndLock;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLockedAfterId;

  public SymphonyDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSymphonyEntity = new EntityInsertionAdapter(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next row id. A nonzero id
        // is stored as given, and OR ABORT makes a duplicate id throw, which rolls the insert
        // back.
        return "INSERT OR ABORT INTO `Symphony` (`symphony_id`,`symphony_name`,`symphony_bucket`,`symphony_uri`,`symphony_locked`,`symphony_downloaded`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Object value) {
        bind(stmt, (SymphonyEntity) value);
      }

      protected void bind(final SupportSQLiteStatement stmt, final SymphonyEntity value) {
        // Positions 1 to 6 follow the column list in the INSERT, and a null string binds SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getBucket() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBucket());
        }
        if (value.getUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUri());
        }
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as 1 or 0, and reads treat any nonzero
        // value as true.
        _tmp = value.isLocked() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDownloaded() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
      }
    };
    this.__updateAdapterOfSymphonyEntity = new androidx.room.EntityDeletionOrUpdateAdapter(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `Symphony` SET `symphony_id` = ?,`symphony_name` = ?,`symphony_bucket` = ?,`symphony_uri` = ?,`symphony_locked` = ?,`symphony_downloaded` = ? WHERE `symphony_id` = ?";
      }

      /**
       * Binds the six columns in SET order, then the id again for the WHERE clause.
       */
      @Override
      protected void bind(final SupportSQLiteStatement stmt, final Object entity) {
        final SymphonyEntity value = (SymphonyEntity) entity;
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getBucket() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBucket());
        }
        if (value.getUri() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUri());
        }
        stmt.bindLong(5, value.isLocked() ? 1 : 0);
        stmt.bindLong(6, value.isDownloaded() ? 1 : 0);
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfUpdateDownloaded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Symphony SET symphony_downloaded=? WHERE symphony_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadAndLock = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Symphony SET symphony_downloaded=?, symphony_locked=? WHERE symphony_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLockedAfterId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes the locked flag on every row whose id is strictly greater than the given one,
        // not on a single row.
        final String _query = "UPDATE Symphony SET symphony_locked=? WHERE symphony_id > ?";
        return _query;
      }
    };
  }

  // The entity needs no type converters.
  public static List getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertSymphony(final SymphonyEntity symphony) {
    // Room throws here if the call comes from inside a suspending transaction, where this blocking
    // call is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSymphonyEntity.insert(symphony);
      // Marking the transaction successful makes endTransaction commit. If insert throws, this
      // line is skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDownloadAndLock(final boolean downloaded, final boolean locked, final int id) {
    __db.assertNotSuspendingTransaction();
    // The shared compiled statement is borrowed here, and the outer finally returns it even when
    // the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadAndLock.acquire();
    // Arguments are bound in placeholder order: downloaded, locked, then id.
    int _argIndex = 1;
    final int _tmp;
    _tmp = downloaded ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = locked ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp_1);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The changed-row count is ignored, so an id with no matching row changes nothing and
        // raises no error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateDownloadAndLock.release(_stmt);
    }
  }

  @Override
  public LiveData getAllSymphonies() {
    // Rows come back in ascending id order.
    final String _sql = "SELECT * FROM symphony  ORDER BY symphony_id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room runs the Callable on its own executor each time the symphony table is invalidated. The
    // false argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"symphony"}, false, new Callable<List<SymphonyEntity>>() {
      @Override
      public List<SymphonyEntity> call() {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is looked up by name, and getColumnIndexOrThrow throws if the table
          // lacks that column.
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "symphony_id");
          final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "symphony_name");
          final int _cursorIndexOfBucket = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "symphony_bucket");
          final int _cursorIndexOfUri = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "symphony_uri");
          final int _cursorIndexOfLocked = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "symphony_locked");
          final int _cursorIndexOfDownloaded = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "symphony_downloaded");
          // The list is sized to the cursor's row count up front.
          final List<SymphonyEntity> _result = new ArrayList<SymphonyEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SymphonyEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            // Name, bucket and uri are nullable; a SQL NULL becomes a Java null rather than an
            // empty string.
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpBucket;
            if (_cursor.isNull(_cursorIndexOfBucket)) {
              _tmpBucket = null;
            } else {
              _tmpBucket = _cursor.getString(_cursorIndexOfBucket);
            }
            final String _tmpUri;
            if (_cursor.isNull(_cursorIndexOfUri)) {
              _tmpUri = null;
            } else {
              _tmpUri = _cursor.getString(_cursorIndexOfUri);
            }
            final boolean _tmpLocked;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfLocked);
            _tmpLocked = _tmp != 0;
            final boolean _tmpDownloaded;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDownloaded);
            _tmpDownloaded = _tmp_1 != 0;
            // The constructor arguments follow SymphonyEntity's parameter order: id, name, bucket,
            // uri, locked, downloaded.
            _item = new SymphonyEntity(_tmpId,_tmpName,_tmpBucket,_tmpUri,_tmpLocked,_tmpDownloaded);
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
        // The pooled query is returned to Room only when this Callable is finalized, which depends
        // on garbage collection.
        _statement.release();
      }
    });
  }
}
