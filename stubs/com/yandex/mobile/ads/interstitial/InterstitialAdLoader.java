// Stand-in for the Yandex Mobile Ads SDK (not available here): loads an interstitial for any
// non-blank unit id and reports the result to its listener on the main looper.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration config) {
        final String unitId = config == null ? null : config.getAdUnitId();
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdLoadListener l = listener;
            if (l == null) {
                return;
            }
            if (unitId == null || unitId.trim().isEmpty()) {
                l.onAdFailedToLoad(new AdRequestError(2, "invalid ad unit id"));
            } else {
                l.onAdLoaded(new InterstitialAd(unitId));
            }
        });
    }
}
