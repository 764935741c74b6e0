/*
 * Wraps ProxyDataProvider's elite-or-anonymous check as a Kotlin predicate over ProxyItem
 * arguments.
 */
package com.mivonia.proxy.singbox;

import kotlin.jvm.functions.Function1;

public final class EliteOrAnonymousProxyFilter implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return ProxyDataProvider.Companion.isEliteOrAnonymous((ProxyItem) obj);
    }
}
