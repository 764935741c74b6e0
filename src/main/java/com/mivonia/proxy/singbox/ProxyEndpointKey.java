/*
 * Exposes ProxyDataProvider.endpointOf as a Kotlin function that maps a ProxyItem to its endpoint.
 */
package com.mivonia.proxy.singbox;

import kotlin.jvm.functions.Function1;

public final class ProxyEndpointKey implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ProxyDataProvider.endpointOf((ProxyItem) obj);
    }
}
