/*
 * Copies every listed rule-set asset into a rules directory under filesDir on each call,
 * overwriting files already there. Returns that directory path, or null after logging when any
 * step throws.
 */
package com.mivonia.proxy.singbox

import android.content.Context
import com.mivonia.proxy.VpnSessionLogger
import java.io.File
import java.io.FileOutputStream

/**
 * Extracts the bundled rule-set files from assets into filesDir so that libbox can
 * read them as real files.
 */
object RuleSetAssets {

    private const val TARGET_DIR = "rules"
    private const val ASSET_DIR = "rules"

    val fileNames = listOf("geosite-ru.srs", "geoip-ru.srs")

    fun ensureExtracted(context: Context): String? = try {
        val targetDir = File(context.filesDir, TARGET_DIR).also { it.mkdirs() }
        for (name in fileNames) {
            val dest = File(targetDir, name)
            // Each asset is read from the matching name under the rules asset folder, and both
            // streams are closed by use.
            context.assets.open("$ASSET_DIR/$name").use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
        }
        VpnSessionLogger.i("RuleSetAssets", "extracted ${fileNames.size} rule-sets to ${targetDir.path}")
        targetDir.path
    } catch (t: Exception) {
        // A failure partway through leaves the earlier files copied, yet null is still returned.
        VpnSessionLogger.w("RuleSetAssets", "extract failed: ${t.message}")
        null
    }
}
