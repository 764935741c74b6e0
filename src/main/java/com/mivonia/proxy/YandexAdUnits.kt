package com.mivonia.proxy

/** Resolves ad unit IDs; the production ID is used as given. */
object YandexAdUnits {
    /**
     * Returns the given ID unchanged, even when it is blank.
     */
    fun resolveInterstitial(productionUnitId: String): String = productionUnitId
}
