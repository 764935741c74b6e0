/*
 * Adapts a Kotlin Boolean callback so that the outcome of an AdMob attempt goes to
 * PremiumAdManager.handleAdMobAttempt, along with the captured activity, attempt number and two
 * callbacks.
 */
package com.mivonia.proxy;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PremiumAdLoadCallback implements Function1 {
    public final int attempt;

    public final Activity activity;

    public final Function0 callback;
    public final Function0 secondCallback;

    public PremiumAdLoadCallback(Activity activity, int attempt, Function0 callback, Function0 secondCallback) {
        this.activity = activity;
        this.attempt = attempt;
        this.callback = callback;
        this.secondCallback = secondCallback;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Unboxing throws NullPointerException if the caller passes null instead of a Boolean.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        // The argument order differs from the constructor's: callback comes before attempt, and
        // the Boolean comes last.
        PremiumAdManager.handleAdMobAttempt(this.activity, this.callback, this.attempt, this.secondCallback, booleanValue);
        return Unit.INSTANCE;
    }
}
