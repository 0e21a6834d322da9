/*
 * One compile-time int id constant; changing it means recompiling every user.
 */
package app.resources2;

public abstract class ResIdsT {
    public static final int id = 0x7f060094;
}
