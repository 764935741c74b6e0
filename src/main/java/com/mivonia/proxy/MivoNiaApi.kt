/*
 * Sends blocking JSON requests over HttpURLConnection. Every public call goes through request,
 * which throws MivoNiaApiException on a non-2xx status. refreshConfig updates isMaintenanceMode,
 * and getServers caches the parsed list that selectedServerName reads. Server names therefore
 * resolve only after one successful getServers. requestSession posts the country and premium flag
 * and returns the config and expiry. Because the calls block, callers must stay off the main
 * thread, where Android throws NetworkOnMainThreadException.
 */
package com.mivonia.proxy

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client of the app's backend: remote config, the premium server list and premium sessions. Each
 * request carries [BuildConfig.APP_SECRET]; the "api_base_url" setting in vibe_vpn_prefs points
 * the client at another backend.
 */
object MivoNiaApi {
    /** Placeholder address of the production backend. */
    private const val DEFAULT_BASE_URL = "https://api.mivonia.example"
    private const val PREFS = "vibe_vpn_prefs"
    private const val KEY_BASE_URL = "api_base_url"
    /**
     * Applied separately to connecting and to each read, so one request can wait well beyond 15 s
     * in total.
     */
    private const val TIMEOUT_MS = 15_000
    private const val UNKNOWN_SERVER_NAME = "серверу"

    data class Server(val countryCode: String, val name: String, val flag: String)

    data class Session(val vpnConfig: String, val expiresAt: Long)

    /** A non-2xx answer: the HTTP status, the backend's error code and its message. */
    class MivoNiaApiException(val httpCode: Int, val errorCode: String, message: String) : Exception(message)

    /** False until a fetched config says otherwise. */
    @Volatile
    var isMaintenanceMode: Boolean = false
        private set

    @Volatile
    private var servers: List<Server>? = null

    fun refreshConfig(context: Context) {
        // A config without "maintenance" sets false. A failed request throws and keeps the
        // previous value.
        isMaintenanceMode = request(context, "GET", "/api/config").optBoolean("maintenance", false)
    }

    fun getServers(context: Context): List<Server> {
        val array = request(context, "GET", "/api/servers").getJSONArray("servers")
        // country_code is required and its absence throws JSONException, while a missing name or
        // flag becomes "". One bad entry fails the whole call.
        val list = (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            Server(o.getString("country_code"), o.optString("name"), o.optString("flag"))
        }
        // The cache is replaced only after every entry has parsed, so a failed fetch keeps the
        // last good list.
        servers = list
        return list
    }

    /** Name of the selected premium server, or "серверу" while the list is unknown. */
    fun selectedServerName(context: Context): String {
        val code = PremiumCountryStore.getSelected(context)
        // The match ignores case, so a stored "nl" finds a server listed as "NL".
        return servers?.firstOrNull { it.countryCode.equals(code, ignoreCase = true) }?.name
            ?: UNKNOWN_SERVER_NAME
    }

    fun requestSession(context: Context, premium: Boolean, country: String): Session {
        val body = JSONObject().put("country", country).put("premium", premium)
        val o = request(context, "POST", "/api/session", body)
        return Session(o.getString("vpn_config"), o.getLong("expires_at"))
    }

    private fun request(context: Context, method: String, path: String, body: JSONObject? = null): JSONObject {
        val base = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null)?.trim()?.trimEnd('/')?.ifEmpty { null }
            ?: DEFAULT_BASE_URL
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("X-App-Secret", BuildConfig.APP_SECRET)
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Only a 2xx status counts as success. Any other status is turned into an exception
            // below.
            val ok = code in 200..299
            // errorStream can be null when the body is empty, and then text becomes "".
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (!ok) {
                // A body that isn't JSON yields null here. A 503 with an HTML page then throws
                // with errorCode "" and message "HTTP 503".
                val error = runCatching { JSONObject(text) }.getOrNull()
                throw MivoNiaApiException(
                    code,
                    error?.optString("error").orEmpty(),
                    error?.optString("message")?.ifEmpty { null } ?: "HTTP $code",
                )
            }
            // A success body must be a JSON object, otherwise JSONException propagates to the
            // caller.
            return JSONObject(text)
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            conn.disconnect()
        }
    }
}
