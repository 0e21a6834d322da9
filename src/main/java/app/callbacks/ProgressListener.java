package app.callbacks;

/**
 * Reports a name and an integer progress through separate calls.
 */
public interface ProgressListener {
    void setName(String name);
    void openTool(int position);

    /** Shows the screen with the given tag; the same as setName. */
    default void openFragment(String tag) {
        setName(tag);
    }
}
