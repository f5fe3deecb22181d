/*
 * Turns pairs of consecutive GPS fixes into traffic speed reports, only while signed in with fine
 * location permission. onGps keeps the previous fix under the object's lock and derives speed
 * between fixes. It drops poor or implausible pairs and posts accepted segments in the background,
 * ignoring failures.
 */
package com.talsadex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object TrafficWatchRecorder {
    private var previous: Location? = null
    private var lastVehicleAtNs = 0L
    private val scope = CoroutineScope(Dispatchers.IO)
    fun onGps(context: Context, fix: Location) {
        if (!CitizenAccountSession.signedIn || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Losing sign-in or permission resets both, so the next allowed fix only seeds a new
            // baseline.
            synchronized(this) { previous = null; lastVehicleAtNs = 0L }
            return
        }
        if (!fix.hasAccuracy() || fix.accuracy > 65f || fix.accuracy < 0f) return
        // Stores a copy of the new fix and returns the old one; the first fix ends here.
        val old = synchronized(this) { val copy = previous; previous = Location(fix); copy?.let { Location(it) } } ?: return
        val seconds = (fix.elapsedRealtimeNanos - old.elapsedRealtimeNanos) / 1_000_000_000.0
        if (seconds < 9.0 || seconds > 180.0) return
        val meters = old.distanceTo(fix).toDouble()
        // Metres per second times 3.6 gives km/h; e.g. 300 m over 20 s is 54 km/h.
        val speed = meters / seconds * 3.6
        if (speed > 135.0 || meters > 7_500.0) return
        // A speed in driving range marks the device as being in a vehicle
        val vehicle = speed in 24.0..125.0
        if (vehicle) lastVehicleAtNs = fix.elapsedRealtimeNanos
        // Slow fixes still count within 180 seconds of the last driving-speed reading, such as
        // stops in traffic.
        val nearVehicle = lastVehicleAtNs > 0L && fix.elapsedRealtimeNanos - lastVehicleAtNs < 180_000_000_000L
        if (!nearVehicle || speed < 8.0 && fix.accuracy > 25f) return
        val body = JSONObject().put("consent", true).put("startLat", old.latitude).put("startLng", old.longitude).put("endLat", fix.latitude).put("endLng", fix.longitude).put("seconds", seconds.toInt()).put("accuracyM", fix.accuracy).put("vehicleEvidence", true)
        scope.launch { runCatching { CitizenHttp.client.newCall(Request.Builder().url("https://transport.example/api/v1/?action=traffic_observe").post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()).execute().close() } }
    }
}
