package com.calravio.tech

import android.content.Context

/** إعدادات التطبيق، في نفس ملف prefs بتاع DeviceId و CrashReporter */
object Prefs {

    // No real host: the technician sets the dispatch server in the settings screen.
    private const val DEFAULT_SERVER = "http://localhost:8080"

    private fun prefs(context: Context) = context.getSharedPreferences("tayeb", Context.MODE_PRIVATE)

    /** Base URL without a trailing slash, so callers append "/app/...". */
    fun getServer(context: Context): String =
        (prefs(context).getString("server", null) ?: DEFAULT_SERVER).trimEnd('/')

    fun setServer(context: Context, url: String) =
        prefs(context).edit().putString("server", url.trim().trimEnd('/')).apply()

    fun getTechnicianId(context: Context): String = prefs(context).getString("technician_id", "") ?: ""

    fun getAlertSeconds(context: Context): Int = prefs(context).getInt("alert_seconds", 30)

    fun getAlertSecondsLoud(context: Context): Int = prefs(context).getInt("alert_seconds_loud", 90)

    fun getReadyUpdateCode(context: Context): Int = prefs(context).getInt("ready_update_code", 0)

    fun setReadyUpdateCode(context: Context, code: Int) =
        prefs(context).edit().putInt("ready_update_code", code).apply()

    fun setReadyUpdateName(context: Context, name: String) =
        prefs(context).edit().putString("ready_update_name", name).apply()

    fun getReadyUpdateTries(context: Context): Int = prefs(context).getInt("ready_update_tries", 0)

    fun setReadyUpdateTries(context: Context, tries: Int) =
        prefs(context).edit().putInt("ready_update_tries", tries).apply()
}
