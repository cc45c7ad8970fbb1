package com.calravio.tech

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks the server for a newer build, downloads it, and installs it.
 *
 * Under device owner the install is silent; otherwise the usual system
 * "Install" prompt is shown.
 */
object Updater {

    data class Update(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notes: String,
    )

    /** Returns an [Update] when the server has a build newer than this one, else null. */
    suspend fun check(context: Context): Update? = withContext(Dispatchers.IO) {
        val j = Api.latestVersion(context) ?: return@withContext null
        val code = j.optInt("version_code", 0)
        if (code <= BuildConfig.VERSION_CODE) return@withContext null
        val url = j.optString("url", "")
        if (url.isBlank()) return@withContext null
        Update(code, j.optString("version_name", ""), url, j.optString("notes", ""))
    }

    fun file(context: Context): File = File(context.cacheDir, "update.apk")

    fun readyFile(context: Context): File? {
        val code = Prefs.getReadyUpdateCode(context)
        if (code <= BuildConfig.VERSION_CODE) {
            if (code != 0) clearReady(context)
            return null
        }
        val f = file(context)
        return f.takeIf { it.exists() && it.length() > 0L }
    }

    fun markReady(context: Context, update: Update) {
        if (Prefs.getReadyUpdateCode(context) != update.versionCode) {
            Prefs.setReadyUpdateTries(context, 0)
        }
        Prefs.setReadyUpdateCode(context, update.versionCode)
        Prefs.setReadyUpdateName(context, update.versionName)
    }

    fun clearReady(context: Context) {
        Prefs.setReadyUpdateCode(context, 0)
        Prefs.setReadyUpdateName(context, "")
        Prefs.setReadyUpdateTries(context, 0)
    }

    fun installReady(context: Context, file: File): Boolean {
        val tries = Prefs.getReadyUpdateTries(context)
        if (tries >= 3) return false
        Prefs.setReadyUpdateTries(context, tries + 1)
        return runCatching { install(context, file) }.isSuccess
    }

    /** Downloads the APK to cache, reporting progress 0..100. Returns the file, or null on failure. */
    suspend fun download(context: Context, update: Update, onProgress: (Int) -> Unit): File? =
        withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val out = file(context)
                if (out.exists()) out.delete()
                conn = (URL(update.url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 60_000
                }
                conn.connect()
                if (conn.responseCode !in 200..299) { conn.disconnect(); return@withContext null }

                val total = conn.contentLength.toLong()
                conn.inputStream.use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(16 * 1024)
                        var downloaded = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            output.write(buf, 0, n)
                            downloaded += n
                            if (total > 0) onProgress(((downloaded * 100) / total).toInt())
                        }
                    }
                }
                conn.disconnect()
                out
            } catch (e: Exception) {
                conn?.disconnect()
                null
            }
        }

    /** Installs the downloaded APK: silently under device owner, else the system prompt. */
    fun install(context: Context, file: File) {
        if (DeviceOwnerSetup.isDeviceOwner(context)) {
            silentInstall(context, file)
            return
        }

        openInstaller(context, file)
    }

    /**
     * Installs silently under device owner and returns true; otherwise starts the
     * visible Android installer. Returns false when activities cannot be started
     * from background without an overlay permission, or when starting fails.
     */
    fun installFromBackground(context: Context, file: File): Boolean {
        if (DeviceOwnerSetup.isDeviceOwner(context)) {
            silentInstall(context, file)
            return true
        }
        if (!canStartFromBackground(context)) return false
        return runCatching { openInstaller(context, file) }.isSuccess
    }

    fun canStartFromBackground(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            true
        } else {
            runCatching { Settings.canDrawOverlays(context) }.getOrDefault(false)
        }

    private fun openInstaller(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".files", file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun silentInstall(context: Context, file: File) {
        var opened: PackageInstaller.Session? = null
        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Only an update of this app itself is accepted, so the platform also requires
            // the APK to carry the signature of the installed build.
            params.setAppPackageName(context.packageName)
            val id = installer.createSession(params)
            val session = installer.openSession(id).also { opened = it }
            file.inputStream().use { input ->
                session.openWrite("update.apk", 0, file.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            // FLAG_MUTABLE lets the system attach its status extras to the callback intent.
            val intent = Intent(context, SilentUpdateReceiver::class.java)
            val pi = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pi.intentSender)
        } catch (e: Exception) {
            // Fall back to the system prompt if the silent path fails; the open session is dropped.
            runCatching { opened?.abandon() }
            openInstaller(context, file)
        }
    }
}
