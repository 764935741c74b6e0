/*
 * Runs one of three preload steps by action code, so the step can be handed to a thread or
 * executor. Code 0 preloads the premium interstitial when idle. Code 1 preloads the Yandex
 * interstitial.
 */
package com.mivonia.proxy;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

public final class PreloadDelayedTask implements Runnable {
    public final int action;

    public final Context context;

    public PreloadDelayedTask(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                PremiumInterstitialAdManager.INSTANCE.preloadWhenIdle(this.context);
                return;
            case 1:
                YandexAdGate.INSTANCE.preloadInterstitial(this.context);
                return;
            // Any other code, such as the 2 that SdkInitTask passes, writes the app's ART profile
            // through ProfileInstaller.
            default:
                ProfileInstaller.writeProfile(this.context);
                return;
        }
    }
}
