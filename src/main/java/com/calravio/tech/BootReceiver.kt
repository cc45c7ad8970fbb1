package com.calravio.tech

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-starts location tracking after the phone reboots or the app is updated,
 * and re-arms the periodic 10-min watchdog that restarts it on every tick.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A watchdog tick takes the boot path: it restarts tracking and arms the next tick,
        // forming a chain.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            WATCHDOG -> {
                LocationService.start(context)
                schedule(context)
            }
        }
    }

    companion object {
        const val WATCHDOG = "com.calravio.tech.WATCHDOG"
        // 10 min between watchdog ticks.
        private const val EVERY = 10L * 60_000L

        /** (Re)arm the next watchdog tick. Called on boot and after each tick. */
        fun schedule(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            // Request code 7 plus the fixed action always resolve to the same PendingIntent, so
            // each call replaces the pending alarm instead of adding one.
            val pi = PendingIntent.getBroadcast(
                context, 7,
                Intent(context, BootReceiver::class.java).setAction(WATCHDOG),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Wall-clock time, matching RTC_WAKEUP. Example: now + 600 000 ms.
            val triggerAt = System.currentTimeMillis() + EVERY
            try {
                // ALLOW_WHILE_IDLE so it still fires in Doze; inexact, so it
                // needs no SCHEDULE_EXACT_ALARM permission.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } catch (_: Exception) {}
        }
    }
}
