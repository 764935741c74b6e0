/*
 * Reads a JSON array of proxy entries from an app asset, parses each usable entry into a ProxyItem
 * and caches the parsed list for later calls. Both public pool methods go through buildFreePool.
 * It keeps SOCKS entries with a two-letter, non-ignored country and can narrow them to one
 * country. It then puts elite and anonymous entries ahead of transparent ones, drops repeated
 * endpoints and gives each result a sequential outbound tag. Entries with any other anonymity
 * value are left out of every pool.
 */
package com.mivonia.proxy.singbox

import android.content.Context

import java.util.ArrayList
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads proxies from assets/data.json and selects SOCKS proxies by:
 * - `countryCode`: two-letter code (e.g. "US"), taken from `geolocation.country` or `country`.
 *
 * Parsing contract:
 * - JSON entry: `{"ip":"x.x.x.x","port":33121,...,"geolocation":{"country":"US"},"anonymity":"transparent"}`
 * - `protocol` if missing is inferred from `proxy`: `socks5://` / `socks://` → socks5, `http://` / `https://` → http.
 * - `anonymity` orders elite / anonymous entries before transparent ones.
 * - `countryCode` is normalized with [Locale.ROOT].
 */
class ProxyDataProvider(
    private val context: Context,
    private val assetPath: String = ASSET_PATH
) {

    /**
     * Volatile makes a list stored by one thread visible to others; two threads that find it empty
     * may each parse the asset, and the later write stays.
     */
    @Volatile
    private var cache: List<ProxyItem>? = null

    /**
     * At most [MAX_SCAN_AUTO] entries from all countries.
     */
    fun getAutoUrlTestPool(): List<ProxyItem> =
        buildFreePool(countryCode = null, count = MAX_SCAN_AUTO)

    /**
     * SOCKS entries for [countryCode], at most [count] clamped to 1..[MAX_SCAN_COUNTRY].
     * Throws if [countryCode] is blank.
     */
    fun getProxiesByCountry(countryCode: String, count: Int): List<ProxyItem> {
        val normalized = countryCode.trim().uppercase(Locale.ROOT)
        // A blank or all-space code throws IllegalArgumentException; count is then clamped, so 0
        // becomes 1 and 100 becomes 48.
        require(normalized.isNotEmpty()) { "countryCode must not be blank" }
        return buildFreePool(
            countryCode = normalized,
            count = count.coerceIn(1, MAX_SCAN_COUNTRY)
        )
    }

    private fun buildFreePool(
        countryCode: String?,
        count: Int
    ): List<ProxyItem> {
        // A null or blank code means no country filter.
        val normalizedCc = countryCode?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        val valid = loadAll().asSequence()
            .filter { isSocks(it) }
            .filter { it.countryCode.length == 2 && it.countryCode !in IGNORED_COUNTRIES }
            .filter { item ->
                normalizedCc == null ||
                    item.countryCode.equals(normalizedCc, ignoreCase = true)
            }

        // The sequence is lazy, so each of these two filters walks the cached list again;
        // anonymity such as the default "unknown" matches neither and is dropped.
        val eliteOrAnonymous = valid.filter { isEliteOrAnonymous(it) }
        val transparent = valid.filter { isTransparent(it) }

        // Elite / anonymous first, one entry per ip:port endpoint.
        return eliteOrAnonymous.plus(transparent)
            .distinctBy { endpointOf(it) }
            .take(count)
            .toList()
            .mapIndexed { index, item ->
                item.copy(
                    outboundTag = outboundTag(item.countryCode, index)
                )
            }
    }

    private fun loadAll(): List<ProxyItem> {
        cache?.let { return it }
        // If the asset is missing or the JSON is malformed, this throws before the cache is set,
        // so the next call tries again.
        val json = context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val array = JSONArray(json)
        val out = ArrayList<ProxyItem>(array.length())
        for (i in 0 until array.length()) {
            // Array elements that are not objects are skipped.
            val o = array.optJSONObject(i) ?: continue
            val item = parseEntry(o) ?: continue
            out.add(item)
        }
        cache = out
        return out
    }

    private fun parseEntry(o: JSONObject): ProxyItem? {
        val ip = o.optString("ip").trim()
        if (ip.isBlank()) return null
        // A missing port reads as -1 and fails the range check.
        val port = o.optInt("port", -1)
        if (port !in 1..65535) return null
        // An empty protocol falls back to the proxy URL; if that also gives nothing, the inner
        // return makes parseEntry return null.
        val proto = o.optString("protocol").trim().ifBlank {
            inferProtocolFromProxyUrl(o.optString("proxy"))
        }.ifBlank { return null }
        val geo = o.optJSONObject("geolocation")
        // When a geolocation object exists, optString yields "" rather than null for a missing
        // country, so the top-level country is not consulted and the entry is rejected.
        val cc = geo?.optString("country")?.trim()
            ?: o.optString("country").trim()
        if (cc.isBlank()) return null
        return ProxyItem(
            ip = ip,
            port = port,
            protocol = proto,
            countryCode = cc.uppercase(Locale.ROOT),
            anonymity = o.optString("anonymity", "unknown").trim()
        )
    }

    private fun inferProtocolFromProxyUrl(url: String): String =
        when {
            url.lowercase(Locale.ROOT).startsWith("socks5://") ||
                url.lowercase(Locale.ROOT).startsWith("socks://") -> "socks5"
            url.lowercase(Locale.ROOT).startsWith("http://") ||
                url.lowercase(Locale.ROOT).startsWith("https://") -> "http"
            else -> ""
        }

    companion object {
        const val ASSET_PATH = "data.json"
        const val MAX_PROXIES_PER_SESSION = 15

        /** Candidates for the URLTest pool. */
        const val MAX_SCAN_AUTO = 64

        /** Upper bound for [getProxiesByCountry]. */
        const val MAX_SCAN_COUNTRY = 48

        private val IGNORED_COUNTRIES = setOf("ZZ", "XX")

        fun isEliteOrAnonymous(proxy: ProxyItem): Boolean =
            proxy.anonymity.trim().lowercase(Locale.ROOT) in setOf("elite", "anonymous")

        fun isSocks(proxy: ProxyItem): Boolean =
            proxy.protocol.lowercase(Locale.ROOT) in setOf("socks5", "socks")

        fun isSupportedProtocol(proxy: ProxyItem): Boolean =
            when (proxy.protocol.lowercase(Locale.ROOT)) {
                "http", "https", "socks", "socks5" -> true
                else -> false
            }

        fun isTransparent(proxy: ProxyItem): Boolean =
            proxy.anonymity.trim().lowercase(Locale.ROOT) == "transparent"

        fun isAllowedAnonymity(anonymity: String): Boolean {
            val normalized = anonymity.trim().lowercase(Locale.ROOT)
            if (normalized.isBlank() || normalized == "transparent") return false
            return normalized == "elite" || normalized == "anonymous"
        }

        /** The "ip:port" key under which the free pool keeps one entry per endpoint. */
        @JvmStatic
        fun endpointOf(proxy: ProxyItem): String = "${proxy.ip}:${proxy.port}"

        /**
         * The index runs across the whole pool, so an unfiltered pool can yield tags like DE-0 and
         * US-1.
         */
        fun outboundTag(countryCode: String, index: Int): String =
            "${countryCode.uppercase(Locale.ROOT)}-$index"
    }
}
