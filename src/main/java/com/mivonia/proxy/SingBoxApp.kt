/*
 * Sets up the app process once at start: it stores itself as the shared instance, starts logging
 * and both ad SDKs, then sets up the libbox core and the config generator before starting
 * background network work. The order matters. The logger is initialized before anything logs, and
 * libbox is set up before its version is read or rule sets are handed to the generator. The
 * companion's instance backs getConnectivity for the rest of the app.
 */
package com.mivonia.proxy

import android.app.Application
import android.net.ConnectivityManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.mivonia.proxy.singbox.ProxyDataProvider
import com.mivonia.proxy.singbox.RuleSetAssets
import com.mivonia.proxy.singbox.SingboxConfigGenerator
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SingBoxApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first so code later in onCreate can already reach the instance through
        // getConnectivity.
        instance = this
        VpnSessionLogger.init(this)
        MobileAds.initialize(this, AdInitListener())
        YandexAdGate.ensureInitialized(this)
        initializeLibbox()
    }

    private fun initializeLibbox() {
        val loc = Locale.getDefault().toLanguageTag().replace("-", "_")
        // Only English tags are kept: "en-GB" becomes "en_GB", while "ru-RU" becomes "ru_RU" and
        // is replaced by "en_US"; a failing setLocale is retried once with "en_US", and a second
        // failure is ignored.
        val safeLoc = if (loc.startsWith("en_") || loc == "en") loc else "en_US"
        try {
            Libbox.setLocale(safeLoc)
        } catch (_: Throwable) {
            try {
                Libbox.setLocale("en_US")
            } catch (_: Throwable) { }
        }

        val baseDir: File = filesDir
        baseDir.mkdirs()
        // getExternalFilesDir returns null when external storage is unavailable, so the working
        // path may then be the same cacheDir as tempPath.
        val workingDir = (getExternalFilesDir(null) ?: cacheDir).also { it.mkdirs() }
        val tempDir = cacheDir.also { it.mkdirs() }

        Libbox.setup(
            SetupOptions().apply {
                basePath = baseDir.path
                workingPath = workingDir.path
                tempPath = tempDir.path
                fixAndroidStack = true
                logMaxLines = 3000L
                debug = false
            },
        )

        VpnSessionLogger.i(
            "SingBoxApp",
            "libbox=${Libbox.version()} go=${Libbox.goVersion()}",
        )
        // These go onto a shared object, so they affect every config generated afterwards.
        SingboxConfigGenerator.apply {
            localRuleSetDir = RuleSetAssets.ensureExtracted(this@SingBoxApp)
            useBundledRuleSets = FourGRuWhitelistStore.isEnabled(this@SingBoxApp)
        }
        // Refresh the remote config and warm the proxy cache in the background.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { MivoNiaApi.refreshConfig(this@SingBoxApp) }.onFailure {
                VpnSessionLogger.w("SingBoxApp", "config fetch failed: ${it.message}")
            }
            try {
                val n = ProxyDataProvider(this@SingBoxApp).getAutoUrlTestPool().size
                AppLog.i("SingBoxApp", "Proxy cache warmed: $n proxies")
            } catch (_: Throwable) { }
        }
    }

    companion object {
        lateinit var instance: SingBoxApp
            private set

        /**
         * Throws if called before onCreate has assigned instance, or if the system returns no
         * ConnectivityManager.
         */
        fun getConnectivity(): ConnectivityManager =
            instance.getSystemService(ConnectivityManager::class.java)!!

        @JvmStatic
        fun onAdMobInitialized(status: InitializationStatus) {
            VpnSessionLogger.i("SingBoxApp", "MobileAds initialized adapters=${status.adapterStatusMap.size}")
        }
    }
}
