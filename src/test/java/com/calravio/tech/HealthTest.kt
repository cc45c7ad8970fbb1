package com.calravio.tech

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthTest {

    private fun keys(required: Boolean = false) =
        (if (required) Health.required(app) else Health.problems(app)).map { it.key }

    @Test fun eachCheckWaitsForTheOneBeforeAndStateNamesTheFirstFailure() {
        val audio = app.getSystemService(AudioManager::class.java)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertEquals(listOf("device_location"), keys(required = true))
        assertEquals("device_location_off", Health.state(app))
        Health.required(app).single().fix(app)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        assertEquals(listOf("location", "overlay", "battery"), keys())
        assertEquals("location_off", Health.state(app))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(listOf("background_location"), keys(required = true))
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        assertEquals("alarm_volume_low", Health.state(app))
        Health.ensureAlarmVolume(app)
        assertEquals((max * 0.8).toInt(), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals("location_foreground_only", Health.state(app))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertEquals(emptyList<String>(), keys(required = true))
        assertEquals("battery_limited", Health.state(app))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals("ok", Health.state(app))
        assertEquals(listOf("overlay"), keys())
    }
}
