/*
 * Edits the server address: pre-fills it from Prefs, and Save stores the text, asks the main
 * screen through PageBus to reload, then closes.
 */
package com.calravio.tech

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText

/** إعدادات: عنوان السيرفر */
class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val server = findViewById<EditText>(R.id.server)
        server.setText(Prefs.getServer(this))
        findViewById<View>(R.id.save).setOnClickListener {
            Prefs.setServer(this, server.text.toString())
            // Without a registered main screen this does nothing; the new address still loads on
            // its next create.
            PageBus.reload()
            finish()
        }
    }
}

/** أرقام عربي/فارسي → إنجليزي، وأي حاجة غير الأرقام بتتشال */
private fun normDigits(s: String): String {
    val sb = StringBuilder()
    for (c in s) when (c) {
        in '\u0660'..'\u0669' -> sb.append('0' + (c - '\u0660'))
        in '\u06F0'..'\u06F9' -> sb.append('0' + (c - '\u06F0'))
        in '0'..'9' -> sb.append(c)
    }
    return sb.toString()
}
