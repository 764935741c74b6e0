package com.mivonia.proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Answers a Flutter method call with the server list — see [serverPayload]. */
internal suspend fun MainActivity.loadServers(result: MethodChannel.Result) {
    try {
        // Built on the IO dispatcher; any exception is answered as SERVERS_FAILED.
        val payload = withContext(Dispatchers.IO) { serverPayload() }
        result.success(payload)
    } catch (e: Exception) {
        result.error("SERVERS_FAILED", e.message, null)
    }
}
