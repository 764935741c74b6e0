/*
 * Connects the premium session for a Flutter method call and answers that call once, with either a
 * result map or an error code. It checks maintenance mode first and may refresh the server list.
 * It then runs the connect request on the IO dispatcher, schedules the session expiry and replies.
 * API exceptions are mapped to fixed error codes by HTTP status and message text, and any other
 * exception is reported as CONNECT_FAILED.
 */
package com.mivonia.proxy

import android.widget.Toast
import com.mivonia.proxy.singbox.VlessRealityEndpoint
import com.mivonia.proxy.singbox.VlessUriParser
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the connect result paired with the session's expiresAt.
 */
suspend fun premiumConnect(activity: MainActivity): Pair<VpnConnectionManager.ConnectResult, Long> {
    val country = PremiumCountryStore.getSelected(activity)
    val session = MivoNiaApi.requestSession(activity, true, country)
    // If parsing throws, no connection is attempted and the exception reaches the caller.
    val endpoint: VlessRealityEndpoint = VlessUriParser.parse(session.vpnConfig)
    val connectResult = VpnConnectionManager.connectPremiumVless(activity, endpoint)
    return connectResult to session.expiresAt
}

internal suspend fun MainActivity.runPremiumConnect(result: MethodChannel.Result) {
    try {
        if (MivoNiaApi.isMaintenanceMode) {
            UserLog.e("Сервер на обслуживании")
            result.error("MAINTENANCE", "Сервер на обслуживании. Попробуйте позже.", null)
            return
        }
        runCatching {
            // When the selected name equals this literal, the server list is fetched first;
            // runCatching swallows any failure of that refresh, so connecting still goes ahead.
            if (MivoNiaApi.selectedServerName(this@runPremiumConnect) == "серверу") {
                MivoNiaApi.getServers(this@runPremiumConnect)
            }
        }
        UserLog.i("Подключение к ${MivoNiaApi.selectedServerName(this@runPremiumConnect)}…")
        // premiumConnect returns a pair that is split into the connect outcome and its expiry, and
        // the blocking request runs off the calling thread.
        val (connect, expiresAt) = withContext(Dispatchers.IO) {
            premiumConnect(this@runPremiumConnect)
        }
        if (!connect.success) {
            UserLog.e("Ошибка подключения. Попробуйте снова.")
            // A null connect.error falls back to the fixed message "connect failed".
            result.error("CONNECT_FAILED", connect.error ?: "connect failed", null)
            return
        }
        UserLog.i("VPN включён · VLESS REALITY")
        // Expiry is scheduled only after a successful connect, so a failed attempt leaves no timer
        // behind.
        PremiumSessionExpiry.schedule(this@runPremiumConnect, expiresAt)
        result.success(
            mapOf(
                "label" to connect.countryCode,
                "profile" to VlessRealityEndpoint.PROFILE_NAME,
                "host" to connect.countryCode,
            ),
        )
    } catch (e: MivoNiaApi.MivoNiaApiException) {
        // A 404 shows a toast on the UI thread, because Toast must be shown there, and still falls
        // through to the error mapping below.
        if (e.httpCode == 404) {
            UserLog.e("Сервер недоступен")
            runOnUiThread { showUnavailableToast() }
        }
        result.error(
            when {
                // Branch order decides the code. A 404 whose message contains CDN_QUOTA yields
                // CDN_QUOTA_EXCEEDED, though the toast was already shown. A 503 whose message
                // mentions Rate limit yields MAINTENANCE.
                e.errorCode.equals("CDN_QUOTA_EXCEEDED", ignoreCase = true) ||
                    e.message.orEmpty().contains("CDN_QUOTA", ignoreCase = true) -> {
                    UserLog.e("Лимит белого списка на сегодня исчерпан")
                    "CDN_QUOTA_EXCEEDED"
                }
                e.httpCode == 404 -> "SERVER_NOT_FOUND"
                e.httpCode == 503 || e.message.orEmpty().contains("maintenance", ignoreCase = true) -> {
                    UserLog.e("Сервер на обслуживании")
                    "MAINTENANCE"
                }
                e.httpCode == 429 || e.message.orEmpty().contains("Rate limit", ignoreCase = true) -> {
                    UserLog.e("Подождите минуту перед повтором")
                    "RATE_LIMIT"
                }
                else -> {
                    UserLog.e("Ошибка подключения. Попробуйте снова.")
                    "CONNECT_FAILED"
                }
            },
            e.message,
            null,
        )
    } catch (e: Exception) {
        UserLog.e("Ошибка подключения. Попробуйте снова.")
        result.error("CONNECT_FAILED", e.message, null)
    }
}

private fun MainActivity.showUnavailableToast() {
    Toast.makeText(this, "Сервер недоступен", Toast.LENGTH_SHORT).show()
}
