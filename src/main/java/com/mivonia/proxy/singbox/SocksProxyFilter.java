/*
 * Wraps ProxyDataProvider's SOCKS check as a Kotlin predicate, casting each argument to ProxyItem.
 */
package com.mivonia.proxy.singbox;

import kotlin.jvm.functions.Function1;

public final class SocksProxyFilter implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ProxyDataProvider.Companion.isSocks((ProxyItem) obj);
    }
}
