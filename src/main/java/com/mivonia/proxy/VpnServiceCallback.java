/*
 * Serves as a one-argument Kotlin callback in one of two modes, set by the constructor used.
 */
package com.mivonia.proxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.sync.MutexImpl;

public final class VpnServiceCallback implements Function1 {
    public final int action;
    public final Object target;

    public VpnServiceCallback(SingBoxVpnService target) {
        this.action = 0;
        this.target = target;
    }

    /**
     * Mode 1 keeps only the mutex; handle is not stored.
     */
    public VpnServiceCallback(MutexImpl target, Object handle) {
        this.action = 1;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0:
                // Mode 0 passes the Boolean tunnel state, unchecked, to
                // SingBoxVpnService.handleTunnelState.
                SingBoxVpnService.handleTunnelState((SingBoxVpnService) this.target, (Boolean) obj);
                return Unit.INSTANCE;
            default:
                ((MutexImpl) this.target).unlock(null);
                return Unit.INSTANCE;
        }
    }
}
