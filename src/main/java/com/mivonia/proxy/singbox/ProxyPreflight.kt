/*
 * Probes SOCKS proxies in parallel and returns the fastest ones, each renamed with a fresh
 * outbound tag. filterAlive keeps only SOCKS entries and submits one probeSocks5 task per proxy to
 * a bounded thread pool. Tasks append successes to a shared list under a lock, and filterAlive
 * then waits on every future before shutting the pool down. probeSocks5 times the TCP connect, the
 * no-auth greeting and a CONNECT to the health-check host. It relies on readFully and drain to
 * consume replies of exact length.
 */
package com.mivonia.proxy.singbox

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Pre-flight check for SOCKS5 proxies: keeps only those that complete the SOCKS5
 * greeting and a CONNECT request, ordered by measured latency.
 */
object ProxyPreflight {

    private const val TAG = "ProxyPreflight"

    data class AliveProxy(val proxy: ProxyItem, val latencyMs: Long)

    fun filterAlive(
        proxies: List<ProxyItem>,
        limit: Int = SingboxConfigGenerator.MAX_URLTEST_OUTBOUNDS,
        timeoutMs: Int = 4500,
        concurrency: Int = 10,
    ): List<ProxyItem> {
        if (proxies.isEmpty()) return emptyList()
        val socksOnly = proxies.filter { ProxyDataProvider.isSocks(it) }
        if (socksOnly.isEmpty()) return emptyList()

        /**
         * The worker count is clamped to 2..16, so 10 stays 10, 40 becomes 16 and 1 becomes 2.
         */
        val workers = concurrency.coerceIn(2, 16)
        val pool = Executors.newFixedThreadPool(workers)
        val alive = ArrayList<AliveProxy>()
        try {
            val futures = socksOnly.map { proxy ->
                pool.submit {
                    val ms = probeSocks5(proxy, timeoutMs)
                    if (ms != null) {
                        // Several pool threads add to this plain ArrayList at once, so each add
                        // holds its monitor.
                        synchronized(alive) { alive.add(AliveProxy(proxy, ms)) }
                    }
                }
            }
            // Wait per future: timeout plus slack for each batch of `workers`, capped at 25 s.
            val roundsEstimate = (socksOnly.size + workers - 1) / workers
            // For example, 25 proxies with 10 workers gives 3 rounds, so (4500 + 2000) * 3 = 19500
            // ms, below the 25000 ms cap.
            val deadlineMs = (timeoutMs + 2000L) * roundsEstimate
            for (future in futures) {
                // Timeouts and task exceptions are swallowed, so one slow or failing probe does
                // not stop the wait on the rest.
                runCatching {
                    future.get(deadlineMs.coerceAtMost(25_000L), TimeUnit.MILLISECONDS)
                }
            }
        } finally {
            // shutdownNow interrupts workers still running, so the method returns without waiting
            // for probes that outlived their deadline.
            pool.shutdownNow()
        }

        /**
         * Results are sorted ascending by latency, and a limit below 1 still keeps one proxy. Tags
         * are rebuilt from the rank index, so index 0 is the fastest.
         */
        return alive
            .sortedBy { it.latencyMs }
            .take(if (limit < 1) 1 else limit)
            .mapIndexed { index, candidate ->
                candidate.proxy.copy(
                    outboundTag = ProxyDataProvider.outboundTag(candidate.proxy.countryCode, index),
                )
            }
    }

    /**
     * Returns RTT in ms when the SOCKS5 CONNECT completes, or null on any failure.
     */
    private fun probeSocks5(proxy: ProxyItem, timeoutMs: Int): Long? {
        // The clock starts before the TCP connect, so the latency covers the connect and both
        // SOCKS round trips.
        val start = System.nanoTime()
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(proxy.ip, proxy.port), timeoutMs)
                // Each later read throws once timeoutMs passes, and the catch below turns that
                // into null.
                socket.soTimeout = timeoutMs
                val out = socket.getOutputStream()
                val input = socket.getInputStream()

                // Greeting; only the NO AUTH method (0x00) is accepted.
                out.write(byteArrayOf(0x05, 0x01, 0x00))
                out.flush()
                val choice = ByteArray(2)
                // A short read at end of stream or a version byte other than 5 rejects the proxy.
                if (readFully(input, choice) != 2 || choice[0] != 0x05.toByte()) return null
                val method = choice[1].toInt() and 0xFF
                if (method != 0x00) return null

                // CONNECT request to the health-check host by name (ATYP 0x03) and port
                val target = URI(SingboxConfigGenerator.HEALTH_CHECK_URL)
                val host = target.host.toByteArray(Charsets.US_ASCII)
                // An absent URI port (-1) falls back to 80. The port is written big-endian, so 443
                // becomes 0x01, 0xBB.
                val port = if (target.port > 0) target.port else 80
                out.write(
                    byteArrayOf(0x05, 0x01, 0x00, 0x03, host.size.toByte()) + host +
                        byteArrayOf((port shr 8).toByte(), port.toByte()),
                )
                out.flush()
                val head = ByteArray(4)
                // The second reply byte must be 0x00 (succeeded).
                if (readFully(input, head) != 4 || head[0] != 0x05.toByte() || head[1] != 0x00.toByte()) {
                    return null
                }
                // The rest of the reply is consumed by address type: IPv4 is 4+2=6 bytes, a name
                // is a length byte then len+2, and IPv6 is 16+2=18.
                when (head[3].toInt() and 0xFF) {
                    0x01 -> drain(input, 6)
                    0x03 -> {
                        val len = input.read()
                        if (len > 0) drain(input, len + 2)
                    }
                    0x04 -> drain(input, 18)
                }
                val ms = (System.nanoTime() - start) / 1_000_000L
                // Sub-millisecond results are reported as 1 ms.
                return if (ms < 1L) 1L else ms
            }
        } catch (t: Exception) {
            return null
        }
    }

    /**
     * Returns the byte count actually read, which is less than buffer.size when the stream ends
     * early.
     */
    private fun readFully(stream: InputStream, buffer: ByteArray): Int {
        var offset = 0
        while (offset < buffer.size) {
            val read = stream.read(buffer, offset, buffer.size - offset)
            if (read <= 0) break
            offset += read
        }
        return offset
    }

    /**
     * Discards up to `bytes` bytes in chunks of at most 64, and stops early at end of stream.
     */
    private fun drain(stream: InputStream, bytes: Int) {
        val buf = ByteArray(64)
        var remaining = bytes
        while (remaining > 0) {
            val n = stream.read(buf, 0, minOf(buf.size, remaining))
            if (n <= 0) break
            remaining -= n
        }
    }
}
