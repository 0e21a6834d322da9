/*
 * Implements SymphonyDao on a RoomDatabase with prepared SQL. Each write runs inside its own
 * transaction and is marked successful only after the statement executes, so endTransaction
 * commits it. The shared statements are acquired for each call and released in finally. Reads map
 * each cursor row back into a Symphony, turning the 0/1 integer columns into booleans. The
 * unfiltered list is wrapped in LiveData that re-queries on the database's query executor whenever
 * the symphony table is invalidated; the bucket query runs synchronously on the caller's thread.
 */
package com.RK.voiceover.symphony;

import android.database.Cursor;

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

@SuppressWarnings("unchecked")
public final class SymphonyDao_Impl implements SymphonyDao {
  private final RoomDatabase __db;

  /**
   * Binds a whole Symphony into the INSERT and is reused by every insert call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSymphony;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSymphony;

  /**
   * Reusable compiled statements for the three targeted UPDATE queries; acquire hands one out per
   * call and release returns it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfUpdate_1;

  private final SharedSQLiteStatement __preparedStmtOfTogglePremiumSymphonyLock;

  public SymphonyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSymphony = new EntityInsertionAdapter<Symphony>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next key; OR ABORT makes a
        // constraint conflict fail the insert.
        return "INSERT OR ABORT INTO `Symphony`(`symphony_id`,`symphony_name`,`symphony_bucket`,`symphony_uri`,`symphony_locked`,`symphony_downloaded`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Symphony value) {
        stmt.bindLong(1, value.get_ID());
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
        // Booleans are stored as 1 or 0, the inverse of the != 0 check on read.
        _tmp = value.isLocked() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDownloaded() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
      }
    };
    this.__updateAdapterOfSymphony = new EntityDeletionOrUpdateAdapter<Symphony>(__db) {
      @Override
      public String createQuery() {
        // The row is matched by its id in the WHERE clause, bound a second time as parameter 7,
        // and every column is rewritten, including the id itself.
        return "UPDATE OR ABORT `Symphony` SET `symphony_id` = ?,`symphony_name` = ?,`symphony_bucket` = ?,`symphony_uri` = ?,`symphony_locked` = ?,`symphony_downloaded` = ? WHERE `symphony_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Symphony value) {
        stmt.bindLong(1, value.get_ID());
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
        _tmp = value.isLocked() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDownloaded() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        stmt.bindLong(7, value.get_ID());
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Symphony SET symphony_downloaded=? WHERE symphony_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdate_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Symphony SET symphony_downloaded=?, symphony_locked=? WHERE symphony_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfTogglePremiumSymphonyLock = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Symphony SET symphony_locked=? WHERE symphony_id > ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Symphony symphony) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSymphony.insert(symphony);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Symphony symphony) {
    __db.beginTransaction();
    try {
      // handle binds the entity and executes the UPDATE; a Symphony whose id matches no row
      // changes nothing.
      __updateAdapterOfSymphony.handle(symphony);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(boolean flag, int id) {
    // Acquired before the transaction and returned in finally, so the shared statement is freed
    // even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    __db.beginTransaction();
    try {
      // Parameters bind in the order of the SQL: the downloaded flag first, then the id.
      int _argIndex = 1;
      final int _tmp;
      _tmp = flag ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void update(boolean downloaded, boolean locked, int id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate_1.acquire();
    __db.beginTransaction();
    try {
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
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate_1.release(_stmt);
    }
  }

  @Override
  public void togglePremiumSymphonyLock(boolean flag, int id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTogglePremiumSymphonyLock.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      _tmp = flag ? 1 : 0;
      // With flag true, every row above id becomes locked; rows at or below id are untouched.
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTogglePremiumSymphonyLock.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Symphony>> getSymphonyList() {
    final String _sql = "SELECT * FROM symphony  ORDER BY symphony_id";
    // The query object is kept for the LiveData's lifetime because compute may run many times; it
    // is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<Symphony>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Symphony> compute() {
        // The observer is registered once, on the first compute, as a weak observer so the tracker
        // does not keep this LiveData alive; any write to the symphony table calls invalidate,
        // which schedules compute again.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("symphony") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs on the query executor, not on the caller's thread.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query; a missing column throws rather
          // than reading the wrong field.
          final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("symphony_id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("symphony_name");
          final int _cursorIndexOfBucket = _cursor.getColumnIndexOrThrow("symphony_bucket");
          final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("symphony_uri");
          final int _cursorIndexOfLocked = _cursor.getColumnIndexOrThrow("symphony_locked");
          final int _cursorIndexOfDownloaded = _cursor.getColumnIndexOrThrow("symphony_downloaded");
          // Presized to the row count; an empty table yields an empty list, not null.
          final List<Symphony> _result = new ArrayList<Symphony>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Symphony _item;
            final int _tmpID;
            _tmpID = _cursor.getInt(_cursorIndexOfID);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpBucket;
            _tmpBucket = _cursor.getString(_cursorIndexOfBucket);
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
            _item = new Symphony(_tmpID,_tmpName,_tmpBucket,_tmpUri,_tmpLocked,_tmpDownloaded);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query object to Room when this wrapper is garbage-collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<Symphony> getSymphonyList(String bucketName) {
    final String _sql = "SELECT * FROM symphony WHERE symphony_bucket= ? ORDER BY symphony_id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null bucket binds NULL, and since = NULL matches no row in SQL, the result is then an
    // empty list.
    if (bucketName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bucketName);
    }
    // Runs synchronously on the calling thread.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfID = _cursor.getColumnIndexOrThrow("symphony_id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("symphony_name");
      final int _cursorIndexOfBucket = _cursor.getColumnIndexOrThrow("symphony_bucket");
      final int _cursorIndexOfUri = _cursor.getColumnIndexOrThrow("symphony_uri");
      final int _cursorIndexOfLocked = _cursor.getColumnIndexOrThrow("symphony_locked");
      final int _cursorIndexOfDownloaded = _cursor.getColumnIndexOrThrow("symphony_downloaded");
      final List<Symphony> _result = new ArrayList<Symphony>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Symphony _item;
        final int _tmpID;
        _tmpID = _cursor.getInt(_cursorIndexOfID);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpBucket;
        _tmpBucket = _cursor.getString(_cursorIndexOfBucket);
        final String _tmpUri;
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
        final boolean _tmpLocked;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLocked);
        _tmpLocked = _tmp != 0;
        final boolean _tmpDownloaded;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfDownloaded);
        _tmpDownloaded = _tmp_1 != 0;
        _item = new Symphony(_tmpID,_tmpName,_tmpBucket,_tmpUri,_tmpLocked,_tmpDownloaded);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes before the query object is released, on success or failure.
      _cursor.close();
      _statement.release();
    }
  }
}
