/*
 * The Room-generated implementation of MomentDatabase. It hands out one lazily created
 * MomentDao_Impl and builds the SQLite open helper, whose delegate creates, drops and validates
 * the Moment table at schema version 2. The delegate also forwards create, open and
 * destructive-migration events to registered callbacks, which is how MomentDatabase's seeding
 * callback runs. An identity hash stored in room_master_table lets Room notice, on open, a file
 * written under a different schema.
 */
package com.RK.voiceover.moment;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;

import androidx.room.InvalidationTracker;

import com.RK.voiceover.moment.MomentDao;
import com.RK.voiceover.moment.MomentDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MomentDatabase_Impl extends MomentDatabase {
  /**
   * Volatile so the double-checked locking in momentDao publishes a fully constructed DAO to other
   * threads.
   */
  private volatile MomentDao dao;

  @Override
  public MomentDao momentDao() {
    // The fast path skips the lock once the DAO exists. The re-check inside synchronized stops two
    // racing threads from each creating a DAO.
    if (this.dao != null) {
      return this.dao;
    } else {
      synchronized(this) {
        if(this.dao == null) {
          this.dao = new MomentDao_Impl(this);
        }
        return this.dao;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views, so the tracker
    // watches only the "Moment" table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Moment");
  }

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 2 is the schema version this helper opens at. An on-disk database with another version goes
    // through migration handling, which with MomentDatabase's destructive fallback means
    // dropAllTables followed by createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // moment_id is an autoincrement primary key. The locked and downloaded flags are stored as
        // NOT NULL integers, while name and uri may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Moment` (`moment_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `moment_name` TEXT, `moment_uri` TEXT, `moment_locked` INTEGER NOT NULL, `moment_downloaded` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The schema identity hash is stored under the fixed row id 42. It must equal the first
        // hash passed to RoomOpenHelper below, or opening fails the identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8d129c8d9b1a20c469a33bb0746d4c21')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // After the drop, callbacks get onDestructiveMigration. MomentDatabase's callback
        // overrides only onCreate, so it does nothing here.
        _db.execSQL("DROP TABLE IF EXISTS `Moment`");
        if (MomentDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MomentDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            MomentDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // This fires only when the database file is first created, and it is where
        // MomentDatabase's callback starts seeding the built-in moments.
        if (MomentDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MomentDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            MomentDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker initialised before user
        // callbacks run, so those callbacks can already query through Room.
        MomentDatabase_Impl.this.mDatabase = _db;
        MomentDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (MomentDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MomentDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            MomentDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // This builds the expected shape of the five columns and compares it with the table read
        // from disk. The fourth Column argument is the primary-key position: 1 for moment_id, 0
        // for the rest. Any change to the CREATE TABLE above must be mirrored here.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsMoment = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
        _columnsMoment.put("moment_id", new androidx.room.util.TableInfo.Column("moment_id", "INTEGER", true, 1, null, 1));
        _columnsMoment.put("moment_name", new androidx.room.util.TableInfo.Column("moment_name", "TEXT", false, 0, null, 1));
        _columnsMoment.put("moment_uri", new androidx.room.util.TableInfo.Column("moment_uri", "TEXT", false, 0, null, 1));
        _columnsMoment.put("moment_locked", new androidx.room.util.TableInfo.Column("moment_locked", "INTEGER", true, 0, null, 1));
        _columnsMoment.put("moment_downloaded", new androidx.room.util.TableInfo.Column("moment_downloaded", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysMoment = new HashSet(0);
        final HashSet _indicesMoment = new HashSet(0);
        final androidx.room.util.TableInfo _infoMoment = new androidx.room.util.TableInfo("Moment", _columnsMoment, _foreignKeysMoment, _indicesMoment);
        final androidx.room.util.TableInfo _existingMoment = androidx.room.util.TableInfo.read(_db, "Moment");
        if (! _infoMoment.equals(_existingMoment)) {
          // An invalid result carries the expected and found descriptions, which Room surfaces
          // when it refuses to open the database.
          return new RoomOpenHelper.ValidationResult(false, "Moment(com.RK.voiceover.moment.Moment).\n"
                  + " Expected:\n" + _infoMoment + "\n"
                  + " Found:\n" + _existingMoment);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8d129c8d9b1a20c469a33bb0746d4c21", "7755d1a5edcca90ce38eb583944f9c5c");
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The helper is created by the configured factory, under the database name from the
    // configuration, which is "Moment" as given by MomentDatabase.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List getAutoMigrations(Map _autoMigrationSpecs) {
    // No automatic migrations are declared, so an empty list is returned.
    return new ArrayList<>();
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converters the DAO needs come from MomentDao_Impl itself.
    _typeConvertersMap.put(MomentDao.class, MomentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  /**
   * Deletes every row of every table in one transaction, then compacts the file.
   */
  @Override
  public void clearAllTables() {
    // This throws if called on the main thread.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Moment`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Running in finally, the WAL checkpoint and the conditional compaction happen even if the
      // delete failed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
