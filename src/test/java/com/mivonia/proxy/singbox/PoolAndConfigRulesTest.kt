/*
 * Tests the proxy pool read from the bundled data, the SOCKS5 preflight that probes each
 * candidate, and the JSON configs SingboxConfigGenerator builds. Several tests rely on the
 * loopback SOCKS5 servers on ports 11080 and 11081 from DartHost. The generator keeps static
 * state: activeDnsProfile reflects the last config generated, so the order of generate calls
 * within a test matters. Flags changed here are reset in finally blocks so later tests see the
 * defaults.
 */
package com.mivonia.proxy.singbox

import com.mivonia.proxy.DartHost
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The free pool from data.json, the SOCKS5 preflight and the generated sing-box configs. */
@RunWith(RobolectricTestRunner::class)
class PoolAndConfigRulesTest {
    private val provider = ProxyDataProvider(RuntimeEnvironment.getApplication())

    /**
     * A loopback SOCKS5 item whose tag stays empty unless one is given.
     */
    private fun proxy(port: Int, cc: String = "DE", tag: String = "") = ProxyItem("127.0.0.1", port, "socks5", cc, "elite", tag)

    @Test
    fun autoPoolKeepsSocksWithRealCountriesEliteAndAnonymousFirst() {
        // Three entries survive, tagged with country and position: DE-0, NL-1, DE-2.
        val pool = provider.getAutoUrlTestPool()
        assertEquals(listOf("127.0.0.1:11080", "127.0.0.1:11081", "127.0.0.1:11082"), pool.map { ProxyDataProvider.endpointOf(it) })
        assertEquals(listOf("DE-0", "NL-1", "DE-2"), pool.map { it.outboundTag })
    }

    @Test
    fun countryPoolFiltersByCountryAndClampsItsSize() {
        // The country is trimmed and case-insensitive. A requested size of 0 is raised to 1, and
        // an unknown country yields an empty list.
        assertEquals(listOf(11080, 11082), provider.getProxiesByCountry(" de ", 48).map { it.port })
        assertEquals(listOf(11080), provider.getProxiesByCountry("DE", 0).map { it.port })
        assertEquals(emptyList<ProxyItem>(), provider.getProxiesByCountry("ZZ", 48))
        assertThrows(IllegalArgumentException::class.java) { provider.getProxiesByCountry(" ", 5) }
    }

    @Test
    fun preflightKeepsOnlyProxiesThatCompleteASocks5Connect() {
        // Read only so that DartHost's SOCKS5 servers exist before the probe.
        DartHost.socks.size
        val dead = ServerSocket(0).use { it.localPort }
        // The HTTP backend accepts TCP but does not answer SOCKS5, so it must be dropped.
        val http = DartHost.backend.port()
        val alive = ProxyPreflight.filterAlive(listOf(proxy(dead), proxy(http), proxy(11081, "NL", "x"), proxy(11080)), limit = 3, timeoutMs = 2000)
        assertEquals(setOf(11080, 11081), alive.map { it.port }.toSet())
        // Survivors are retagged by their position, 0 and 1, replacing the given tags such as x.
        assertEquals(listOf(0, 1), alive.map { it.outboundTag.substringAfter('-').toInt() })
        // limit caps the result: two live proxies with limit 1 give one.
        assertEquals(1, ProxyPreflight.filterAlive(listOf(proxy(11080), proxy(11081)), limit = 1).size)
    }

    @Test
    fun preflightGreetsWithNoAuthAndConnectsToTheHealthCheckHost() {
        ServerSocket(0).use { server ->
            var received = ByteArray(0)
            // Plays a SOCKS5 server: it reads the 3-byte greeting, accepts no-auth, reads the
            // CONNECT request and answers success.
            val peer = thread {
                server.accept().use { s ->
                    val input = s.getInputStream()
                    val greeting = ByteArray(3).also { input.read(it) }
                    s.getOutputStream().write(byteArrayOf(5, 0))
                    // 24 bytes = 5 header bytes + a 17-byte host name + 2 port bytes. The loop
                    // keeps reading because one read may return fewer.
                    val request = ByteArray(24).also { var n = 0; while (n < it.size) n += input.read(it, n, it.size - n) }
                    received = greeting + request
                    s.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 80))
                }
            }
            assertEquals(1, ProxyPreflight.filterAlive(listOf(proxy(server.localPort))).size)
            peer.join()
            val host = "cp.cloudflare.com".toByteArray()
            // The greeting is 5,1,0, then CONNECT with address type 3 (domain name), the
            // length-prefixed health-check host, and port 80.
            assertEquals((byteArrayOf(5, 1, 0) + byteArrayOf(5, 1, 0, 3, host.size.toByte()) + host + byteArrayOf(0, 80)).toList(), received.toList())
        }
    }

    private fun route(json: String) = JSONObject(json).getJSONObject("route")

    @Test
    fun singleOutboundTriesUdpDnsFirstUnlessTcpIsPreferredOrTheProxyIsHttpAndThePoolStartsWithTcp() {
        val endpoint = Socks5Endpoint("127.0.0.1", 1080, null, null)
        SingboxConfigGenerator.generateSocks5(endpoint)
        // activeDnsProfile names the profile chosen by the most recent generate call.
        assertEquals("stable-udp-baseline-v1", SingboxConfigGenerator.activeDnsProfile)
        SingboxConfigGenerator.preferMobileTcpDns = true
        try {
            SingboxConfigGenerator.generateSocks5(endpoint)
            assertEquals("stable-tcp-v2", SingboxConfigGenerator.activeDnsProfile)
        } finally {
            SingboxConfigGenerator.preferMobileTcpDns = false
        }
        // An HTTP proxy selects TCP DNS even with preferMobileTcpDns off.
        SingboxConfigGenerator.generateSingleProxy(ProxyItem("127.0.0.1", 8080, "http", "DE", "elite", "DE-0"))
        assertEquals("stable-tcp-v2", SingboxConfigGenerator.activeDnsProfile)
        SingboxConfigGenerator.generateSocks5(endpoint)
        // A pool generated right after a UDP single config still reports the TCP profile, so pools
        // start with TCP DNS.
        val pool = JSONObject(SingboxConfigGenerator.generate(listOf(proxy(1, tag = "DE-0"), proxy(2, tag = "DE-1"))))
        assertEquals("stable-tcp-v2", SingboxConfigGenerator.activeDnsProfile)
        // Index 2 of outbounds is the urltest group proxy-out over the given tags, and route.final
        // points at it.
        val urltest = pool.getJSONArray("outbounds").getJSONObject(2)
        assertEquals(listOf("urltest", "proxy-out", "[\"DE-0\",\"DE-1\"]", SingboxConfigGenerator.HEALTH_CHECK_URL),
            listOf(urltest.getString("type"), urltest.getString("tag"), urltest.getJSONArray("outbounds").toString(), urltest.getString("url")))
        assertEquals("proxy-out", pool.getJSONObject("route").getString("final"))
    }

    @Test
    fun routeSniffsThenHijacksDnsThenSplitsRussiaThenBlocksQuic() {
        // Rule order: sniff, DNS hijack, the two ru rule sets, then a reject limited to UDP, which
        // is the QUIC block.
        val rules = route(SingboxConfigGenerator.generate(listOf(proxy(1, tag = "DE-0")))).getJSONArray("rules")
        assertEquals(listOf("sniff", "hijack-dns", "geosite-ru", "geoip-ru", "reject"), (0 until rules.length()).map {
            val r = rules.getJSONObject(it)
            r.optString("action").ifEmpty { r.getString("rule_set") }
        })
        assertEquals("udp", rules.getJSONObject(4).getString("network"))
    }

    @Test
    fun bundledRuleSetsAreLocalFilesAndOtherwiseRemote() {
        val endpoint = Socks5Endpoint("127.0.0.1", 1080, null, null)
        // By default each rule set is remote and downloads through direct-outbound.
        val remote = route(SingboxConfigGenerator.generateSocks5(endpoint)).getJSONArray("rule_set").getJSONObject(0)
        assertEquals(listOf("remote", "direct-outbound"), listOf(remote.getString("type"), remote.getString("download_detour")))
        // The directory holds only geosite-ru.srs, so geoip-ru has no file.
        val dir = Files.createTempDirectory("rules").toFile()
        File(dir, "geosite-ru.srs").writeText("x")
        val previousDir = SingboxConfigGenerator.localRuleSetDir
        SingboxConfigGenerator.localRuleSetDir = dir.path
        SingboxConfigGenerator.useBundledRuleSets = true
        try {
            val sets = route(SingboxConfigGenerator.generateSocks5(endpoint)).getJSONArray("rule_set")
            assertEquals(listOf("local", File(dir, "geosite-ru.srs").path), listOf(sets.getJSONObject(0).getString("type"), sets.getJSONObject(0).getString("path")))
            // The missing file's set stays, empty, as the rules still name it.
            assertEquals("""{"tag":"geoip-ru","type":"inline","rules":[]}""", sets.getJSONObject(1).toString())
        } finally {
            SingboxConfigGenerator.useBundledRuleSets = false
            SingboxConfigGenerator.localRuleSetDir = previousDir
        }
    }

    @Test
    fun urltestPoolTakesOneToThreeTaggedProxies() {
        // Empty and four-proxy lists throw IllegalArgumentException. An untagged proxy throws
        // IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { SingboxConfigGenerator.generate(emptyList()) }
        assertThrows(IllegalArgumentException::class.java) { SingboxConfigGenerator.generate((1..4).map { proxy(it, tag = "DE-$it") }) }
        assertThrows(IllegalStateException::class.java) { SingboxConfigGenerator.generate(listOf(proxy(1))) }
    }
}
