package com.calravio.tech

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult

/** بيستلم نتايج Activity Recognition ويسلمها لـ Motion */
class ActivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ActivityRecognitionResult.extractResult(intent)?.let { Motion.onResult(it) }
    }
}
