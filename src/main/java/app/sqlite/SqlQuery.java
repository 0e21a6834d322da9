/*
 * Pairs a SQL string with a step that binds its arguments onto SqlBindings.
 */
package app.sqlite;

public interface SqlQuery {
    void bindTo(SqlBindings db);
    String getSql();
}
