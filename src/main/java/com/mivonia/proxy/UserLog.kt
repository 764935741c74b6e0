/*
 * Each log call trims the message and drops it if blank, then stamps it with the wall-clock time.
 * The line goes into a bounded queue under a lock, and a map event is then pushed to the current
 * Flutter emitter, if one is set. readAll returns the stored lines oldest first.
 */
package com.mivonia.proxy

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * In-memory log of user-facing lines, capped at [MAX_LINES] and optionally
 * forwarded to Flutter through the registered emitter.
 */
object UserLog {
    private const val MAX_LINES = 50
    /**
     * SimpleDateFormat is not thread-safe, so append formats under its own monitor.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val lines = ArrayDeque<String>(MAX_LINES)
    private val lock = Any()
    /**
     * Null means events are not forwarded; the atomic reference lets any thread swap the emitter
     * without taking the lock.
     */
    private val flutterEmitter = AtomicReference<((Map<String, Any>) -> Unit)?>(null)

    fun i(message: String) = append("info", message)

    fun w(message: String) = append("warning", message)

    fun e(message: String) = append("error", message)

    fun clear() {
        synchronized(lock) { lines.clear() }
    }

    fun readAll(): String =
        synchronized(lock) {
            if (lines.isEmpty()) "" else lines.joinToString(separator = "\n")
        }

    fun setFlutterEmitter(emitter: ((Map<String, Any>) -> Unit)?) {
        flutterEmitter.set(emitter)
    }

    private fun append(level: String, message: String) {
        val text = message.trim()
        if (text.isEmpty()) return
        val ts = synchronized(timeFmt) { timeFmt.format(Date()) }
        val line = "$ts  $text"
        synchronized(lock) {
            // With 50 lines stored, adding a 51st evicts the oldest, so the size stays at 50.
            if (lines.size >= MAX_LINES) lines.removeFirst()
            lines.addLast(line)
        }
        // Called outside the lock so a slow callback can't block other writers. "message" is the
        // trimmed text, "line" adds the timestamp, and "ts" is a separate clock read.
        flutterEmitter.get()?.invoke(
            mapOf(
                "type" to "userLog",
                "level" to level,
                "message" to text,
                "line" to line,
                "ts" to System.currentTimeMillis(),
            ),
        )
    }
}
