package com.mivonia.proxy.singbox

/** SOCKS5 upstream endpoint with optional credentials and an outbound tag. */
data class Socks5Endpoint(
    val host: String,
    val port: Int,
    val username: String?,
    val password: String?,
    val tag: String = SOCKS5_OUTBOUND_TAG,
) {
    /** Endpoint label without credentials. */
    val displayLabel: String get() = "$host:$port"

    /**
     * Default for tag, so every endpoint built without one carries this tag.
     */
    companion object {
        /** Default outbound tag. */
        const val SOCKS5_OUTBOUND_TAG = "socks-paid"
    }
}
