package com.calravio.tech

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * تقدير الحركة (ماشي/عربية/عجلة/واقف) من Google Activity Recognition.
 * لو مفيش نتيجة جديدة بيرجع فاضي.
 */
object Motion {
    const val ACTION = "com.calravio.tech.ACTIVITY_UPDATE"
    private const val INTERVAL_MS = 20_000L  // كل كام ميلي هياخد تحديث
    private const val FRESH_MS = 90_000L     // بعد كام ميلي النتيجة تعتبر قديمة

    @Volatile private var label: String = "" // "foot" | "vehicle" | "bike" | "still" | ""
    @Volatile private var conf: Int = 0      // 0..100
    @Volatile private var at: Long = 0L
    @Volatile private var started = false

    private fun intent(context: Context): PendingIntent {
        val i = Intent(context, ActivityReceiver::class.java).setAction(ACTION)
        // The same action and request code 42 let stop() rebuild a matching PendingIntent for
        // removal. It is mutable so Play Services can attach the result.
        return PendingIntent.getBroadcast(
            context, 42, i, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun start(context: Context) {
        // started is cleared again when the request fails, now or later, so a failed start can be
        // retried.
        if (started) return
        try {
            ActivityRecognition.getClient(context)
                .requestActivityUpdates(INTERVAL_MS, intent(context))
                .addOnFailureListener { started = false }
            started = true
        } catch (_: Exception) { /* حساس/مفيش Play Services — ما يكسرش */ }
    }

    fun stop(context: Context) {
        if (!started) return
        try { ActivityRecognition.getClient(context).removeActivityUpdates(intent(context)) }
        catch (_: Exception) {}
        // This is cleared even if removal throws.
        started = false
    }

    /** يحفظ أكتر حالة محتملة */
    fun onResult(result: ActivityRecognitionResult) {
        val top = result.mostProbableActivity ?: return
        // Any other type returns early and keeps the previous result.
        val l = when (top.type) {
            DetectedActivity.IN_VEHICLE -> "vehicle"
            DetectedActivity.ON_BICYCLE -> "bike"
            DetectedActivity.ON_FOOT, DetectedActivity.WALKING, DetectedActivity.RUNNING -> "foot"
            DetectedActivity.STILL -> "still"
            else -> return
        }
        label = l; conf = top.confidence; at = System.currentTimeMillis()
    }

    /** آخر حالة لو لسه جديدة، وإلا فاضي */
    fun latest(): Pair<String, Int> {
        // For a result at time t, a read at t+90,000 ms still returns it, while t+90,001 gives
        // ("", 0).
        if (label.isNotEmpty() && System.currentTimeMillis() - at <= FRESH_MS) return label to conf
        return "" to 0
    }
}
