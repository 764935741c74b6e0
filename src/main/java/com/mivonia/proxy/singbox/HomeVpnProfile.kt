/*
 * Holds one parsed tunnel profile, and every instance carries the outbound tag that the config
 * generator uses.
 */
package com.mivonia.proxy.singbox

data class HomeVpnProfile(
    val enabled: Boolean,
    val label: String,
    val server: String,
    val serverPort: Int,
    val privateKey: String,
    val peerPublicKey: String,
    val localAddress: String,
    val allowedIps: List<String>,
    val persistentKeepalive: Int,
    val mtu: Int
) {
    val outboundTag = SingboxConfigGenerator.WIREGUARD_TAG
}
