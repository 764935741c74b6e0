package com.mivonia.proxy;

import M2.l_2;

import z2.w_2;

public final class VpnServiceCallback implements l_2 {
    public final int action;
    public final Object target;

    public VpnServiceCallback(SingBoxVpnService target) {
        this.action = 0;
        this.target = target;
    }

    /**
     * The handle argument is not stored; only the target is kept.
     */
    public VpnServiceCallback(g3.c_2 target, g3.c_2.a_2 handle) {
        this.action = 1;
        this.target = target;
    }

    @Override // M2.l_2
    public final Object invoke(Object obj) {
        // Action 0 passes the Boolean to the tunnel state handler; action 1 ignores obj entirely.
        switch (this.action) {
            case 0:
                return SingBoxVpnService.handleTunnelState((SingBoxVpnService) this.target, (Boolean) obj);
            default:
                ((g3.c_2) this.target).b(null);
                return w_2.a;
        }
    }
}
