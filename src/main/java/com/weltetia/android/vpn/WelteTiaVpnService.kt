package com.weltetia.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.weltetia.android.R
import io.github.oviron.libmihomo.Clash
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Runs the TUN and the Mihomo core that carries its traffic. */
class WelteTiaVpnService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val core by lazy { MihomoCore(this) }
    private var tun: ParcelFileDescriptor? = null
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.weltetia.android.CONNECT" -> connect(
                intent.getStringExtra("profile").orEmpty(),
                intent.getStringExtra("node").orEmpty(),
                intent.getBooleanExtra("global", false),
            )
            "com.weltetia.android.DISCONNECT" -> stopVpn()
        }
        return START_NOT_STICKY
    }

    private fun connect(profile: String, node: String, global: Boolean) {
        startForeground(1, notification(node))
        job?.cancel()
        VpnState.set(VpnSnapshot(ConnectionState.CONNECTING, node))
        job = scope.launch {
            runCatching {
                core.setup(profile)
                closeTun()
                val fd = Builder()
                    .addAddress("172.19.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("172.19.0.2")
                    .setMtu(9000)
                    .setSession(getString(R.string.app_name))
                    .establish() ?: error("系统未授权 VPN")
                tun = fd
                Clash.startTun(fd.fd)
                core.selectNode(node, global)
                VpnState.set(VpnSnapshot(ConnectionState.CONNECTED, node))
                while (isActive) {
                    delay(1000)
                    val (up, down) = core.traffic()
                    VpnState.update { it.copy(uploadPerSecond = up, downloadPerSecond = down) }
                }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                core.stop()
                closeTun()
                VpnState.set(VpnSnapshot(ConnectionState.ERROR, node, error = error.message ?: "VPN 启动失败"))
            }
        }
    }

    private fun notification(node: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("vpn", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_stat_weltetia)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(node)
            .setOngoing(true)
            .build()
    }

    private fun closeTun() {
        runCatching { tun?.close() }
        tun = null
    }

    private fun stopVpn() {
        job?.cancel()
        job = null
        core.stop()
        closeTun()
        stopForeground(STOP_FOREGROUND_REMOVE)
        VpnState.set(VpnSnapshot())
        stopSelf()
    }

    override fun onRevoke() = stopVpn()

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
