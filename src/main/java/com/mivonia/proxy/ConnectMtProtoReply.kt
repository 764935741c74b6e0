/*
 * Bridges a Flutter call to the activity's MTProto connect, run on the IO dispatcher, and replies
 * with a success map or a CONNECT_FAILED error.
 */
package com.mivonia.proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connects through the given proxy and replies with label, host, port and telegramOpened. */
suspend fun connectMtProtoReply(
    result: MethodChannel.Result,
    host: String?,
    port: Int?,
    activity: MainActivity,
    secret: String?,
    openTelegram: Boolean,
) {
    try {
        val connectResult = withContext(Dispatchers.IO) {
            // A null host or secret becomes an empty string through orEmpty, while a null port is
            // passed on unchanged.
            activity.mtProtoConnectResult(host.orEmpty(), port, secret.orEmpty(), openTelegram)
        }
        if (!connectResult.success) {
            result.error("CONNECT_FAILED", connectResult.error ?: "connect failed", null)
            return
        }
        // host and port echo the call's own arguments, nulls included, not values from the connect
        // result.
        result.success(
            mapOf(
                "label" to connectResult.countryCode,
                "host" to host,
                "port" to port,
                "telegramOpened" to connectResult.telegramOpened,
            ),
        )
    } catch (e: Exception) {
        result.error("CONNECT_FAILED", e.message, null)
    }
}
