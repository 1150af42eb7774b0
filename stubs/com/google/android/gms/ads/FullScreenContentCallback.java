/*
 * A stand-in for Google Mobile Ads' FullScreenContentCallback (com.google.android.gms.ads), written from the
 * app's callers (GameBoard, GlobalMonkey). The served play-services-ads 19.0.1 predates it.
 */
package com.google.android.gms.ads;

/**
 * The SDK's class also has onAdImpression and onAdClicked, which this stub lacks.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
