/*
 * Extracts an MTProto secret from pasted text and checks its shape. validate inspects the string
 * exactly as given, so pasted links should pass through normalize first.
 */
package com.mivonia.proxy.singbox

import android.net.Uri

/** Telegram MTProto proxy secret after tg:// / t.me proxy URL. */
object MtProtoSecret {
    private const val TAG = "MtProtoSecret"

    fun normalize(raw: String): String {
        var secret = raw.trim()
        if (secret.startsWith("https://t.me/proxy?", ignoreCase = true) ||
            secret.startsWith("http://t.me/proxy?", ignoreCase = true)
        ) {
            // The link's secret query parameter replaces the whole input, and a link without one
            // yields an empty string.
            secret = Uri.parse(secret).getQueryParameter("secret")?.trim().orEmpty()
        }
        if (secret.startsWith("tg://", ignoreCase = true)) {
            secret = Uri.parse(secret).getQueryParameter("secret")?.trim().orEmpty()
        }
        // Drops any text up to a literal "secret=", e.g. "server=x&secret=ee12" becomes "ee12";
        // input without that marker is kept whole.
        secret = secret.substringAfter("secret=").trim()
        if (secret.isNotEmpty()) {
            val lower = secret.lowercase()
            when {
                lower.startsWith("ee") -> Unit
                lower.startsWith("dd") -> Unit
                else -> Unit
            }
        }
        return secret
    }

    /** Returns an error message, or null if the secret looks valid. */
    fun validate(secret: String): String? {
        if (secret.isEmpty()) return "Укажите secret MTProto"
        val lower = secret.lowercase()
        // Prefixed secrets need an even-length hex body of at least 32 characters after the
        // two-letter prefix, checked case-insensitively. For example, "ee" followed by 32 hex
        // digits passes, and "ee" followed by 31 fails.
        if (lower.startsWith("ee") || lower.startsWith("dd")) {
            val body = lower.drop(2)
            if (body.length < 32 || body.length % 2 != 0) {
                return "Secret MTProto (ee/dd) должен содержать hex-строку"
            }
            if (body.any { ch -> !ch.isDigit() && ch !in 'a'..'f' }) {
                return "Secret MTProto содержит недопустимые символы"
            }
            return null
        }
        // Other secrets are only length-checked: any 8 or more characters pass.
        if (secret.length < 8) return "Secret MTProto слишком короткий"
        return null
    }
}
