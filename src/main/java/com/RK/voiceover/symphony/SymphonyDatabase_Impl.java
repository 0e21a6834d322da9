/*
 * Implements SymphonyDatabase for Room: it hands out one DAO, describes schema version 1 as a
 * single Symphony table, and checks on open that the stored table matches that description. The
 * open helper forwards create, open and destructive-migration events to the callbacks registered
 * on the builder, and that is how SymphonyDatabase's seeding callback gets run. clearAllTables
 * empties the table and compacts the file.
 */
package com.RK.voiceover.symphony;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.InvalidationTracker;

import app.symphony.SymphonyDao;
import app.symphony.SymphonyDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class SymphonyDatabase_Impl extends SymphonyDatabase {
    /**
     * volatile so a thread taking the unsynchronized fast path sees a fully constructed DAO.
     */
    private volatile SymphonyDao dao;

    @Override
    public SymphonyDao symphonyDao() {
        // Double-checked locking: the common case returns without locking, and the recheck inside
        // the lock keeps two racing threads from creating two DAOs.
        if (dao != null) {
            return dao;
        } else {
            synchronized(this) {
                if(dao == null) {
                    dao = new SymphonyDaoImpl(this);
                }
                return dao;
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables and no views, so change notifications track only the Symphony table.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);

        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Symphony");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 1 is the schema version. The first trailing string is the identity hash that
        // createAllTables writes into room_master_table, and Room compares the two when opening,
        // so they must stay equal.
        RoomOpenHelper _schemaHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // symphony_id is an autoincrement primary key, yet the explicit ids from the
                // seeding task are stored as given. The locked and downloaded columns are NOT NULL
                // integers holding booleans.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Symphony` (`symphony_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `symphony_name` TEXT, `symphony_bucket` TEXT, `symphony_uri` TEXT, `symphony_locked` INTEGER NOT NULL, `symphony_downloaded` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash lives in row 42, and INSERT OR REPLACE keeps exactly one such
                // row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a5877aefe911cbf1f7d75b3bc75cca3b')");
            }

            @Override
            public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Only the Symphony table is dropped, and then every registered callback learns of
                // the destructive migration.
                _db.execSQL("DROP TABLE IF EXISTS `Symphony`");
                if (SymphonyDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = SymphonyDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        SymphonyDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                if (SymphonyDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = SymphonyDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        SymphonyDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // mDatabase and the invalidation tracker are set before the user callbacks run, so
                // those callbacks can already query.
                SymphonyDatabase_Impl.this.mDatabase = _db;
                SymphonyDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (SymphonyDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = SymphonyDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        SymphonyDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {


            }

            @Override
            public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Removes full-text sync triggers before migrating; this schema defines none, so
                // the call has no effect here.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
                // Each Column gives the name, type, not-null flag, primary-key position (1 only
                // for symphony_id), default value and creation source.
                final HashMap<String, androidx.room.util.TableInfo.Column> _columnsSymphony = new HashMap<String, androidx.room.util.TableInfo.Column>(6);
                _columnsSymphony.put("symphony_id", new androidx.room.util.TableInfo.Column("symphony_id", "INTEGER", true, 1, null, 1));
                _columnsSymphony.put("symphony_name", new androidx.room.util.TableInfo.Column("symphony_name", "TEXT", false, 0, null, 1));
                _columnsSymphony.put("symphony_bucket", new androidx.room.util.TableInfo.Column("symphony_bucket", "TEXT", false, 0, null, 1));
                _columnsSymphony.put("symphony_uri", new androidx.room.util.TableInfo.Column("symphony_uri", "TEXT", false, 0, null, 1));
                _columnsSymphony.put("symphony_locked", new androidx.room.util.TableInfo.Column("symphony_locked", "INTEGER", true, 0, null, 1));
                _columnsSymphony.put("symphony_downloaded", new androidx.room.util.TableInfo.Column("symphony_downloaded", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysSymphony = new HashSet<>(0);
                final HashSet _indicesSymphony = new HashSet<>(0);
                final androidx.room.util.TableInfo _infoSymphony = new androidx.room.util.TableInfo("Symphony", _columnsSymphony, _foreignKeysSymphony, _indicesSymphony);
                final androidx.room.util.TableInfo _existingSymphony = androidx.room.util.TableInfo.read(_db, "Symphony");
                // Any difference in columns, foreign keys or indices fails validation, and the
                // message shows both the expected and the found layouts.
                if (! _infoSymphony.equals(_existingSymphony)) {
                    return new RoomOpenHelper.ValidationResult(false, "Symphony(com.RK.voiceover.symphony.Symphony).\n"
                            + " Expected:\n" + _infoSymphony + "\n"
                            + " Found:\n" + _existingSymphony);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a5877aefe911cbf1f7d75b3bc75cca3b", "f437d2c77e4c378b177221ec09e1ef0d");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_schemaHelper)
                .build();
        // The factory from the builder configuration opens the file; this helper supplies only the
        // schema callbacks.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public List getAutoMigrations(
            Map autoMigrationSpecs) {
        // No automatic migrations, so version changes fall back to the destructive migration set
        // on the builder.
        return new ArrayList<>();
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected Map getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The DAO declares which type converters it needs, and Room checks that they were
        // supplied.
        _typeConvertersMap.put(SymphonyDao.class, SymphonyDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * Deletes every row of every table in one transaction, then compacts the file.
     */
    @Override
    public void clearAllTables() {
        // Throws on the main thread, since this builder does not allow main-thread queries.
        super.assertNotMainThread();
        final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Symphony`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint folds the write-ahead log back into the main file before the VACUUM
            // that follows reclaims the freed space.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so the step is skipped while an outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
