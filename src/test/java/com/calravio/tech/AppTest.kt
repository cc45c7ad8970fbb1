package com.calravio.tech

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import stubs.DispatchServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = DispatchServer(0)

    @After fun stop() = server.stop()

    @Test fun startMakesTheChannelDropsOldOnesAndAppliesDeviceOwner() {
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(app is App)
        assertNotNull(nm.getNotificationChannel(App.CHANNEL_RUNNING))
        nm.createNotificationChannel(NotificationChannel("order_v2", "old", NotificationManager.IMPORTANCE_HIGH))
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(app, DeviceOwnerSetup.Admin::class.java)
        shadowOf(dpm).setDeviceOwner(admin)

        app.onCreate()

        assertNull(nm.getNotificationChannel("order_v2"))
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(
            admin, app.packageName, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
    }

    @Test fun crashIsKeptUntilTheServerTakesItThenCleared() {
        val prefs = app.getSharedPreferences("tayeb", Context.MODE_PRIVATE)
        Prefs.setServer(app, "http://127.0.0.1:1")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(prefs.getString("pending_crash", "")!!.contains("boom"))

        app.onCreate() // next start, server down
        Thread.sleep(300)
        assertNotNull(prefs.getString("pending_crash", null))

        Prefs.setServer(app, server.url())
        app.onCreate()
        waitFor { prefs.takeIf { !it.contains("pending_crash") } }
        assertTrue(server.reports.single().contains("\"kind\":\"crash\""))

        CrashReporter.report(app, "handled_thing", "detail")
        waitFor<String> { server.reports.getOrNull(1) }.let { assertTrue(it.contains("handled_thing")) }
    }
}
