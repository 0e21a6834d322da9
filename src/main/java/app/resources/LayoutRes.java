/*
 * Holds four compile-time int constants whose values rise by one from layoutFirst to layoutFourth.
 */
package app.resources;

public abstract class LayoutRes {
    public static final int layoutFirst = 2131558454;
    public static final int layoutSecond = 2131558455;
    public static final int layoutThird = 2131558456;
    public static final int layoutFourth = 2131558457;
}
