/*
 * Keeps at most one preloaded interstitial in interstitialAd and shows it on request, loading a
 * fresh one when none is cached. ensureInitialized must run first: until the SDK's completion sets
 * sdkInitialized, preloading does nothing and showInterstitial reports failure at once. Preload
 * and show both move themselves onto the main looper through the shared handler, and the loading
 * flag keeps a preload from starting while another load is in flight. Preloading is skipped while
 * VpnConnectionManager reports running, and both paths give up when the resolved unit id is blank.
 */
package com.mivonia.proxy

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

/** Loads and shows Yandex interstitial ads; all ad work runs on the main thread. */
object YandexAdGate {
    private const val TAG = "YandexAd"
    private val handler = Handler(Looper.getMainLooper())

    /**
     * showInterstitial clears this before presenting, so the same cached ad is handed out only
     * once.
     */
    @Volatile private var interstitialAd: InterstitialAd? = null
    /**
     * True while a load from either preload or load-for-show is in flight; it blocks new preloads
     * but not showInterstitial.
     */
    @Volatile private var loading = false
    @Volatile private var sdkInitialized = false
    /**
     * Set before MobileAds.initialize is called, so repeated calls start the SDK once even while
     * initialization is still pending.
     */
    @Volatile private var initStarted = false

    /** Starts MobileAds once; the completion is handled on the main thread. */
    fun ensureInitialized(context: Context) {
        if (initStarted) return
        initStarted = true
        MobileAds.initialize(context.applicationContext) {
            // The completion is re-posted so sdkInitialized and the first preload are set on the
            // main thread, where all other ad state is read.
            handler.post { onMobileAdsInitialized(context) }
        }
    }

    /**
     * Marks the SDK ready and starts the first preload; being public, a direct call bypasses the
     * once-only guard in ensureInitialized.
     */
    @JvmStatic
    fun onMobileAdsInitialized(context: Context) {
        sdkInitialized = true
        VpnSessionLogger.i(TAG, "MobileAds initialized")
        preloadInterstitial(context.applicationContext)
    }

    @JvmOverloads
    fun preloadWhenIdle(context: Context, delayMs: Long = 1500L) {
        // preloadInterstitial re-checks every condition when the delayed task runs, so scheduling
        // it twice starts a single load.
        handler.postDelayed({ preloadInterstitial(context) }, delayMs)
    }

    fun preloadInterstitial(context: Context) {
        // Calls from other threads re-post themselves, so the checks and the loading flag below
        // are only touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { preloadInterstitial(context) }
            return
        }
        val app = context.applicationContext
        if (!sdkInitialized || interstitialAd != null || loading) return
        // The preload is dropped, not retried, while the VPN runs; a later preload call has to
        // start it again.
        if (VpnConnectionManager.isRunning()) {
            VpnSessionLogger.i(TAG, "preload deferred — VPN active")
            return
        }
        val unitId = unitId()
        if (unitId.isBlank()) {
            VpnSessionLogger.w(TAG, "preload skipped — unit id empty")
            return
        }

        loading = true
        VpnSessionLogger.i(TAG, "preload start unit=$unitId")
        val loader = InterstitialAdLoader(app)
        loader.setAdLoadListener(
            object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) {
                    loading = false
                    interstitialAd = ad
                    VpnSessionLogger.i(TAG, "preload OK")
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    loading = false
                    // With no cached ad, the next showInterstitial falls back to loading on
                    // demand.
                    interstitialAd = null
                    VpnSessionLogger.w(TAG, "preload FAILED code=${error.code} msg=${error.description}")
                }
            },
        )
        loader.loadAd(AdRequestConfiguration.Builder(unitId).build())
    }

    fun showInterstitial(
        activity: Activity,
        onSuccess: () -> Unit,
        onFailed: () -> Unit,
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { showInterstitial(activity, onSuccess, onFailed) }
            return
        }
        val unitId = unitId()
        // onFailed runs synchronously here and no load is attempted.
        if (!sdkInitialized || unitId.isBlank()) {
            onFailed()
            return
        }

        val cached = interstitialAd
        if (cached != null) {
            interstitialAd = null
            present(activity, cached, onSuccess, onFailed)
            return
        }

        // This on-demand ad goes straight to present and is not stored in interstitialAd.
        loading = true
        val loader = InterstitialAdLoader(activity.applicationContext)
        loader.setAdLoadListener(
            object : InterstitialAdLoadListener {
                override fun onAdLoaded(ad: InterstitialAd) {
                    loading = false
                    present(activity, ad, onSuccess, onFailed)
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    loading = false
                    VpnSessionLogger.w(TAG, "load-for-show FAILED code=${error.code} msg=${error.description}")
                    onFailed()
                }
            },
        )
        loader.loadAd(AdRequestConfiguration.Builder(unitId).build())
    }

    private fun present(
        activity: Activity,
        ad: InterstitialAd,
        onSuccess: () -> Unit,
        onFailed: () -> Unit,
    ) {
        VpnSessionLogger.i(TAG, "show interstitial")
        // Only show failure and dismissal report back, so onSuccess fires after the user closes
        // the ad rather than when it appears.
        ad.setAdEventListener(
            object : InterstitialAdEventListener {
                override fun onAdShown() {}
                override fun onAdClicked() {}
                override fun onAdImpression(impressionData: ImpressionData?) {}
                override fun onAdFailedToShow(adError: AdError) {
                    VpnSessionLogger.w(TAG, "show FAILED msg=${adError.description}")
                    onFailed()
                }
                override fun onAdDismissed() {
                    VpnSessionLogger.i(TAG, "ad dismissed")
                    onSuccess()
                }
            },
        )
        ad.show(activity)
    }

    /**
     * resolveInterstitial returns its argument unchanged.
     */
    private fun unitId(): String =
        YandexAdUnits.resolveInterstitial("R-M-XXXXXXXX-X")
}
