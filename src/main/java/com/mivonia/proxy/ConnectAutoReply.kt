/*
 * Answers a Flutter method call by running the automatic connect on the IO dispatcher and replying
 * with a map holding proxyCount, or with CONNECT_FAILED when the connect reports failure or
 * throws.
 */
package com.mivonia.proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun connectAutoReply(result: MethodChannel.Result, activity: MainActivity) {
    try {
        AppLog.i("MainActivity", "connectAuto: loading proxies…")
        val connectResult = withContext(Dispatchers.IO) {
            VpnConnectionManager.connectAuto(activity)
        }
        if (!connectResult.success) {
            AppLog.e("MainActivity", "connectAuto failed: ${connectResult.error}")
            // A null error falls back to "connect failed", and the return stops a success reply
            // from following.
            result.error("CONNECT_FAILED", connectResult.error ?: "connect failed", null)
            return
        }
        AppLog.i("MainActivity", "connectAuto: started, proxies=${connectResult.proxyCount}")
        result.success(
            mapOf(
                "proxyCount" to connectResult.proxyCount,
            ),
        )
    } catch (e: Exception) {
        AppLog.e("MainActivity", "connectAuto exception", e)
        result.error("CONNECT_FAILED", e.message, null)
    }
}
