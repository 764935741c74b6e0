/*
 * Drives MainActivity end to end under Robolectric. Each test sends channel messages through
 * DartHost exactly as Dart would, while local backend and SOCKS5 servers on loopback answer the
 * app's HTTP and proxy traffic. The success helper unwraps a one-element success reply, and tests
 * that expect failure read the three-element [code, message, details] list from host.call instead.
 * Robolectric only records service starts, so tests that check what a service did call
 * host.startRequestedServices after the channel call.
 */
package com.mivonia.proxy

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import app.referrer.InstallReferrerService
import com.mivonia.proxy.singbox.MtProtoSession
import com.mivonia.proxy.singbox.SingboxConfigGenerator
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.urllauncher.BrowserOptions
import io.flutter.plugins.urllauncher.WebViewOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** One test for each call Dart makes, through MainActivity's channels as Dart makes it. */
@RunWith(RobolectricTestRunner::class)
class ChannelCallsTest {
    private lateinit var host: DartHost

    @Before
    fun startApp() {
        // A fresh host for each test also points api_base_url at the local backend before the
        // activity is built.
        host = DartHost().start()
    }

    private fun success(method: String, args: Map<String, Any?>? = null): Any? {
        val reply = host.call(method, args)!!
        // A success reply is a one-element list and an error reply has three elements, so an error
        // fails here with the whole reply in the message.
        assertEquals("$method replied $reply", 1, reply.size)
        return reply[0]
    }

    @Test
    fun appStartSetsUpTheEngineAndItsRuleSets() {
        assertEquals(host.app, SingBoxApp.instance)
        // After app start the rule-set directory is set and holds exactly these two files.
        val rules = java.io.File(SingboxConfigGenerator.localRuleSetDir!!)
        assertEquals(listOf("geoip-ru.srs", "geosite-ru.srs"), rules.list()!!.sorted())
        assertTrue(VpnSessionLogger.readAll().contains("[SingBoxApp] MobileAds initialized"))
    }

    @Test
    fun loadServersListsTheBackendsServersAndTheSelection() {
        val payload = success("loadServers") as Map<*, *>
        // Both the selection and the server list are expected as the local backend serves them.
        assertEquals("de", payload["selected"])
        assertEquals(
            listOf(mapOf("country_code" to "de", "name" to "Германия", "flag" to "🇩🇪"), mapOf("country_code" to "nl", "name" to "Нидерланды", "flag" to "🇳🇱")),
            payload["servers"],
        )
    }

    @Test
    fun selectServerStoresTheNormalisedCountry() {
        // selectServer answers null on success.
        assertNull(success("selectServer", mapOf("country" to " NL ")))
        assertEquals("nl", PremiumCountryStore.getSelected(host.app))
    }

    @Test
    fun connectPremiumAfterAWatchedAdStartsTheSessionAndSchedulesItsExpiry() {
        success("selectServer", mapOf("country" to "de"))
        // The reply arrives only after the ad path finishes, which also writes the user-log line
        // checked below.
        val reply = success("connectPremium") as Map<*, *>
        assertEquals("Premium · VLESS", reply["label"])
        assertTrue(UserLog.readAll().contains("Реклама просмотрена"))
        // nextStartedService pops the earliest recorded start intent. The premium connect is
        // expected to have started the VPN service with a VLESS config.
        val start = shadowOf(host.app).nextStartedService
        assertEquals(SingBoxVpnService.ACTION_START, start.action)
        assertTrue(start.getStringExtra(SingBoxVpnService.EXTRA_CONFIG_JSON)!!.contains("\"type\": \"vless\""))
        // The expiry saved for PremiumSessionExpiry must lie in the future.
        val expiresAt = host.app.getSharedPreferences("vibe_vpn_prefs", 0).getLong("premium_session_expires_at", 0)
        assertTrue(expiresAt > System.currentTimeMillis())
    }

    @Test
    fun connectAutoStartsTheVpnWithTheLiveProxies() {
        // Two live proxies are expected, matching the SOCKS5 servers on ports 11080 and 11081.
        assertEquals(mapOf("proxyCount" to 2), success("connectAuto"))
        val start = shadowOf(host.app).nextStartedService
        assertEquals(2, start.getIntExtra(SingBoxVpnService.EXTRA_PROXY_COUNT, 0))
    }

    @Test
    fun connectCountryUsesOnlyThatCountrysLiveProxies() {
        // The reply upper-cases the country. A country with no proxies fails with CONNECT_FAILED
        // and the country in the details map.
        assertEquals(mapOf("proxyCount" to 1, "country" to "DE"), success("connectCountry", mapOf("country" to "de")))
        val reply = host.call("connectCountry", mapOf("country" to "fr"))!!
        assertEquals(listOf("CONNECT_FAILED", "Нет прокси для FR в data.json. Попробуйте другую страну или свой SOCKS5 профиль.", mapOf("country" to "FR")), reply)
    }

    @Test
    fun connectHomeWithTheDisabledProfileAsksForSetup() {
        val reply = host.call("connectHome")!!
        assertEquals("CONNECT_FAILED", reply[0])
        assertTrue((reply[1] as String).contains("home_vpn.json"))
        // With the profile disabled, the status reports every field as false or empty.
        assertEquals(mapOf("configured" to false, "enabled" to false, "label" to "", "server" to ""), success("getHomeVpnStatus"))
    }

    @Test
    fun connectMtProtoStartsASessionThatDisconnectStops() {
        // openTelegram is false, and the label names the host and port.
        val reply = success("connectMtProto", mapOf("host" to "127.0.0.1", "port" to 11080, "secret" to "dd" + "0123456789abcdef".repeat(2), "openTelegram" to false)) as Map<*, *>
        assertEquals("MTProto · 127.0.0.1:11080", reply["label"])
        // The session runs only after the recorded start intent reaches the service.
        host.startRequestedServices()
        assertTrue(MtProtoSession.isRunning)
        assertEquals("MTProto · 127.0.0.1:11080", (success("getStats") as Map<*, *>)["country"])
        success("disconnect")
        // The stop from disconnect also has to be delivered before the session ends.
        host.startRequestedServices()
        assertFalse(MtProtoSession.isRunning)
    }

    @Test
    fun connectSocks5StartsTheVpnThroughThatProxy() {
        assertEquals(mapOf("label" to "127.0.0.1:11081", "host" to "127.0.0.1", "port" to 11081), success("connectSocks5", mapOf("host" to "127.0.0.1", "port" to 11081)))
        assertTrue(shadowOf(host.app).nextStartedService.getStringExtra(SingBoxVpnService.EXTRA_CONFIG_JSON)!!.contains("\"server_port\": 11081"))
    }

    @Test
    fun connectVlessStartsTheVpnWithTheUsersProfile() {
        val uri = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:8443?security=tls&type=grpc&sni=www.example.com"
        assertEquals(mapOf("label" to "VLESS · 127.0.0.1 · gRPC"), success("connectVless", mapOf("uri" to uri, "profileId" to "my-1")))
        assertTrue(shadowOf(host.app).nextStartedService.getStringExtra(SingBoxVpnService.EXTRA_CONFIG_JSON)!!.contains("user-vless-my1"))
    }

    @Test
    fun socksTunnelStartsAndStopsAsFarAsThisHostAllows() {
        // Listening first is what lets the disconnect event be collected at the end.
        host.send(DartHost.EVENTS, MethodCall("listen", null))
        success("startSocksTunnel", mapOf("host" to "127.0.0.1", "port" to 11080, "profileId" to "p1"))
        // Robolectric's VpnService.Builder can't add an address, so the TUN is never established.
        assertTrue(host.startRequestedServices().single() is NoSuchMethodError)
        // The stats keep the profile id even though starting the service threw.
        assertEquals("p1", (success("getSocksTunnelStats") as Map<*, *>)["activeProfileId"])
        success("stopSocksTunnel")
        // The stop intent is delivered without throwing.
        assertEquals(listOf(null), host.startRequestedServices())
        assertTrue(host.events.contains(mapOf("type" to "log", "level" to "info", "message" to "disconnected")))
    }

    @Test
    fun disconnectStopsTheVpnAndCancelsThePremiumExpiry() {
        PremiumSessionExpiry.schedule(host.app, System.currentTimeMillis() + 60_000)
        assertNull(success("disconnect"))
        assertEquals(SingBoxVpnService.ACTION_STOP, shadowOf(host.app).nextStartedService.action)
        assertEquals(0L, host.app.getSharedPreferences("vibe_vpn_prefs", 0).getLong("premium_session_expires_at", 0))
    }

    @Test
    fun getStatsReportsTheEngineFailureOnThisHost() {
        // Delivering the start lets the engine fail, and the stats then show running false while
        // keeping the label as the country.
        success("connectSocks5", mapOf("host" to "127.0.0.1", "port" to 11081))
        host.startRequestedServices()
        val stats = success("getStats") as Map<*, *>
        assertEquals(false, stats["running"])
        assertEquals("127.0.0.1:11081", stats["country"])
    }

    @Test
    fun getPremiumVlessStatusFollowsTheBackendsMaintenanceFlag() {
        // Refreshed again so the status reflects the local backend's maintenance flag, which is
        // false.
        MivoNiaApi.refreshConfig(host.app)
        assertEquals(mapOf("configured" to true, "profile" to "premium-vless-reality", "server" to "", "port" to 0, "maintenance" to false), success("getPremiumVlessStatus"))
    }

    @Test
    fun userAndSessionLogsAreReadAndCleared() {
        UserLog.i("hello")
        assertTrue((success("getUserLog") as String).endsWith("hello"))
        success("clearUserLog")
        assertEquals("", success("getUserLog"))
        VpnSessionLogger.i("test", "marker line")
        assertTrue((success("getSessionLog") as String).contains("[INFO][test] marker line"))
        success("clearSessionLog")
        assertFalse((success("getSessionLog") as String).contains("marker line"))
        // An unknown method reaches notImplemented, which the host reports as a null reply.
        assertNull(host.call("noSuchMethod"))
    }

    @Test
    fun eventStreamCarriesUserLogAndServiceEventsUntilCancelled() {
        // After listen, user-log lines and service events arrive on the event channel.
        host.send(DartHost.EVENTS, MethodCall("listen", null))
        UserLog.w("watch out")
        host.idle()
        assertEquals("watch out", (host.events.single() as Map<*, *>)["message"])
        // An empty host with port 0 makes the tunnel service emit a "profile invalid" error event.
        success("startSocksTunnel", mapOf("host" to "", "port" to 0))
        host.startRequestedServices()
        assertTrue(host.events.contains(mapOf("type" to "log", "level" to "error", "message" to "profile invalid (host/port)")))
        // After cancel nothing more is delivered, which the empty list below checks.
        host.send(DartHost.EVENTS, MethodCall("cancel", null))
        host.events.clear()
        UserLog.i("unheard")
        host.idle()
        assertTrue(host.events.isEmpty())
    }

    @Test
    fun prepareVpnAsksForConsentOnlyUntilItIsGiven() {
        // A cancelled consent answers false. The next call asks again, and once consent is given
        // the answer is true.
        host.consent = Activity.RESULT_CANCELED
        assertEquals(false, success("prepareVpn"))
        host.consent = Activity.RESULT_OK
        assertEquals(true, success("prepareVpn"))
        // The host has set prepare's result to null, so this call answers true without opening any
        // screen.
        assertEquals(true, success("prepareVpn"))
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
        // Restores a non-null prepare result, so consent is again required afterwards.
        ShadowVpnService.setPrepareResult(Intent())
    }

    @Test
    fun preferencesHandlerStoresTheWhitelistSwitchAndReportsErrors() {
        // The key carries the "flutter." prefix that FourGRuWhitelistStore reads. The reply [true]
        // is the wrapped success value.
        assertEquals(listOf(true), host.send("com.mivonia.proxy/prefs.setBool", arrayListOf("flutter.four_g_ru_whitelist", true)))
        assertTrue(FourGRuWhitelistStore.isEnabled(host.app))
        // A null value makes the handler reply with an error list whose first element is the
        // exception's simple class name.
        val error = host.send("com.mivonia.proxy/prefs.setBool", arrayListOf("flutter.four_g_ru_whitelist", null)) as List<*>
        assertEquals("NullPointerException", error[0])
    }

    @Test
    fun urlLaunchOpensTheUrlWithTheWebViewHeaders() {
        // The arguments are the URL, a flag, WebViewOptions and BrowserOptions. The headers from
        // WebViewOptions should reach the started intent's Browser.EXTRA_HEADERS bundle.
        val reply = host.send("com.mivonia.proxy/url.launch", listOf("https://example.org/a", false, WebViewOptions(true, true, mapOf("X-A" to "1")), BrowserOptions(false)))
        assertEquals(listOf(true), reply)
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(Uri.parse("https://example.org/a"), opened.data)
        assertEquals("1", opened.getBundleExtra(android.provider.Browser.EXTRA_HEADERS)!!.getString("X-A"))
    }

    @Test
    fun urlCanLaunchIsTrueOnlyWhenAnActivityHandlesTheUrl() {
        // False while no activity resolves the URL. The test then registers both the resolve info
        // and the activity before expecting true.
        assertEquals(listOf(false), host.send("com.mivonia.proxy/url.canLaunch", listOf("https://example.org")))
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" } }
        shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")), info)
        shadowOf(host.app.packageManager).addActivityIfNotPresent(ComponentName("org.browser", "org.browser.Main"))
        assertEquals(listOf(true), host.send("com.mivonia.proxy/url.canLaunch", listOf("https://example.org")))
    }

    @Test
    fun installReferrerProxySendsTheRequestAndReadsTheAnswer() {
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Checks the interface token that the Proxy writes first.
                data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService")
                // A nonzero int marks that a Bundle follows in the parcel.
                val request = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
                reply!!.writeNoException()
                // The reply uses the same convention: no exception, then the flag 1, then the
                // Bundle that the Proxy reads back.
                reply.writeInt(1)
                Bundle().apply { putString("install_referrer", "utm_source=" + request!!.getString("package_name")) }.writeToParcel(reply, 0)
                return true
            }
        }
        // The answer echoes the package name sent in the request, which shows the Proxy wrote the
        // request and parsed the reply.
        val answer = InstallReferrerService.Stub.Proxy(service, 0).getInstallReferrer(Bundle().apply { putString("package_name", "com.mivonia.proxy") })
        assertEquals("utm_source=com.mivonia.proxy", answer.getString("install_referrer"))
    }
}
