/*
 * A single compile-time int id constant that callers reference.
 */
package app.resources2;

public abstract class ResIdsW {
        public static final int id = 0x7f090000;
}
