/*
 * Loads and shows one AdMob interstitial at a time, and loads only while VpnConnectionManager
 * reports the VPN as not running. ensureSdkInitialized must run first: it primes a WebView,
 * initializes MobileAds and, once that completes, schedules the first preload; preload refuses to
 * start before then. A loaded ad stays in interstitialAd until show or takeInterstitial hands it
 * out and clears the field. Failed loads log network hints, probe two ad hosts on a background
 * thread and, when the VPN is off, schedule a retry through the main-looper handler.
 */
package com.mivonia.proxy

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import handlerutil.HandlerPosting
import java.lang.reflect.InvocationTargetException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object PremiumInterstitialAdManager {
    private const val TAG = "PremiumAd"

    const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    /**
     * Main-looper handler used for the initialization steps, delayed preloads and retries.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One background thread, so reachability probes run one after another and never block the main
     * thread.
     */
    private val probeExecutor = Executors.newSingleThreadExecutor()
    /**
     * The ready ad; non-null means a load finished and nothing has taken it yet.
     */
    @Volatile
    private var interstitialAd: InterstitialAd? = null
    /**
     * True from the start of InterstitialAd.load until either load callback, so a second preload
     * in that window returns without loading.
     */
    @Volatile
    private var loading = false
    @Volatile
    private var sdkInitialized = false
    /**
     * Set on the first ensureSdkInitialized call so later calls return at once; sdkInitialized
     * only turns true after MobileAds reports completion.
     */
    @Volatile
    private var initStarted = false
    /**
     * Weak, so holding the bound activity does not keep it alive; preload falls back to the
     * application context once it is collected.
     */
    private var hostActivity: WeakReference<Activity>? = null
    private var primerWebView: WebView? = null

    fun bindActivity(activity: Activity) {
        hostActivity = WeakReference(activity)
    }

    /**
     * Runs the setup at most once per process, since initStarted is never reset in this object.
     */
    fun ensureSdkInitialized(context: Context) {
        if (initStarted) return
        initStarted = true
        handler.post {
            // Warm up the WebView provider before initializing MobileAds.
            primeWebViewProvider(context)
            // The completion callback posts back to the main handler, marks the SDK ready, then
            // schedules a preload PRELOAD_DELAY_MS (1500 ms) later.
            MobileAds.initialize(context.applicationContext) {
                handler.post {
                    sdkInitialized = true
                    VpnSessionLogger.i(TAG, "MobileAds initialized")
                    schedulePreloadWhenIdle(context)
                }
            }
        }
    }

    fun isLoaded(): Boolean = interstitialAd != null

    /**
     * Returns without scheduling anything while the VPN runs, so loading needs a later call once
     * it stops.
     */
    fun preloadWhenIdle(context: Context) {
        if (VpnConnectionManager.isRunning()) {
            VpnSessionLogger.i(TAG, "preload deferred — VPN active (AdMob needs direct internet)")
            return
        }
        // Posting defers the load to a later main-loop pass, even when this is already called on
        // the main thread.
        handler.post { preload(context) }
    }

    fun schedulePreloadWhenIdle(context: Context, delayMs: Long = PRELOAD_DELAY_MS) {
        handler.postDelayed({ preloadWhenIdle(context) }, delayMs)
    }

    /**
     * onFailedToShow runs immediately when no ad is held; otherwise one of the SDK callbacks below
     * invokes the matching lambda.
     */
    fun show(activity: Activity, onDismissed: () -> Unit, onFailedToShow: () -> Unit) {
        val ad = interstitialAd
        if (ad == null) {
            VpnSessionLogger.w(TAG, "show skipped — ad null")
            onFailedToShow()
            return
        }
        // Cleared before showing, so the same ad object cannot be shown twice and a new preload
        // may start while this one is on screen.
        interstitialAd = null
        VpnSessionLogger.i(TAG, "show interstitial")
        ad.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    VpnSessionLogger.i(TAG, "ad dismissed")
                    onDismissed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    VpnSessionLogger.w(
                        TAG,
                        "show FAILED code=${adError.code} msg=${adError.message}",
                    )
                    onFailedToShow()
                }
            }
        ad.show(activity)
    }

    /**
     * Hands the ready ad to the caller and clears the field; returns null when none is loaded.
     */
    fun takeInterstitial(): InterstitialAd? {
        val ad = interstitialAd
        interstitialAd = null
        return ad
    }

    private fun preload(context: Context) {
        // Loads are started from the main thread: an off-thread call re-posts itself and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { preload(context) }
            return
        }
        // A live bound activity is preferred as the load context; otherwise the application
        // context is used.
        val appContext = hostActivity?.get() ?: context.applicationContext
        if (!sdkInitialized) {
            VpnSessionLogger.i(TAG, "preload skipped — MobileAds.initialize() not finished")
            return
        }
        // Guards against duplicate loads: one ready ad or one load in flight is enough.
        if (interstitialAd != null || loading) return
        if (VpnConnectionManager.isRunning()) {
            VpnSessionLogger.i(TAG, "preload skipped — VPN running")
            return
        }
        // Set before load so any preload arriving before a callback sees it; both callbacks reset
        // it.
        loading = true
        val unitId = adUnitId()
        VpnSessionLogger.i(TAG, "preload start unit=$unitId testMode=false")
        InterstitialAd.load(
            appContext,
            unitId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    loading = false
                    VpnSessionLogger.i(TAG, "preload OK — interstitial ready")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                    loading = false
                    VpnSessionLogger.w(
                        TAG,
                        "preload FAILED code=${error.code} domain=${error.domain} msg=${error.message}",
                    )
                    // Diagnostics run before the retry, and the retry is scheduled only when the
                    // VPN is off, since preloadWhenIdle would otherwise just defer again.
                    logNetworkHint(appContext.applicationContext, error)
                    probeGoogleAdsReachability()
                    if (!VpnConnectionManager.isRunning()) {
                        scheduleRetry(appContext.applicationContext)
                    }
                }
            },
        )
    }

    /**
     * Creates one WebView and keeps it in primerWebView, so repeat calls return early once it
     * exists. Any exception is logged and swallowed, so MobileAds initialization still follows
     * when priming fails.
     */
    private fun primeWebViewProvider(context: Context) {
        if (primerWebView != null) return
        try {
            val appContext = context.applicationContext
            // pkg is only logged. When the public lookup returns null, the reflective lookup is
            // tried, and each listed reflection or package lookup failure yields null.
            val pkg: PackageInfo? = WebView.getCurrentWebViewPackage()
                ?: try {
                    // Fall back to the hidden WebViewUpdateService lookup.
                    val name = Class.forName("android.webkit.WebViewUpdateService")
                        .getMethod("getCurrentWebViewPackageName").invoke(null) as String?
                    name?.let { appContext.packageManager.getPackageInfo(it, 0) }
                } catch (e: ClassNotFoundException) {
                    null
                } catch (e: IllegalAccessException) {
                    null
                } catch (e: InvocationTargetException) {
                    null
                } catch (e: NoSuchMethodException) {
                    null
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
            VpnSessionLogger.i(TAG, "WebView package=${pkg?.packageName}")
            // The returned instance is discarded; the call is made only for its side effect before
            // the WebView is created.
            CookieManager.getInstance()
            // The application context, as this process-wide field would keep an activity alive.
            primerWebView = WebView(appContext).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                loadUrl("about:blank")
            }
            VpnSessionLogger.i(TAG, "WebView provider primed")
        } catch (e: Exception) {
            VpnSessionLogger.w(TAG, "WebView prime failed: ${e.message}")
        }
    }

    /**
     * Each host gets a HEAD request with an 8 s connect and an 8 s read timeout. A failure on the
     * first host is logged and the second is still probed, so one run can take tens of seconds.
     */
    fun probeGoogleAdsReachability() {
        probeExecutor.execute {
            val hosts = listOf(
                "https://googleads.g.doubleclick.net",
                "https://pagead2.googlesyndication.com",
            )
            hosts.forEach { url ->
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.requestMethod = "HEAD"
                    conn.instanceFollowRedirects = true
                    // Reading responseCode performs the request; because redirects are followed,
                    // the logged code is the one from the final response.
                    val code = conn.responseCode
                    VpnSessionLogger.i(TAG, "probe $url -> HTTP $code")
                    conn.disconnect()
                } catch (e: Exception) {
                    VpnSessionLogger.w(TAG, "probe $url FAILED: ${e.message}")
                }
            }
        }
    }

    /**
     * The constant is passed through PremiumAdUnits.resolveInterstitial, which returns it
     * unchanged.
     */
    private fun adUnitId(): String = PremiumAdUnits.resolveInterstitial(INTERSTITIAL_AD_UNIT_ID)

    /**
     * True only when the active network both offers internet and is validated by the system; a
     * missing service, network or capability set gives false.
     */
    private fun hasValidatedInternet(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun logNetworkHint(context: Context, error: LoadAdError) {
        val hasNet = hasValidatedInternet(context)
        VpnSessionLogger.i(TAG, "internet validated=$hasNet")
        val errMsg = error.message ?: ""
        // Hints are logged only for errors mentioning the JavaScript engine. The when takes the
        // first match, so a running VPN is blamed before a missing validated network, and the
        // probe log is pointed to otherwise.
        if (errMsg.contains("JavascriptEngine", ignoreCase = true)) {
            when {
                VpnConnectionManager.isRunning() ->
                    VpnSessionLogger.w(
                        TAG,
                        "hint: реклама не грузится через VPN — отключите VPN и подождите ~15 сек",
                    )
                !hasNet ->
                    VpnSessionLogger.w(
                        TAG,
                        "hint: нет интернета — проверьте Wi‑Fi/моб. сеть",
                    )
                else ->
                    VpnSessionLogger.w(
                        TAG,
                        "hint: Google Ads может быть недоступен (DNS/провайдер). Смотрите probe в логе",
                    )
            }
        }
    }

    private fun scheduleRetry(context: Context) {
        // Clears any pending callbacks or messages tagged with retryToken first, so repeated
        // failures do not stack retries under that token.
        handler.removeCallbacksAndMessages(retryToken)
        HandlerPosting.postWithToken(handler, Runnable {
            VpnSessionLogger.i(TAG, "retry preload")
            preloadWhenIdle(context)
        }, retryToken)
    }

    /**
     * Identity token for retry posts; the handler matches it by reference, so this single instance
     * is kept for the object's lifetime.
     */
    private val retryToken = Any()
    private const val PRELOAD_DELAY_MS = 1500L
    internal const val RETRY_MS = 15_000L
}
