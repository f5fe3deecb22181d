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
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val VISIT_CHANNEL = "establishment_visits"

/**
 * Sets the alarms of a visit that runs on a timer: a warning before the normal visit ends, the end
 * itself and the end of the grace period. Each reaches EstablishmentReminderReceiver, which checks
 * the visit with the server and shows the reminder. Times already past are skipped.
 */
internal fun scheduleVisit(c: Context, session: EstablishmentVisitSession) {
    if (!session.timerActive) return
    val name = session.businessName.ifBlank { session.establishmentName }
    val reminders = listOf(
        Triple("warning", session.warningAtMs, "Your visit ends in ${session.warningMinutes} minutes."),
        Triple("end", session.allowanceEndMs, "Your normal visit time has ended."),
        Triple("grace", session.graceEndMs, "The grace period has ended. Please check out."),
    )
    val alarms = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    reminders.forEach { (kind, at, body) ->
        if (at == null || at <= System.currentTimeMillis()) return@forEach
        val intent = Intent(c, EstablishmentReminderReceiver::class.java)
            .putExtra("session_id", session.sessionId).putExtra("location_id", session.locationId)
            .putExtra("kind", kind).putExtra("title", name).putExtra("body", body)
        // One request code per session and kind, so a repeated ENTER replaces the earlier alarm.
        val pending = PendingIntent.getBroadcast(c, "${session.sessionId}|$kind".hashCode() and Int.MAX_VALUE, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    }
}

/** Shows a visit notification; without notification permission this returns silently. */
internal fun notifyVisit(c: Context, id: Int, title: String, body: String) {
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
    val manager = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(NotificationChannel(VISIT_CHANNEL, "Establishment visits", NotificationManager.IMPORTANCE_DEFAULT))
    // The app's launcher activity, brought to the front.
    val intent = (c.packageManager.getLaunchIntentForPackage(c.packageName) ?: Intent()).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
    val pending = PendingIntent.getActivity(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    manager.notify(id, Notification.Builder(c, VISIT_CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_map).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(pending).build())
}

/** An ISO-8601 time as local "HH:mm"; text that does not parse is shown as given. */
internal fun formatVisitTime(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT))
}.getOrDefault(value)
