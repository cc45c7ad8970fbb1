package com.calravio.tech

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DispatchServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val server = DispatchServer(0)

    @Before fun setUp() {
        Prefs.setServer(app, server.url())
        freshFileProvider()
    }

    @After fun stop() = server.stop()

    @Test fun onlyANewerBuildWithAnApkIsAnUpdate() = runBlocking {
        assertNull(Updater.check(app))
        server.publish(33, "3.12", "", ByteArray(10))
        assertNull(Updater.check(app))
        server.publish(34, "3.13", "", null)
        assertNull(Updater.check(app))
        server.publish(34, "3.13", "fixes", ByteArray(10))
        val u = Updater.check(app)!!
        assertEquals(34 to "3.13", u.versionCode to u.versionName)
        assertEquals(server.url() + "/app/apk", u.url)
    }

    @Test fun downloadedBuildIsReadyAndGetsThreeInstallTries() = runBlocking {
        server.publish(34, "3.13", "", ByteArray(100_000) { it.toByte() })
        val progress = mutableListOf<Int>()
        val file = Updater.download(app, Updater.check(app)!!) { progress += it }!!
        assertEquals(100, progress.last())
        Updater.markReady(app, Updater.check(app)!!)
        assertEquals(file, Updater.readyFile(app))

        repeat(3) { assertTrue(Updater.installReady(app, file)) }
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals("content://com.calravio.tech.files/cache/update.apk", prompt.data.toString())
        assertFalse(Updater.installReady(app, file))

        Prefs.setReadyUpdateCode(app, 33)
        assertNull(Updater.readyFile(app))
        assertEquals(0, Prefs.getReadyUpdateCode(app))
    }

    @Test fun deviceOwnerInstallsSilentlyAndTheResultIsHandled() {
        val file = Updater.file(app).apply { writeBytes(ByteArray(10)) }
        assertFalse(Updater.installFromBackground(app, file)) // no overlay permission
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, DeviceOwnerSetup.Admin::class.java))
        assertTrue(Updater.installFromBackground(app, file))
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        fun result(status: Int) = Intent(app, SilentUpdateReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
        SilentUpdateReceiver().onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
        Prefs.setReadyUpdateCode(app, 34)
        SilentUpdateReceiver().onReceive(app, result(PackageInstaller.STATUS_SUCCESS))
        assertEquals(0, Prefs.getReadyUpdateCode(app))
        SilentUpdateReceiver().onReceive(app, result(PackageInstaller.STATUS_FAILURE_CONFLICT))
        assertTrue(waitFor { server.reports.firstOrNull() }.contains("silent_update_failed"))
    }
}
