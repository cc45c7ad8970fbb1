package com.calravio.tech

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

/**
 * Attention alerts = a looping chime + a buzz.
 */
object Alerts {

    /**
     * Ids passed to NotificationManager.cancel by update and clearOrder.
     */
    private const val UPDATE_ID = 2002
    private const val ORDER_ID = 2001

    /**
     * At most one chime, timer and watcher set exist at a time, because ring hushes before
     * building new ones and hush nulls all three.
     */
    private var player: MediaPlayer? = null
    private var stopper: Handler? = null
    private var silencer: Silencer? = null

    /** Stop the chime, the timer, the watchers and the vibration. */
    fun hush(context: Context) {
        // Each step has its own try, so one failure still lets the later resources be released.
        try { stopper?.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        stopper = null
        // The player is released and never reused; every ring builds a new one.
        try { player?.let { if (it.isPlaying) it.stop(); it.release() } } catch (_: Exception) {}
        player = null
        try { silencer?.stop() } catch (_: Exception) {}
        silencer = null
        try { vibrator(context)?.cancel() } catch (_: Exception) {}
    }

    /** Silence the alerts when the tech changes a system setting (e.g. volume)
     *  or the screen turns on or off. */
    private class Silencer(private val context: Context) {
        private var volumeWatcher: ContentObserver? = null
        private var screenWatcher: BroadcastReceiver? = null
        private val streams = listOf(AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM,
            AudioManager.STREAM_NOTIFICATION)

        fun listen() {
            // Any system setting changed (volume included) → silence.
            val am = context.getSystemService(AudioManager::class.java)
            // Volumes as the chime starts: a volume set just before is written to settings a
            // moment later, and that late write alone must not silence.
            val volumes = streams.map { am.getStreamVolume(it) }
            val o = object : ContentObserver(Handler(Looper.getMainLooper())) {
                // Fires for a change to any setting under Settings.System, not only volume.
                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    if (uri?.lastPathSegment?.startsWith("volume_") == true
                        && streams.map { am.getStreamVolume(it) } == volumes) return
                    hush(context)
                }
            }
            // The true flag (notifyForDescendants) makes changes to individual setting rows notify
            // too, not just the table URI.
            context.contentResolver.registerContentObserver(
                Settings.System.CONTENT_URI, true, o
            )
            volumeWatcher = o

            // Screen turned on or off → silence.
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) { hush(context) }
            }
            // Register and unregister both use the application context, so the receiver is removed
            // from the same context it was added to.
            context.applicationContext.registerReceiver(
                r,
                IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_SCREEN_ON)
                }
            )
            screenWatcher = r
        }

        fun stop() {
            // Unregistering can throw if it was already removed; runCatching keeps a repeated hush
            // harmless.
            volumeWatcher?.let { runCatching { context.contentResolver.unregisterContentObserver(it) } }
            screenWatcher?.let { runCatching { context.applicationContext.unregisterReceiver(it) } }
            volumeWatcher = null
            screenWatcher = null
        }
    }

    /** New order: chime for the set duration, repeating, until the tech acts on it. */
    fun newOrder(context: Context, address: String, title: String, loud: Boolean = false) {
        // Volume is set before ring, so the chime starts at the final level.
        Health.ensureAlarmVolume(context)
        // Loud: push the alarm stream to maximum before ringing.
        if (loud) maxAlarmVolume(context)
        ring(context, loud)
        buzz(context)
    }

    /** Push the ALARM stream to maximum. */
    private fun maxAlarmVolume(context: Context) {
        try {
            val am = context.getSystemService(AudioManager::class.java)
            am.setStreamVolume(
                AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )
        } catch (_: Exception) {}
    }

    private fun ring(context: Context, loud: Boolean = false) {
        try {
            // Clears any earlier chime, timer and watchers, so repeated alerts never stack players
            // or receivers.
            hush(context)
            // The order chime on the ALARM stream, looping until hushed.
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(
                context,
                Uri.parse("android.resource://${context.packageName}/${R.raw.new_order}")
            )
            // With looping on, the chime never ends by itself; only the timer or a watcher stops
            // it.
            mp.isLooping = true
            // Synchronous prepare; any failure here skips the rest of ring silently, leaving no
            // player, watchers or timer.
            mp.prepare()
            mp.start()
            player = mp
            // Silence as soon as the tech adjusts a setting or the screen changes.
            val s = Silencer(context)
            // Watchers start after the player is stored, so any hush they trigger finds it.
            s.listen()
            silencer = s
            // Repeat for the full duration, then stop by itself.
            val seconds = if (loud) Prefs.getAlertSecondsLoud(context) else Prefs.getAlertSeconds(context)
            val h = Handler(Looper.getMainLooper())
            // Example: 30 s becomes 30 000 ms. The Long math avoids Int overflow.
            h.postDelayed({ hush(context) }, seconds * 1000L)
            stopper = h
        } catch (_: Exception) {}
    }

    private fun vibrator(context: Context): Vibrator? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // API 31+ gets the vibrator from VibratorManager; older versions use the Vibrator
                // service directly.
                context.getSystemService(VibratorManager::class.java).defaultVibrator
            else @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
        } catch (_: Exception) { null }
    }

    private fun buzz(context: Context) {
        try {
            // Off/on times in ms: start at once, then three 600 ms buzzes with 300 ms gaps, 2.4 s
            // in total.
            val pattern = longArrayOf(0, 600, 300, 600, 300, 600)
            val v = vibrator(context) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // A repeat index of -1 plays the pattern once.
                v.vibrate(VibrationEffect.createWaveform(pattern, -1))
            else @Suppress("DEPRECATION") v.vibrate(pattern, -1)
        } catch (_: Exception) {}
    }

    fun update(context: Context, versionName: String) {
        // Not loud, so the duration comes from getAlertSeconds.
        ring(context)
        runCatching {
            context.getSystemService(NotificationManager::class.java).cancel(UPDATE_ID)
        }
    }

    /** Stop the alert and remove the order notification. */
    fun clearOrder(context: Context) {
        hush(context)
        try { context.getSystemService(NotificationManager::class.java).cancel(ORDER_ID) }
        catch (_: Exception) {}
    }
}
