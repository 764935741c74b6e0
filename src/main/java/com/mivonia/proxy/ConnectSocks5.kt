/*
 * Runs the SOCKS5 connect on the IO dispatcher and answers Flutter with label, host and port on
 * success, else a CONNECT_FAILED error.
 */
package com.mivonia.proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Answers a Flutter method call with the outcome of [socks5ConnectResult]. */
internal suspend fun MainActivity.connectSocks5(
    result: MethodChannel.Result,
    host: String,
    port: Int?,
    username: String,
    password: String,
) {
    try {
        val r = withContext(Dispatchers.IO) { socks5ConnectResult(host, port, username, password) }
        if (r.success) {
            // Port echoes the nullable argument, not the 0 that socks5ConnectResult substitutes
            // for null.
            result.success(mapOf("label" to r.countryCode, "host" to host, "port" to port))
        } else {
            result.error("CONNECT_FAILED", r.error ?: "connect failed", null)
        }
    } catch (e: Exception) {
        result.error("CONNECT_FAILED", e.message, null)
    }
}
