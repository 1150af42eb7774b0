/*
 * A stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads), written from GlobalMonkey.initMediation.
 * The served play-services-ads 19.0.1 has no modern API the app calls (AdError, FullScreenContentCallback,
 * InterstitialAd.load), so the SDK is replaced as a whole: there is no ad service and no mediation adapter;
 * initialization completes on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * No SDK work is done: the context is ignored, and the only effect is the posted completion
     * with an empty status; with a null listener nothing happens at all.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }
}
