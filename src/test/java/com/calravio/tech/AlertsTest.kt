package com.calravio.tech

import android.content.Intent
import android.media.AudioManager
import android.os.Vibrator
import android.provider.Settings
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AlertsTest {

    @Before fun chime() = playableChime()

    @Test fun loudOrderRingsAtMaxAndBuzzesUntilItsLongerTimeRunsOut() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        Alerts.newOrder(app, "12 Nile St", "AC repair", loud = true)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertTrue(ringing())
        ShadowLooper.idleMainLooper(Prefs.getAlertSeconds(app).toLong(), TimeUnit.SECONDS)
        assertTrue(ringing())
        ShadowLooper.idleMainLooper(Prefs.getAlertSecondsLoud(app).toLong(), TimeUnit.SECONDS)
        assertFalse(ringing())
    }

    @Test fun theLateWriteOfTheSetVolumeKeepsRingingButTheTechsVolumeChangeSilences() {
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        Alerts.newOrder(app, "12 Nile St", "AC repair")
        app.contentResolver.notifyChange(Settings.System.getUriFor("volume_alarm_speaker"), null)
        ShadowLooper.idleMainLooper()
        assertTrue(ringing())
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0)
        app.contentResolver.notifyChange(Settings.System.getUriFor("volume_ring_speaker"), null)
        ShadowLooper.idleMainLooper()
        assertFalse(ringing())
    }

    @Test fun screenChangeAndClearOrderSilence() {
        Alerts.newOrder(app, "12 Nile St", "AC repair")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        ShadowLooper.idleMainLooper()
        assertFalse(ringing())

        Alerts.update(app, "3.13")
        assertTrue(ringing())
        Alerts.clearOrder(app)
        assertFalse(ringing())
    }
}
