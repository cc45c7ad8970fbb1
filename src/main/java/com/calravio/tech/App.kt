package com.calravio.tech

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Catch crashes first — before anything else that might blow up.
        CrashReporter.install(this)
        DeviceOwnerSetup.apply(this)
        // Channels exist only on API 26+, so older versions skip the rest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val nm = getSystemService(NotificationManager::class.java)

        // "Running" — NONE importance = no sound, no banner.
        val running = NotificationChannel(
            CHANNEL_RUNNING, getString(R.string.channel_running),
            NotificationManager.IMPORTANCE_NONE
        ).apply {
            description = getString(R.string.channel_running_desc)
            setShowBadge(false)
            // Hidden on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        // Delete the old channels, then create the current one if missing.
        listOf("running", "running_v2", "update", "update_v2", "order", "order_v2")
            .forEach { runCatching { nm.deleteNotificationChannel(it) } }
        // Earlier ids are always deleted; the current channel is created only when absent.
        if (nm.getNotificationChannel(CHANNEL_RUNNING) == null) nm.createNotificationChannel(running)
    }

    companion object {
        /**
         * After changing this id, add the old one to the deletion list in onCreate.
         */
        const val CHANNEL_RUNNING = "running_v3"
    }
}
