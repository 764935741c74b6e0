package com.mivonia.proxy.singbox

import java.net.URI
import java.net.URLDecoder

import org.json.JSONObject

/**
 * Parses a limited VLESS URI (REALITY / TLS).
 */
object VlessUriParser {
    /**
     * Null or empty input gives "" without calling the decoder; otherwise percent escapes are
     * decoded and '+' becomes a space.
     */
    private fun decode(s: String?): String {
        if (s.isNullOrEmpty()) return ""
        return URLDecoder.decode(s, Charsets.UTF_8.name())
    }

    /**
     * Query values are already decoded once, so an "extra" still starting with "%7B" was encoded
     * twice and is decoded again here. `putIfAbsent` lets query parameters win over JSON keys, and
     * malformed JSON is ignored.
     */
    private fun mergeExtraJson(map: MutableMap<String, String>) {
        val raw = map["extra"]
        val trimmed = raw?.trim() ?: ""
        if (trimmed.isEmpty()) return
        if (!trimmed.startsWith("{") && !trimmed.startsWith("%7B")) return
        try {
            val j = JSONObject(if (trimmed.startsWith("%7B")) decode(trimmed) else trimmed)
            val keys = listOf(
                "mode",
                "xPaddingObfsMode",
                "xPaddingKey",
                "xPaddingHeader",
                "xPaddingMethod",
                "xPaddingPlacement",
                "uplinkHTTPMethod",
                "uplinkHttpMethod",
            )
            for (k in keys) {
                if (!j.has(k)) continue
                val o = j.opt(k) ?: continue
                val s = when (o) {
                    is Boolean -> o.toString()
                    else -> o.toString().trim()
                }
                if (s.isNotEmpty()) map.putIfAbsent(k, s)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Only the first '=' splits a pair, so values may contain '='. Parts with no '=' or an empty
     * key are dropped, and a repeated key keeps its last value: "a=1&b&=x&a=2" gives {a=2}.
     */
    private fun parseQuery(q: String?): Map<String, String> {
        if (q.isNullOrBlank()) return emptyMap()
        return q.split("&")
            .mapNotNull { part ->
                val i = part.indexOf('=')
                if (i <= 0) {
                    null
                } else {
                    val k = decode(part.substring(0, i))
                    val v = decode(part.substring(i + 1))
                    k to v
                }
            }
            .toMap()
    }

    fun parse(uriString: String): VlessRealityEndpoint {
        val u = URI(uriString.trim())
        if (!"vless".equals(u.scheme, ignoreCase = true)) {
            throw IllegalArgumentException("Expected vless:// URI")
        }
        val uuid = u.userInfo?.trim() ?: ""
        val host = u.host?.trim() ?: ""
        if (uuid.isEmpty()) throw IllegalArgumentException("Missing UUID in vless URI")
        if (host.isEmpty()) throw IllegalArgumentException("Missing server in vless URI")
        // `URI` reports -1 when no port is given, which maps to 443.
        val port = if (u.port > 0) u.port else 443

        // The raw query is split before decoding, so an encoded "%26" inside a value does not
        // start a new pair.
        val params = parseQuery(u.rawQuery).toMutableMap()
        mergeExtraJson(params)

        val pbk = params["pbk"]?.trim().orEmpty()
        // With no explicit security, the presence of `pbk` picks "reality"; otherwise "tls" is
        // used.
        var security = params["security"]?.trim()?.lowercase().orEmpty()
        if (security.isEmpty()) {
            security = when {
                pbk.isNotEmpty() -> "reality"
                else -> "tls"
            }
        }
        if (security == "reality" && pbk.isEmpty()) {
            throw IllegalArgumentException("Missing pbk in vless URI (REALITY)")
        }

        val network = params["type"]?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
            ?: params["network"]?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
            ?: "tcp"
        val grpcService = when (network) {
            "grpc" -> params["serviceName"]?.trim()?.takeIf(String::isNotEmpty)
                ?: params["servicename"]?.trim()?.takeIf(String::isNotEmpty)
                ?: "api"
            else -> ""
        }
        // For "sni=a.com&host=b.com", `serverName` is a.com and `hostHeader` is b.com. Without
        // `host`, both take the SNI value, or the server host if `sni` is also absent.
        val sniFinal = params["sni"]?.trim()?.takeIf(String::isNotEmpty)
            ?: params["host"]?.trim()?.takeIf(String::isNotEmpty)
            ?: host
        val hostHeader = params["host"]?.trim().orEmpty()
        val tlsServerName = if (hostHeader.isNotEmpty()) hostHeader else sniFinal

        val isXhttp = network == "xhttp" || network == "splithttp"
        val xhttpPath = when {
            isXhttp -> params["path"]?.trim()?.takeIf(String::isNotEmpty) ?: "/api-test"
            else -> params["path"]?.trim().orEmpty()
        }
        val xhttpMode = when {
            isXhttp -> params["mode"]?.trim()?.takeIf(String::isNotEmpty) ?: "packet-up"
            else -> params["mode"]?.trim().orEmpty()
        }
        // For example, xhttp with xPaddingObfsMode=false turns padding off, unless padding=true is
        // also given.
        val xPadObfs = params["xPaddingObfsMode"]
        // For xhttp, padding is on by default unless xPaddingObfsMode is given explicitly.
        val xPadEnabled = xPadObfs.equals("true", ignoreCase = true) ||
            params["padding"].equals("true", ignoreCase = true) ||
            (isXhttp && xPadObfs == null)
        val xPadKey = params["xPaddingKey"]?.trim()?.takeIf(String::isNotEmpty) ?: if (isXhttp) "dc" else ""
        val xPadPlacement = params["xPaddingPlacement"]?.trim()?.takeIf(String::isNotEmpty) ?: if (isXhttp) "query" else ""
        val xPadHeader = params["xPaddingHeader"]?.trim()?.takeIf(String::isNotEmpty) ?: ""
        val xPadMethod = params["xPaddingMethod"]?.trim()?.takeIf(String::isNotEmpty) ?: if (isXhttp) "tokenish" else ""
        val uplinkHttpMethod = params["uplinkHTTPMethod"]?.trim()?.takeIf(String::isNotEmpty)
            ?: params["uplinkHttpMethod"]?.trim()?.takeIf(String::isNotEmpty)
            ?: if (isXhttp) "OPTIONS" else ""

        // `spiderX` is passed untrimmed, and splithttp is reported as the transport "xhttp".
        return VlessRealityEndpoint(
            server = host,
            port = port,
            uuid = uuid,
            publicKey = pbk,
            shortId = params["sid"]?.trim().orEmpty(),
            serverName = sniFinal,
            fingerprint = params["fp"]?.trim()?.takeIf(String::isNotEmpty) ?: "firefox",
            spiderX = params["spx"].orEmpty(),
            flow = params["flow"]?.trim()?.takeIf(String::isNotEmpty) ?: "",
            transport = if (network == "splithttp") "xhttp" else network,
            grpcServiceName = grpcService,
            security = security,
            hostHeader = tlsServerName,
            xhttpPath = xhttpPath,
            xhttpMode = xhttpMode,
            xPaddingObfsMode = xPadEnabled,
            xPaddingKey = xPadKey,
            xPaddingHeader = xPadHeader,
            xPaddingMethod = xPadMethod,
            xPaddingPlacement = xPadPlacement,
            uplinkHttpMethod = uplinkHttpMethod,
        )
    }
}
