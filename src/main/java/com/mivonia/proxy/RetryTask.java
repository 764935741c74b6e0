/*
 * Defers one of two ad steps for a context. Code 0 preloads the premium interstitial when idle.
 */
package com.mivonia.proxy;

import android.content.Context;

public final class RetryTask implements Runnable {
    public final int action;

    public final Context context;

    public RetryTask(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                PremiumInterstitialAdManager.INSTANCE.preloadWhenIdle(this.context);
                return;
            default:
                // Any other code runs the static Yandex post-initialization handler instead.
                YandexAdGate.onMobileAdsInitialized(this.context);
                return;
        }
    }
}
