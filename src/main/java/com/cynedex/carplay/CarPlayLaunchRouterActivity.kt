package com.cynedex.carplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Invisible routing entry.
 *
 * Opens the host activity when the first-launch notice was acknowledged and a reusable background
 * session exists; otherwise opens [DiPlayActivity].
 */
class CarPlayLaunchRouterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val noticePrefs = getSharedPreferences("first_install_notice", Context.MODE_PRIVATE)
        val hasNoticeAck = noticePrefs.getBoolean("acknowledged", false)
        // Both an acknowledged notice and a reusable background session are required; otherwise
        // DiPlayActivity opens.
        val target =
            if (hasNoticeAck && CarPlayBackgroundSession.hasReusableSession()) CarPlayHostActivity::class.java
            else DiPlayActivity::class.java
        startActivity(Intent(this, target).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        ))
        // This activity finishes at once and never stays on the back stack.
        finish()
    }
}
