/*
 * While a Dart listener is attached, exposes its event sink to SingBoxVpnService and
 * VpnTunnelService and forwards
 * UserLog payloads to it on the UI thread; cancelling clears both.
 */
package com.mivonia.proxy

import io.flutter.plugin.common.EventChannel

internal class MainActivityEventStreamHandler(
    private val activity: MainActivity,
) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        SingBoxVpnService.setEventSink(sink)
        VpnTunnelService.eventSink = sink
        UserLog.setFlutterEmitter { payload ->
            activity.runOnUiThread { sink?.success(payload) }
        }
    }

    override fun onCancel(arguments: Any?) {
        SingBoxVpnService.setEventSink(null)
        VpnTunnelService.eventSink = null
        UserLog.setFlutterEmitter(null)
    }
}
