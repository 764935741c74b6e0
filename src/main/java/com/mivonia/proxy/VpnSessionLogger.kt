/*
 * Formats log lines as timestamp, level, phase and message, masks password and secret values, and
 * sends each line to AppLog and, once init has supplied a context, to a size-capped file in the
 * app's files directory. i, w and e all go through log, which redacts the message, builds the line
 * and writes it out. File appends, clear and readAll share one lock, so truncation, writes and
 * reads never interleave. Before init runs, lines reach AppLog only and readAll returns an empty
 * string.
 */
package com.mivonia.proxy

import android.content.Context

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

object VpnSessionLogger {
    const val TAG = "MivoNia"
    const val FILE_NAME = "vpn_session.log"
    /**
     * Byte threshold for appendFile; once exceeded the file is cut to its last 256,000 characters.
     */
    private const val MAX_BYTES = 512_000

    private val lock = Any()
    /**
     * Null until init; every file operation returns early while it is null.
     */
    private val appContext = AtomicReference<Context?>(null)
    /**
     * SimpleDateFormat is not thread-safe, so log formats only under a lock on this instance.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        appContext.set(context.applicationContext)
    }

    fun beginSession(action: String) {
        i("session", "========== $action ==========")
    }

    fun i(phase: String, message: String) = log(Level.INFO, phase, message, null)

    fun w(phase: String, message: String, t: Throwable? = null) = log(Level.WARN, phase, message, t)

    fun e(phase: String, message: String, t: Throwable? = null) = log(Level.ERROR, phase, message, t)

    enum class Level { INFO, WARN, ERROR }

    private fun fileLoggingEnabled(): Boolean = true

    private fun log(level: Level, phase: String, msg: String, t: Throwable?) {
        val safe = redact(msg)
        val line = buildString {
            append(synchronized(timeFmt) { timeFmt.format(Date()) })
            append(" [")
            append(level.name)
            append("][")
            append(phase)
            append("] ")
            append(safe)
            if (t != null) {
                append(" | ")
                append(t.javaClass.simpleName)
                append(": ")
                append(t.message ?: t.toString())
            }
        }
        when (level) {
            Level.INFO -> AppLog.i(phase, line)
            Level.WARN -> AppLog.w(phase, line, t)
            Level.ERROR -> AppLog.e(phase, line, t)
        }
        if (fileLoggingEnabled()) {
            appendFile(line)
        }
    }

    /**
     * Keeps each captured prefix and closing quote and replaces the value with ***, so
     * {"password":"abc"} becomes {"password":"***"} and password=abc&x=1 becomes password=***&x=1.
     */
    private fun redact(s: String): String {
        val patterns = listOf(
            Regex("(\"password\"\\s*:\\s*\")[^\"]*(\")"),
            Regex("(\"secret\"\\s*:\\s*\")[^\"]*(\")"),
            Regex("(password=)[^\\s,&]+"),
        )
        var out = s
        for (p in patterns) {
            // The last pattern has a single group, so getOrElse supplies an empty suffix.
            out = p.replace(out) { m ->
                "${m.groupValues[1]}***${m.groupValues.getOrElse(2) { "" }}"
            }
        }
        return out
    }

    private fun appendFile(line: String) {
        val ctx = appContext.get() ?: return
        synchronized(lock) {
            try {
                val f = logFile(ctx)
                // Example: at 512,001 bytes the file is rewritten as a marker line plus its last
                // 256,000 characters, then this line is appended.
                if (f.exists() && f.length() > MAX_BYTES) {
                    val tail = f.readText().takeLast(MAX_BYTES / 2)
                    f.writeText("\u2026truncated\u2026\n$tail")
                }
                f.appendText(line)
                f.appendText("\n")
            } catch (_: Throwable) {
            }
        }
    }

    fun clear() {
        val ctx = appContext.get() ?: return
        synchronized(lock) {
            try {
                val f = logFile(ctx)
                if (f.exists()) f.writeText("")
            } catch (_: Throwable) {
            }
        }
        // Runs after the lock is released, so the emptied file starts with this line.
        i("session", "log cleared")
    }

    fun readAll(): String {
        if (!fileLoggingEnabled()) return ""
        val ctx = appContext.get() ?: return ""
        synchronized(lock) {
            // A failed read is returned as text beginning "read error:" rather than thrown.
            return runCatching {
                val f = logFile(ctx)
                if (!f.exists()) "" else f.readText()
            }.getOrElse { "read error: ${it.message}" }
        }
    }

    private fun logFile(ctx: Context): File =
        File(ctx.filesDir, FILE_NAME)
}
