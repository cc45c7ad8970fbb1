/*
 * Collects device conditions that stop orders from arriving when the app is not in front: location
 * services, location permissions, background start for updates and battery optimization.
 * problems() runs the live checks in a fixed priority order and returns each failure with a fix
 * action that opens the matching settings screen. Each fix falls back to the app's own details
 * screen if its first screen cannot open. A separate alarm-volume check, an auto-raise of that
 * volume and a one-word state() summary reuse the same checks.
 */
package com.calravio.tech

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/** احتياجات عمل الطلبات اللي لازم تتظبط والتطبيق مقفول */
object Health {

    /**
     * When required is true the problem blocks work (MainActivity hides its close button); fix is
     * run later with whatever Context the caller has.
     */
    data class Problem(val key: String, val title: String, val hint: String,
                       val required: Boolean, val fix: (Context) -> Unit)

    /** المشاكل الحالية، كل واحدة ومعاها طريقة فتح الإعداد اللي يحلها */
    fun problems(context: Context): List<Problem> {
        val out = mutableListOf<Problem>()
        /**
         * The else-if chain reports at most one location problem, the most basic first; with GPS
         * off and no permission, only device_location appears.
         */
        if (!deviceLocationOn(context)) {
            out += Problem("device_location", "الموقع مقفول من الموبايل",
                "لازم تفتح الموقع (GPS) عشان تستلم طلبات. من غيره التطبيق مش هيشتغل.",
                true) { c -> openLocationSource(c) }
        } else if (!locationAllowed(context)) {
            out += Problem("location", "التطبيق محتاج إذن الموقع",
                "من غير الموقع مش هتوصلك طلبات. دوس واسمح بالموقع.", true) { c ->
                openAppSettings(c)
            }
        } else if (!backgroundLocationAllowed(context)) {
            out += Problem("background_location", "محتاج \"السماح طوال الوقت\"",
                "الطلبات بتوصلك والشاشة مقفولة، فلازم الموقع يكون مسموح طوال الوقت - مش وانت فاتح التطبيق بس.",
                true) { c -> openAppSettings(c) }
        }
        // في Device Owner التحديث الصامت شغال من غير الإذن ده
        if (!DeviceOwnerSetup.isDeviceOwner(context)
            && !Updater.canStartFromBackground(context)) {
            // Skipped for a device owner; marked not required, so it only warns.
            out += Problem("overlay", "التحديثات مش هتوصلك لوحدها",
                "لازم إذن \"الظهور فوق التطبيقات الأخرى\" عشان التحديث ييجي من غير ما تدور عليه. دوس واسمح.",
                false) { c -> openOverlaySettings(c) }
        }
        if (!batteryFree(context)) {
            out += Problem("battery", "توفير البطارية هيقفل التطبيق",
                "الموبايل ممكن يقفل التطبيق وانت شغال فما توصلكش طلبات. دوس واختار السماح.",
                false) { c -> openBattery(c) }
        }
        /**
         * List order is priority: callers such as MainActivity show only the first element.
         */
        return out
    }

    /** المشاكل اللي تمنع الشغل فعلاً - الباقي تحذير */
    fun required(context: Context) = problems(context).filter { it.required }

    /**
     * A missing LocationManager counts as on; before Android 9 either the GPS or network provider
     * being enabled is enough.
     */
    fun deviceLocationOn(context: Context): Boolean {
        val lm = context.getSystemService(LocationManager::class.java) ?: return true
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun alarmVolumeUp(context: Context): Boolean {
        val am = context.getSystemService(AudioManager::class.java) ?: return true
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        if (max <= 0) return true
        // Integer percent of the max: with max 7, volume 3 gives 300/7 = 42, which passes; volume
        // 2 gives 28, which fails. A max of zero or less counts as fine.
        return am.getStreamVolume(AudioManager.STREAM_ALARM) * 100 / max >= 40
    }

    /** رفع مستوى المنبّه للحد الآمن */
    fun ensureAlarmVolume(context: Context) {
        try {
            if (alarmVolumeUp(context)) return
            val am = context.getSystemService(AudioManager::class.java) ?: return
            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Sets 80% of max, truncated and at least 1 (max 7 gives 5), with flag 0 so no volume
            // UI shows; any exception is swallowed.
            am.setStreamVolume(AudioManager.STREAM_ALARM, (max * 0.8).toInt().coerceAtLeast(1), 0)
        } catch (_: Exception) {}
    }

    fun batteryFree(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName)

    /**
     * Either fine or coarse permission is enough.
     */
    fun locationAllowed(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Below Android 10 there is no separate background permission, so it counts as granted.
     */
    fun backgroundLocationAllowed(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) true
        else ContextCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** حالة مختصرة */
    fun state(context: Context): String = when {
        // The first failing check wins. Unlike problems(), this also checks alarm volume, and does
        // so before background location.
        !deviceLocationOn(context) -> "device_location_off"
        !locationAllowed(context) -> "location_off"
        !alarmVolumeUp(context) -> "alarm_volume_low"
        !backgroundLocationAllowed(context) -> "location_foreground_only"
        !batteryFree(context) -> "battery_limited"
        else -> "ok"
    }

    // ====== فتح الإعدادات المناسبة لكل مشكلة ======

    private fun openLocationSource(context: Context) {
        // If the system location screen cannot open, the app details screen is shown instead.
        try {
            context.startActivity(
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { openAppSettings(context) }
    }

    fun openOverlaySettings(context: Context) {
        try {
            context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { openAppSettings(context) }
    }

    private fun openBattery(context: Context) {
        try {
            // Tries three screens in turn: the per-app exemption dialog, then the general
            // optimization list, then app details.
            context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            try {
                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) { openAppSettings(context) }
        }
    }

    fun openAppSettings(context: Context) {
        // Last fallback for every fix; if this fails too, nothing happens.
        try {
            context.startActivity(appSettingsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
    }

    private fun appSettingsIntent(context: Context) =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
}
