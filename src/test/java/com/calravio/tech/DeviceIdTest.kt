package com.calravio.tech

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {

    @Test fun usableAndroidIdIsTaken() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f2a9c41d07b6e58")
        assertEquals("a3f2a9c41d07b6e58", DeviceId.get(app))
    }

    @Test fun brokenAndroidIdGivesARandomIdThatStays() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774D56D682E549C")
        val id = DeviceId.get(app)
        assertEquals('u', id[0])
        assertEquals(37, id.length)
        assertEquals(id, DeviceId.get(app))
    }
}
