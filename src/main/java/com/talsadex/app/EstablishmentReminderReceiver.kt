/*
 * Handles a scheduled visit reminder. It reports a CHECK transition for the location and session
 * in the extras, then shows a notification even if that report failed.
 */
package com.talsadex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EstablishmentReminderReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        CitizenAccountSession.init(c.applicationContext)
        val sid = i.getStringExtra("session_id").orEmpty()
        val lid = i.getStringExtra("location_id").orEmpty()
        if (lid.isBlank()) return
        // goAsync keeps the broadcast alive until finish runs in the finally block.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                runCatching { EstablishmentPresenceApi.transition("CHECK", lid, sid) }
                // The ID hashes the session ID and kind, masked to non-negative, so a repeat with
                // the same pair replaces the earlier notification.
                notifyVisit(c, "$sid|${i.getStringExtra("kind")}".hashCode() and 0x7fffffff, i.getStringExtra("title").orEmpty(), i.getStringExtra("body").orEmpty())
            } finally { pending.finish() }
        }
    }
}
