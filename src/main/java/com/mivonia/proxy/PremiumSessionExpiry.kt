/*
 * Enforces a deadline for a premium session. The expiry time in epoch milliseconds is saved in
 * shared preferences, and a main-thread timer disconnects the VPN when it passes. schedule saves
 * the time and arms the timer, while enforceIfExpired reads the saved value and either re-arms the
 * timer or acts on a deadline that passed with no timer running. Disconnecting and cancelling both
 * remove the saved key.
 */
package com.mivonia.proxy

import android.content.Context
import android.os.Handler
import android.os.Looper

object PremiumSessionExpiry {
    private const val TAG = "PremiumSessionExpiry"
    private const val PREFS = "vibe_vpn_prefs"
    private const val KEY_EXPIRES_AT = "premium_session_expires_at"
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The pending timer task, kept so it can be removed; it holds at most one task because
     * schedule cancels the previous one first.
     */
    private var expiryRunnable: Runnable? = null

    fun enforceIfExpired(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        // A missing key reads as 0, so a missing or non-positive value means no session is
        // tracked.
        if (expiresAt <= 0L) return
        if (System.currentTimeMillis() >= expiresAt) {
            // After expiry with the VPN stopped, only the stored time is cleared; with the VPN
            // running, it is disconnected as well.
            if (VpnConnectionManager.isRunning()) {
                disconnectAndClear(context.applicationContext)
            } else {
                cancel()
            }
            return
        }
        schedule(context, expiresAt)
    }

    fun schedule(context: Context, expiresAt: Long) {
        cancelTimerOnly()
        if (expiresAt <= 0L) return
        val appContext = context.applicationContext
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_EXPIRES_AT, expiresAt)
            .apply()
        // Example: expiresAt = now + 60000 gives a 60000 ms delay; a value at or before now
        // disconnects immediately instead of posting a timer.
        val delayMs = expiresAt - System.currentTimeMillis()
        if (delayMs <= 0L) {
            VpnSessionLogger.i(TAG, "expires_at already passed -> disconnect now")
            disconnectAndClear(appContext)
            return
        }
        VpnSessionLogger.i(TAG, "schedule disconnect in ${delayMs}ms expires_at=$expiresAt")
        expiryRunnable = ExpiryTask(appContext)
        handler.postDelayed(expiryRunnable!!, delayMs)
    }

    /**
     * Holds the application context, so the queued task does not keep an activity alive.
     */
    private class ExpiryTask(private val context: Context) : Runnable {
        override fun run() {
            disconnectAndClear(context)
        }
    }

    private fun cancelTimerOnly() {
        expiryRunnable?.let { handler.removeCallbacks(it) }
        expiryRunnable = null
    }

    /**
     * Stops the timer and deletes the saved deadline before disconnecting, so a later
     * enforceIfExpired finds no session to act on.
     */
    private fun disconnectAndClear(context: Context) {
        cancelTimerOnly()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_EXPIRES_AT)
            .apply()
        VpnSessionLogger.i(TAG, "premium session expired -> disconnect")
        UserLog.i("Сессия завершена")
        VpnConnectionManager.disconnect(context)
    }

    /**
     * Reads preferences through the application singleton rather than a caller context, and leaves
     * the VPN running.
     */
    fun cancel() {
        cancelTimerOnly()
        SingBoxApp.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_EXPIRES_AT)
            .apply()
    }
}
