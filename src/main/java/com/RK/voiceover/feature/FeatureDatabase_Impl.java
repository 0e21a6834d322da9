/*
 * Room implementation of FeatureDatabase. It builds the SQLite open helper for schema version 2,
 * which creates, drops and validates the single Feature table and forwards lifecycle events to the
 * callbacks registered on the builder. On open it records the database and starts the invalidation
 * tracker, which watches Feature for changes. The FeatureDao is created lazily once and then
 * shared, and clearAllTables empties the table.
 */
package com.RK.voiceover.feature;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.feature.FeatureDao;
import app.feature.FeatureDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FeatureDatabase_Impl extends FeatureDatabase {
  // volatile so that the unlocked null check in featureDao sees a fully published DAO written by
  // another thread.
  private volatile FeatureDao _featureDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 2 is the schema version. A file at another version goes through migration, which the
    // builder's fallbackToDestructiveMigration turns into dropAllTables followed by a fresh
    // create.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // feature_id autoincrements, while feature_group_id and feature_favorite are NOT NULL, so
        // every insert must supply those two.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Feature` (`feature_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `feature_name` TEXT, `feature_description` TEXT, `feature_icon_uri` INTEGER, `feature_group_id` INTEGER NOT NULL, `feature_favorite` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored identity hash is the same literal passed as the first hash to RoomOpenHelper
        // below; that is how a later open checks the file's schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '54621fb56fac97751878f146060cd660')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `Feature`");
        // Registered callbacks, including FeatureDatabase's seeding callback, are told about the
        // destructive drop here.
        if (FeatureDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = FeatureDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) FeatureDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // FeatureDatabase's onCreate callback, and with it the seeding, is triggered here after
        // the tables exist.
        if (FeatureDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = FeatureDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) FeatureDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase must be set before the callbacks below run, so that they can use the open
        // database.
        FeatureDatabase_Impl.this.mDatabase = db;
        // Change tracking starts on this connection before any onOpen callback can issue queries.
        FeatureDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (FeatureDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = FeatureDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) FeatureDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Clears any full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column gives the name, type, not-null flag, primary-key position (1 only for
        // feature_id), default value and origin; these must match what createAllTables declares.
        final HashMap<String, TableInfo.Column> _columnsFeature = new HashMap<String, TableInfo.Column>(6);
        _columnsFeature.put("feature_id", new TableInfo.Column("feature_id", "INTEGER", true, 1, null, 1));
        _columnsFeature.put("feature_name", new TableInfo.Column("feature_name", "TEXT", false, 0, null, 1));
        _columnsFeature.put("feature_description", new TableInfo.Column("feature_description", "TEXT", false, 0, null, 1));
        _columnsFeature.put("feature_icon_uri", new TableInfo.Column("feature_icon_uri", "INTEGER", false, 0, null, 1));
        _columnsFeature.put("feature_group_id", new TableInfo.Column("feature_group_id", "INTEGER", true, 0, null, 1));
        _columnsFeature.put("feature_favorite", new TableInfo.Column("feature_favorite", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeature = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeature = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeature = new TableInfo("Feature", _columnsFeature, _foreignKeysFeature, _indicesFeature);
        final TableInfo _existingFeature = TableInfo.read(db, "Feature");
        // Any difference, for example a column whose not-null flag differs, fails validation with
        // both schemas in the message, and the database is not opened.
        if (!_infoFeature.equals(_existingFeature)) {
          return new RoomOpenHelper.ValidationResult(false, "Feature(com.RK.voiceover.feature.Feature).\n"
                  + " Expected:\n" + _infoFeature + "\n"
                  + " Found:\n" + _existingFeature);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "54621fb56fac97751878f146060cd660", "cd85c45d005521707c8fc74c3471c070");
    final SupportSQLiteOpenHelper.Configuration _sqLiteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration, so the actual SQLite helper is whichever
    // one the builder supplied.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqLiteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the Feature table is tracked, with no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Feature");
  }

  /**
   * Deletes every row of Feature in one transaction, then checkpoints and vacuums the file.
   */
  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Feature`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in finally, so they follow even a failed delete. VACUUM is
      // skipped while an outer transaction is still open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO to the converters it needs, so that Room can check they were provided.
    _typeConvertersMap.put(FeatureDao.class, FeatureDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are declared, so this method and the next return
    // empty collections.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public FeatureDao featureDao() {
    // Double-checked locking: the fast path returns the cached DAO without locking, and the
    // synchronized block re-checks so that only one FeatureDaoImpl is ever created.
    if (_featureDao != null) {
      return _featureDao;
    } else {
      synchronized(this) {
        if(_featureDao == null) {
          _featureDao = new FeatureDaoImpl(this);
        }
        return _featureDao;
      }
    }
  }
}
