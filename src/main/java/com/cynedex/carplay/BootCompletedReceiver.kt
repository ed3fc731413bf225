package com.cynedex.carplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** At boot: the hotspot job, and with auto start on, the CarPlay screen, which applies the saved hotspot first. */
class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val autoStart = AirPlayPersistence.loadAutoStartOnBoot(context)
        BootHotspotJobService.schedule(context, hostWillApply = autoStart)
        if (autoStart) {
            context.startActivity(Intent(context, CarPlayHostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
