/*
 * Packs one of two deferred calls into a Runnable, chosen by action code. Code 0 hands the second
 * object to an EventChannel sink as a success event. Any other code passes both objects to Yb.a.
 */
package com.mivonia.proxy;

import io.appmetrica.analytics.impl.U_2;
import io.appmetrica.analytics.impl.Yb;
import io.flutter.plugin.common.EventChannel;

import java.util.Map;

public final class ChannelEventRunnable implements Runnable {
    /**
     * The casts in run depend on this code, so first and second must hold matching types or run
     * throws ClassCastException.
     */
    public final int action;
    public final Object first;
    public final Object second;

    public ChannelEventRunnable(int action, Object first, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                ((EventChannel.EventSink) this.first).success((Map) this.second);
                return;
            default:
                Yb.a((Yb) this.first, (U_2) this.second);
                return;
        }
    }
}
