package com.calravio.tech

import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Saves uncaught crash traces and uploads them, along with handled reports,
 * to the server's /app/report. A saved crash is cleared only after a 2xx.
 */
object CrashReporter {

    private const val PENDING = "pending_crash"

    fun install(context: Context) {
        // Kept so the earlier handler still runs after saving, and the crash proceeds as before.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // The trace is capped at 4000 chars before storing.
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
                // Cache, so that the next run uploads it.
                save(context, trace.take(4000))
            } catch (_: Throwable) {
            }
            // Hand back to the previous handler.
            previous?.uncaughtException(thread, error)
        }
        // Runs on every install, that is every app start, uploading a trace left by an earlier
        // crash.
        sendPending(context)
    }

    // Synchronous write — commit, not apply — so it is on flash before we return.
    private fun save(context: Context, trace: String) {
        // Same prefs file as DeviceId. There is one key, so a newer crash overwrites an unsent
        // one.
        context.getSharedPreferences("tayeb", Context.MODE_PRIVATE)
            .edit().putString(PENDING, trace).commit()
    }

    /** Report a handled error. */
    fun report(context: Context, what: String, detail: String = "") {
        // Runs off the calling thread, since network I/O can't run on main. The text is what +
        // newline + detail, capped at 2000 chars.
        Thread { send(context, "handled", (what + "\n" + detail).take(2000)) }.start()
    }

    private fun sendPending(context: Context) {
        val prefs = context.getSharedPreferences("tayeb", Context.MODE_PRIVATE)
        // Nothing pending means no thread starts.
        val trace = prefs.getString(PENDING, null) ?: return
        Thread {
            // Clear ONLY after the server confirms.
            if (send(context, "crash", trace)) {
                // On failure the trace stays stored and is retried at the next start.
                prefs.edit().remove(PENDING).apply()
            }
        }.start()
    }

    /**
     * True only for a 2xx. Any exception, including a bad server URL, gives false.
     */
    private fun send(context: Context, kind: String, detail: String): Boolean = try {
        val url = URL(Prefs.getServer(context) + "/app/report")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        val body = JSONObject()
            .put("kind", kind).put("detail", detail)
            .put("version", BuildConfig.VERSION_NAME)
            .put("version_code", BuildConfig.VERSION_CODE)
            .put("android", Build.VERSION.RELEASE)
            .put("phone", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("technician_id", Prefs.getTechnicianId(context))
            .toString()
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode waits for the reply, bounded by the 8 s connect and 10 s read
        // timeouts.
        val ok = conn.responseCode in 200..299
        conn.disconnect()
        ok
    } catch (_: Exception) {
        false
    }
}
