/*
 * Tracks one process-wide proxy session. start records the host, port, label and start time, stop
 * clears them, and statsSnapshot reports them as a map. Each field is volatile, and start raises
 * the atomic running flag last. A reader that sees running as true therefore also sees the new
 * start time.
 */
package com.mivonia.proxy.singbox

import java.util.concurrent.atomic.AtomicBoolean

/** MTProto session state. */
object MtProtoSession {
    private val running = AtomicBoolean(false)

    @Volatile
    var host: String? = null
        private set

    @Volatile
    var port: Int = 0
        private set

    @Volatile
    var label: String? = null
        private set

    @Volatile
    var startedAtMs: Long = 0L
        private set

    val isRunning: Boolean
        get() = running.get()

    fun start(host: String, port: Int, label: String) {
        this.host = host
        this.port = port
        this.label = label
        startedAtMs = System.currentTimeMillis()
        running.set(true)
    }

    fun stop() {
        running.set(false)
        host = null
        port = 0
        label = null
        startedAtMs = 0L
    }

    fun statsSnapshot(): Map<String, Any> {
        // Read before the running check, so a stop in between cannot leave it at zero here.
        val startedAt = startedAtMs
        val uptime =
            if (running.get()) {
                val elapsed = System.currentTimeMillis() - startedAt
                // Clamps to zero if the wall clock moved backwards since start, so uptime never
                // goes negative.
                if (elapsed >= 0L) elapsed else 0L
            } else {
                0L
            }
        // A missing label or host becomes an empty string, so the map holds no nulls; the label
        // appears under "country" and the host under "activeIp".
        return mapOf(
            "running" to isRunning,
            "uptimeMs" to uptime,
            "bytesIn" to 0L,
            "bytesOut" to 0L,
            "country" to (label ?: ""),
            "activeIp" to (host ?: ""),
        )
    }
}
