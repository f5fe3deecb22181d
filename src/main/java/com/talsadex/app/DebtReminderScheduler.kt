/*
 * Schedules, stores, restores and posts monthly debt reminders. schedule sets a one-shot 9:00
 * alarm to DebtReminderReceiver for the first reminder date after today and saves
 * "username|due|date" under the debt id. After boot, restore replays those records for the
 * signed-in user. When an alarm fires, the receiver posts through show and chains the next alarm
 * through nextMonth and schedule. cancel drops both the alarm and the record.
 */
package com.talsadex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object DebtReminderScheduler {
    private const val PREFS = "debt_reminders"
    private const val CHANNEL = "citizen_debt_monthly"
    /**
     * Non-negative code fixed per id, so rescheduling a debt replaces its alarm and its
     * notification.
     */
    private fun code(id: String): Int = id.hashCode() and Int.MAX_VALUE
    // Same day of month as the due date, clamped to the length of the target month
    private fun anchoredMonth(due: String, month: Int): LocalDate {
        val original = LocalDate.parse(due)
        val monthStart = original.withDayOfMonth(1).plusMonths(month.toLong())
        // For example, a due date on day 31 gives day 30 in a 30-day target month, and day 31
        // again in the next 31-day month.
        return monthStart.withDayOfMonth(minOf(original.dayOfMonth, monthStart.lengthOfMonth()))
    }
    fun schedule(context: Context, id: String, username: String, due: String, next: String) {
        // The literal "null" counts as missing, like a blank value, and nothing is scheduled.
        if (id.isBlank() || username.isBlank() || due.isBlank() || next.isBlank() || next == "null") return
        var date = runCatching { LocalDate.parse(next) }.getOrNull() ?: return
        val today = LocalDate.now()
        // A next date on or before today is replaced. Take due day 20 and today day 25, three
        // months on: offset 3 gives day 20 of this month, which is not after today, so offset 4
        // gives day 20 of next month.
        if (!date.isAfter(today)) {
            val start = runCatching { LocalDate.parse(due) }.getOrNull() ?: return
            var candidateMonth = ChronoUnit.MONTHS.between(start.withDayOfMonth(1), today.withDayOfMonth(1)).toInt().coerceAtLeast(0)
            date = anchoredMonth(due, candidateMonth)
            while (!date.isAfter(today)) date = anchoredMonth(due, ++candidateMonth)
        }
        // The alarm time is 9:00 in the device's time zone.
        val at = date.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val intent = Intent(context, DebtReminderReceiver::class.java).apply {
            putExtra("debt_id", id); putExtra("username", username); putExtra("due_date", due); putExtra("next_date", date.toString())
        }
        // FLAG_UPDATE_CURRENT puts the new extras, including the chosen date, into an existing
        // intent for this code.
        val pending = PendingIntent.getBroadcast(context, code(id), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (at > System.currentTimeMillis()) alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(id, "$username|$due|$date").apply()
    }
    fun cancel(context: Context, id: String) {
        // Intent matching ignores extras, so this bare intent finds the scheduled alarm;
        // FLAG_NO_CREATE returns null when there is none.
        PendingIntent.getBroadcast(context, code(id), Intent(context, DebtReminderReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let { (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it); it.cancel() }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(id).apply()
    }
    fun restore(context: Context) {
        CitizenAccountSession.init(context)
        val user = CitizenAccountSession.currentUsername()
        if (!CitizenAccountSession.signedIn || user.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all.forEach { (id, value) ->
            val parts = (value as? String)?.split('|') ?: return@forEach
            // Records of other users, or of the wrong shape, are skipped; schedule rolls stale
            // dates forward.
            if (parts.size == 3 && parts[0] == user) schedule(context, id, user, parts[1], parts[2])
        }
    }
    fun nextMonth(due: String, current: String): String? = runCatching {
        val start = LocalDate.parse(due); val date = LocalDate.parse(current)
        // The month is counted from the due date, not from current, so a day clamped in a short
        // month does not stick.
        anchoredMonth(due, ChronoUnit.MONTHS.between(start.withDayOfMonth(1), date.withDayOfMonth(1)).toInt().plus(1).coerceAtLeast(1)).toString()
    }.getOrNull()
    fun show(context: Context, id: String) {
        // Without notification permission on API 33 and later, the reminder is dropped silently.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(CHANNEL, "Monthly debt reminders", NotificationManager.IMPORTANCE_DEFAULT).apply { description = "Monthly updates for private debt disputes" }
        manager.createNotificationChannel(channel)
        val intent = Intent(context, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        val pending = PendingIntent.getActivity(context, code(id), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        manager.notify(code(id), Notification.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("Monthly debt balance update").setContentText("Open TALSADEX Citizen to review the updated balance and settlement.").setAutoCancel(true).setContentIntent(pending).build())
    }
}
