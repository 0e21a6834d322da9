/*
 * Two int id constants, which the compiler inlines into every class that reads them.
 */
package app.resources2;

public abstract class ResIdsA {

    public static final int primaryId = 0x7f110000;
    public static final int secondaryId = 0x7f110001;
}
