/*
 * Gates premium access behind an interstitial ad, trying Yandex first and AdMob as the fallback,
 * for up to three rounds. showPremiumAdGate starts round 1, and a round that fails on both
 * networks preloads both and schedules the next round on the main thread after two seconds. A
 * shown ad preloads the next ads and calls onAdVerified, while failure in the last round calls
 * onFailed. Provided each network reports exactly once, only one of the two callbacks fires per
 * gate.
 */
package com.mivonia.proxy

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

internal object PremiumAdManager {
    private const val MAX_ATTEMPTS = 3
    private const val RETRY_DELAY_MS = 2_000L
    /**
     * Bound to the main looper, so delayed retries run on the UI thread where ads are shown.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun tryAdMob(activity: Activity, callback: (Boolean) -> Unit) {
        PremiumInterstitialAdManager.show(
            activity,
            { callback(true) },
            { callback(false) },
        )
    }

    private fun tryYandex(activity: Activity, callback: (Boolean) -> Unit) {
        YandexAdGate.showInterstitial(
            activity,
            { callback(true) },
            { callback(false) },
        )
    }

    private fun runAttempt(
        activity: Activity,
        attempt: Int,
        onAdVerified: () -> Unit,
        onFailed: () -> Unit,
    ) {
        tryYandex(activity) { shown -> handleYandexAttempt(activity, onAdVerified, attempt, onFailed, shown) }
    }

    @JvmStatic
    fun handleYandexAttempt(
        activity: Activity,
        onAdVerified: () -> Unit,
        attempt: Int,
        onFailed: () -> Unit,
        shown: Boolean,
    ) {
        if (shown) {
            UserLog.i("Реклама просмотрена")
            preloadAllWhenIdle(activity)
            onAdVerified()
            return
        }
        tryAdMob(activity) { ok -> handleAdMobAttempt(activity, onAdVerified, attempt, onFailed, ok) }
    }

    @JvmStatic
    fun handleAdMobAttempt(
        activity: Activity,
        onAdVerified: () -> Unit,
        attempt: Int,
        onFailed: () -> Unit,
        ok: Boolean,
    ) {
        if (ok) {
            UserLog.i("Реклама просмотрена")
            preloadAllWhenIdle(activity)
            onAdVerified()
            return
        }
        // Attempts count from 1, so with a maximum of 3, rounds 1 and 2 retry and round 3
        // gives up. That is at most six show calls and four seconds of added delay.
        if (attempt >= MAX_ATTEMPTS) {
            UserLog.e("Реклама недоступна, попробуйте позже")
            onFailed()
            return
        }
        // Warm up both networks, then retry the whole chain after a pause
        YandexAdGate.preloadInterstitial(activity.applicationContext)
        PremiumInterstitialAdManager.preloadWhenIdle(activity)
        handler.postDelayed(
            { runAttempt(activity, attempt + 1, onAdVerified, onFailed) },
            RETRY_DELAY_MS,
        )
    }

    fun bindActivity(activity: Activity) {
        PremiumInterstitialAdManager.bindActivity(activity)
    }

    fun ensureSdksInitialized(context: Context) {
        PremiumInterstitialAdManager.ensureSdkInitialized(context)
        YandexAdGate.ensureInitialized(context)
    }

    /**
     * Called after every shown ad so that the next gate can find a loaded interstitial.
     */
    fun preloadAllWhenIdle(context: Context) {
        PremiumInterstitialAdManager.preloadWhenIdle(context)
        YandexAdGate.preloadWhenIdle(context)
    }

    fun showPremiumAdGate(
        activity: Activity,
        onAdVerified: () -> Unit,
        onFailed: () -> Unit,
    ) {
        UserLog.i("Загрузка рекламы…")
        runAttempt(activity, 1, onAdVerified, onFailed)
    }
}
