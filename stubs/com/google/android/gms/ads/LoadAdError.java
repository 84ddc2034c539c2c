/*
 * Stand-in for Google Mobile Ads' LoadAdError (the SDK is not served): why a load failed.
 */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
