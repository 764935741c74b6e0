/*
 * Exercises the premium path against loopback HTTP backends: the API client's server list,
 * sessions and error codes, how connectPremium turns backend errors into reply codes, the
 * session-expiry timer, and the ad gate's retry rounds. Each test starts its own DartHost in
 * startApp and points the api_base_url preference at the backend it needs. Tests that point it
 * elsewhere set it back to the shared DartHost.backend before they finish. Timers are driven by
 * idling Robolectric's main looper for exact durations, so the asserted boundaries pin the
 * scheduled delays: 59 against 61 seconds, and 3999 against 4000 ms.
 */
package com.mivonia.proxy

import android.os.Looper
import com.mivonia.proxy.singbox.VlessUriParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.BackendServer

/** The backend client, runPremiumConnect's error codes, the session expiry and the ad gate's rounds. */
@RunWith(RobolectricTestRunner::class)
class PremiumRulesTest {
    private lateinit var host: DartHost

    @Before
    fun startApp() {
        host = DartHost().start()
    }

    /**
     * Writes the base URL into the same preferences file and key that expiresAt and the other
     * tests read. commit() is synchronous, so the value is stored before the next call reads it.
     */
    private fun pointApiAt(port: Int) {
        host.app.getSharedPreferences("vibe_vpn_prefs", 0).edit().putString("api_base_url", "http://127.0.0.1:$port").commit()
    }

    /**
     * Requires block to throw MivoNiaApiException and reduces it to [httpCode, errorCode], so one
     * assertEquals checks both. Any other exception, or no exception, fails the test.
     */
    private fun apiError(block: () -> Unit): List<Any> {
        val e = assertThrows(MivoNiaApi.MivoNiaApiException::class.java) { block() }
        return listOf(e.httpCode, e.errorCode)
    }

    @Test
    fun apiClientReadsServersSessionsAndTheBackendsErrors() {
        // The backend's data is copied to a temp file, so the test can rewrite the maintenance and
        // secret entries without touching the file under stubs.
        val data = Files.createTempFile("backend", ".properties")
        Files.copy(Paths.get("stubs/server/backend.properties"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        // Port 0 lets the OS pick a free port; port() reports the one actually bound.
        val backend = BackendServer.start(0, data)
        try {
            pointApiAt(backend.port())
            // The server list is fetched before selectedServerName is asked for the display name
            // of the selected code "nl".
            MivoNiaApi.getServers(host.app)
            PremiumCountryStore.setSelected(host.app, "nl")
            assertEquals("Нидерланды", MivoNiaApi.selectedServerName(host.app))
            val first = MivoNiaApi.requestSession(host.app, true, "nl")
            val second = MivoNiaApi.requestSession(host.app, true, "nl")
            assertEquals("grpc", VlessUriParser.parse(first.vpnConfig).transport)
            // Two requests for the same country must yield different UUIDs, so each session
            // carries fresh credentials.
            assertNotEquals(VlessUriParser.parse(first.vpnConfig).uuid, VlessUriParser.parse(second.vpnConfig).uuid)
            // 3_500_000 ms is just under an hour, so the session must run out close to an hour
            // from now.
            assertTrue(first.expiresAt > System.currentTimeMillis() + 3_500_000)
            assertEquals(listOf(404, "SERVER_NOT_FOUND"), apiError { MivoNiaApi.requestSession(host.app, true, "xx") })
            // Flipping maintenance in the data file and refreshing config makes the client see
            // maintenance mode, after which a session request fails with 503 MAINTENANCE.
            Files.writeString(data, Files.readString(data).replace("maintenance=false", "maintenance=true"))
            MivoNiaApi.refreshConfig(host.app)
            assertTrue(MivoNiaApi.isMaintenanceMode)
            assertEquals(listOf(503, "MAINTENANCE"), apiError { MivoNiaApi.requestSession(host.app, true, "de") })
            // Once the server's secret differs from the app's, even the config call is refused
            // with 401 UNAUTHORIZED.
            Files.writeString(data, Files.readString(data).replace("secret=YOUR_APP_SECRET", "secret=other"))
            assertEquals(listOf(401, "UNAUTHORIZED"), apiError { MivoNiaApi.refreshConfig(host.app) })
        } finally {
            backend.stop()
            pointApiAt(DartHost.backend.port())
            MivoNiaApi.refreshConfig(host.app)
        }
    }

    @Test
    fun premiumConnectMapsTheBackendsErrorsToCodes() {
        // These locals are captured by the handler, which runs on the server's thread. codeFor
        // sets them before each call.
        var status = 200
        var body = ""
        var maintenance = false
        val sessions = AtomicInteger()
        val backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // /api/config always answers 200 with the current maintenance flag. Every other path
            // counts as a session request and answers with the current status and body.
            createContext("/") { ex ->
                val config = ex.requestURI.path == "/api/config"
                if (!config) sessions.incrementAndGet()
                val bytes = (if (config) """{"maintenance":$maintenance}""" else body).toByteArray()
                ex.sendResponseHeaders(if (config) 200 else status, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            pointApiAt(backend.address.port)
            // Element 0 of a connectPremium error reply is its error code.
            fun codeFor(httpStatus: Int, error: String, message: String): Any? {
                status = httpStatus
                body = """{"error":"$error","message":"$message"}"""
                return host.call("connectPremium")!![0]
            }
            assertEquals("SERVER_NOT_FOUND", codeFor(404, "SERVER_NOT_FOUND", "unknown country: xx"))
            // Besides the code, a SERVER_NOT_FOUND error also shows a toast.
            assertEquals("Сервер недоступен", ShadowToast.getTextOfLatestToast())
            assertEquals("CDN_QUOTA_EXCEEDED", codeFor(404, "CDN_QUOTA_EXCEEDED", "quota"))
            assertEquals("MAINTENANCE", codeFor(503, "MAINTENANCE", "down"))
            // The body's error name is TOO_MANY, yet the code is RATE_LIMIT, so a 429 status maps
            // by status alone.
            assertEquals("RATE_LIMIT", codeFor(429, "TOO_MANY", "Rate limit exceeded"))
            // An UNAUTHORIZED body is not among the mapped names, so it falls back to
            // CONNECT_FAILED.
            assertEquals("CONNECT_FAILED", codeFor(401, "UNAUTHORIZED", "wrong app secret"))
            // With maintenance already known from config, connectPremium must answer MAINTENANCE
            // without sending any session request, which the zeroed counter proves.
            maintenance = true
            MivoNiaApi.refreshConfig(host.app)
            sessions.set(0)
            assertEquals("MAINTENANCE", host.call("connectPremium")!![0])
            assertEquals(0, sessions.get())
            maintenance = false
            MivoNiaApi.refreshConfig(host.app)
        } finally {
            backend.stop(0)
            pointApiAt(DartHost.backend.port())
        }
    }

    /**
     * Reads 0 both when no expiry is stored and after the expiry code clears it.
     */
    private fun expiresAt() = host.app.getSharedPreferences("vibe_vpn_prefs", 0).getLong("premium_session_expires_at", 0)

    @Test
    fun expiryDisconnectsWhenTheSessionRunsOut() {
        // A session one minute ahead: at 59 s nothing has started. By 61 s the service has been
        // sent ACTION_STOP, the stored expiry is 0 and the end of the session has been logged.
        PremiumSessionExpiry.schedule(host.app, System.currentTimeMillis() + 60_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertNull(shadowOf(host.app).nextStartedService)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(SingBoxVpnService.ACTION_STOP, shadowOf(host.app).nextStartedService.action)
        assertEquals(0L, expiresAt())
        assertTrue(UserLog.readAll().contains("Сессия завершена"))
        // An expiry already in the past sends the stop at once, with no looper idling.
        PremiumSessionExpiry.schedule(host.app, System.currentTimeMillis() - 1)
        assertEquals(SingBoxVpnService.ACTION_STOP, shadowOf(host.app).nextStartedService.action)
    }

    @Test
    fun expiredSessionFoundOnResumeWithTheVpnOffIsOnlyCleared() {
        // Stores an expiry one second in the past before enforceIfExpired runs. With the VPN off
        // it is only cleared: no stop intent is sent.
        host.app.getSharedPreferences("vibe_vpn_prefs", 0).edit().putLong("premium_session_expires_at", System.currentTimeMillis() - 1000).commit()
        PremiumSessionExpiry.enforceIfExpired(host.activity)
        assertEquals(0L, expiresAt())
        assertNull(shadowOf(host.app).nextStartedService)
    }

    /**
     * Sets the private sdkInitialized flag on both ad owners by reflection and always clears
     * interstitialAd. "Ready" therefore means only that the SDK is initialized, with no ad loaded.
     */
    private fun setAdsReady(yandex: Boolean, adMob: Boolean) {
        for ((owner, ready) in listOf(YandexAdGate to yandex, PremiumInterstitialAdManager to adMob)) {
            owner.javaClass.getDeclaredField("sdkInitialized").apply { isAccessible = true }.set(owner, ready)
            owner.javaClass.getDeclaredField("interstitialAd").apply { isAccessible = true }.set(owner, null)
        }
    }

    /**
     * With neither ad source ready, the failure callback fires at 4000 ms and not at 3999. That
     * fits rounds at 0, 2 and 4 seconds, giving up after the third.
     */
    @Test
    fun adGateGivesUpAfterThreeRoundsTwoSecondsApart() {
        host.idle()
        setAdsReady(yandex = false, adMob = false)
        var verified = 0
        var failed = 0
        try {
            PremiumAdManager.showPremiumAdGate(host.activity, { verified++ }, { failed++ })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_999))
            assertEquals(0, failed)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            assertEquals(listOf(0, 1), listOf(verified, failed))
        } finally {
            setAdsReady(yandex = true, adMob = true)
        }
    }

    @Test
    fun adGateRetriesAndPassesWhenAnAdShowsInALaterRound() {
        host.idle()
        UserLog.clear()
        setAdsReady(yandex = false, adMob = false)
        var verified = 0
        var failed = 0
        try {
            PremiumAdManager.showPremiumAdGate(host.activity, { verified++ }, { failed++ })
            host.idle()
            // The first round has already failed, so making the Yandex gate ready before the
            // 2-second retry lets the second round pass, and the unavailable line is never logged.
            setAdsReady(yandex = true, adMob = false)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(listOf(1, 0), listOf(verified, failed))
            assertFalse(UserLog.readAll().contains("Реклама недоступна"))
        } finally {
            setAdsReady(yandex = true, adMob = true)
        }
    }
}
