package com.mivonia.proxy;

import android.content.Context;

public final class PreloadDelayedTask implements Runnable {
    public final int action;

    public final Context context;

    public PreloadDelayedTask(Context context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any action other than 0 or 1 falls through to the profile installer branch.
        switch (this.action) {
            case 0:
                PremiumInterstitialAdManager.preloadInterstitialRunnable(this.context);
                return;
            case 1:
                YandexAdGate.preloadInterstitialStatic(this.context);
                return;
            default:
                h0.f_2 executor = new h0.f_2();
                androidx.profileinstaller.c_2.c_3 callback = androidx.profileinstaller.c_2.a;
                Context context = this.context;
                // SdkInitTask's default action queues this with action 2, so this branch runs on
                // that executor's worker thread.
                androidx.profileinstaller.c_2.b(context, executor, callback, false);
                return;
        }
    }
}
