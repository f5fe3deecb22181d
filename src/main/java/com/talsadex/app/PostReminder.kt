/*
 * Schedules and shows a notification ten minutes before a post's event start.
 * PostReminderScheduler.schedule packs the post's id, title, body and username into a broadcast
 * PendingIntent and registers it with AlarmManager. When the alarm fires, PostReminderReceiver
 * reads those extras back, makes sure the channel exists and posts a notification that opens
 * MainActivity on the post. Both sides derive the same non-negative Int from the post id, using it
 * as the request code and notification id, so a post keeps one pending alarm and one visible
 * reminder.
 */
package com.talsadex.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/** A reminder fires this many ms before a post's start. */
private const val TEN_MINUTES_MS = 10 * 60 * 1000L

private const val CHANNEL_ID = "post_reminders"

/** Receives the scheduler's alarm and shows the reminder notification. */
class PostReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Creating a channel that already exists does nothing, so doing it on every alarm is
        // harmless and guarantees the channel exists before notify.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Post reminders",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "Reminders for scheduled Bulletin posts" }
        )
        // A missing id extra becomes 0, and a missing username falls back to the current session's
        // user.
        val postId = intent.getLongExtra("post_id", 0L)
        val author = intent.getStringExtra("username") ?: CitizenAccountSession.currentUsername()
        val link = PendingIntent.getActivity(
            context,
            (postId and 0x7fffffff).toInt(),
            Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://social.example/$author?post=$postId")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = intent.getStringExtra("title") ?: "Bulletin"
        val body = intent.getStringExtra("body") ?: ""
        val note = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("$title starts in 10 minutes")
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(link)
            .build()
        nm.notify((postId and 0x7fffffff).toInt(), note)
    }
}

object PostReminderScheduler {

    /**
     * Schedule a notification [TEN_MINUTES_MS] before the post's start time.
     * Uses an exact allow-while-idle alarm when allowed (always below API 31),
     * falling back to an inexact allow-while-idle alarm.
     */
    fun schedule(context: Context, post: FeedPost): ReminderResult {
        // eventEpoch is in seconds, and null means there is nothing to schedule; for example,
        // 1,000 s gives startMs 1,000,000 and triggerAt 400,000.
        val startMs = (post.eventEpoch ?: return ReminderResult.NO_TIME) * 1000L
        val triggerAt = startMs - TEN_MINUTES_MS
        // A trigger time that has already been reached is refused rather than fired at once.
        if (triggerAt <= System.currentTimeMillis()) return ReminderResult.TOO_LATE

        val intent = Intent(context, PostReminderReceiver::class.java).apply {
            putExtra("post_id", post.id)
            putExtra("title", post.postType.ifBlank { "Bulletin" })
            putExtra("body", post.body.take(160))
            putExtra("username", post.username)
        }
        // The same request code and receiver for a post yield the same PendingIntent, so
        // rescheduling refreshes the extras and AlarmManager replaces the earlier alarm.
        val pi = PendingIntent.getBroadcast(
            context,
            (post.id and 0x7fffffff).toInt(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 31, exact alarms need permission; without it, control falls to the inexact
        // branch, which the system may delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
        return ReminderResult.SCHEDULED
    }
}
