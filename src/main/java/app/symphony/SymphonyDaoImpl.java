package app.symphony;

import E1.j_2;
import E1.r_2;
import E1.u_2;
import E1.z_2;

import I1.k_2;

import android.database.Cursor;

import androidx.lifecycle.s_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SymphonyDaoImpl implements SymphonyDao {
  private final r_2 __db;

  private final j_2 __insertionAdapterOfSymphonyEntity;

  private final E1.i_2 __updateAdapterOfSymphonyEntity;

  private final z_2 __preparedStmtOfUpdateDownloaded;

  private final z_2 __preparedStmtOfUpdateDownloadAndLock;

  private final z_2 __preparedStmtOfUpdateLockedAfterId;

  public SymphonyDaoImpl(final r_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfSymphonyEntity = new j_2(__db) {
      @Override
      protected String e() {
        // nullif(?, 0) stores an id of 0 as NULL rather than as a literal 0 key. OR ABORT makes a
        // constraint conflict fail this statement.
        return "INSERT OR ABORT INTO `Symphony` (`symphony_id`,`symphony_name`,`symphony_bucket`,`symphony_uri`,`symphony_locked`,`symphony_downloaded`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void i(final k_2 stmt, final Object value) {
        bind(stmt, (SymphonyEntity) value);
      }

      protected void bind(final k_2 stmt, final SymphonyEntity value) {
        // Bind indexes are 1-based and follow the column list of the INSERT.
        stmt.R(1, value.getId());
        if (value.getName() == null) {
          stmt.u0(2);
        } else {
          stmt.w(2, value.getName());
        }
        if (value.getBucket() == null) {
          stmt.u0(3);
        } else {
          stmt.w(3, value.getBucket());
        }
        if (value.getUri() == null) {
          stmt.u0(4);
        } else {
          stmt.w(4, value.getUri());
        }
        final int _tmp;
        // Booleans are stored as 1 or 0, and getAllSymphonies reads any nonzero value back as
        // true.
        _tmp = value.isLocked() ? 1 : 0;
        stmt.R(5, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isDownloaded() ? 1 : 0;
        stmt.R(6, _tmp_1);
      }
    };
    this.__updateAdapterOfSymphonyEntity = new E1.i_2(__db) {
      @Override
      protected String e() {
        return "UPDATE OR ABORT `Symphony` SET `symphony_id` = ?,`symphony_name` = ?,`symphony_bucket` = ?,`symphony_uri` = ?,`symphony_locked` = ?,`symphony_downloaded` = ? WHERE `symphony_id` = ?";
      }
    };
    this.__preparedStmtOfUpdateDownloaded = new z_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Symphony SET symphony_downloaded=? WHERE symphony_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadAndLock = new z_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Symphony SET symphony_downloaded=?, symphony_locked=? WHERE symphony_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLockedAfterId = new z_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE Symphony SET symphony_locked=? WHERE symphony_id > ?";
        return _query;
      }
    };
  }

  public static List getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertSymphony(final SymphonyEntity symphony) {
    __db.d();
    __db.e();
    // D is reached only when the insert does not throw, while i runs in every case.
    try {
      __insertionAdapterOfSymphonyEntity.j(symphony);
      __db.D();
    } finally {
      __db.i();
    }
  }

  @Override
  public void updateDownloadAndLock(final boolean downloaded, final boolean locked, final int id) {
    __db.d();
    final k_2 _stmt = __preparedStmtOfUpdateDownloadAndLock.b();
    // Arguments are bound before the transaction starts. Index 3 is the id in the WHERE clause.
    int _argIndex = 1;
    final int _tmp;
    _tmp = downloaded ? 1 : 0;
    _stmt.R(_argIndex, _tmp);
    _argIndex = 2;
    final int _tmp_1;
    _tmp_1 = locked ? 1 : 0;
    _stmt.R(_argIndex, _tmp_1);
    _argIndex = 3;
    _stmt.R(_argIndex, id);
    // The outer finally passes the statement back through h even when execution or the transaction
    // throws.
    try {
      __db.e();
      try {
        _stmt.z();
        __db.D();
      } finally {
        __db.i();
      }
    } finally {
      __preparedStmtOfUpdateDownloadAndLock.h(_stmt);
    }
  }

  @Override
  public s_2 getAllSymphonies() {
    // Rows come back ordered by id.
    final String _sql = "SELECT * FROM symphony  ORDER BY symphony_id";
    final u_2 _statement = u_2.h(_sql, 0);
    return __db.m().e(new String[]{"symphony"}, false, new Callable<List<SymphonyEntity>>() {
      @Override
      public List<SymphonyEntity> call() {
        final Cursor _cursor = G1.b_2.b(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the column order of SELECT * does not matter.
          final int _cursorIndexOfId = G1.a_2.e(_cursor, "symphony_id");
          final int _cursorIndexOfName = G1.a_2.e(_cursor, "symphony_name");
          final int _cursorIndexOfBucket = G1.a_2.e(_cursor, "symphony_bucket");
          final int _cursorIndexOfUri = G1.a_2.e(_cursor, "symphony_uri");
          final int _cursorIndexOfLocked = G1.a_2.e(_cursor, "symphony_locked");
          final int _cursorIndexOfDownloaded = G1.a_2.e(_cursor, "symphony_downloaded");
          // The list is presized to the row count. NULL text columns become null fields.
          final List<SymphonyEntity> _result = new ArrayList<SymphonyEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SymphonyEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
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
            _item = new SymphonyEntity(_tmpId,_tmpName,_tmpBucket,_tmpUri,_tmpLocked,_tmpDownloaded);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.m();
      }
    });
  }
}
