/*
 * Runs the restore alarm off the main thread, passing its token to restorePending, which can block
 * while a profile proxy connects.
 */
package com.cynedex.carplay.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PhonebookPriorityRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive until finish runs in the finally block.
        val pending = goAsync()
        Thread({
            try {
                PhonebookBootstrapLease.restorePending(
                    context.applicationContext,
                    intent.getStringExtra("lease_token")
                )
            } finally {
                pending.finish()
            }
        }, "rfcomm-phonebook-restore").start()
    }
}
