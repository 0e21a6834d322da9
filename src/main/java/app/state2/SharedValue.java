/*
 * Holds one process-wide integer in a static field, read and written through static accessors.
 */
package app.state2;

public class SharedValue {
    private static final SharedValue instance = new SharedValue();
    private static int value;

    public static int getValue() {
        return value;
    }
    public static void setValue(int value) {
        SharedValue.value = value;
    }
}
