/*
 * Holds a context, ad unit id, request and callback so an ad load can run later as a Runnable; run
 * converts the request with toRequestData and passes it, with the callback, to d on a new Np built
 * from the context and id.
 */
package app.ads;

import com.google.android.gms.ads.AdRequest;

import android.content.Context;

import com.google.android.gms.internal.ads.Np;
import com.google.android.gms.internal.ads.jo;

public final class RewardedAdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest requestProvider;
    public final AdCallbackBase callback;

    public RewardedAdLoadTask(Context context, String adUnitId, AdRequest requestProvider, AdCallbackBase callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestProvider = requestProvider;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String adUnitId = this.adUnitId;
        AdRequest requestProvider = this.requestProvider;
        AdCallbackBase callback = this.callback;

        try {
            new Np(context, adUnitId).d(requestProvider.toRequestData(), callback);
        } catch (IllegalStateException e) {
            // An IllegalStateException from the load call stops here and is passed on with a fixed
            // label, so it never leaves run.
            jo.c(context).a(e, "RewardedInterstitialAd.load");
        }

    }
}
