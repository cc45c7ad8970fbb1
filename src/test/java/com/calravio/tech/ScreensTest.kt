package com.calravio.tech

import android.Manifest
import android.app.AlarmManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Before fun setUp() = freshFileProvider()

    @Test fun mainShowsTheServerPageAndTheBlockingProblem() {
        Prefs.setServer(app, "http://localhost:9/")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("http://localhost:9", shadowOf(main.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.health).visibility)
        assertEquals("التطبيق محتاج إذن الموقع", main.findViewById<TextView>(R.id.healthTitle).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.healthClose).visibility)
        main.findViewById<View>(R.id.healthFix).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).nextStartedActivity.action)

        main.findViewById<View>(R.id.settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun warningCanBeClosed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.healthClose).visibility)
        main.findViewById<View>(R.id.healthClose).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.health).visibility)
    }

    @Test fun pageBusReachesTheScreenUntilItIsGone() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = shadowOf(screen.get().findViewById<WebView>(R.id.web))
        Prefs.setServer(app, "http://localhost:9")
        PageBus.reload("prep()")
        assertEquals("prep()", web.lastEvaluatedJavascript)
        assertEquals("http://localhost:9", web.lastLoadedUrl)
        PageBus.changed()
        assertEquals(1, web.reloadInvocations)

        assertFalse(PageBus.update())
        Updater.file(app).writeBytes(ByteArray(10))
        Updater.markReady(app, Updater.Update(34, "3.13", "", ""))
        assertTrue(PageBus.update())

        screen.destroy()
        assertFalse(PageBus.update())
        assertNull(PageBus.onReload)
    }

    @Test fun settingsSavesTheServerAndReloadsThePage() {
        var reloaded = false
        PageBus.onReload = { reloaded = true }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val server = settings.findViewById<EditText>(R.id.server)
        assertEquals(Prefs.getServer(app), server.text.toString())
        server.setText("http://dispatch.example:8080/")
        settings.findViewById<View>(R.id.save).performClick()
        assertEquals("http://dispatch.example:8080", Prefs.getServer(app))
        assertTrue(reloaded)
        assertTrue(settings.isFinishing)
    }
}
