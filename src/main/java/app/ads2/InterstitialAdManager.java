package app.ads2;

import com.google.android.gms.ads.AdRequest;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class InterstitialAdManager {
    private static InterstitialAdManager instance;

    /**
     * Package-private so the load and content callbacks can set and clear it. Null means no ad is
     * held.
     */
    com.google.android.gms.ads.interstitial.InterstitialAd coverMovieAd;

    com.google.android.gms.ads.interstitial.InterstitialAd gifMovieAd;

    com.google.android.gms.ads.interstitial.InterstitialAd secondaryAd;

    com.google.android.gms.ads.interstitial.InterstitialAd saveAd;

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        if (instance == null)
            instance = new InterstitialAdManager();
        return instance;
    }

    /**
     * Fills coverMovieAd through GifMovieAdLoadCallback, whose dismiss handler calls this method
     * again with the same context.
     */
    public void loadCoverMovieAd(final Context context) {
        if (context == null)
            return;

        com.google.android.gms.ads.interstitial.InterstitialAd.load(
                context,
                "YOUR_COVER_MOVIE_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new GifMovieAdLoadCallback(this, context)
        );
    }

    /**
     * Fills gifMovieAd through CoverMovieAdLoadCallback. The callback keeps the context for the
     * reload after dismissal.
     */
    public void loadGifMovieAd(final Context context) {
        if (context == null)
            return;

        com.google.android.gms.ads.interstitial.InterstitialAd.load(
                context,
                "YOUR_GIF_MOVIE_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new CoverMovieAdLoadCallback(this, context)
        );
    }

    public void loadSecondaryAd(final Context context) {
        if (context == null)
            return;

        com.google.android.gms.ads.interstitial.InterstitialAd.load(
                context,
                "YOUR_SECONDARY_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new SecondaryAdLoadCallback(this, context)
        );
    }

    public void loadSaveAd(final Context context) {
        if (context == null)
            return;

        com.google.android.gms.ads.interstitial.InterstitialAd.load(
                context,
                "YOUR_SAVE_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new SaveAdLoadCallback(this, context)
        );
    }

    /**
     * A null field means the load failed, never ran, or the ad was dismissed. In that case only a
     * log line is written.
     */
    public void showCoverMovieAd(final Activity activity) {
        if (coverMovieAd != null) {
            coverMovieAd.show(activity);
        } else {
            Log.e("InterstitialAds", "Admob showAdMobCoverMovieInterstitialAds did not load");
        }
    }

    public void showGifMovieAd(final Activity activity) {
        if (gifMovieAd != null) {
            gifMovieAd.show(activity);
        } else {
            Log.e("InterstitialAds", "Admob GIFMovieInterstitialAd did not load");
        }
    }

    public void showSaveAd(final Activity activity) {
        if (saveAd != null) {
            saveAd.show(activity);
        } else {
            Log.e("InterstitialAds", "Admob SaveInterstitialAds did not load");
        }
    }
}
