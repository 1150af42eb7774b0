/*
 * A stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), written from GlobalMonkey's
 * `new AdRequest.Builder().build()`. The request carries nothing: the ads stand-in fills no request.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Unlike the SDK's Builder, this one has no setters, so every request is empty.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
