package com.mivonia.proxy

import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.urllauncher.BrowserOptions
import io.flutter.plugins.urllauncher.WebViewOptions
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Plays the host's part: starts the app (SingBoxApp and MainActivity from the manifest), with the
 * backend and SOCKS5 stand-ins on loopback, and sends each call of the file named by -Dcalls as
 * Dart would. A line is `channel method {json args}` for the vpn and events channels and
 * `channel [json message]` for the message channels (prefs.setBool, url.launch, url.canLaunch).
 * Prints each reply, each event and what each service start reported.
 * Run: mvn -q test -Dtest=FlutterHostExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @Test
    fun run() {
        val host = DartHost().start()
        println("backend http://127.0.0.1:${DartHost.backend.port()}, socks5 ${DartHost.socks.map { it.port() }}")
        for (line in File(System.getProperty("calls") ?: "example/calls.txt").readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val channel = "com.mivonia.proxy/" + parts[0]
            val reply = if (parts[0] == "vpn" || parts[0] == "events") {
                host.send(channel, MethodCall(parts[1], parts.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }))
            } else {
                host.send(channel, message(parts[0], JSONArray(line.trim().substringAfter(' '))))
            }
            println("< ${describe(reply)}")
            for (thrown in host.startRequestedServices()) {
                if (thrown != null) println("! service start: $thrown")
            }
            Thread.sleep(300)
            host.idle()
            while (host.events.isNotEmpty()) println("~ event ${host.events.removeAt(0)}")
        }
    }

    private fun describe(reply: Any?): String = when {
        reply == null -> "not implemented"
        reply is List<*> && reply.size == 3 -> "error ${reply[0]}: ${reply[1]}" + (reply[2]?.let { " $it" } ?: "")
        reply is List<*> && reply.size == 1 -> "success ${reply[0]}"
        else -> "reply $reply"
    }

    /** url.launch carries the plugin's option objects at positions 2 and 3, as its codec decodes them. */
    private fun message(channel: String, json: JSONArray): List<Any?> {
        val list = plain(json) as MutableList<Any?>
        if (channel == "url.launch") {
            val web = json.getJSONObject(2)
            list[2] = WebViewOptions(
                web.optBoolean("enableJavaScript"),
                web.optBoolean("enableDomStorage"),
                plain(web.optJSONObject("headers") ?: JSONObject()) as Map<String, String>,
            )
            list[3] = BrowserOptions(json.getJSONObject(3).optBoolean("showTitle"))
        }
        return list
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }.toMutableMap()
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }.toMutableList()
        JSONObject.NULL -> null
        else -> value
    }
}
