/*
 * Connects to the given country on the IO dispatcher and answers the Flutter call with proxyCount
 * and the reported country code, or with CONNECT_FAILED.
 */
package com.mivonia.proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun connectCountryReply(
    result: MethodChannel.Result,
    activity: MainActivity,
    country: String,
) {
    try {
        val connectResult = withContext(Dispatchers.IO) {
            VpnConnectionManager.connect(activity, country)
        }
        if (!connectResult.success) {
            result.error(
                "CONNECT_FAILED",
                connectResult.error ?: "connect failed",
                mapOf("country" to connectResult.countryCode),
            )
            return
        }
        result.success(
            mapOf(
                "proxyCount" to connectResult.proxyCount,
                "country" to connectResult.countryCode,
            ),
        )
    } catch (e: Exception) {
        result.error("CONNECT_FAILED", e.message, null)
    }
}
