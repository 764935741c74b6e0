package com.mivonia.proxy

/** Connects through a SOCKS5 proxy. */
internal fun MainActivity.socks5ConnectResult(
    host: String,
    port: Int?,
    username: String,
    password: String,
): VpnConnectionManager.ConnectResult = VpnConnectionManager.connectSocks5(this, host, port ?: 0, username, password)
