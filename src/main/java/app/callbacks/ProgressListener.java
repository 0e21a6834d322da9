package app.callbacks;

/**
 * Reports a name and an integer progress through separate calls.
 */
public interface ProgressListener {
    void setName(String name);
    void setProgress(int progress);
}
