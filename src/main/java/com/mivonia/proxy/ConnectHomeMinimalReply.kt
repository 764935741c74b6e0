/*
 * Runs the home connect on the IO dispatcher and reports the outcome to Flutter as a success map
 * or a CONNECT_FAILED error.
 */
package com.mivonia.proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connects to the home server and replies with its label only. */
suspend fun connectHomeMinimalReply(result: MethodChannel.Result, activity: MainActivity) {
    try {
        val connectResult = withContext(Dispatchers.IO) {
            VpnConnectionManager.connectHome(activity)
        }
        if (!connectResult.success) {
            result.error("CONNECT_FAILED", connectResult.error ?: "connect failed", null)
            return
        }
        // The label sent is the result's countryCode field, and no proxy count is returned.
        result.success(mapOf("label" to connectResult.countryCode))
    } catch (e: Exception) {
        result.error("CONNECT_FAILED", e.message, null)
    }
}
