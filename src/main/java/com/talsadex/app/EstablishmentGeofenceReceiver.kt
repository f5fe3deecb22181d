/*
 * Handles geofence broadcasts, dropping errors and any transition other than enter or exit. On an
 * IO coroutine, each triggering geofence's request id is sent as an establishment id to
 * EstablishmentPresenceApi.transition. On enter, the returned session is used to schedule a visit
 * and post a notification. goAsync keeps the broadcast alive until the loop ends.
 */
package com.talsadex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EstablishmentGeofenceReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    // The session is initialised before the early returns, so it runs for every broadcast.
    CitizenAccountSession.init(c.applicationContext)
    val event = GeofencingEvent.fromIntent(i) ?: return
    if (event.hasError()) return
    val transition = when (event.geofenceTransition) {
      Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
      Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
      else -> return
    }

    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val geofences = event.triggeringGeofences ?: emptyList()
        for (geofence in geofences) {
          val establishmentId = geofence.requestId
          // If the call fails for one establishment, the error is swallowed and the loop moves on
          // to the next geofence.
          val session = runCatching {
            EstablishmentPresenceApi.transition(transition, establishmentId)
          }.getOrNull() ?: continue

          if (transition == "ENTER") {
            scheduleVisit(c, session)
            val name = session.businessName.ifBlank { session.establishmentName }
            // Masking with Int.MAX_VALUE clears the sign bit, so a hash of -5 becomes 2147483643
            // and the notification id is never negative.
            val id = session.sessionId.hashCode() and Int.MAX_VALUE
            val msg = if (session.timerActive) {
              "Checked in automatically. Normal visit ends ${formatVisitTime(session.allowanceEnd)}."
            } else {
              "Checked in automatically as ${session.role.lowercase(Locale.ROOT)}."
            }
            notifyVisit(c, id, name, msg)
          }
        }
      } finally {
        // This runs even if scheduling or notifying throws, so the broadcast is always released.
        pending.finish()
      }
    }
  }
}
