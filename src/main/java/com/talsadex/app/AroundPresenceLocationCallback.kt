/*
 * Location callback that passes each valid fix to the current handler and then refreshes the live
 * profile location. The handler is read through State, so a replaced handler takes effect without
 * registering again.
 */
package com.talsadex.app

import android.content.Context
import android.location.Location

import androidx.compose.runtime.State

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

internal class AroundPresenceLocationCallback(
    private val context: Context,
    private val currentCallback: State<(Location) -> Unit>
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // lastLocation is null when the result holds no fix.
        val loc = result.lastLocation
        // Ignore fixes with out-of-range coordinates
        if (loc != null && loc.latitude in -90.0..90.0 && loc.longitude in -180.0..180.0) {
            currentCallback.value(loc)
            ProfileLiveLocationManager.refresh(context, loc, "")
        }
    }
}
