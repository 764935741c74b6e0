package com.mivonia.proxy

/**
 * Resolves AdMob interstitial unit IDs.
 */
object PremiumAdUnits {
    /**
     * Returns the given production unit ID unchanged.
     */
    fun resolveInterstitial(productionUnitId: String): String = productionUnitId
}
