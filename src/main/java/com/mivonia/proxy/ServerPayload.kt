/*
 * Builds the server-list map for loadServers: the selected country, plus each server's code, name
 * and flag as plain maps.
 */
package com.mivonia.proxy

internal fun MainActivity.serverPayload(): Map<String, Any?> {
    val servers = MivoNiaApi.getServers(this)
    val selected = PremiumCountryStore.getSelected(this)
    return mapOf(
        "selected" to selected,
        "servers" to servers.map {
            mapOf(
                "country_code" to it.countryCode,
                "name" to it.name,
                "flag" to it.flag,
            )
        },
    )
}
