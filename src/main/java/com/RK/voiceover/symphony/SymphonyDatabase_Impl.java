package com.RK.voiceover.symphony;

import E1.g_2;
import E1.r_2;
import E1.t_2;

import I1.h_2;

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
     * Volatile together with the double-checked lock gives one dao per database, and the lock is
     * taken only on the first calls.
     */
    private volatile SymphonyDao dao;

    @Override
    public SymphonyDao symphonyDao() {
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
    protected InvalidationTracker g() {
        // Empty maps mean no shadow tables or views. Only "Symphony" is tracked.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);

        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Symphony");
    }

    @Override
    protected h_2 h(g_2 configuration) {
        t_2 _schemaHelper = new t_2(configuration, new t_2.b_2(1) {
            @Override
            public void a(I1.g_2 _db) {
                // symphony_id is an autoincrement key, though the seed rows set ids 1 to 33
                // explicitly. Name, bucket and uri may be null; the two flag columns may not.
                _db.u("CREATE TABLE IF NOT EXISTS `Symphony` (`symphony_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `symphony_name` TEXT, `symphony_bucket` TEXT, `symphony_uri` TEXT, `symphony_locked` INTEGER NOT NULL, `symphony_downloaded` INTEGER NOT NULL)");
                _db.u("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash is the same string passed as the first hash argument to the helper
                // below, and the two must stay equal.
                _db.u("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a5877aefe911cbf1f7d75b3bc75cca3b')");
            }

            @Override
            public void b(I1.g_2 _db) {
                // The table is dropped first; the registered callbacks in h are then notified in
                // order.
                _db.u("DROP TABLE IF EXISTS `Symphony`");
                if (SymphonyDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = SymphonyDatabase_Impl.this.h.size(); _i < _size; _i++) {
                        SymphonyDatabase_Impl.this.h.get(_i).b(_db);
                    }
                }
            }

            @Override
            public void c(I1.g_2 _db) {
                if (SymphonyDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = SymphonyDatabase_Impl.this.h.size(); _i < _size; _i++) {
                        SymphonyDatabase_Impl.this.h.get(_i).a(_db);
                    }
                }
            }

            @Override
            public void d(I1.g_2 _db) {
                SymphonyDatabase_Impl.this.a = _db;
                SymphonyDatabase_Impl.this.w(_db);
                if (SymphonyDatabase_Impl.this.h != null) {
                    for (int _i = 0, _size = SymphonyDatabase_Impl.this.h.size(); _i < _size; _i++) {
                        SymphonyDatabase_Impl.this.h.get(_i).c(_db);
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
                // This column list must stay in step with the CREATE TABLE statement above. Any
                // difference makes the comparison below fail, with an Expected/Found message.
                final HashMap<String, G1.f_2.a_2> _columnsSymphony = new HashMap<String, G1.f_2.a_2>(6);
                _columnsSymphony.put("symphony_id", new G1.f_2.a_2("symphony_id", "INTEGER", true, 1, null, 1));
                _columnsSymphony.put("symphony_name", new G1.f_2.a_2("symphony_name", "TEXT", false, 0, null, 1));
                _columnsSymphony.put("symphony_bucket", new G1.f_2.a_2("symphony_bucket", "TEXT", false, 0, null, 1));
                _columnsSymphony.put("symphony_uri", new G1.f_2.a_2("symphony_uri", "TEXT", false, 0, null, 1));
                _columnsSymphony.put("symphony_locked", new G1.f_2.a_2("symphony_locked", "INTEGER", true, 0, null, 1));
                _columnsSymphony.put("symphony_downloaded", new G1.f_2.a_2("symphony_downloaded", "INTEGER", true, 0, null, 1));
                final HashSet _foreignKeysSymphony = new HashSet<>(0);
                final HashSet _indicesSymphony = new HashSet<>(0);
                final G1.f_2 _infoSymphony = new G1.f_2("Symphony", _columnsSymphony, _foreignKeysSymphony, _indicesSymphony);
                final G1.f_2 _existingSymphony = G1.f_2.a(_db, "Symphony");
                if (! _infoSymphony.equals(_existingSymphony)) {
                    return new t_2.c_2(false, "Symphony(com.RK.voiceover.symphony.Symphony).\n"
                            + " Expected:\n" + _infoSymphony + "\n"
                            + " Found:\n" + _existingSymphony);
                }
                return new t_2.c_2(true, null);
            }
        }, "a5877aefe911cbf1f7d75b3bc75cca3b", "f437d2c77e4c378b177221ec09e1ef0d");
        final h_2.b_2 _sqliteConfig = h_2.b_2.a(configuration.a)
                .d(configuration.b)
                .c(_schemaHelper)
                .b();
        final h_2 _helper = configuration.c.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public List j(
            Map autoMigrationSpecs) {
        // No automatic migrations are supplied.
        return new ArrayList<>();
    }

    @Override
    public Set p() {
        return new HashSet<>();
    }

    @Override
    protected Map q() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // SymphonyDao is mapped to an empty list, so it uses no type converters.
        _typeConvertersMap.put(SymphonyDao.class, SymphonyDaoImpl.emptyList());
        return _typeConvertersMap;
    }
}
