/*
 * Sends every message to logcat under the single TAG, at debug or error level, and formats a
 * message only when arguments are given.
 */
package logging;

import android.util.Log;

import java.util.Locale;

/**
 * Static logging wrapper over android.util.Log. A message with arguments is a String.format
 * pattern; one without is logged as it is.
 */
public final class Logger {
    private static final String TAG = "VoiceOver";

    private Logger() {
    }

    /**
     * Logs at debug level.
     */
    public static void log(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    /**
     * Logs at error level.
     */
    public static void error(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    private static String format(String message, Object... args) {
        // With no arguments, String.format is skipped, so a message containing a percent sign is
        // logged literally instead of throwing. Locale.US keeps a value such as 1.5 from being
        // formatted as 1,5 in other locales.
        return args.length == 0 ? message : String.format(Locale.US, message, args);
    }
}
