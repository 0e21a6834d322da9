/*
 * Holds one view id as a compile-time int constant.
 */
package app.ids;

public abstract class ViewIds {
    public static final int viewId = 2131362548;
}
