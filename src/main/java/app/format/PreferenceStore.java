/*
 * Reads and writes int and long values in the app's private SharedPreferences file named
 * PREFERENCE, behind a lazily created singleton that holds no state of its own. Each call looks
 * the file up again from the context it is given, so any context of the app reaches the same
 * values. Writes use apply(), which updates the in-memory copy at once and saves to disk in the
 * background. The numbered variants only delegate to the unnumbered methods.
 */
package app.format;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore
{
    private static PreferenceStore instance;

    public static PreferenceStore getInstance()
    {
        if(instance == null)
            synchronized(PreferenceStore.class)
            {
                instance = new PreferenceStore();
            }
        return instance;
    }

    private PreferenceStore()
    {

    }

    public int getInt(Context context, String key, int defaultValue)
    {
        SharedPreferences preferences = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        // Returns defaultValue when the key is absent; a key stored with putLong is a long and
        // cannot be read back through getInt.
        return preferences.getInt(key, defaultValue);
    }

    public void remove(Context context, String key)
    {
        SharedPreferences preferences = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        preferences.edit().remove(key).apply();
    }

    public void putInt(Context context, String key, int value)
    {
        SharedPreferences preferences = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        preferences.edit().putInt(key, value).apply();
    }

    /** The long counterpart of putInt, in the same file. */
    public void putLong(Context context, String key, long value)
    {
        SharedPreferences preferences = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        preferences.edit().putLong(key, value).apply();
    }

    /** The same as getInt. */
    public int getInt2(Context context, String key, int defaultValue)
    {
        return getInt(context, key, defaultValue);
    }

    /** The same as putInt. */
    public void putInt2(Context context, String key, int value)
    {
        putInt(context, key, value);
    }

    /** The same as remove. */
    public void remove2(Context context, String key)
    {
        remove(context, key);
    }
}
