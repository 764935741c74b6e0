package com.mivonia.proxy;

import M2.a_2;
import M2.l_2;

import android.app.Activity;

public final class PremiumAdGrantCallback implements l_2 {
    public final int attempt;

    public final Activity activity;

    public final a_2 callback;
    public final a_2 secondCallback;

    public PremiumAdGrantCallback(Activity activity, int attempt, a_2 callback, a_2 secondCallback) {
        this.activity = activity;
        this.attempt = attempt;
        this.callback = callback;
        this.secondCallback = secondCallback;
    }

    @Override // M2.l_2
    public final Object invoke(Object obj) {
        // The argument must be a non-null Boolean; null throws on unboxing, and any other type
        // throws ClassCastException.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        // Forwards to the Yandex attempt handler with the stored attempt number.
        return PremiumAdManager.handleYandexAttempt(this.activity, this.callback, this.attempt, this.secondCallback, booleanValue);
    }
}
