/*
 * Runs the country connect on the IO dispatcher and answers Flutter once: proxy count and country
 * code on success, else a CONNECT_FAILED error with the message.
 */
package com.mivonia.proxy

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Answers a Flutter method call with the outcome of [connectCountryResult]. */
internal suspend fun MainActivity.connectCountry(
    result: MethodChannel.Result,
    country: String?,
) {
    try {
        val connectResult = withContext(Dispatchers.IO) { connectCountryResult(country) }
        if (connectResult.success) {
            result.success(
                mapOf(
                    "proxyCount" to connectResult.proxyCount,
                    "country" to connectResult.countryCode,
                ),
            )
        } else {
            result.error("CONNECT_FAILED", connectResult.error, null)
        }
    } catch (e: Exception) {
        // A thrown exception reports the same CONNECT_FAILED code, so Flutter sees one error kind.
        result.error("CONNECT_FAILED", e.message, null)
    }
}
