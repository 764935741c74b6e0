package com.mivonia.proxy

import android.app.Activity
import android.app.Service
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import server.BackendServer
import server.Socks5Server

/**
 * Plays Dart's part and the system's against the app as MainActivity joins it: calls go through
 * the Flutter stand-in's messenger, the backend and SOCKS5 stand-ins listen on loopback.
 */
class DartHost {
    val app = RuntimeEnvironment.getApplication() as SingBoxApp
    lateinit var activity: MainActivity
    val events = CopyOnWriteArrayList<Any?>()

    /** What the system's VPN consent dialog answers when the app opens it. */
    var consent = Activity.RESULT_OK
    private val services = HashMap<String, ServiceController<out Service>>()

    val dart: DartExecutor get() = activity.flutterEngine.dartExecutor

    fun start(): DartHost {
        socks.size
        app.getSharedPreferences("vibe_vpn_prefs", 0).edit()
            .putString("api_base_url", "http://127.0.0.1:${backend.port()}").commit()
        // The app's own refresh at start ran before the setting above pointed at the stand-in.
        MivoNiaApi.refreshConfig(app)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart.setDartMessageHandler(EVENTS) { message, _ -> events.add((message as List<*>?)?.get(0)) }
        return this
    }

    /** A method call as Dart sends it; the reply is [value], [code, message, details] or null. */
    fun call(method: String, args: Map<String, Any?>? = null): List<*>? =
        send(VPN, MethodCall(method, args)) as List<*>?

    fun send(channel: String, message: Any?, timeoutMs: Long = 30_000): Any? {
        var reply: Any? = null
        var done = false
        dart.handleMessageFromDart(channel, message) { reply = it; done = true }
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done) {
            check(System.currentTimeMillis() < deadline) { "no reply on $channel to $message" }
            idle()
            answerConsentDialog()
            if (!done) Thread.sleep(10)
        }
        return reply
    }

    private fun answerConsentDialog() {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (consent == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, consent, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Delivers each intent the app gave startService/startForegroundService (Robolectric only
     * records them) to its service, created once as Android does; returns what each start threw.
     */
    fun startRequestedServices(): List<Throwable?> {
        val thrown = ArrayList<Throwable?>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            thrown += runCatching {
                val controller = services.getOrPut(intent.component!!.className) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, 1)
            }.exceptionOrNull()
            idle()
        }
        return thrown
    }

    companion object {
        const val VPN = "com.mivonia.proxy/vpn"
        const val EVENTS = "com.mivonia.proxy/events"

        val backend: BackendServer by lazy { BackendServer.start(0, Paths.get("stubs/server/backend.properties")) }

        /** The SOCKS5 stand-ins at the ports data.json names, relaying to the backend. */
        val socks: List<Socks5Server> by lazy {
            listOf(11080, 11081).mapNotNull { port ->
                runCatching { Socks5Server.start(port, "127.0.0.1", backend.port()) }.getOrNull()
            }
        }
    }
}
