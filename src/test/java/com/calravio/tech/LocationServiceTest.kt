package com.calravio.tech

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import stubs.DispatchServer

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val server = DispatchServer(0)

    @Before fun setUp() {
        Prefs.setServer(app, server.url())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        PageBus.onChanged = null
        PageBus.onUpdate = null
        playableChime()
        freshFileProvider()
    }

    @After fun stop() = server.stop()

    private fun motion(type: Int, confidence: Int) = app.sendBroadcast(Intent(app, ActivityReceiver::class.java)
        .setAction(Motion.ACTION)
        .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
            ActivityRecognitionResult(DetectedActivity(type, confidence), System.currentTimeMillis(), 1L)))

    // Motion reads System.currentTimeMillis, which the host's clock drives only in instrumented classes.
    @Config(instrumentedPackages = ["com.calravio.tech.Motion"])
    @Test fun motionResultsStayFreshFor90Seconds() {
        motion(DetectedActivity.IN_VEHICLE, 80)
        shadowOf(app.mainLooper).idle()
        assertEquals("vehicle" to 80, Motion.latest())
        motion(DetectedActivity.TILTING, 90)
        shadowOf(app.mainLooper).idle()
        assertEquals("vehicle" to 80, Motion.latest())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90))
        assertEquals("vehicle" to 80, Motion.latest())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertEquals("" to 0, Motion.latest())
    }

    @Test fun eachFixIsReportedAndAnOrderInTheReplyRings() {
        var changed = false
        PageBus.onChanged = { changed = true }
        server.queueOrder("""{"address": "12 Nile St", "title": "AC repair", "loud": true}""")
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        assertEquals(App.CHANNEL_RUNNING, shadowOf(service.get()).lastForegroundNotification.channelId)
        motion(DetectedActivity.WALKING, 70)

        val state = Health.state(app)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.04; longitude = 31.23; accuracy = 12f })
        waitFor { changed.takeIf { it } }

        val sent = JSONObject(server.locations.single())
        assertEquals(30.04, sent.getDouble("lat"), 1e-9)
        assertEquals(31.23, sent.getDouble("lng"), 1e-9)
        assertEquals("foot", sent.getString("motion"))
        assertEquals(state, sent.getString("state"))
        assertEquals(DeviceId.get(app), sent.getString("device_id"))
        assertTrue(ringing())
        service.destroy()
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners().isEmpty())
    }

    @Test fun aNewBuildGoesToTheScreenElseTheBackgroundInstallerElseRings() {
        server.publish(34, "3.13", "", byteArrayOf(1, 2, 3))
        var asked = 0
        PageBus.onUpdate = { asked++; true }
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        waitFor { asked.takeIf { it > 0 } }
        assertEquals(34, Prefs.getReadyUpdateCode(app))
        assertEquals(listOf<Byte>(1, 2, 3), Updater.readyFile(app)!!.readBytes().toList())

        PageBus.onUpdate = null
        ShadowSettings.setCanDrawOverlays(true)
        service.startCommand(0, 2)
        assertEquals(Intent.ACTION_VIEW, waitFor { shadowOf(app).nextStartedActivity }.action)

        ShadowSettings.setCanDrawOverlays(false)
        service.startCommand(0, 3)
        waitFor { ringing().takeIf { it } }
        service.destroy()
    }
}
