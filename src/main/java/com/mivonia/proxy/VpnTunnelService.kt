/*
 * Runs an Android VPN service that takes proxy settings from a start intent, opens a TUN interface
 * carrying all IPv4 traffic, and hands its file descriptor plus a generated YAML config to the
 * HevTun2Socks native calls. Proxy settings, running state and byte counters live in companion
 * fields, so they outlive any single service instance and can be read through getStatsSnapshot.
 * Status and log events go to eventSink when one is set and are dropped otherwise. startVpn
 * validates, establishes, starts the native side and a once-per-second stats poll; stopVpn undoes
 * each of these steps and ends the service.
 */
package com.mivonia.proxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import io.flutter.plugin.common.EventChannel

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class VpnTunnelService : VpnService() {
    companion object {
        const val ACTION_START = "com.mivonia.proxy.action.START"
        const val ACTION_STOP = "com.mivonia.proxy.action.STOP"

        const val EXTRA_PROXY_HOST = "extra.proxy.host"
        const val EXTRA_PROXY_PORT = "extra.proxy.port"
        const val EXTRA_PROXY_USER = "extra.proxy.user"
        const val EXTRA_PROXY_PASS = "extra.proxy.pass"
        const val EXTRA_PROFILE_ID = "extra.profile.id"

        /**
         * Set true only after the TUN is established, and cleared on every failure path and in
         * stopVpn.
         */
        val isRunning = AtomicBoolean(false)

        /**
         * Assigned from outside this class; while it is null, emit silently discards every event.
         */
        @Volatile var eventSink: EventChannel.EventSink? = null

        /**
         * Written by onStartCommand and read later by startVpn and buildHevConfigYaml, possibly on
         * another thread, hence volatile.
         */
        @Volatile private var proxyHost: String? = null
        @Volatile private var proxyPort: Int = 0
        @Volatile private var proxyUser: String? = null
        @Volatile private var proxyPass: String? = null
        @Volatile private var activeProfileId: String? = null

        @Volatile private var startedAtMs: Long = 0L
        /**
         * Updated only by the stats timer and not reset by stopVpn, so a snapshot after stopping
         * still shows the last counts.
         */
        @Volatile internal var bytesIn: Long = 0L
        @Volatile internal var bytesOut: Long = 0L

        private fun emit(data: Map<String, Any?>) {
            eventSink?.success(data)
        }

        private fun emitStatus(running: Boolean) {
            emit(mapOf("type" to "status", "running" to running))
        }

        private fun log(msg: String) {
            emit(mapOf("type" to "log", "level" to "info", "message" to msg))
        }

        private fun logError(msg: String) {
            emit(
                mapOf(
                    "type" to "log",
                    "level" to "error",
                    "message" to msg,
                ),
            )
        }

        fun getStatsSnapshot(): Map<String, Any?> {
            val running = isRunning.get()
            // Example: started at 1,000 ms and read at 61,000 ms gives 60,000; any stopped state
            // reports 0.
            val uptimeMs = if (running && startedAtMs > 0) System.currentTimeMillis() - startedAtMs else 0L
            return mapOf(
                "running" to running,
                "uptimeMs" to uptimeMs,
                "bytesIn" to bytesIn,
                "bytesOut" to bytesOut,
                "activeProfileId" to activeProfileId,
            )
        }

        private fun buildHevConfigYaml(): String {
            // startVpn rejects a null or blank host before calling this, so the fallback is not
            // reached from there.
            val host = proxyHost ?: "127.0.0.1"
            val port = proxyPort
            val user = proxyUser
            val pass = proxyPass

            val sb = StringBuilder()
            sb.append("tunnel:\n")
            sb.append("  name: tun0\n")
            sb.append("  mtu: 1500\n")
            sb.append("  ipv4: 198.18.0.1\n")
            sb.append("  ipv6: 'fc00::1'\n")

            sb.append("socks5:\n")
            sb.append("  address: ").append(host).append('\n')
            sb.append("  port: ").append(port).append('\n')
            sb.append("  udp: 'udp'\n")
            // Single quotes inside YAML single-quoted scalars are escaped by doubling them
            if (!user.isNullOrBlank()) sb.append("  username: '").append(user.replace("'", "''")).append("'\n")
            if (!pass.isNullOrBlank()) sb.append("  password: '").append(pass.replace("'", "''")).append("'\n")

            sb.append("misc:\n")
            sb.append("  log-level: info\n")
            sb.append("  log-file: stderr\n")

            return sb.toString()
        }
    }

    private var tunInterface: ParcelFileDescriptor? = null
    private var statsTimer: Timer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopVpn()
                return START_STICKY
            }
            // A missing port extra becomes 0, which startVpn then rejects.
            ACTION_START -> {
                val host = intent.getStringExtra(EXTRA_PROXY_HOST)
                val port = intent.getIntExtra(EXTRA_PROXY_PORT, 0)
                val user = intent.getStringExtra(EXTRA_PROXY_USER)
                val pass = intent.getStringExtra(EXTRA_PROXY_PASS)
                val profileId = intent.getStringExtra(EXTRA_PROFILE_ID)

                proxyHost = host
                proxyPort = port
                proxyUser = user
                proxyPass = pass
                activeProfileId = profileId

                startVpn()
                return START_STICKY
            }
            else -> {
                startVpn()
                return START_STICKY
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Promotes the service to the foreground with its notification before any start command is
        // handled.
        startForeground(NOTIFICATION_ID, buildNotification())
        log("service created")
    }

    override fun onDestroy() {
        log("service destroyed")
        stopVpn()
        super.onDestroy()
    }

    private fun startVpn() {
        // A second start while connected is a no-op; new extras are stored but only take effect
        // after stop and restart.
        if (tunInterface != null) return

        val host = proxyHost
        val port = proxyPort
        // Example: port 0 or 70000 fails the 1..65535 range check.
        if (host.isNullOrBlank() || port !in 1..65535) {
            logError("profile invalid (host/port)")
            stopSelf()
            isRunning.set(false)
            emitStatus(false)
            return
        }

        val builder = Builder()
            .setSession("vpn_client")
            .addAddress("10.10.0.2", 32)
            .addRoute("0.0.0.0", 0)

        // establish returns null when the app lacks VPN permission; tunInterface is assigned first
        // so the null case leaves it null.
        val pfd = builder.establish()
        tunInterface = pfd
        if (pfd == null) {
            stopSelf()
            isRunning.set(false)
            emitStatus(false)
            logError("failed to establish TUN")
            return
        }

        // Running is reported before the native start; if that throws, stopVpn reports false
        // again.
        isRunning.set(true)
        startedAtMs = System.currentTimeMillis()
        emitStatus(true)

        val tunFd = pfd.fd
        val yaml = buildHevConfigYaml()
        try {
            HevTun2Socks.INSTANCE.nativeSetProtectService(this)
            HevTun2Socks.INSTANCE.nativeStartFromString(yaml, tunFd)
            log("tun2socks started. Proxy=${proxyHost}:${proxyPort}")
        } catch (t: Throwable) {
            logError("tun2socks start failed: ${t.message}")
            stopVpn()
            return
        }

        statsTimer?.cancel()
        // Daemon timer, first run after one second and then every second; arrays shorter than four
        // entries are ignored.
        statsTimer = Timer("stats", true).also { t ->
            t.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    try {
                        val stats = HevTun2Socks.INSTANCE.nativeGetStats()
                        if (stats.size >= 4) {
                            bytesOut = stats[1]
                            bytesIn = stats[3]
                        }
                    } catch (_: Throwable) {
                    }
                }
            }, 1_000L, 1_000L)
        }
    }

    private fun stopVpn() {
        // The poll is cancelled first so it no longer queries native stats once shutdown begins.
        statsTimer?.cancel()
        statsTimer = null

        try {
            // Called even if nothing was started, since this method also runs from onDestroy and
            // failure paths.
            HevTun2Socks.INSTANCE.nativeStop()
        } catch (_: Throwable) {
        }

        val pfd = tunInterface
        if (pfd != null) closeQuietly(pfd)
        tunInterface = null

        isRunning.set(false)
        emitStatus(false)
        log("disconnected")

        // Removes the ongoing notification along with foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeQuietly(pfd: ParcelFileDescriptor) {
        try {
            pfd.close()
        } catch (_: Throwable) {
        }
    }

    private fun buildNotification(): Notification {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists leaves it unchanged, so repeated calls are
        // harmless.
        mgr.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("VPN running")
            .setContentText("Tap to open")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Shared by the channel creation and the builder so the notification posts to this channel.
     */
    private val NOTIFICATION_CHANNEL_ID = "vpn_client_vpn"

    /**
     * Passed to startForeground in onCreate.
     */
    private val NOTIFICATION_ID = 1001
}
