package com.mivonia.proxy.singbox

/**
 * VLESS server details (REALITY or TLS security; tcp, gRPC or xhttp transport).
 */
data class VlessRealityEndpoint(
    val server: String,
    val port: Int,
    val uuid: String,
    val publicKey: String = "",
    val shortId: String = "",
    val serverName: String,
    val fingerprint: String = "firefox",
    val spiderX: String = "",
    val flow: String = "",
    val transport: String = "tcp",
    val grpcServiceName: String = "",
    val security: String = "reality",
    val hostHeader: String = "",
    val xhttpPath: String = "",
    val xhttpMode: String = "packet-up",
    val xPaddingObfsMode: Boolean = false,
    val xPaddingKey: String = "",
    val xPaddingHeader: String = "",
    val xPaddingMethod: String = "",
    val xPaddingPlacement: String = "",
    val uplinkHttpMethod: String = "",
    /** Logical outbound tag. */
    val tag: String = TAG,
) {
    /** REALITY is only used when requested and a public key is present. */
    val useReality: Boolean
        get() = security.equals("reality", ignoreCase = true) && !publicKey.isBlank()

    /** Short display label. */
    val displayLabel: String
        get() {
            // Transport matching ignores case; tcp or any unrecognised value adds no suffix.
            val tp = when {
                transport.equals("grpc", ignoreCase = true) -> " · gRPC"
                transport.equals("xhttp", ignoreCase = true) -> " · xhttp"
                else -> ""
            }
            // Exact, case-sensitive match: the default tag on grpc yields "Premium · VLESS ·
            // gRPC", while any other tag shows the server after "VLESS ·".
            return when (tag) {
                PROFILE_NAME -> "Premium · VLESS$tp"
                else -> "VLESS · $server$tp"
            }
        }

    companion object {
        const val TAG: String = "premium-vless-reality"
        /**
         * Alias of TAG, the constructor's default tag, so default endpoints get the Premium
         * label.
         */
        const val PROFILE_NAME: String = TAG
    }
}
