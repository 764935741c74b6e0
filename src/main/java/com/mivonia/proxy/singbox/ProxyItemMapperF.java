package com.mivonia.proxy.singbox;

import M2.l_2;

public final class ProxyItemMapperF implements l_2 {
    @Override // M2.l_2
    public final Object invoke(Object obj) {
        // Maps each ProxyItem to its endpoint; other argument types throw ClassCastException.
        return ProxyDataProvider.endpointOf((ProxyItem) obj);
    }
}
