/*
 * Holds two compile-time int constants, labelFirst and labelSecond, whose values differ by one.
 */
package app.resources;

public abstract class LabelRes {
    public static final int labelFirst = 2132018341;

    public static final int labelSecond = 2132018342;
}
