/*
 * A stand-in for Google Mobile Ads' LoadAdError (com.google.android.gms.ads), written from GlobalMonkey's
 * InterstitialAdLoadCallback. The served play-services-ads 19.0.1 predates it.
 */
package com.google.android.gms.ads;

/**
 * Unlike the SDK's LoadAdError, this stub has no getResponseInfo.
 */
public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
