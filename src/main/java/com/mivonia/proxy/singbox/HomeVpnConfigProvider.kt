/*
 * Reads a tunnel profile from a JSON asset and turns it into a HomeVpnProfile, or null when the
 * profile is unusable. load reads the asset and hands it to parse. parse rejects disabled or
 * incomplete profiles, fills in defaults and clamps numeric values. status reloads the asset on
 * each call and flattens the result into a map.
 */
package com.mivonia.proxy.singbox

import android.content.Context
import org.json.JSONObject

class HomeVpnConfigProvider(
    private val context: Context,
    private val assetPath: String = ASSET_PATH
) {
    companion object {
        const val ASSET_PATH = "home_vpn.json"

        fun parse(obj: JSONObject): HomeVpnProfile? {
            val enabled = obj.optBoolean("enabled", false)

            // A missing "enabled" key counts as disabled, so the profile is treated as not
            // configured.
            if (!enabled) {
                return null
            }

            val server = obj.optString("server").trim()
            val privateKey = obj.optString("private_key").trim()
            val peerPublicKey = obj.optString("peer_public_key").trim()
            val localAddress = obj.optString("local_address", "10.66.66.2/32").trim()
            val serverPort = obj.optInt("server_port", 51820)

            // Any blank required field rejects the whole profile, and so does a port such as 0 or
            // 70000.
            if (server.isBlank() ||
                privateKey.isBlank() ||
                peerPublicKey.isBlank() ||
                serverPort !in 1..65535
            ) {
                return null
            }

            // Entries that are blank after trimming are dropped; if none remain, both the IPv4 and
            // IPv6 full ranges are used.
            val allowedIps = obj.optJSONArray("allowed_ips")
                ?.let { array ->
                    (0 until array.length()).map { array.optString(it).trim() }
                        .filter { it.isNotEmpty() }
                }
                .orEmpty()

            // Keepalive is clamped to 0..120, so 300 becomes 120. MTU is clamped to 1280..1500, so
            // 1000 becomes 1280.
            return HomeVpnProfile(
                enabled = true,
                label = obj.optString("label", "Дом").trim().ifBlank { "Дом" },
                server = server,
                serverPort = serverPort,
                privateKey = privateKey,
                peerPublicKey = peerPublicKey,
                localAddress = localAddress,
                allowedIps = allowedIps.ifEmpty { listOf("0.0.0.0/0", "::/0") },
                persistentKeepalive = obj.optInt("persistent_keepalive", 25).coerceIn(0, 120),
                mtu = obj.optInt("mtu", 1280).coerceIn(1280, 1500)
            )
        }
    }

    fun load(): HomeVpnProfile? {
        val raw = try {
            context.assets.open(assetPath).bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            return null
        }

        return parse(JSONObject(raw))
    }

    /**
     * "enabled" always equals "configured" because parse only returns enabled profiles.
     */
    fun status(): Map<String, Any> {
        val profile = load()

        return mapOf(
            "configured" to (profile != null),
            "enabled" to (profile?.enabled ?: false),
            "label" to (profile?.label ?: ""),
            "server" to (profile?.server ?: "")
        )
    }
}
