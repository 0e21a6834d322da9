/*
 * A single int id constant, inlined wherever it is read.
 */
package app.resources2;

public abstract class ResIdsS {
        public static final int id = 0x7f030003;
}
