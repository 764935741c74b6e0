/*
 * Runs one of three startup steps by action code. Codes 0 and 1 start idle-time preloads for the
 * premium and Yandex ads.
 */
package com.mivonia.proxy;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SdkInitTask implements Runnable {
    public final int action;

    public final Context context;

    public SdkInitTask(Context context, int action) {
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
                YandexAdGate.INSTANCE.preloadWhenIdle(this.context);
                return;
            default:
                // With core size 0, max 1 and keep-alive 0, the executor starts one worker for
                // this task, and that thread ends once the queue is empty. The profile write
                // therefore runs off the calling thread, as PreloadDelayedTask code 2.
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new PreloadDelayedTask(this.context, 2));
                return;
        }
    }
}
