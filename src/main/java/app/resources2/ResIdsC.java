/*
 * One compile-time int id constant, so each reader holds a copied value.
 */
package app.resources2;

public abstract class ResIdsC {
    public static final int singleId = 0x7f140144;
}
