package app.ads2;

import android.app.Activity;

public class AdLifecycleStub {
    private static AdLifecycleStub instance;

    private AdLifecycleStub()
    {
    }

    public static AdLifecycleStub getInstance() {
        if (instance == null)
            instance = new AdLifecycleStub();
        return instance;
    }

    /**
     * Both methods are empty, so calling them has no effect.
     */
    public void onActivityShown(Activity activity)
    {
    }

    public void onActivityHidden(Activity activity)
    {
    }
}
