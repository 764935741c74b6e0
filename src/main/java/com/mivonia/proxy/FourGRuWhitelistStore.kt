package com.mivonia.proxy

import android.content.Context
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin

/** The "4G RU whitelist" switch that Dart stores through the preferences channel. */
object FourGRuWhitelistStore {
    /** Dart's preferences prefix their keys with "flutter.". */
    private const val KEY = "flutter.four_g_ru_whitelist"

    fun isEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(SharedPreferencesPlugin.FILE_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY, false)
}
