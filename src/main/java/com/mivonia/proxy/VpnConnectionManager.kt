/*
 * Turns each kind of connection request (MTProto, premium or user VLESS, WireGuard home profile,
 * SOCKS5, country or auto proxy pool) into either a Telegram proxy handoff or a sing-box JSON
 * config that is started in SingBoxVpnService through a foreground-service intent. The VLESS paths
 * temporarily change global flags on SingboxConfigGenerator and restore them in finally blocks, so
 * later config generation does not inherit them. For every sing-box path, session data is
 * registered on SingBoxVpnService before the ACTION_START intent is sent. Errors are caught and
 * returned as a ConnectResult instead of being thrown, mostly through the shared ok and fail
 * helpers that also write to VpnSessionLogger.
 */
package com.mivonia.proxy

import android.content.Context
import android.content.Intent
import android.util.Log

import com.mivonia.proxy.singbox.HomeVpnConfigProvider
import com.mivonia.proxy.singbox.MtProtoSecret
import com.mivonia.proxy.singbox.MtProtoSession
import com.mivonia.proxy.singbox.MtProtoTelegram
import com.mivonia.proxy.singbox.ProxyDataProvider
import com.mivonia.proxy.singbox.ProxyItem
import com.mivonia.proxy.singbox.ProxyPreflight
import com.mivonia.proxy.singbox.SingboxConfigGenerator
import com.mivonia.proxy.singbox.Socks5Endpoint
import com.mivonia.proxy.singbox.VlessRealityEndpoint
import com.mivonia.proxy.singbox.VlessUriParser

import io.nekohasekai.libbox.Libbox

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Connects VPN sessions through sing-box (libbox) and SingBoxVpnService.
 */
object VpnConnectionManager {

    private const val TAG = "VpnConnectionManager"

    /**
     * Result returned by every connect method. countryCode is also used as a display label: it
     * holds the MTProto "MTProto · host:port" text or an endpoint's displayLabel on those paths.
     * error is null on success, and proxyCount is 0 on every failure.
     */
    data class ConnectResult(
        val success: Boolean,
        val proxyCount: Int,
        val countryCode: String,
        val error: String? = null,
        val telegramOpened: Boolean = false,
    )

    /**
     * MTProto — прокси для Telegram (не VPN): проверка доступности сервера и передача прокси в Telegram.
     */
    fun connectMtProto(
        context: Context,
        host: String,
        port: Int,
        secret: String,
        openTelegram: Boolean = true,
    ): ConnectResult {
        /**
         * The normalized secret is used both for validation and for the Telegram handoff, so both
         * see the same value.
         */
        val trimmedHost = host.trim()
        val normalizedSecret = MtProtoSecret.normalize(secret)

        /**
         * Input checks return before any network access. Failures here do not go through fail, so
         * they reach only the caller and not VpnSessionLogger.
         */
        if (trimmedHost.isEmpty()) {
            return ConnectResult(false, 0, "", "Укажите адрес MTProto")
        }
        /**
         * Only real TCP ports pass: for example, 0 and 70000 are rejected, while 443 is accepted.
         */
        if (port !in 1..65535) {
            return ConnectResult(false, 0, "", "Некорректный порт")
        }

        /**
         * validate returns a user-facing message for a bad secret, or null when the secret is
         * acceptable.
         */
        val secretError = MtProtoSecret.validate(normalizedSecret)
        if (secretError != null) {
            return ConnectResult(false, 0, "", secretError)
        }

        return try {
            // This is a plain TCP connect followed by an immediate close. It does not speak
            // MTProto, so it only proves the port accepts connections. It blocks the caller for up
            // to the 6000 ms default timeout.
            if (!tcpReachable(trimmedHost, port)) {
                return ConnectResult(
                    false,
                    0,
                    "",
                    "Не удалось подключиться к $trimmedHost:$port. Проверьте адрес и порт.",
                )
            }

            val label = "MTProto · $trimmedHost:$port"
            // The intent carries only the host, port and label. The secret is not put in it and
            // goes only to Telegram below.
            val mtIntent = Intent(context, MtProtoProxyService::class.java).apply {
                action = MtProtoProxyService.ACTION_START
                putExtra(MtProtoProxyService.EXTRA_HOST, trimmedHost)
                putExtra(MtProtoProxyService.EXTRA_PORT, port)
                putExtra(MtProtoProxyService.EXTRA_LABEL, label)
            }
            context.startForegroundService(mtIntent)
            // Because && short-circuits, Telegram is not touched when openTelegram is false, and
            // tgOk is then false.
            val tgOk = openTelegram &&
                MtProtoTelegram.applyProxyToTelegram(context, trimmedHost, port, normalizedSecret)

            // A failed Telegram handoff is only logged: the proxy service has already been
            // started, so the result still reports success with telegramOpened false.
            if (openTelegram && !tgOk) {
                Log.w(TAG, "Telegram not installed for MTProto launcher")
            }

            ConnectResult(
                success = true,
                proxyCount = 1,
                countryCode = label,
                telegramOpened = tgOk,
            )
        } catch (e: Exception) {
            Log.e(TAG, "connectMtProto failed", e)
            // Any exception after the reachability check stops the MTProto session, covering the
            // case where the service start had already succeeded.
            MtProtoSession.stop()
            ConnectResult(false, 0, "", e.message ?: e.toString())
        }
    }

    /** Premium VLESS REALITY через sing-box. */
    fun connectPremiumVless(context: Context, endpoint: VlessRealityEndpoint): ConnectResult {
        VpnSessionLogger.beginSession("connectPremiumVless")
        // preferMobileTcpDns is global generator state. The previous value is saved here and
        // restored in finally, so the forced value applies only to this one generateVlessReality
        // call, whether it succeeds or fails.
        val previousXhttpDns = SingboxConfigGenerator.preferMobileTcpDns
        // The TCP DNS preference is forced only for the xhttp and splithttp transports, compared
        // case-insensitively. For example, "XHTTP" matches, while "grpc" keeps the previous
        // setting.
        val usePremiumXhttpDns = endpoint.transport.equals("xhttp", ignoreCase = true) ||
            endpoint.transport.equals("splithttp", ignoreCase = true)
        return try {
            if (usePremiumXhttpDns) {
                SingboxConfigGenerator.preferMobileTcpDns = true
            }
            VpnSessionLogger.i(
                "connect",
                "premium profile=${endpoint.tag} server=${endpoint.server}:${endpoint.port} " +
                    "sni=${endpoint.serverName} transport=${endpoint.transport} preferTcpDns=$usePremiumXhttpDns",
            )
            val configJson = SingboxConfigGenerator.generateVlessReality(endpoint)
            // checkConfig throws on a config libbox rejects. This lets the catch below report the
            // error before any service intent is sent.
            Libbox.checkConfig(configJson)
            // activeDnsProfile is read after generation, so it reports the DNS profile the
            // generator chose for this config.
            VpnSessionLogger.i("config", "checkConfig OK profile=${SingboxConfigGenerator.activeDnsProfile} len=${configJson.length}")

            val proxyItem = ProxyItem(
                endpoint.server,
                endpoint.port,
                "vless",
                "PREMIUM",
                "premium",
                endpoint.tag,
            )
            val intent = Intent(context, SingBoxVpnService::class.java).apply {
                action = SingBoxVpnService.ACTION_START
                putExtra(SingBoxVpnService.EXTRA_CONFIG_JSON, configJson)
                putExtra(SingBoxVpnService.EXTRA_COUNTRY_CODE, endpoint.displayLabel)
                putExtra(SingBoxVpnService.EXTRA_SERVER_HOST, endpoint.server)
                putExtra(SingBoxVpnService.EXTRA_PROXY_COUNT, 1)
            }
            // The proxy list and the home-session label and host are set before
            // startForegroundService, so they are in place before the service receives
            // ACTION_START.
            SingBoxVpnService.prepareSession(listOf(proxyItem))
            SingBoxVpnService.setHomeSession(endpoint.displayLabel, endpoint.server)
            context.startForegroundService(intent)
            VpnSessionLogger.i("service", "SingBoxVpnService ACTION_START sent (premium vless)")
            ok(endpoint.displayLabel, 1)
        } catch (e: Exception) {
            VpnSessionLogger.e("connect", "connectPremiumVless failed", e)
            fail("connect", e.message ?: e.toString())
        } finally {
            // Restoring here, instead of after success, keeps a failed connect from leaving the
            // xhttp DNS preference switched on.
            SingboxConfigGenerator.preferMobileTcpDns = previousXhttpDns
        }
    }

    /** Домашний VPN (WireGuard) из home_vpn.json в assets — см. HomeVpnConfigProvider. */
    fun connectHome(context: Context): ConnectResult {
        return try {
            // load returning null ends the method early through the elvis return inside the try,
            // with setup instructions as the error. Exceptions from loading or generation are
            // caught below.
            val profile = HomeVpnConfigProvider(context.applicationContext).load()
                ?: return ConnectResult(
                    false,
                    0,
                    "",
                    "Настройте android/app/src/main/assets/home_vpn.json " +
                        "(скопируйте home_vpn.json.example, enabled: true)",
                )

            val configJson = SingboxConfigGenerator.generateWireGuard(profile)
            Libbox.checkConfig(configJson)

            val intent = Intent(context, SingBoxVpnService::class.java).apply {
                action = SingBoxVpnService.ACTION_START
                putExtra(SingBoxVpnService.EXTRA_CONFIG_JSON, configJson)
                putExtra(SingBoxVpnService.EXTRA_COUNTRY_CODE, profile.label)
                putExtra(SingBoxVpnService.EXTRA_SERVER_HOST, profile.server)
                putExtra(SingBoxVpnService.EXTRA_PROXY_COUNT, 1)
                // EXTRA_HOME_VPN is set only on this path. Together with the empty list passed to
                // prepareSession, it distinguishes the WireGuard session from the proxy-based
                // ones.
                putExtra(SingBoxVpnService.EXTRA_HOME_VPN, true)
            }
            SingBoxVpnService.prepareSession(emptyList())
            SingBoxVpnService.setHomeSession(profile.label, profile.server)
            context.startForegroundService(intent)
            ConnectResult(true, 1, profile.label)
        } catch (e: Exception) {
            // Unlike the other sing-box paths, this failure goes neither through fail nor to
            // VpnSessionLogger.
            ConnectResult(false, 0, "", e.message ?: e.toString())
        }
    }

    /** Пользовательский VPN по vless:// ссылке (gRPC/XHTTP и др. транспорты). */
    fun connectUserVless(context: Context, vlessUri: String, profileId: String): ConnectResult {
        VpnSessionLogger.beginSession("connectUserVless")
        val trimmed = vlessUri.trim()
        if (trimmed.isEmpty()) {
            return fail("connect", "Укажите ссылку vless://")
        }

        return try {
            val parsed = VlessUriParser.parse(trimmed)
            // Keeps only letters and digits, takes at most 32 of them, and falls back to "profile"
            // when nothing remains. For example, "ab-12_x!" gives "ab12x" and the tag
            // "user-vless-ab12x", while "---" gives "user-vless-profile".
            val safeId = profileId.filter { it.isLetterOrDigit() }.take(32).ifEmpty { "profile" }
            val endpoint = parsed.copy(tag = "user-vless-$safeId")
            val networkType = NetworkDiagnostics.describe(context)
            // Only the first 8 characters of the UUID, followed by an ellipsis, ever reach the
            // logs below.
            val uuidMask = parsed.uuid.take(8) + "…"
            UserLog.i("Сеть: $networkType")
            // This label is used only in log text. The "api" and "packet-up" fallbacks describe
            // blank fields in the log and are not written back to the endpoint.
            val transportLabel = when {
                endpoint.transport.equals("grpc", ignoreCase = true) ->
                    "grpc/${endpoint.grpcServiceName.ifBlank { "api" }}"
                endpoint.transport.equals("xhttp", ignoreCase = true) ->
                    "xhttp/${endpoint.xhttpMode.ifBlank { "packet-up" }}${endpoint.xhttpPath}"
                else -> endpoint.transport
            }
            UserLog.i(
                "VLESS uuid: $uuidMask → ${endpoint.server}:${endpoint.port} " +
                    "($transportLabel, security=${endpoint.security}, sni=${endpoint.serverName})",
            )
            // All three generator flags are saved before any are changed. The inner finally
            // restores them, so they are back to their previous values before the outer catch
            // runs, even when generation or checkConfig fails.
            val previousXhttpDns = SingboxConfigGenerator.preferMobileTcpDns
            val previousForceWhitelist = SingboxConfigGenerator.forceMobileWhitelistDns
            val previousBundledRules = SingboxConfigGenerator.useBundledRuleSets
            SingboxConfigGenerator.useBundledRuleSets = true
            // Пользовательский VLESS — мобильный DNS-профиль по TCP; прежние настройки восстанавливаются ниже.
            SingboxConfigGenerator.forceMobileWhitelistDns = true
            SingboxConfigGenerator.preferMobileTcpDns = true
            try {
                VpnSessionLogger.i(
                    "connect",
                    "user vless profile=${endpoint.tag} uuid=$uuidMask server=${endpoint.server}:${endpoint.port} " +
                        "transport=${endpoint.transport} security=${endpoint.security} " +
                        "grpc=${endpoint.grpcServiceName} xhttp=${endpoint.xhttpPath} sni=${endpoint.serverName} " +
                        "network=$networkType mobileDns=true bundledRules=true",
                )
                val configJson = SingboxConfigGenerator.generateVlessReality(endpoint)
                if (endpoint.transport.equals("xhttp", ignoreCase = true)) {
                    UserLog.i(
                        "xhttp path=${endpoint.xhttpPath} mode=${endpoint.xhttpMode} " +
                            "uplink=${endpoint.uplinkHttpMethod.ifBlank { "OPTIONS" }} pad=${endpoint.xPaddingPlacement}/${endpoint.xPaddingKey} " +
                            "method=${endpoint.xPaddingMethod.ifBlank { "tokenish" }}",
                    )
                }
                // A libbox rejection of an xhttp endpoint whose message mentions "xhttp",
                // "transport" or "unknown" (case-insensitive) is rewrapped as a user-facing
                // message, with the original exception kept as the cause. Every other error is
                // rethrown unchanged. The outer catch turns either one into a fail result.
                try {
                    Libbox.checkConfig(configJson)
                } catch (e: Exception) {
                    val checkErr = e.message.orEmpty()
                    if (endpoint.transport.equals("xhttp", ignoreCase = true) &&
                        (
                            checkErr.contains("xhttp", ignoreCase = true) ||
                                checkErr.contains("transport", ignoreCase = true) ||
                                checkErr.contains("unknown", ignoreCase = true)
                            )
                    ) {
                        throw IllegalStateException(
                            "XHTTP не поддерживается текущим ядром VPN. " +
                                "Обновите приложение (libbox-lx) или используйте Happ.",
                            e,
                        )
                    }
                    throw e
                }
                VpnSessionLogger.i("config", "checkConfig OK profile=${SingboxConfigGenerator.activeDnsProfile} len=${configJson.length}")

                val proxyItem = ProxyItem(
                    endpoint.server,
                    endpoint.port,
                    "vless",
                    "VLESS",
                    "manual",
                    endpoint.tag,
                )
                val intent = Intent(context, SingBoxVpnService::class.java).apply {
                    action = SingBoxVpnService.ACTION_START
                    putExtra(SingBoxVpnService.EXTRA_CONFIG_JSON, configJson)
                    putExtra(SingBoxVpnService.EXTRA_COUNTRY_CODE, endpoint.displayLabel)
                    putExtra(SingBoxVpnService.EXTRA_SERVER_HOST, endpoint.server)
                    putExtra(SingBoxVpnService.EXTRA_PROXY_COUNT, 1)
                }
                // Same order as the premium path: the session data is registered before the start
                // intent is sent.
                SingBoxVpnService.prepareSession(listOf(proxyItem))
                SingBoxVpnService.setHomeSession(endpoint.displayLabel, endpoint.server)
                context.startForegroundService(intent)
                VpnSessionLogger.i("service", "SingBoxVpnService ACTION_START sent (user vless)")
                ok(endpoint.displayLabel, 1)
            } finally {
                SingboxConfigGenerator.useBundledRuleSets = previousBundledRules
                SingboxConfigGenerator.forceMobileWhitelistDns = previousForceWhitelist
                SingboxConfigGenerator.preferMobileTcpDns = previousXhttpDns
            }
        } catch (e: Exception) {
            VpnSessionLogger.e("connect", "connectUserVless failed", e)
            fail("connect", e.message ?: e.toString())
        }
    }

    /** Пользовательский SOCKS5 как единственный исходящий VPN-сервер. */
    fun connectSocks5(
        context: Context,
        host: String,
        port: Int,
        username: String?,
        password: String?,
    ): ConnectResult {
        VpnSessionLogger.beginSession("connectSocks5")
        val trimmedHost = host.trim()
        // Only whether a username is present is logged; the credentials themselves are not.
        VpnSessionLogger.i("connect", "target=$trimmedHost:$port auth=${!username.isNullOrBlank()}")

        if (trimmedHost.isEmpty()) {
            return fail("connect", "Укажите адрес SOCKS5")
        }
        if (port !in 1..65535) {
            return fail("connect", "Некорректный порт")
        }

        return try {
            // The username is trimmed and becomes null when blank, while the password is passed
            // exactly as given, spaces included.
            val proxy = Socks5Endpoint(
                host = trimmedHost,
                port = port,
                username = username?.trim()?.takeIf { it.isNotEmpty() },
                password = password,
            )
            VpnSessionLogger.i("config", "probing sing-box profiles libbox=${Libbox.version()}…")
            val configJson = SingboxConfigGenerator.generateSocks5(proxy)
            VpnSessionLogger.i("config", "checkConfig OK profile=${SingboxConfigGenerator.activeDnsProfile} len=${configJson.length}")

            val proxyItem = ProxyItem(
                trimmedHost,
                port,
                "socks5",
                "SOCKS5",
                "manual",
                proxy.tag,
            )
            val intent = Intent(context, SingBoxVpnService::class.java).apply {
                action = SingBoxVpnService.ACTION_START
                putExtra(SingBoxVpnService.EXTRA_CONFIG_JSON, configJson)
                putExtra(SingBoxVpnService.EXTRA_COUNTRY_CODE, proxy.displayLabel)
                putExtra(SingBoxVpnService.EXTRA_SERVER_HOST, trimmedHost)
                putExtra(SingBoxVpnService.EXTRA_PROXY_COUNT, 1)
            }
            // The single SOCKS5 node is registered as the session, using the endpoint's
            // displayLabel as its label.
            SingBoxVpnService.prepareSession(listOf(proxyItem))
            SingBoxVpnService.setHomeSession(proxy.displayLabel, trimmedHost)
            context.startForegroundService(intent)
            VpnSessionLogger.i("service", "SingBoxVpnService ACTION_START sent")
            ok(proxy.displayLabel, 1)
        } catch (e: Exception) {
            VpnSessionLogger.e("connect", "connectSocks5 failed", e)
            fail("connect", e.message ?: e.toString())
        }
    }

    /** Country — connects through the proxies of one country from data.json. */
    fun connect(context: Context, countryCode: String): ConnectResult {
        // The session name uses the raw countryCode argument, before it is trimmed and uppercased.
        VpnSessionLogger.beginSession("connectCountry:$countryCode")
        // Normalizes input so that, for example, " de " and "De" both become "DE". Blank input
        // becomes empty and is rejected next.
        val requestedCode = countryCode.trim().uppercase()

        if (requestedCode.isEmpty()) {
            return fail("connect", "Country code is required")
        }

        return try {
            // Candidates are limited to ProxyDataProvider.MAX_SCAN_COUNTRY entries. Reachability
            // is checked later, in startWithProxies.
            val candidates = ProxyDataProvider(context.applicationContext)
                .getProxiesByCountry(requestedCode, ProxyDataProvider.MAX_SCAN_COUNTRY)

            VpnSessionLogger.i("pool", "country=$requestedCode candidates=${candidates.size}")
            // This early return keeps requestedCode in the result and does not go through fail, so
            // it is not logged as a FAIL entry.
            if (candidates.isEmpty()) {
                return ConnectResult(
                    false,
                    0,
                    requestedCode,
                    "Нет прокси для $requestedCode в data.json. Попробуйте другую страну или свой SOCKS5 профиль.",
                )
            }
            startWithProxies(context, candidates, requestedCode)
        } catch (e: Exception) {
            VpnSessionLogger.e("connect", "connect($requestedCode) exception", e)
            ConnectResult(false, 0, requestedCode, e.message ?: e.toString())
        }
    }

    /** Fastest / Auto — connects through the auto URL-test pool from data.json. */
    fun connectAuto(context: Context): ConnectResult {
        VpnSessionLogger.beginSession("connectAuto")
        return try {
            val candidates = ProxyDataProvider(context.applicationContext)
                .getAutoUrlTestPool()

            VpnSessionLogger.i("pool", "candidates=${candidates.size}")
            if (candidates.isEmpty()) {
                return fail("pool", "Нет подходящих прокси в data.json")
            }
            // An empty country code makes startWithProxies take its label from the first proxy
            // that passes preflight.
            startWithProxies(context, candidates, "")
        } catch (e: Exception) {
            VpnSessionLogger.e("connect", "connectAuto exception", e)
            fail("connect", e.message ?: e.toString())
        }
    }

    /**
     * Shared by connect and connectAuto. It filters the pool with ProxyPreflight, builds one
     * sing-box config from the surviving nodes, and starts the service with them. The alive list
     * is capped at SingboxConfigGenerator.MAX_URLTEST_OUTBOUNDS entries, so that list feeds the
     * config, the intent count and the session.
     */
    private fun startWithProxies(
        context: Context,
        serverPool: List<ProxyItem>,
        countryCode: String,
    ): ConnectResult {
        VpnSessionLogger.i("preflight", "scanning ${serverPool.size} SOCKS5 candidates…")
        val alive = ProxyPreflight.filterAlive(serverPool, SingboxConfigGenerator.MAX_URLTEST_OUTBOUNDS)
        VpnSessionLogger.i(
            "preflight",
            "alive=${alive.size} -> ${alive.map { "${it.ip}:${it.port}" }}",
        )
        // If preflight leaves no nodes, the method fails before any config is generated. The
        // message reports how many candidates were checked, and the caller's countryCode is kept
        // in the result.
        if (alive.isEmpty()) {
            return fail(
                "preflight",
                "Нет рабочих SOCKS5 (проверено ${serverPool.size}, нужен CONNECT). " +
                    "Публичные прокси часто мёртвые — добавьте свой SOCKS5 в профиль.",
                countryCode,
            )
        }

        val configJson = SingboxConfigGenerator.generate(alive)
        VpnSessionLogger.i("config", "checkConfig OK (free pool) profile=${SingboxConfigGenerator.activeDnsProfile}")
        // For example, countryCode "" with a first alive proxy whose countryCode is "NL" gives the
        // label "NL", while "DE" stays "DE".
        val label = countryCode.ifBlank { alive.first().countryCode }

        val intent = Intent(context, SingBoxVpnService::class.java).apply {
            action = SingBoxVpnService.ACTION_START
            putExtra(SingBoxVpnService.EXTRA_CONFIG_JSON, configJson)
            putExtra(SingBoxVpnService.EXTRA_COUNTRY_CODE, label)
            putExtra(SingBoxVpnService.EXTRA_PROXY_COUNT, alive.size)
            // Only the first alive node's IP is passed as the server host, even when several nodes
            // are in the config.
            putExtra(SingBoxVpnService.EXTRA_SERVER_HOST, alive.first().ip)
        }
        // The two-argument prepareSession takes the label here, and setHomeSession is not called,
        // unlike the single-server paths.
        SingBoxVpnService.prepareSession(alive, label)
        context.startForegroundService(intent)
        VpnSessionLogger.i("service", "SingBoxVpnService started label=$label nodes=${alive.size}")
        return ok(label, alive.size)
    }

    /**
     * Socket.use closes the socket on both success and failure. Any exception, including a host
     * name that cannot be resolved, becomes false with a warning log. timeoutMs bounds only
     * connect; name resolution in the InetSocketAddress constructor happens before it.
     */
    private fun tcpReachable(host: String, port: Int, timeoutMs: Int = 6000): Boolean {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "tcpReachable $host:$port -> ${e.message}")
            false
        }
    }

    /**
     * Cancels the premium expiry timer first, then stops MTProto only if its session reports
     * running. ACTION_STOP is always sent to SingBoxVpnService. Both stops use startService rather
     * than startForegroundService.
     */
    fun disconnect(context: Context) {
        PremiumSessionExpiry.cancel()
        UserLog.i("VPN отключено")
        VpnSessionLogger.i("disconnect", "user requested stop")
        if (MtProtoSession.isRunning) {
            val mtIntent = Intent(context, MtProtoProxyService::class.java).apply {
                action = MtProtoProxyService.ACTION_STOP
            }
            context.startService(mtIntent)
        }
        val intent = Intent(context, SingBoxVpnService::class.java).apply {
            action = SingBoxVpnService.ACTION_STOP
        }
        context.startService(intent)
    }

    /**
     * Delegates directly to HomeVpnConfigProvider.status, with the application context.
     */
    fun getHomeVpnStatus(context: Context): Map<String, Any?> =
        HomeVpnConfigProvider(context.applicationContext).status()

    /**
     * In maintenance mode, configured is false. The server and port are always the fixed values ""
     * and 0 here, whatever the mode.
     */
    fun getPremiumVlessStatus(): Map<String, Any?> {
        val maintenance = MivoNiaApi.isMaintenanceMode
        return mapOf(
            "configured" to !maintenance,
            "profile" to VlessRealityEndpoint.PROFILE_NAME,
            "server" to "",
            "port" to 0,
            "maintenance" to maintenance,
        )
    }

    /**
     * True if either the sing-box VPN or the MTProto session reports running.
     */
    fun isRunning(): Boolean =
        SingBoxVpnService.isRunning.get() || MtProtoSession.isRunning

    /**
     * Logs the message at error level under the given stage and returns a failure with proxyCount
     * 0. countryCode defaults to empty.
     */
    private fun fail(stage: String, message: String, countryCode: String = ""): ConnectResult {
        VpnSessionLogger.e(stage, "FAIL: $message")
        return ConnectResult(false, 0, countryCode, message)
    }

    /**
     * Logs a success entry and returns a result with error left null and telegramOpened false.
     */
    private fun ok(countryCode: String, proxyCount: Int): ConnectResult {
        VpnSessionLogger.i("result", "SUCCESS country=$countryCode proxies=$proxyCount")
        return ConnectResult(true, proxyCount, countryCode)
    }
}
