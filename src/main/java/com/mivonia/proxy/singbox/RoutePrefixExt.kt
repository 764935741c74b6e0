/*
 * Converts a libbox RoutePrefix into an Android IpPrefix with the same address and length.
 */
package com.mivonia.proxy.singbox

import android.net.IpPrefix
import io.nekohasekai.libbox.RoutePrefix
import java.net.InetAddress

fun RoutePrefix.toIpPrefix(): IpPrefix {
    val inet = InetAddress.getByName(address())
    return IpPrefix(inet, prefix())
}
