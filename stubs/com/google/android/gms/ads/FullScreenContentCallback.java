// Stand-in for the Google Mobile Ads SDK (not available here): callback for full-screen ad events;
// all methods are empty so app code overrides only what it needs.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
