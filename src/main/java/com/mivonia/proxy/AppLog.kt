/*
 * Forwards each tag and message, plus an optional throwable for warnings and errors, to the logcat
 * call of the same level.
 */
package com.mivonia.proxy

import android.util.Log

/** Developer log lines, written to logcat. */
object AppLog {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String, t: Throwable? = null) {
        Log.w(tag, message, t)
    }

    fun e(tag: String, message: String, t: Throwable? = null) {
        Log.e(tag, message, t)
    }
}
