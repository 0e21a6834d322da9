/*
 * Four int id constants whose values are copied into every caller at compile time.
 */
package app.resources2;

public abstract class ResIdsU {
    public static final int first = 0x7f0700bc;
    public static final int second = 0x7f0700c4;
    public static final int third = 0x7f0700c9;
    public static final int fourth = 0x7f0700cd;
}
