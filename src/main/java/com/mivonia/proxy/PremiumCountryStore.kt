/*
 * Stores the chosen country code in private shared preferences, trimmed and lowercased with the
 * root locale. Reads apply the same normalization, so a stored " DE " comes back as "de". A blank
 * value on either the read or the write side becomes "de".
 */
package com.mivonia.proxy

import android.content.Context
import java.util.Locale

object PremiumCountryStore {
    private const val PREFS = "vibe_vpn_prefs"
    private const val KEY = "selected_country_code"
    private const val DEFAULT = "de"

    fun getSelected(context: Context): String {
        val stored = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, DEFAULT)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        return stored.ifEmpty { DEFAULT }
    }

    fun setSelected(context: Context, countryCode: String) {
        val normalized = countryCode.trim().lowercase(Locale.ROOT).ifEmpty { DEFAULT }
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, normalized)
            .apply()
    }
}
