/*
 * A compiled statement that takes bindings and runs as an insert or as an update or delete.
 */
package app.sqlite;

public interface SqlStatement extends SqlBindings {

    long executeInsert();
    int executeUpdateDelete();
}
