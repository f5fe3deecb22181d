/*
 * Takes the last location from a location-update broadcast and re-registers establishment presence
 * at that fix.
 */
package com.talsadex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult

class EstablishmentLocationRefreshReceiver : BroadcastReceiver() {
  override fun onReceive(c: Context, i: Intent) {
    CitizenAccountSession.init(c.applicationContext)
    // A broadcast with no location result or no last location is ignored.
    val fixed = LocationResult.extractResult(i)?.lastLocation ?: return
    EstablishmentPresenceManager.registerAt(c.applicationContext, fixed)
  }
}
