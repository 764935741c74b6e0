/*
 * Runs the VLESS connect for one profile on the IO dispatcher and answers Flutter with just a
 * label, or a CONNECT_FAILED error.
 */
package com.mivonia.proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Answers a Flutter method call with the outcome of [vlessConnectResult]. */
internal suspend fun MainActivity.connectVless(
    result: MethodChannel.Result,
    vlessUri: String,
    profileId: String,
) {
    try {
        val connectResult = withContext(Dispatchers.IO) { vlessConnectResult(vlessUri, profileId) }
        if (connectResult.success) {
            result.success(mapOf("label" to connectResult.countryCode))
        } else {
            // A null error falls back to the fixed text connect failed; thrown exceptions pass
            // their own message.
            result.error("CONNECT_FAILED", connectResult.error ?: "connect failed", null)
        }
    } catch (e: Exception) {
        result.error("CONNECT_FAILED", e.message, null)
    }
}
