/*
 * A stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads.interstitial), written from
 * GlobalMonkey (load, setFullScreenContentCallback, show). There is no ad service: every load answers
 * "no fill" through the caller's callback, on the main looper, as the SDK does when no ad is available.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    // the SDK's AdRequest.ERROR_CODE_NO_FILL and its message
    private static final int ERROR_CODE_NO_FILL = 3;

    /**
     * The context, ad unit id and request are ignored, and unlike the SDK no ad is ever requested,
     * so onAdLoaded is never called from here.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
