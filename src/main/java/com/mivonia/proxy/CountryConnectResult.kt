package com.mivonia.proxy

/** Connects through the free proxies of one country. */
internal fun MainActivity.connectCountryResult(country: String?): VpnConnectionManager.ConnectResult =
    VpnConnectionManager.connect(this, country.orEmpty())
