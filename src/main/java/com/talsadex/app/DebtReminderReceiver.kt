/*
 * Handles reminder alarms and device boot: it posts the debt's notification and schedules the
 * following month for the signed-in user.
 */
package com.talsadex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DebtReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Loads the session first, since both paths below read it.
        CitizenAccountSession.init(context)
        // Alarms do not survive a reboot; the stored reminders are rescheduled from their prefs.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            DebtReminderScheduler.restore(context)
            return
        }
        val username = intent.getStringExtra("username").orEmpty()
        // Alarms set for another account, or fired while signed out, are ignored.
        if (!CitizenAccountSession.signedIn || username != CitizenAccountSession.currentUsername()) return
        val id = intent.getStringExtra("debt_id").orEmpty()
        val due = intent.getStringExtra("due_date").orEmpty()
        val next = intent.getStringExtra("next_date").orEmpty()
        if (id.isBlank()) return
        DebtReminderScheduler.show(context, id)
        // Alarms are one-shot, so the next month is set here; dates that fail to parse end the
        // chain.
        DebtReminderScheduler.nextMonth(due, next)?.let { DebtReminderScheduler.schedule(context, id, username, due, it) }
    }
}
