/*
 * A stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads), written from the app's callers
 * (GlobalMonkey.adSize; the fragments call getHeightInPixels(Context) on it). Sizes are in dp, as in the SDK.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Unlike the SDK's AdSize, this stub has no size constants such as BANNER and no width or height
 * getters.
 */
public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
