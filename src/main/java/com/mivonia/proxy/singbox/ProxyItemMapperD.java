package com.mivonia.proxy.singbox;

import M2.l_2;

public final class ProxyItemMapperD implements l_2 {
    @Override // M2.l_2
    public final Object invoke(Object obj) {
        // Casts to ProxyItem, so any other argument type throws ClassCastException.
        return ProxyDataProvider.isEliteOrAnonymousProxy((ProxyItem) obj);
    }
}
