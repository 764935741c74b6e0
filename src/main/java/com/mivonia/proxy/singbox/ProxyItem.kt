package com.mivonia.proxy.singbox

import java.util.Locale

/**
 * One proxy entry from `data.json`, with its country code and outbound tag.
 */
data class ProxyItem(
    val ip: String,
    val port: Int,
    val protocol: String,
    val countryCode: String,
    val anonymity: String,
    val outboundTag: String = ""
) {
    /**
     * Both http and https map to the sing-box "http" type. Unknown protocols pass through
     * lowercased.
     */
    val singBoxType: String
        get() = when (protocol.lowercase(Locale.ROOT)) {
            "http", "https" -> "http"
            "socks5", "socks" -> "socks"
            else -> protocol.lowercase(Locale.ROOT)
        }
}
