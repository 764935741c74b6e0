/*
 * Runs one of two deferred actions for a context, chosen by action code.
 */
package com.mivonia.proxy;

import android.content.Context;

public final class PreloadTask implements Runnable {
    public final int action;

    public final Context context;

    public PreloadTask(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                ((MainActivity) this.context).executePremiumConnect();
                return;
            default:
                PremiumInterstitialAdManager.INSTANCE.preloadWhenIdle(this.context);
                return;
        }
    }
}
