/*
 * Foreground service that runs an MTProto proxy session in response to start and stop intents.
 * onCreate registers a low-importance notification channel before any start can post to it.
 * ACTION_START promotes the service to foreground and then starts MtProtoSession from the host,
 * port and label extras. ACTION_STOP ends the session, removes the notification and stops the
 * service, and any other or null intent stops the service at once.
 */
package com.mivonia.proxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.mivonia.proxy.singbox.MtProtoSession

class MtProtoProxyService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Missing extras become an empty host, port 0 and an empty label; none of them is
                // checked before use.
                val server = intent.getStringExtra(EXTRA_HOST).orEmpty()
                val port = intent.getIntExtra(EXTRA_PORT, 0)
                val label = intent.getStringExtra(EXTRA_LABEL).orEmpty()
                startForeground(
                    NOTIFICATION_ID,
                    buildNotification(label.ifBlank { "$server:$port" }),
                )
                MtProtoSession.start(server, port, label.ifBlank { "MTProto · $server:$port" })
                // If the system kills a sticky service, it recreates it with a null intent, which
                // reaches the stopSelf branch below rather than restarting the session.
                return START_STICKY
            }
            ACTION_STOP -> {
                MtProtoSession.stop()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        stopSelf()
        return START_NOT_STICKY
    }

    private fun buildNotification(text: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and newer Android
        // versions require the immutability flag.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("MTProto · Telegram")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .build()
    }

    private fun ensureChannel() {
        // Creating a channel with an existing ID leaves that channel in place, so it can be called
        // on every onCreate.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "MTProto proxy", NotificationManager.IMPORTANCE_LOW),
        )
    }

    companion object {
        const val ACTION_START = "com.mivonia.proxy.action.MTPROTO_START"
        const val ACTION_STOP = "com.mivonia.proxy.action.MTPROTO_STOP"
        const val EXTRA_HOST = "host"
        const val EXTRA_PORT = "port"
        const val EXTRA_LABEL = "label"

        private const val CHANNEL_ID = "vpn_client_mtproto"
        private const val NOTIFICATION_ID = 43
    }
}
