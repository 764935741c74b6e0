package com.mivonia.proxy

import com.mivonia.proxy.singbox.VlessRealityEndpoint
import com.mivonia.proxy.singbox.VlessUriParser

/**
 * Returns the connect result paired with the session's expiresAt.
 */
suspend fun premiumConnect(activity: MainActivity): Pair<VpnConnectionManager.ConnectResult, Long> {
    val country = PremiumCountryStore.getSelected(activity)
    val session = MivoNiaApi.requestSession(activity, true, country)
    // If parsing throws, no connection is attempted and the exception reaches the caller.
    val endpoint: VlessRealityEndpoint = VlessUriParser.parse(session.vpnConfig)
    val connectResult = VpnConnectionManager.connectPremiumVless(activity, endpoint)
    return connectResult to session.expiresAt
}
