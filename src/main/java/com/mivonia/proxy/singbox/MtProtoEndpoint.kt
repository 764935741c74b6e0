/*
 * Holds one proxy server's host, port and secret, with an outbound tag that defaults to
 * MT_PROTO_OUTBOUND_TAG, plus a host:port display label.
 */
package com.mivonia.proxy.singbox

/**
 * MTProto proxy endpoint.
 */
data class MtProtoEndpoint(
    val host: String,
    val port: Int,
    val secret: String,
    val tag: String = MT_PROTO_OUTBOUND_TAG,
) {
    val displayLabel: String
        get() = "MTProto · $host:$port"

    companion object {
        const val MT_PROTO_OUTBOUND_TAG = "mtproto-paid"
    }
}
