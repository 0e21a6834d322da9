/*
 * Binds a statement's positional parameters by index, one method per value type, and can be
 * closed.
 */
package app.sqlite;

import java.io.Closeable;

public interface SqlBindings extends Closeable {
    void bindBlob(int paramIndex, byte[] value);
    void bindDouble(int paramIndex, double value);
    void bindLong(int paramIndex, long value);
    void bindNull(int paramIndex);
    void bindString(int paramIndex, String value);
}
