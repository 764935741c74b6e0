/*
 * Bridges Dart to the native side. configureFlutterEngine registers one method channel, one event
 * channel and three message channels, and onMethodCall routes each method name. Connect calls run
 * as coroutines on a MainScope that onDestroy cancels, while quick calls answer inline. Two calls
 * answer later. prepareVpn parks its result in vpnPermissionResult until handleVpnPermissionResult
 * answers it. connectPremium parks its result in premiumResult until executePremiumConnect takes
 * it or the ad gate's failure callback answers with an error.
 */
package com.mivonia.proxy

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.mivonia.proxy.singbox.HandlerAdapter
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import launcher.Launcher

/** Joins the app to Flutter: every call from Dart arrives here. */
class MainActivity : FlutterFragmentActivity() {
    /**
     * MainScope dispatches on the main thread, so each launched connect must move its blocking
     * work elsewhere, as connectMtProtoReply does with Dispatchers.IO. Cancelling the scope in
     * onDestroy stops any connect still running at its next suspension point.
     */
    private val scope = MainScope()
    /**
     * Assigned in configureFlutterEngine before the method channel gets its handler, so a
     * prepareVpn call can never find it uninitialized.
     */
    private lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>
    /**
     * Holds only one pending prepareVpn call at a time. A later prepareVpn that needs consent
     * replaces the stored result.
     */
    private var vpnPermissionResult: MethodChannel.Result? = null
    private var premiumResult: MethodChannel.Result? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PremiumAdManager.bindActivity(this)
        PremiumAdManager.ensureSdksInitialized(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so an expired premium session is handled even if
        // no channel call arrives.
        PremiumSessionExpiry.enforceIfExpired(this)
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy, so coroutines stop while the activity is still in a
        // valid state.
        scope.cancel()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        vpnPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            PluginMessageHandler(0, this),
        )
        // The channel names are the contract with Dart. The test host sends to these exact
        // strings.
        MethodChannel(messenger, "com.mivonia.proxy/vpn").setMethodCallHandler(::onMethodCall)
        EventChannel(messenger, "com.mivonia.proxy/events").setStreamHandler(MainActivityEventStreamHandler(this))
        val launcher = Launcher(this)
        BasicMessageChannel<Any?>(messenger, "com.mivonia.proxy/prefs.setBool")
            .setMessageHandler(PluginMessageHandler(1, SharedPreferencesPlugin(this)))
        BasicMessageChannel<Any?>(messenger, "com.mivonia.proxy/url.launch")
            .setMessageHandler(PluginMessageHandler(0, launcher))
        BasicMessageChannel<Any?>(messenger, "com.mivonia.proxy/url.canLaunch")
            .setMessageHandler(HandlerAdapter(launcher))
    }

    /**
     * Every branch answers result exactly once, either here or in a launched coroutine. The
     * exceptions are connectPremium and prepareVpn, which store it for a later answer.
     */
    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadServers" -> scope.launch { loadServers(result) }
            "selectServer" -> {
                // A missing country is stored as an empty string. The store does the normalising;
                // the test expects " NL " to read back as "nl".
                PremiumCountryStore.setSelected(this, call.argument<String>("country").orEmpty())
                result.success(null)
            }
            "connectPremium" -> {
                // Stored before the ad gate opens so that executePremiumConnect, which runs after
                // the ad, can find the call to answer.
                premiumResult = result
                PremiumAdManager.showPremiumAdGate(
                    this,
                    { runOnUiThread(PreloadTask(this, 0)) },
                    {
                        // Cleared before the error reply, so a later executePremiumConnect returns
                        // early instead of answering the same call twice.
                        premiumResult = null
                        result.error("AD_NOT_AVAILABLE", "Реклама недоступна, попробуйте позже", null)
                    },
                )
            }
            "connectAuto" -> scope.launch { connectAutoReply(result, this@MainActivity) }
            "connectCountry" -> scope.launch {
                connectCountryReply(result, this@MainActivity, call.argument<String>("country").orEmpty())
            }
            "connectHome" -> scope.launch { connectHomeMinimalReply(result, this@MainActivity) }
            "connectMtProto" -> scope.launch {
                // Host, port and secret are passed as they arrive, possibly null. openTelegram
                // defaults to true when Dart leaves it out.
                connectMtProtoReply(
                    result,
                    call.argument("host"),
                    call.argument("port"),
                    this@MainActivity,
                    call.argument("secret"),
                    call.argument<Boolean>("openTelegram") ?: true,
                )
            }
            "connectSocks5" -> scope.launch {
                connectSocks5(
                    result,
                    call.argument<String>("host").orEmpty(),
                    call.argument("port"),
                    call.argument<String>("username").orEmpty(),
                    call.argument<String>("password").orEmpty(),
                )
            }
            "connectVless" -> scope.launch {
                connectVless(result, call.argument<String>("uri").orEmpty(), call.argument<String>("profileId").orEmpty())
            }
            "startSocksTunnel" -> {
                // A missing port becomes 0, and the other extras may be null. The service receives
                // them unchecked; the test shows an empty host with port 0 produces a "profile
                // invalid" event.
                startForegroundService(
                    Intent(this, VpnTunnelService::class.java)
                        .setAction(VpnTunnelService.ACTION_START)
                        .putExtra(VpnTunnelService.EXTRA_PROXY_HOST, call.argument<String>("host"))
                        .putExtra(VpnTunnelService.EXTRA_PROXY_PORT, call.argument<Int>("port") ?: 0)
                        .putExtra(VpnTunnelService.EXTRA_PROXY_USER, call.argument<String>("username"))
                        .putExtra(VpnTunnelService.EXTRA_PROXY_PASS, call.argument<String>("password"))
                        .putExtra(VpnTunnelService.EXTRA_PROFILE_ID, call.argument<String>("profileId")),
                )
                // This reply means only that the start was requested, not that the tunnel is up.
                result.success(null)
            }
            "stopSocksTunnel" -> {
                // Stopping goes through startService with ACTION_STOP rather than stopService, so
                // the running service receives the action and can tear down itself.
                startService(Intent(this, VpnTunnelService::class.java).setAction(VpnTunnelService.ACTION_STOP))
                result.success(null)
            }
            "getSocksTunnelStats" -> result.success(VpnTunnelService.getStatsSnapshot())
            "disconnect" -> {
                VpnConnectionManager.disconnect(this)
                result.success(null)
            }
            "getStats" -> result.success(SingBoxVpnService.getStatsSnapshot())
            "getHomeVpnStatus" -> result.success(VpnConnectionManager.getHomeVpnStatus(this))
            "getPremiumVlessStatus" -> result.success(VpnConnectionManager.getPremiumVlessStatus())
            "getUserLog" -> result.success(UserLog.readAll())
            "clearUserLog" -> {
                UserLog.clear()
                result.success(null)
            }
            "getSessionLog" -> result.success(VpnSessionLogger.readAll())
            "clearSessionLog" -> {
                VpnSessionLogger.clear()
                result.success(null)
            }
            "prepareVpn" -> {
                // prepare returns null once consent is already held, so the call answers true at
                // once. Otherwise the returned Intent opens the system consent screen.
                val consent = VpnService.prepare(this)
                if (consent == null) {
                    result.success(true)
                } else {
                    vpnPermissionResult = result
                    vpnPermissionLauncher.launch(consent)
                }
            }
            else -> result.notImplemented()
        }
    }

    /** The premium connect that follows a watched ad, answering the pending connectPremium call. */
    fun executePremiumConnect() {
        // With no pending call this returns without doing anything, so a repeated or stray call
        // has no effect.
        val result = premiumResult ?: return
        premiumResult = null
        // The field is cleared before launching, so the result is answered only by this coroutine.
        scope.launch { runPremiumConnect(result) }
    }

    companion object {
        /** Answers the pending prepareVpn call with whether the user gave consent. */
        fun handleVpnPermissionResult(activity: MainActivity, result: ActivityResult) {
            // RESULT_OK maps to true, and any other code, such as a cancel, maps to false. The
            // safe call does nothing when no prepareVpn is waiting.
            activity.vpnPermissionResult?.success(result.resultCode == RESULT_OK)
            activity.vpnPermissionResult = null
        }
    }
}
