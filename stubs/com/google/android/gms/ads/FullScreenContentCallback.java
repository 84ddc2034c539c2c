/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback (the SDK is not served): what a shown
 * ad reports.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdImpression() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
