package com.mivonia.proxy.singbox

import android.app.Service
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.mivonia.proxy.AppLog
import com.mivonia.proxy.VpnSessionLogger
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SystemProxyStatus
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Drives sing-box through libbox's [CommandServer].
 */
class SingBoxController(
    private val service: Service,
    private val platform: PlatformInterface,
    private val onLog: (String) -> Unit,
    private val onRunningChanged: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
) : CommandServerHandler {
    companion object {
        private const val TAG = "SingBoxController"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later start and stop
     * calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = AtomicBoolean(false)

    private var commandServer: CommandServer? = null

    /** Descriptor owned by this controller; closed on shutdown. */
    var fileDescriptor: ParcelFileDescriptor? = null

    fun start(configJson: String) {
        // Claimed before the launch, so a second call made while the first is still starting
        // returns instead of creating a second command server.
        if (!running.compareAndSet(false, true)) return
        scope.launch {
            try {
                DefaultNetworkMonitor.start()
                val server = CommandServer(this@SingBoxController, platform)
                server.start()
                // Stored before startOrReloadService so that if the reload throws,
                // shutdownInternal can still close this server.
                commandServer = server
                server.startOrReloadService(configJson, OverrideOptions())
                // Already claimed in start; a failed start clears it again in shutdownInternal.
                running.set(true)
                withContext(Dispatchers.Main) { onRunningChanged(true) }
            } catch (e: Exception) {
                VpnSessionLogger.e(TAG, "start failed", e)
                AppLog.e(TAG, "start failed", e)
                shutdownInternal()
                withContext(Dispatchers.Main) {
                    onError(e.message ?: e.toString())
                    onRunningChanged(false)
                }
            }
        }
    }

    fun stop() {
        scope.launch {
            shutdownInternal()
            withContext(Dispatchers.Main) { onRunningChanged(false) }
        }
    }

    /**
     * Blocking stop: the calling thread waits until shutdown has finished.
     */
    fun stopAndJoin() {
        runBlocking(Dispatchers.IO) {
            shutdownInternal()
        }
        // runBlocking(Dispatchers.Main) on the main thread would wait on itself forever, so there
        // the callback runs directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onRunningChanged(false)
        } else {
            runBlocking(Dispatchers.Main) { onRunningChanged(false) }
        }
    }

    fun destroy() {
        // After this, start, stop and serviceStop launch nothing.
        scope.cancel()
    }

    private suspend fun shutdownInternal() {
        running.set(false)
        // Each close is wrapped so one failure does not skip the later steps. Fields are nulled,
        // so a repeated call has nothing left to close.
        fileDescriptor?.let {
            runCatching { it.close() }
            fileDescriptor = null
        }
        DefaultNetworkMonitor.stop()
        commandServer?.apply {
            runCatching { closeService() }
            runCatching { close() }
        }
        commandServer = null
    }

    override fun serviceStop() {
        // Closed at once on the calling thread; the rest of shutdown runs later on the scope, and
        // the owner then learns that the engine is no longer running.
        fileDescriptor?.let {
            runCatching { it.close() }
            fileDescriptor = null
        }
        stop()
    }

    override fun serviceReload() {}

    override fun getSystemProxyStatus(): SystemProxyStatus? = null

    override fun setSystemProxyEnabled(isEnabled: Boolean) {}

    override fun writeDebugMessage(message: String?) {
        if (message.isNullOrBlank()) return
        onLog(message)
    }

    override fun triggerNativeCrash() {}

    override fun connectSSHAgent(): Int = -1
}
