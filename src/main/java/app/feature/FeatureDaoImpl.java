package app.feature;

import E1.i_2;
import E1.j_2;
import E1.r_2;
import E1.u_2;
import E1.z_2;

import G1.a_2;
import G1.b_2;

import I1.k_2;

import android.database.Cursor;

import androidx.lifecycle.s_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * All SQL text is fixed in the constructor; each query method builds its own statement per call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FeatureDaoImpl implements FeatureDao {
    private final r_2 __db;

    private final j_2<Feature> __insertionAdapterOfFeature;

    private final i_2 __updateAdapterOfFeature;

    private final z_2 __preparedStmtOfUpdateFavorite;

    private final z_2 __preparedStmtOfClearFavorites;

    public FeatureDaoImpl(final r_2 __db) {
        this.__db = __db;
        this.__insertionAdapterOfFeature = new j_2<Feature>(__db) {
            @Override
            protected String e() {
                // nullif turns an id of 0 into NULL, so 0 means the row has no id yet. OR ABORT
                // fails this statement on any constraint conflict.
                return "INSERT OR ABORT INTO `Feature` (`feature_id`,`feature_name`,`feature_description`,`feature_icon_uri`,`feature_group_id`,`feature_favorite`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            protected void i(final k_2 stmt, final Feature value) {
                // Indexes 1 to 6 follow the column list above; feature_icon_uri receives the
                // integer iconRes.
                stmt.R(1, value.getId());
                // Each nullable field is tested first, so null values never reach w() or R().
                if (value.getName() == null) {
                    stmt.u0(2);
                } else {
                    stmt.w(2, value.getName());
                }
                if (value.getDescription() == null) {
                    stmt.u0(3);
                } else {
                    stmt.w(3, value.getDescription());
                }
                if (value.getIconRes() == null) {
                    stmt.u0(4);
                } else {
                    stmt.R(4, value.getIconRes());
                }
                stmt.R(5, value.getGroupId());
                // Stored as 1 or 0; the readers treat any non-zero value as true.
                final int _tmp = value.isFavorite() ? 1 : 0;
                stmt.R(6, _tmp);
            }
        };
        this.__updateAdapterOfFeature = new i_2(__db) {
            @Override
            protected String e() {
                return "UPDATE OR ABORT `Feature` SET `feature_id` = ?,`feature_name` = ?,`feature_description` = ?,`feature_icon_uri` = ?,`feature_group_id` = ?,`feature_favorite` = ? WHERE `feature_id` = ?";
            }
        };
        this.__preparedStmtOfUpdateFavorite = new z_2(__db) {
            @Override
            public String e() {
                // NOT ? stores the opposite of the argument: updateFavorite(true, 5) sets row 5 to
                // 0, and updateFavorite(false, 5) sets it to 1.
                final String _query = "UPDATE Feature SET feature_favorite = NOT ? WHERE feature_id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClearFavorites = new z_2(__db) {
            @Override
            public String e() {
                // No WHERE clause: every row is reset to 0.
                final String _query = "UPDATE Feature SET feature_favorite = 0";
                return _query;
            }
        };
    }

    public static List getRequiredTypes() {
        return Collections.emptyList();
    }

    @Override
    public void clearFavorites() {
        this.__db.d();
        final k_2 _stmt = this.__preparedStmtOfClearFavorites.b();
        // The inner finally runs i() after e() even if z() throws, and D() is reached only when
        // z() returns. The outer finally always hands the statement back through h().
        try {
            __db.e();
            try {
                _stmt.z();
                __db.D();
            } finally {
                __db.i();
            }
        } finally {
            this.__preparedStmtOfClearFavorites.h(_stmt);
        }
    }

    @Override
    public void insertFeature(final Feature feature) {
        this.__db.d();
        // If j() throws, D() is skipped but i() still runs.
        this.__db.e();
        try {
            this.__insertionAdapterOfFeature.j(feature);
            this.__db.D();
        } finally {
            this.__db.i();
        }
    }

    @Override
    public s_2<List<Feature>> getFeaturesByFavorite(final boolean isFavorite) {
        final String _sql = "SELECT * FROM Feature  WHERE feature_favorite = ? ORDER BY feature_id";
        // The count 1 matches the single placeholder bound below.
        final u_2 _statement = u_2.h(_sql, 1);
        int _argIndex = 1;
        final int _tmp = isFavorite ? 1 : 0;
        _statement.R(_argIndex, _tmp);
        return __db.m().e(new String[]{"Feature"}, false, new Callable<List<Feature>>() {
            @Override
            public List<Feature> call() throws Exception {
                // Closed in finally, so a failed column lookup or read does not leave it open.
                final Cursor _cursor = b_2.b(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = a_2.e(_cursor, "feature_id");
                    final int _cursorIndexOfName = a_2.e(_cursor, "feature_name");
                    final int _cursorIndexOfDescription = a_2.e(_cursor, "feature_description");
                    final int _cursorIndexOfIconRes = a_2.e(_cursor, "feature_icon_uri");
                    final int _cursorIndexOfGroupId = a_2.e(_cursor, "feature_group_id");
                    final int _cursorIndexOfFavorite = a_2.e(_cursor, "feature_favorite");
                    // No matching rows give an empty list, never null.
                    final List<Feature> _result = new ArrayList<Feature>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final int _tmpId;
                        // id, group id and favorite are read without a NULL check, unlike name,
                        // description and icon.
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
                        // Any non-zero value counts as favorite, matching the 1 or 0 written on
                        // insert.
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
                // m() runs only when this callable is collected, so the bound statement stays
                // available for every call() until then.
                _statement.m();
            }
        });
    }

    @Override
    public void updateFavorite(final boolean isFavorite, final int featureId) {
        this.__db.d();
        final k_2 _stmt = this.__preparedStmtOfUpdateFavorite.b();
        int _argIndex = 1;
        final int _tmp = isFavorite ? 1 : 0;
        // Bind order matters: the first placeholder is the flag, the second the feature id.
        _stmt.R(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.R(_argIndex, featureId);
        try {
            __db.e();
            try {
                _stmt.z();
                __db.D();
            } finally {
                __db.i();
            }
        } finally {
            this.__preparedStmtOfUpdateFavorite.h(_stmt);
        }
    }

    @Override
    public s_2<List<Feature>> getFeaturesByGroup(final int group_id) {
        // Same mapping as getFeaturesByFavorite; only the filter differs. Both order rows by
        // feature_id ascending.
        final String _sql = "SELECT * FROM Feature  WHERE feature_group_id = ? ORDER BY feature_id";
        final u_2 _statement = u_2.h(_sql, 1);
        int _argIndex = 1;
        _statement.R(_argIndex, group_id);
        return __db.m().e(new String[]{"Feature"}, false, new Callable<List<Feature>>() {
            @Override
            public List<Feature> call() throws Exception {
                final Cursor _cursor = b_2.b(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = a_2.e(_cursor, "feature_id");
                    final int _cursorIndexOfName = a_2.e(_cursor, "feature_name");
                    final int _cursorIndexOfDescription = a_2.e(_cursor, "feature_description");
                    final int _cursorIndexOfIconRes = a_2.e(_cursor, "feature_icon_uri");
                    final int _cursorIndexOfGroupId = a_2.e(_cursor, "feature_group_id");
                    final int _cursorIndexOfFavorite = a_2.e(_cursor, "feature_favorite");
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
                _statement.m();
            }
        });
    }
}
