package com.mivonia.proxy.singbox

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/** Registers MTProto proxy in Telegram clients via tg:// intent. */
object MtProtoTelegram {
    private const val TAG = "MtProtoTelegram"

    fun buildProxyUri(
        host: String,
        port: Int,
        secret: String,
    ): Uri = Uri.parse("tg://proxy?server=${Uri.encode(host)}&port=${port}&secret=${Uri.encode(secret)}")

    /**
     * Opens Telegram (or generic tg:// handler) so the user can apply the proxy.
     * @return true if an activity accepted the intent
     */
    fun applyProxyToTelegram(
        context: Context,
        host: String,
        port: Int,
        secret: String,
    ): Boolean {
        val uri = buildProxyUri(host, port, secret)
        val packages =
            listOf(
                "org.telegram.messenger",
                "org.telegram.messenger.web",
                "org.thunderdog.challegram",
            )
        // The first package whose activity starts wins. A package that is not installed is skipped
        // silently, and other failures are logged before the next package is tried.
        for (pkg in packages) {
            val intent =
                Intent(Intent.ACTION_VIEW, uri).apply {
                    setPackage(pkg)
                    // NEW_TASK allows starting the activity from a non-Activity context, such as
                    // an application or service context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            try {
                context.startActivity(intent)
                Log.i(TAG, "opened Telegram proxy intent via $pkg")
                return true
            } catch (e: ActivityNotFoundException) {
                // try next client
            } catch (e: Exception) {
                Log.w(TAG, "failed to open $pkg: ${e.message}")
            }
        }
        // With no package set, the system resolves any app registered for the link.
        val generic = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(generic)
            true
        } catch (e: Exception) {
            Log.e(TAG, "no Telegram app for proxy intent: ${e.message}")
            // Any failure, including having no handler at all, yields false.
            false
        }
    }
}
