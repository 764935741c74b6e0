/*
 * Tests the life of the sing-box engine and of SingBoxVpnService, the country switch driven by
 * urltest results, the UserLog and VpnSessionLogger buffers, and the input checks the connect
 * methods run. Timing is driven through after, which advances Robolectric's main looper by an
 * exact number of milliseconds, so the asserted debounce boundaries hold to the millisecond. Where
 * no public hook exists, engine internals are reached by reflection, and urltest results are fed
 * in as debug messages.
 */
package com.mivonia.proxy

import android.app.Service
import android.content.Intent
import android.os.Looper
import com.mivonia.proxy.singbox.ProxyItem
import com.mivonia.proxy.singbox.SingBoxController
import com.mivonia.proxy.singbox.SingBoxPlatform
import com.mivonia.proxy.singbox.SingboxConfigGenerator
import com.mivonia.proxy.singbox.Socks5Endpoint
import io.nekohasekai.libbox.TunOptions
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The engine's and the VPN service's life, the urltest switch, the two logs and the checks every connect makes first. */
@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {
    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun engineStartsOnceWhileStartingAndReportsAStopOfItsOwn() {
        // openTun blocks on this latch, so the second start call arrives while the first is still
        // opening the tun.
        val release = CountDownLatch(1)
        val opened = AtomicInteger()
        val states = CopyOnWriteArrayList<Boolean>()
        val platform = object : SingBoxPlatform {
            override fun openTun(options: TunOptions): Int = opened.incrementAndGet().also { release.await() }
            override fun autoDetectInterfaceControl(fd: Int) {}
        }
        // The fourth constructor argument receives each running-state boolean, collected in
        // states.
        val engine = SingBoxController(object : Service() { override fun onBind(intent: Intent?) = null }, platform, {}, { states.add(it) }, {})
        // Advances the looper in 10 ms steps for at most 5 s of real time until count states have
        // arrived, since the engine works on another thread.
        fun awaitStates(count: Int) {
            val deadline = System.currentTimeMillis() + 5_000
            while (states.size < count && System.currentTimeMillis() < deadline) after(10)
        }
        val config = SingboxConfigGenerator.generateSocks5(Socks5Endpoint("127.0.0.1", 1080, null, null))
        engine.start(config)
        // A start during starting must not open a second tun, which opened == 1 checks after the
        // latch is released.
        engine.start(config)
        release.countDown()
        awaitStates(1)
        assertEquals(1, opened.get())
        // serviceStop must report false through the same callback, giving exactly [true, false].
        engine.serviceStop()
        awaitStates(2)
        assertEquals(listOf(true, false), states)
        engine.destroy()
    }

    @Test
    fun serviceRestartedWithoutAnIntentStopsItself() {
        val service = Robolectric.buildService(SingBoxVpnService::class.java).create().get()
        // A restart with a null intent returns START_NOT_STICKY and stops the service itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun urltestSwitchNeedsABetterResultByTheToleranceAndWaitsOutTheDebounce() {
        val service = Robolectric.buildService(
            SingBoxVpnService::class.java,
            Intent(SingBoxVpnService.ACTION_START).putExtra(SingBoxVpnService.EXTRA_CONFIG_JSON, "not a config"),
        ).create().startCommand(0, 1)
        // The controller is read from the private field so the test can inject urltest log lines.
        val engine = SingBoxVpnService::class.java.getDeclaredField("controller")
            .apply { isAccessible = true }.get(service.get()) as SingBoxController
        SingBoxVpnService.prepareSession(
            listOf(ProxyItem("10.0.0.1", 1080, "socks5", "US", "elite", "US-0"), ProxyItem("10.0.0.2", 1080, "socks5", "DE", "elite", "DE-1")),
        )
        // Writes a line in the format of sing-box's urltest availability log for the proxy-out
        // group.
        fun available(tag: String, ms: Int) = engine.writeDebugMessage("outbound/urltest[proxy-out]: outbound $tag available: ${ms}ms")

        // DE-1 at 300 ms takes over only after a 2000 ms debounce: it is still US at 1999 ms and
        // DE at 2000 ms.
        available("DE-1", 300)
        after(1_999)
        assertEquals("US", SingBoxVpnService.activeCountryCode)
        after(1)
        assertEquals("DE", SingBoxVpnService.activeCountryCode)
        // US-0 at 260 ms beats DE by just 40 ms, and XX-9 is not in the session, so 3 s later DE
        // is still active.
        available("US-0", 260)
        available("XX-9", 10)
        after(3_000)
        assertEquals("DE", SingBoxVpnService.activeCountryCode)
        // US-0 at 240 ms and then at 200 ms: the switch lands 2000 ms after the 200 ms report, not
        // after the 240 ms one.
        available("US-0", 240)
        after(1_500)
        available("US-0", 200)
        after(1_000)
        assertEquals("DE", SingBoxVpnService.activeCountryCode)
        after(1_000)
        assertEquals(listOf("US", "10.0.0.1"), listOf(SingBoxVpnService.activeCountryCode, SingBoxVpnService.activeProxyIp))
        service.destroy()
    }

    @Test
    fun userLogKeepsTheLastFiftyNonBlankLines() {
        UserLog.clear()
        UserLog.i("   ")
        (1..55).forEach { UserLog.i("line $it") }
        val lines = UserLog.readAll().lines()
        assertEquals(50, lines.size)
        assertTrue(lines.first().endsWith("line 6"))
        assertTrue(lines.last().endsWith("line 55"))
    }

    @Test
    fun sessionLogMasksPasswordsAndSecrets() {
        VpnSessionLogger.init(RuntimeEnvironment.getApplication())
        // Values after password and secret, as JSON members or as query parameters, become ***,
        // while x=1 stays.
        VpnSessionLogger.w("auth", """{"password":"abc","secret" : "s3"} password=abc&x=1""")
        assertTrue(VpnSessionLogger.readAll().contains("""[WARN][auth] {"password":"***","secret" : "***"} password=***&x=1"""))
    }

    @Test
    fun connectsCheckTheirInputBeforeAnyNetworkWork() {
        val host = DartHost().start()
        // Every case must fail with CONNECT_FAILED. The helper returns the message, element 1.
        fun error(method: String, args: Map<String, Any?>) = host.call(method, args)!!.let { assertEquals("CONNECT_FAILED", it[0]); it[1] }
        // dd followed by 32 hex characters is a well-formed secret, so only the host or port can
        // make these calls fail.
        val secret = "dd" + "0123456789abcdef".repeat(2)
        // Binding port 0 and closing the socket leaves a port with no listener, so the
        // reachability check must fail.
        val dead = ServerSocket(0).use { it.localPort }
        assertEquals("Укажите адрес SOCKS5", error("connectSocks5", mapOf("host" to " ", "port" to 1080)))
        // The port is left out entirely.
        assertEquals("Некорректный порт", error("connectSocks5", mapOf("host" to "127.0.0.1")))
        assertEquals("Укажите адрес MTProto", error("connectMtProto", mapOf("host" to "", "port" to 443, "secret" to secret)))
        assertEquals("Некорректный порт", error("connectMtProto", mapOf("host" to "127.0.0.1", "port" to 70_000, "secret" to secret)))
        assertEquals("Secret MTProto слишком короткий", error("connectMtProto", mapOf("host" to "127.0.0.1", "port" to 443, "secret" to "abc")))
        assertEquals("Не удалось подключиться к 127.0.0.1:$dead. Проверьте адрес и порт.", error("connectMtProto", mapOf("host" to "127.0.0.1", "port" to dead, "secret" to secret)))
        assertEquals("Укажите ссылку vless://", error("connectVless", mapOf("uri" to " ", "profileId" to "p")))
        assertEquals("Missing pbk in vless URI (REALITY)", error("connectVless", mapOf("uri" to "vless://u@h?security=reality", "profileId" to "p")))
        // No service was started by any of the calls above.
        assertEquals(null, shadowOf(host.app).nextStartedService)
    }
}
