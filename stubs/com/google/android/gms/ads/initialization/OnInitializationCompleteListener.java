/*
 * A stand-in for Google Mobile Ads' OnInitializationCompleteListener (com.google.android.gms.ads.initialization),
 * written from GlobalMonkey.initMediation.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
