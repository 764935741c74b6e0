/*
 * Runs an Android foreground VPN service that hosts a sing-box engine through SingBoxController
 * and gives it a TUN descriptor through the SingBoxPlatform callbacks. An ACTION_START intent
 * carries a JSON config and starts the engine. The engine calls openTun to build the VPN interface
 * from TunOptions, and reports its running state, log lines and errors back through callbacks. Log
 * lines are scanned for urltest latencies, and a debounced main-thread runnable switches the
 * displayed proxy to a faster outbound. Session state lives in the companion object, is set by
 * prepareSession or setHomeSession, and is pushed to a Flutter EventChannel sink as log, status,
 * proxy and periodic stats events.
 */
package com.mivonia.proxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import com.mivonia.proxy.singbox.MtProtoSession
import com.mivonia.proxy.singbox.ProxyItem
import com.mivonia.proxy.singbox.SingBoxController
import com.mivonia.proxy.singbox.SingBoxPlatform
import com.mivonia.proxy.singbox.toIpPrefix

import io.flutter.plugin.common.EventChannel
import io.nekohasekai.libbox.TunOptions

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * sing-box VpnService: OS VPN TUN + embedded sing-box engine.
 */
class SingBoxVpnService : VpnService(), SingBoxPlatform {
    /**
     * Set while stopTunnel runs, so a nested or concurrent call returns at once. The finally block
     * clears it again, so a later call, for example from onDestroy after stopSelf, repeats the
     * teardown on already-cleared state.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Descriptor from the last successful establish. closeTunInterface closes it and sets it to
     * null.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * The current engine. startTunnel replaces it, and stopTunnel clears the field before stopping
     * the old instance.
     */
    private var controller: SingBoxController? = null
    private var statsTimer: Timer? = null

    // Debounced switch of the displayed proxy to the best urltest result.
    private val applyPendingProxyRunnable = Runnable {
        // Returns without effect if applyActiveProxy or clearSession has already cleared the
        // pending tag.
        val tag = pendingBestTag ?: return@Runnable
        applyActiveProxy(tag)
    }

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
        // The service goes to the foreground in onCreate, before any command is handled. The
        // channel must already exist for the notification to be posted.
        startForeground(NOTIFICATION_ID, buildNotification("VPN starting…"))
        log("service created")
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    override fun onRevoke() {
        log("VPN permission revoked")
        stopTunnel()
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON)
                val country = intent.getStringExtra(EXTRA_COUNTRY_CODE)
                val serverHost = intent.getStringExtra(EXTRA_SERVER_HOST)
                VpnSessionLogger.i(
                    TAG,
                    "ACTION_START country=$country host=$serverHost",
                )
                // These extras are stored before the config check, so they overwrite the
                // prepareSession values even when the start then fails.
                if (!country.isNullOrBlank()) activeCountryCode = country
                if (!serverHost.isNullOrBlank()) activeProxyIp = serverHost
                if (configJson.isNullOrBlank()) {
                    val msg = "missing sing-box config"
                    VpnSessionLogger.e(TAG, msg)
                    logError(msg)
                    stopSelf()
                    return START_NOT_STICKY
                }
                // After starting, control falls through to return START_STICKY.
                startTunnel(configJson)
            }
            ACTION_STOP -> {
                VpnSessionLogger.i(TAG, "ACTION_STOP")
                stopTunnel()
                return START_NOT_STICKY
            }
            // No intent (a sticky restart after the process died) or no action brings no config
            // to run: stop instead of staying in the foreground.
            null -> {
                stopTunnel()
                return START_NOT_STICKY
            }
        }
        // An unknown action starts nothing and still returns START_STICKY.
        return START_STICKY
    }

    // ---- SingBoxPlatform (VPN / TUN) ----

    override fun openTun(options: TunOptions): Int {
        // prepare returns an Intent when user consent is still needed. Throwing makes the engine
        // fail instead of opening a tunnel without permission.
        if (prepare(this) != null) {
            throw IllegalStateException("android: missing vpn permission")
        }

        val builder = Builder()
            .setSession("vpn_client")
            .setMtu(options.getMTU())

        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        val inet4Address = options.getInet4Address()
        while (inet4Address.hasNext()) {
            val addr = inet4Address.next()
            builder.addAddress(addr.address(), addr.prefix())
        }

        val inet6Address = options.getInet6Address()
        while (inet6Address.hasNext()) {
            val addr = inet6Address.next()
            builder.addAddress(addr.address(), addr.prefix())
        }

        // Without auto-route, only the addresses are set and no DNS servers or routes are added.
        if (options.getAutoRoute()) {
            val dnsServerAddress = options.getDNSServerAddress()
            while (dnsServerAddress.hasNext()) {
                builder.addDnsServer(dnsServerAddress.next())
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val inet4RouteAddress = options.getInet4RouteAddress()
                if (inet4RouteAddress.hasNext()) {
                    while (inet4RouteAddress.hasNext()) {
                        builder.addRoute(inet4RouteAddress.next().toIpPrefix())
                    }
                } else if (options.getInet4Address().hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }

                val inet6RouteAddress = options.getInet6RouteAddress()
                if (inet6RouteAddress.hasNext()) {
                    while (inet6RouteAddress.hasNext()) {
                        builder.addRoute(inet6RouteAddress.next().toIpPrefix())
                    }
                } else if (options.getInet6Address().hasNext()) {
                    builder.addRoute("::", 0)
                }
            } else {
                // Below API 33, route ranges are added as address and prefix pairs, with no
                // default-route fallback.
                val inet4RouteRange = options.getInet4RouteRange()
                while (inet4RouteRange.hasNext()) {
                    val addr = inet4RouteRange.next()
                    builder.addRoute(addr.address(), addr.prefix())
                }

                val inet6RouteRange = options.getInet6RouteRange()
                while (inet6RouteRange.hasNext()) {
                    val addr = inet6RouteRange.next()
                    builder.addRoute(addr.address(), addr.prefix())
                }
            }
        }

        // establish yields null when the interface can't be created. That is turned into an
        // exception for the engine.
        val tunFd = builder.establish()
            ?: throw IllegalStateException("android: vpn establish failed")
        tunInterface = tunFd
        // startTunnel assigns controller before calling start, so a TUN opened during start
        // reaches the current controller.
        controller?.fileDescriptor = tunFd
        // Only the raw int is returned. The ParcelFileDescriptor stays owned here and is closed by
        // closeTunInterface.
        return tunFd.fd
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect exempts the engine's own outbound socket from the VPN, so its traffic is not
        // routed back into the tunnel.
        protect(fd)
    }

    private fun log(message: String) {
        VpnSessionLogger.i(TAG, message)
        // The same text goes to the session log and, as a "log" event, to the Flutter sink.
        emitEvent("log", message)
    }

    private fun logError(message: String) {
        VpnSessionLogger.e(TAG, message)
        emitEvent("log", "ERROR: $message")
    }

    private fun startTunnel(configJson: String) {
        // A restart first stops and joins the previous engine, running, starting or failed, and
        // closes its TUN, before the new controller is created.
        if (controller != null) {
            controller?.stopAndJoin()
            controller?.destroy()
            controller = null
            closeTunInterface()
            isRunning.set(false)
        }

        // The callbacks receive engine log lines, running-state changes and errors, in that order
        // of parameters.
        val newController = SingBoxController(
            this,
            this,
            { line ->
                VpnSessionLogger.i("singbox", line)
                // A line containing any of these words, checked case-insensitively, also goes to
                // UserLog cut to 220 characters. Every line still reaches onSingBoxLog for urltest
                // parsing.
                val lower = line.lowercase()
                if (lower.contains("error") ||
                    lower.contains("vless") ||
                    lower.contains("reality") ||
                    lower.contains("dial") ||
                    lower.contains("dns")
                ) {
                    UserLog.w("sing-box: ${line.take(220)}")
                }
                onSingBoxLog(line)
            },
            { running -> handleTunnelState(this, running) },
            { error ->
                VpnSessionLogger.e("singbox", error)
                logError(error)
                // An engine error only resets the running flag and the UI status on the main
                // thread. The service, controller and TUN stay in place.
                mainHandler.post {
                    isRunning.set(false)
                    emitStatus(false)
                }
            },
        )

        controller = newController
        newController.start(configJson)
    }

    private fun stopTunnel() {
        if (!stopping.compareAndSet(false, true)) return
        try {
            stopStatsTimer()
            mainHandler.removeCallbacks(applyPendingProxyRunnable)
            // The field is cleared before the blocking stopAndJoin. Only the local reference is
            // then stopped and destroyed.
            val toStop = controller
            controller = null
            toStop?.stopAndJoin()
            toStop?.destroy()
            closeTunInterface()
            isRunning.set(false)
            // This wipes the companion state, so the status event that follows reports an empty
            // country and IP.
            clearSession()
            emitStatus(false)
        } finally {
            // This block runs even if the teardown throws, so the foreground notification is
            // removed and the service always stops.
            stopping.set(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun closeTunInterface() {
        // Errors from close are ignored, and the reference is dropped either way.
        runCatching {
            tunInterface?.close()
        }
        tunInterface = null
    }

    private fun ensureNotificationChannel() {
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "VPN",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "sing-box VPN tunnel"
        }
        mgr.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        val launch = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Tapping the
        // notification opens MainActivity.
        val pending = PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("VPN Client")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setContentIntent(pending)
            .build()
    }

    private fun updateNotification(text: String) {
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        // Reusing NOTIFICATION_ID replaces the text of the foreground notification instead of
        // adding a new one.
        mgr.notify(NOTIFICATION_ID, buildNotification(text))
    }

    companion object {
        private const val TAG = "SingBoxVpnService"
        private const val CHANNEL_ID = "vpn_client_singbox"
        private const val NOTIFICATION_ID = 42
        /**
         * Wait before a new best proxy is shown. Each better urltest result restarts the wait.
         */
        private const val PROXY_UI_DEBOUNCE_MS = 2000L
        /**
         * A result must beat the active latency by more than this margin. With the active proxy at
         * 120 ms, a 65 ms result qualifies (65 < 70), but 75 ms does not.
         */
        private const val URLTEST_TOLERANCE_MS = 50L

        const val ACTION_START = "com.mivonia.proxy.action.SINGBOX_START"
        const val ACTION_STOP = "com.mivonia.proxy.action.SINGBOX_STOP"
        const val EXTRA_CONFIG_JSON = "config_json"
        const val EXTRA_COUNTRY_CODE = "country_code"
        const val EXTRA_SERVER_HOST = "server_host"
        const val EXTRA_HOME_VPN = "home_vpn"
        const val EXTRA_PROXY_COUNT = "proxy_count"

        /**
         * Process-wide flag shared across service instances and read by getStatsSnapshot.
         */
        val isRunning = AtomicBoolean(false)
        @Volatile
        private var eventSink: EventChannel.EventSink? = null
        var activeCountryCode: String? = null
        var activeProxyIp: String? = null
        var startedAtMs: Long = 0L

        /**
         * Maps outbound tags to proxies in insertion order. Only tags present here can become the
         * displayed proxy.
         */
        private val proxyByTag = linkedMapOf<String, ProxyItem>()
        private var pendingBestTag: String? = null
        /**
         * Long.MAX_VALUE means no candidate is pending.
         */
        private var pendingBestLatencyMs: Long = Long.MAX_VALUE
        /**
         * Null means no urltest result has been accepted yet, so the first known result is taken
         * without the tolerance check.
         */
        private var activeLatencyMs: Long? = null
        /**
         * All sink calls are posted through this main-looper handler.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Captures the outbound tag and its whole-millisecond latency from urltest lines of the
         * proxy-out group.
         */
        private val URLTEST_AVAILABLE_REGEX = Regex(
            """outbound/urltest\[proxy-out\]: outbound (\S+) available: (\d+)ms""",
        )

        @JvmStatic
        fun handleTunnelState(service: SingBoxVpnService, running: Boolean) {
            isRunning.set(running)
            VpnSessionLogger.i("singbox", "running=$running")
            service.emitStatus(running)
            if (running) {
                startedAtMs = System.currentTimeMillis()
                service.updateNotification("Подключено")
                service.startStatsTimer()
            } else {
                service.stopStatsTimer()
                service.updateNotification("Disconnected")
            }
        }

        fun setEventSink(sink: EventChannel.EventSink?) {
            eventSink = sink
        }

        /**
         * Resets urltest tracking and indexes the proxies by tag. Blank tags are skipped, and for
         * a duplicate tag the later proxy wins. The first proxy supplies the IP and the fallback
         * country. A home code of " " trims to empty, so the first proxy's country is used.
         */
        fun prepareSession(proxies: List<ProxyItem>, homeCountryCode: String? = null) {
            proxyByTag.clear()
            pendingBestTag = null
            pendingBestLatencyMs = Long.MAX_VALUE
            activeLatencyMs = null
            proxies.forEach { proxy ->
                if (proxy.outboundTag.isNotBlank()) {
                    proxyByTag[proxy.outboundTag] = proxy
                }
            }
            if (proxies.isNotEmpty()) {
                activeProxyIp = proxies.first().ip
                activeCountryCode = homeCountryCode?.trim()?.takeIf { it.isNotEmpty() }
                    ?: proxies.first().countryCode
            } else {
                activeCountryCode = null
                activeProxyIp = null
            }
        }

        /**
         * Sets only the displayed label and host. The proxy map and urltest state are left
         * unchanged.
         */
        fun setHomeSession(label: String, serverHost: String) {
            activeCountryCode = label
            activeProxyIp = serverHost
        }

        /**
         * A running MtProtoSession takes precedence. Byte counters are always 0, and uptime is 0
         * when not running. coerceAtLeast keeps it from going negative if the clock moves
         * backwards.
         */
        fun getStatsSnapshot(): Map<String, Any?> {
            if (MtProtoSession.isRunning) {
                return MtProtoSession.statsSnapshot()
            }
            val uptimeMs = if (isRunning.get()) {
                (System.currentTimeMillis() - startedAtMs).coerceAtLeast(0L)
            } else {
                0L
            }
            return mapOf(
                "running" to isRunning.get(),
                "uptimeMs" to uptimeMs,
                "bytesIn" to 0L,
                "bytesOut" to 0L,
                "country" to (activeCountryCode ?: ""),
                "activeIp" to (activeProxyIp ?: ""),
            )
        }

        fun clearSession() {
            proxyByTag.clear()
            activeCountryCode = null
            activeProxyIp = null
            pendingBestTag = null
            pendingBestLatencyMs = Long.MAX_VALUE
            activeLatencyMs = null
        }
    }

    /**
     * Example: with no active latency, a result "outbound p2 available: 80ms" for a known p2
     * becomes pending and is scheduled 2000 ms out. A later 60 ms result for p3 replaces it and
     * restarts the delay. A 90 ms result is ignored because it does not beat the pending 80 ms.
     */
    private fun onSingBoxLog(line: String) {
        val match = URLTEST_AVAILABLE_REGEX.find(line) ?: return
        val tag = match.groupValues[1]
        val latency = match.groupValues[2].toLongOrNull() ?: return
        // Tags not registered by prepareSession are ignored.
        proxyByTag[tag] ?: return
        val current = activeLatencyMs
        if (current == null || latency < current - URLTEST_TOLERANCE_MS) {
            if (latency < pendingBestLatencyMs) {
                pendingBestTag = tag
                pendingBestLatencyMs = latency
                mainHandler.removeCallbacks(applyPendingProxyRunnable)
                mainHandler.postDelayed(applyPendingProxyRunnable, PROXY_UI_DEBOUNCE_MS)
            }
        }
    }

    /**
     * If the proxy is already displayed, only its latency is recorded and the pending state is
     * cleared, with no notification or event. Otherwise the country, IP, notification and a
     * "proxy" event are all updated.
     */
    private fun applyActiveProxy(tag: String) {
        val proxy = proxyByTag[tag] ?: return
        if (activeCountryCode == proxy.countryCode && activeProxyIp == proxy.ip) {
            activeLatencyMs = pendingBestLatencyMs
            pendingBestTag = null
            pendingBestLatencyMs = Long.MAX_VALUE
            return
        }
        activeCountryCode = proxy.countryCode
        activeProxyIp = proxy.ip
        activeLatencyMs = pendingBestLatencyMs
        pendingBestTag = null
        pendingBestLatencyMs = Long.MAX_VALUE
        updateNotification("Подключено · ${proxy.countryCode}")
        emitProxySelected(proxy)
    }

    private fun emitEvent(type: String, message: String) {
        // The sink is captured before posting, so an event already posted is still delivered after
        // the sink is replaced.
        val sink = eventSink ?: return
        mainHandler.post {
            sink.success(
                mapOf(
                    "type" to type,
                    "message" to message,
                ),
            )
        }
    }

    private fun emitStatus(running: Boolean) {
        val sink = eventSink ?: return
        mainHandler.post {
            sink.success(
                mapOf(
                    "type" to "status",
                    "running" to running,
                    "country" to (activeCountryCode ?: ""),
                    "activeIp" to (activeProxyIp ?: ""),
                ),
            )
        }
    }

    private fun emitProxySelected(proxy: ProxyItem) {
        val sink = eventSink ?: return
        mainHandler.post {
            sink.success(
                mapOf(
                    "type" to "proxy",
                    "country" to proxy.countryCode,
                    "ip" to proxy.ip,
                    "port" to proxy.port,
                    "tag" to proxy.outboundTag,
                ),
            )
        }
    }

    private fun emitStats() {
        val sink = eventSink ?: return
        // Uptime is computed on the timer thread when the timer fires. Unlike getStatsSnapshot, it
        // is not gated on isRunning.
        val uptimeMs = (System.currentTimeMillis() - startedAtMs).coerceAtLeast(0L)
        mainHandler.post {
            sink.success(
                mapOf(
                    "type" to "stats",
                    "running" to isRunning.get(),
                    "uptimeMs" to uptimeMs,
                    "bytesIn" to 0L,
                    "bytesOut" to 0L,
                    "country" to (activeCountryCode ?: ""),
                    "activeIp" to (activeProxyIp ?: ""),
                ),
            )
        }
    }

    private fun startStatsTimer() {
        // Cancelling first keeps a repeated running=true from leaving two timers active.
        stopStatsTimer()
        // The timer uses a daemon thread. It fires immediately, then every 5000 ms.
        val timer = Timer("vpn-stats", true)
        timer.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    emitStats()
                }
            },
            0L,
            5000L,
        )
        statsTimer = timer
    }

    private fun stopStatsTimer() {
        // cancel stops future runs but does not interrupt a run already in progress.
        statsTimer?.cancel()
        statsTimer = null
    }
}
