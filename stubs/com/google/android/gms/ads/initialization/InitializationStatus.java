/*
 * A stand-in for Google Mobile Ads' InitializationStatus (com.google.android.gms.ads.initialization), written from
 * GlobalMonkey.initMediation, which reads nothing from it (the SDK's adapter status map is left out).
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
