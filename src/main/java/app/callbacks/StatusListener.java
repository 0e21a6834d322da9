/*
 * Callback contract for signalling completion and showing a message string.
 */
package app.callbacks;

public interface StatusListener {
    void onFinish();
    void showMessage(String message);
}
