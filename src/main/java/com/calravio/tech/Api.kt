package com.calravio.tech

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** طلبات السيرفر: آخر نسخة، وتقرير الموقع */
object Api {

    /** GET <server>/app/version; null on any failure or non-2xx. */
    fun latestVersion(context: Context): JSONObject? = call(context, "/app/version", null)

    /** POST <server>/app/location; the server's reply, which may carry a new order, or null. */
    fun location(context: Context, body: JSONObject): JSONObject? = call(context, "/app/location", body)

    private fun call(context: Context, path: String, body: JSONObject?): JSONObject? = try {
        val conn = URL(Prefs.getServer(context) + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val reply = if (conn.responseCode in 200..299)
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) else null
        conn.disconnect()
        reply
    } catch (_: Exception) {
        null
    }
}
