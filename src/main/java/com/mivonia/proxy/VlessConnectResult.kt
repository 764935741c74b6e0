package com.mivonia.proxy

/** Connects using a user-supplied VLESS URI. */
internal fun MainActivity.vlessConnectResult(
    vlessUri: String,
    profileId: String,
): VpnConnectionManager.ConnectResult = VpnConnectionManager.connectUserVless(this, vlessUri, profileId)
