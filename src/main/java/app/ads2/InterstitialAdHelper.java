package app.ads2;

import android.app.Activity;
import android.content.Context;

import app.format.AppState;

public class InterstitialAdHelper {
    private static InterstitialAdHelper instance;

    private InterstitialAdHelper()
    {
    }

    public static InterstitialAdHelper getInstance()
    {
        if(instance == null)
            instance = new InterstitialAdHelper();
        return instance;
    }

    /**
     * Does nothing for a null context or a nonzero AppState count. The manager repeats the null
     * check.
     */
    public void loadCoverMovieAd(final Context context)
    {
        if(context == null)
            return;

        // The same count gate applies to loading and showing, so a nonzero count blocks both.
        if(AppState.getInstance().getCount() == 0)
        {
            InterstitialAdManager.getInstance().loadCoverMovieAd(context);
        }
    }

    public void loadGifMovieAd(final Context context)
    {
        if(context == null)
            return;

        if(AppState.getInstance().getCount() == 0)
        {
            InterstitialAdManager.getInstance().loadGifMovieAd(context);
        }
    }

    public void loadSecondaryAd(final Context context)
    {
        if(context == null)
            return;

        if(AppState.getInstance().getCount() == 0)
        {
            InterstitialAdManager.getInstance().loadSecondaryAd(context);
        }
    }

    public void loadSaveAd(final Context context)
    {
        if(context == null)
            return;

        if(AppState.getInstance().getCount() == 0)
        {
            InterstitialAdManager.getInstance().loadSaveAd(context);
        }
    }

    /**
     * activity is not checked for null. It is passed to the manager unchanged.
     */
    public void showCoverMovieAd(final Activity activity) {
        if(AppState.getInstance().getCount() == 0)
        {
            InterstitialAdManager.getInstance().showCoverMovieAd(activity);
        }
    }

    public void showGifMovieAd(final Activity activity) {
        if (AppState.getInstance().getCount() == 0)
        {
            InterstitialAdManager.getInstance().showGifMovieAd(activity);
        }
    }

    /**
     * With a nonzero count nothing is shown and no log line is written, unlike an empty slot in
     * the manager.
     */
    public void showSaveAd(final Activity activity) {
        if (AppState.getInstance().getCount() == 0)
        {
            InterstitialAdManager.getInstance().showSaveAd(activity);
        }
    }
}
