package com.calravio.tech

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * خدمة المتابعة: بتبعت كل موقع جديد للسيرفر، ورد السيرفر ممكن يكون فيه طلب جديد.
 * Each start (boot, watchdog tick, app open) also looks for an update.
 */
class LocationService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private var updating: Job? = null
    private var tracking = false

    // Fixes arrive on the main looper; the report goes out off it.
    private val listener = LocationListener { fix -> scope.launch { report(fix) } }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Motion.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService needs this; refused without the location permission on
        // API 34+, so the next start command tries again.
        val n = NotificationCompat.Builder(this, App.CHANNEL_RUNNING)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.channel_running_desc))
            .setOngoing(true)
            .build()
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (_: Exception) {}
        track()
        // One update run at a time: ticks and app opens may overlap a slow download.
        if (updating?.isActive != true) updating = scope.launch { update() }
        return START_STICKY
    }

    override fun onDestroy() {
        runCatching { getSystemService(LocationManager::class.java)?.removeUpdates(listener) }
        Motion.stop(this)
        scope.cancel()
        super.onDestroy()
    }

    /** Location updates, once the permission is there: each start command (app open, tick) retries. */
    private fun track() {
        if (tracking || !Health.locationAllowed(this)) return
        val lm = getSystemService(LocationManager::class.java) ?: return
        // A provider the phone lacks throws; the other one still runs.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) runCatching {
            lm.requestLocationUpdates(p, INTERVAL_MS, 0f, listener, Looper.getMainLooper())
        }
        tracking = true
    }

    private fun report(fix: Location) {
        val (motion, confidence) = Motion.latest()
        val body = JSONObject()
            .put("lat", fix.latitude).put("lng", fix.longitude)
            .put("accuracy", fix.accuracy.toDouble())
            .put("motion", motion).put("motion_confidence", confidence)
            .put("state", Health.state(this))
            .put("device_id", DeviceId.get(this))
            .put("technician_id", Prefs.getTechnicianId(this))
        val reply = Api.location(this, body) ?: return
        Log.i(TAG, "server: $reply")
        val order = reply.optJSONObject("order") ?: return
        main.post {
            Alerts.newOrder(this, order.optString("address"), order.optString("title"), order.optBoolean("loud"))
            PageBus.changed()
        }
    }

    /** A newer build: the ready file or a fresh download, then the screen, the background installer, or a ring. */
    private suspend fun update() {
        val u = Updater.check(this) ?: return
        val file = Updater.readyFile(this)?.takeIf { Prefs.getReadyUpdateCode(this) == u.versionCode }
            ?: Updater.download(this, u) {}?.also { Updater.markReady(this, u) }
            ?: return
        main.post {
            if (!PageBus.update() && !Updater.installFromBackground(this, file)) Alerts.update(this, u.versionName)
        }
    }

    companion object {
        private const val TAG = "LocationService"
        private const val NOTIFICATION_ID = 2000
        private const val INTERVAL_MS = 30_000L

        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
            } catch (_: Exception) {}
        }
    }
}
