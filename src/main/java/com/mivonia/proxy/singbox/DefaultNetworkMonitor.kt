/*
 * Tracks the network Android picks for an internet-capable request and reports its interface name
 * and index to one listener. start registers the callback and seeds the state from the active
 * network. onAvailable and onLost then keep the volatile current network up to date, and
 * setListener replays that network to a newly set listener. stop unregisters the callback and
 * clears the state.
 */
package com.mivonia.proxy.singbox

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.mivonia.proxy.SingBoxApp
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

object DefaultNetworkMonitor {

  @Volatile
  private var listener: InterfaceUpdateListener? = null

  val defaultNetwork: Network? get() = _defaultNetwork
  @Volatile
  private var _defaultNetwork: Network? = null

  private var callbackRegistered = false
  private val callback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      _defaultNetwork = network
      notifyListener(network)
    }

    override fun onLost(network: Network) {
      // The current network is cleared only when the lost network is the current one, so an older
      // network dropping after a switch keeps the new one.
      if (_defaultNetwork == network) {
        _defaultNetwork = null
        // A lost default is reported with an empty name and index -1.
        listener?.updateDefaultInterface("", -1, false, false)
      }
    }
  }

  private fun notifyListener(network: Network) {
    val l = listener ?: return
    // If the link properties or the interface name are missing, the listener hears nothing for
    // this network.
    val linkProps = SingBoxApp.getConnectivity().getLinkProperties(network) ?: return
    val ifaceName = linkProps.interfaceName ?: return
    // The index falls back to -1 when the lookup fails, including when getByName finds no
    // interface and returns null.
    val index = runCatching {
      NetworkInterface.getByName(ifaceName).index
    }.getOrDefault(-1)
    l.updateDefaultInterface(ifaceName, index, false, false)
  }

  fun setListener(listener: InterfaceUpdateListener?) {
    this.listener = listener
    // A listener set after start learns the current network at once instead of waiting for the
    // next change.
    _defaultNetwork?.let { notifyListener(it) }
  }

  @Synchronized
  fun start() {
    if (callbackRegistered) return
    val request = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build()
    // A request, unlike a listen, follows the one best network, so another network coming up
    // beside it (cellular beside Wi-Fi) is not taken for the default.
    SingBoxApp.getConnectivity().requestNetwork(request, callback)
    callbackRegistered = true
    // Seed with current network
    val current = SingBoxApp.getConnectivity().activeNetwork
    _defaultNetwork = current
    if (current != null) notifyListener(current)
  }

  @Synchronized
  fun stop() {
    if (!callbackRegistered) return
    // A failed unregister still resets the flag and the network, so a later start registers again.
    runCatching { SingBoxApp.getConnectivity().unregisterNetworkCallback(callback) }
    callbackRegistered = false
    _defaultNetwork = null
  }
}
