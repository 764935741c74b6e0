package com.mivonia.proxy.singbox

import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.PlatformInterface

/**
 * libbox's platform interface as the VPN service implements it: local DNS goes through
 * [LocalResolver] and the default interface comes from [DefaultNetworkMonitor].
 */
interface SingBoxPlatform : PlatformInterface {
    override fun localDNSTransport(): LocalDNSTransport = LocalResolver

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        DefaultNetworkMonitor.setListener(null)
    }
}
