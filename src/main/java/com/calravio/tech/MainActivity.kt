/*
 * Hosts a WebView showing the server address stored in Prefs, plus a panel for the top Health
 * problem and a button to settings. onCreate registers PageBus callbacks so other components can
 * reload or refresh the page or install a ready update, and onDestroy clears them. Each resume
 * restarts location tracking, reschedules, clears the order alert, refreshes the panel and checks
 * for an update.
 */
package com.calravio.tech

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

/** الشاشة الرئيسية: صفحة السيرفر، ولوحة المشاكل، وزرار الإعدادات */
class MainActivity : Activity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        // Links stay inside the app instead of opening a browser.
        web.webViewClient = WebViewClient()
        web.loadUrl(Prefs.getServer(this))
        findViewById<View>(R.id.settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<View>(R.id.healthClose).setOnClickListener {
            findViewById<View>(R.id.health).visibility = View.GONE
        }
        // An optional script runs against the current page, then the stored address is reloaded,
        // so a changed server takes effect.
        PageBus.onReload = { prepJs ->
            runOnUiThread {
                prepJs?.let { web.evaluateJavascript(it, null) }
                web.loadUrl(Prefs.getServer(this))
            }
        }
        PageBus.onChanged = { runOnUiThread { web.reload() } }
        // Gives true only when a ready file exists and installReady reports success; with no file
        // it gives false.
        PageBus.onUpdate = { Updater.readyFile(this)?.let { Updater.installReady(this, it) } ?: false }
    }

    override fun onResume() {
        super.onResume()
        LocationService.start(this)
        BootReceiver.schedule(this)
        Alerts.clearOrder(this)
        showHealth()
        PageBus.update()
    }

    override fun onDestroy() {
        // Clears callbacks so PageBus no longer calls into a destroyed activity; update() then
        // returns false.
        PageBus.onReload = null
        PageBus.onChanged = null
        PageBus.onUpdate = null
        super.onDestroy()
    }

    /** The first problem, if any; a required one can't be hidden. */
    private fun showHealth() {
        val panel = findViewById<View>(R.id.health)
        // Only the first problem is shown, so Health.problems' order sets priority.
        val p = Health.problems(this).firstOrNull()
        panel.visibility = if (p == null) View.GONE else View.VISIBLE
        if (p == null) return
        findViewById<TextView>(R.id.healthTitle).text = p.title
        findViewById<TextView>(R.id.healthHint).text = p.hint
        findViewById<View>(R.id.healthFix).setOnClickListener { p.fix(this) }
        findViewById<View>(R.id.healthClose).visibility = if (p.required) View.GONE else View.VISIBLE
    }
}

/** أرقام عربي/فارسي → إنجليزي، وأي حاجة غير الأرقام بتتشال */
private fun normDigits(s: String): String {
    val sb = StringBuilder()
    // Arabic-Indic (U+0660–0669) and Extended (U+06F0–06F9) digits map by offset to ASCII;
    // everything else is dropped, so "٠١٢-3a" gives "0123".
    for (c in s) when (c) {
        in '\u0660'..'\u0669' -> sb.append('0' + (c - '\u0660'))
        in '\u06F0'..'\u06F9' -> sb.append('0' + (c - '\u06F0'))
        in '0'..'9' -> sb.append(c)
    }
    return sb.toString()
}
