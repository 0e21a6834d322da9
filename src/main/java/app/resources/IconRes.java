/*
 * Holds one compile-time int constant, icon, and nothing else.
 */
package app.resources;

public abstract class IconRes {

    public static final int icon = 2131230885;
}
