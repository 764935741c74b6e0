package com.mivonia.proxy.singbox;

import M2.l_2;

public final class ProxyItemMapperA implements l_2 {
    @Override // M2.l_2
    public final Object invoke(Object obj) {
        // The argument must be a ProxyItem; anything else throws ClassCastException.
        return ProxyDataProvider.isSocksProxy((ProxyItem) obj);
    }
}
