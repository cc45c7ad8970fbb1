package com.calravio.tech

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [what] gives a value: the app's network work runs on other threads. */
fun <T : Any> waitFor(what: () -> T?): T {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** An alert's watchers are registered exactly while its chime plays. */
fun ringing() = shadowOf(app.contentResolver).getContentObservers(Settings.System.CONTENT_URI).isNotEmpty()

/** Lets the host's MediaPlayer prepare R.raw.new_order. */
fun playableChime() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }

/** FileProvider caches each authority's roots in a static map, but the host gives each test a new cache dir. */
fun freshFileProvider() = (FileProvider::class.java.getDeclaredField("sCache")
    .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
