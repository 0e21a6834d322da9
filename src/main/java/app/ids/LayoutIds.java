/*
 * Holds one layout id as a compile-time int constant.
 */
package app.ids;

public abstract class LayoutIds {
    public static final int layoutId = 2130969657;
}
