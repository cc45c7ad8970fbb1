package com.calravio.tech

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    @Test fun bootAndEachWatchdogTickRestartTrackingAndRearm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(app.mainLooper).idle()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val tick = alarms.scheduledAlarms.single()
        assertTrue(tick.triggerAtTime - System.currentTimeMillis() in 590_000L..600_000L)

        alarms.fireAlarm(tick)
        shadowOf(app.mainLooper).idle()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, alarms.scheduledAlarms.size)

        BootReceiver().onReceive(app, Intent("other"))
        assertNull(shadowOf(app).nextStartedService)
    }
}
