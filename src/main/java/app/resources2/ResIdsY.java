/*
 * Two consecutive int id constants, inlined by the compiler into their readers.
 */
package app.resources2;

public abstract class ResIdsY {
        public static final int first = 0x7f0b000a;
        public static final int second = 0x7f0b000b;
}
