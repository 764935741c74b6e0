/*
 * Builds a short readable label for the active network, such as "WiFi (безлимит)", for use in
 * diagnostics.
 */
package com.mivonia.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkDiagnostics {
    fun describe(context: Context): String {
        // Each missing piece (the service, the active network or its capabilities) returns fixed
        // text instead of throwing.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "неизвестно"
        val network = cm.activeNetwork ?: return "нет активной сети"
        val caps = cm.getNetworkCapabilities(network) ?: return "неизвестно"
        // Several transports are joined with a plus, for example WiFi with cellular gives
        // "WiFi+4G/LTE (лимит)"; if none of the three matches, the label is "другое".
        val transports = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("WiFi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("4G/LTE")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("Ethernet")
            if (isEmpty()) add("другое")
        }
        // A network that lacks NOT_METERED is reported as metered.
        val type = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            "безлимит"
        } else {
            "лимит"
        }
        return "${transports.joinToString("+")} ($type)"
    }
}
