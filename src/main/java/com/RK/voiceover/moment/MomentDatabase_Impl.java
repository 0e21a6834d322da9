package com.RK.voiceover.moment;

import E1.g_2;
import E1.t_2;

import androidx.room.InvalidationTracker;

import moment.MomentDao;
import moment.MomentDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MomentDatabase_Impl extends MomentDatabase {
  /**
   * Volatile so a DAO published inside the lock is seen by the unlocked read below.
   */
  private volatile MomentDao dao;

  @Override
  public MomentDao momentDao() {
    if (this.dao != null) {
      return this.dao;
    } else {
      synchronized(this) {
        // Second check under the lock: racing first callers still create only one MomentDao_Impl.
        if(this.dao == null) {
          this.dao = new MomentDao_Impl(this);
        }
        return this.dao;
      }
    }
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Moment");
  }

  @Override
  protected I1.h_2 h(g_2 config) {
    final t_2 _openCallback = new t_2(config, new t_2.b_2(2) {
      @Override
      public void a(I1.g_2 _db) {
        // moment_name and moment_uri may be NULL; locked and downloaded are NOT NULL integers.
        // This must stay identical to the columns checked in g below, or that check returns false.
        _db.u("CREATE TABLE IF NOT EXISTS `Moment` (`moment_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `moment_name` TEXT, `moment_uri` TEXT, `moment_locked` INTEGER NOT NULL, `moment_downloaded` INTEGER NOT NULL)");
        _db.u("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash equals the first hash passed at the end of this constructor call; the
        // two are kept identical.
        _db.u("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8d129c8d9b1a20c469a33bb0746d4c21')");
      }

      @Override
      public void b(I1.g_2 _db) {
        // Drops the table and every row, including the seeded moments, before notifying each entry
        // of h.
        _db.u("DROP TABLE IF EXISTS `Moment`");
        if (MomentDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = MomentDatabase_Impl.this.h.size(); _i < _size; _i++) {
            MomentDatabase_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      @Override
      public void c(I1.g_2 _db) {
        if (MomentDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = MomentDatabase_Impl.this.h.size(); _i < _size; _i++) {
            MomentDatabase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(I1.g_2 _db) {
        // a is assigned and w called before the callbacks run, so they run after both.
        MomentDatabase_Impl.this.a = _db;
        MomentDatabase_Impl.this.w(_db);
        if (MomentDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = MomentDatabase_Impl.this.h.size(); _i < _size; _i++) {
            MomentDatabase_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(I1.g_2 _db) {
      }

      @Override
      public void f(I1.g_2 _db) {
        G1.b_2.a(_db);
      }

      @Override
      public t_2.c_2 g(I1.g_2 _db) {
        // Must list the same five columns, types and nullability as the CREATE TABLE above.
        final HashMap<String, G1.f_2.a_2> _columnsMoment = new HashMap<String, G1.f_2.a_2>(5);
        _columnsMoment.put("moment_id", new G1.f_2.a_2("moment_id", "INTEGER", true, 1, null, 1));
        _columnsMoment.put("moment_name", new G1.f_2.a_2("moment_name", "TEXT", false, 0, null, 1));
        _columnsMoment.put("moment_uri", new G1.f_2.a_2("moment_uri", "TEXT", false, 0, null, 1));
        _columnsMoment.put("moment_locked", new G1.f_2.a_2("moment_locked", "INTEGER", true, 0, null, 1));
        _columnsMoment.put("moment_downloaded", new G1.f_2.a_2("moment_downloaded", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysMoment = new HashSet(0);
        final HashSet _indicesMoment = new HashSet(0);
        final G1.f_2 _infoMoment = new G1.f_2("Moment", _columnsMoment, _foreignKeysMoment, _indicesMoment);
        final G1.f_2 _existingMoment = G1.f_2.a(_db, "Moment");
        // On mismatch the result is false, with the expected and found table descriptions for
        // diagnosis.
        if (! _infoMoment.equals(_existingMoment)) {
          return new t_2.c_2(false, "Moment(com.RK.voiceover.moment.Moment).\n"
                  + " Expected:\n" + _infoMoment + "\n"
                  + " Found:\n" + _existingMoment);
        }
        return new t_2.c_2(true, null);
      }
    }, "8d129c8d9b1a20c469a33bb0746d4c21", "7755d1a5edcca90ce38eb583944f9c5c");
    final I1.h_2.b_2 _sqliteConfig = I1.h_2.b_2.a(config.a)
        .d(config.b)
        .c(_openCallback)
        .b();
    final I1.h_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public List j(Map _autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public Set p() {
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Converters are registered per DAO class, keyed by MomentDao.
    _typeConvertersMap.put(MomentDao.class, MomentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
