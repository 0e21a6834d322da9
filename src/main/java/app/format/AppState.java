/*
 * Hands out one lazily created instance through getInstance; getCount reads a static counter that
 * belongs to the class, not to any instance.
 */
package app.format;

public class AppState
{
    private static int count;
    private static AppState instance;

    public static AppState getInstance()
    {
        if(instance == null)
            synchronized(AppState.class)
            {
                instance = new AppState();
            }
        return instance;
    }

    private AppState()
    {

    }

    public int getCount()
    {
        return count;
    }
}
