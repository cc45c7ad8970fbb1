package com.calravio.tech

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app run in its host against a dispatch server that is already up (README, "Start the app").
 * An example, not a test: the default run leaves it out. Robolectric has created the App.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test fun run() {
        Prefs.setServer(app, System.getProperty("server", "http://localhost:8080"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.0444; longitude = 31.2357; accuracy = 10f })
        val reply = waitFor { ShadowLog.getLogsForTag("LocationService").firstOrNull()?.msg }

        println("screen: page " + shadowOf(main.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        if (main.findViewById<View>(R.id.health).visibility == View.VISIBLE)
            println("screen: health panel: " + main.findViewById<TextView>(R.id.healthTitle).text)
        println(reply)
        service.destroy()
    }
}
