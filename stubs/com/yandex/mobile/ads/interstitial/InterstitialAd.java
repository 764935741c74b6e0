// Stand-in for the Yandex Mobile Ads SDK (not available here): a loaded interstitial that, when shown,
// reports shown, impression and dismissed to its listener on the main looper.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {
    private final String adUnitId;
    private InterstitialAdEventListener listener;
    private boolean shown;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        final boolean alreadyShown = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdEventListener l = listener;
            if (l == null) {
                return;
            }
            if (alreadyShown) {
                l.onAdFailedToShow(new AdError("ad already shown"));
            } else {
                l.onAdShown();
                l.onAdImpression(new ImpressionData(adUnitId));
                l.onAdDismissed();
            }
        });
    }
}
