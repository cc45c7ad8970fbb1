package com.calravio.tech

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * The phone's identity: `android_id` when the OS offers a usable one, otherwise
 * a random UUID. Cached in prefs after the first call.
 */
object DeviceId {

    // Values ROMs hand back in place of a real id.
    private val BROKEN = setOf(
        "9774d56d682e549c",
        "0000000000000000",
        "unknown",
        "null",
        "",
    )

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences("tayeb", Context.MODE_PRIVATE)
        // A blank cached value counts as absent and gets regenerated.
        prefs.getString("device_id", "")?.takeIf { it.isNotBlank() }?.let { return it }
        // The UUID branch yields a new id on each generate, so only this cache keeps the id
        // stable.
        return generate(context).also { prefs.edit().putString("device_id", it).apply() }
    }

    private fun generate(context: Context): String {
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }

        // Placeholder values (compared lowercase) and ids under 8 chars fall back to a random
        // UUID.
        val usable = androidId != null && androidId.lowercase() !in BROKEN && androidId.length >= 8
        // "a" = android_id-derived, "u" = generated.
        return sanitize(if (usable) "a$androidId" else "u${UUID.randomUUID()}").take(64)
    }

    /**
     * Keeps letters, digits, '_' and '-'. A UUID passes unchanged: u + 36 chars = 37, within
     * take(64).
     */
    private fun sanitize(s: String): String = s.replace(Regex("[^A-Za-z0-9_-]"), "")
}
