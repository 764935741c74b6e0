package com.mivonia.proxy

/** Connects through an MTProto proxy. */
internal fun MainActivity.mtProtoConnectResult(
    host: String,
    port: Int?,
    secret: String,
    openTelegram: Boolean,
): VpnConnectionManager.ConnectResult = VpnConnectionManager.connectMtProto(this, host, port ?: 0, secret, openTelegram)
