/*
 * Keeps geofences around nearby establishments registered for a signed-in user who has granted
 * fine location. start takes one balanced-power location fix and passes it to registerAt; when
 * background location is available, it also asks for periodic location updates, delivered as
 * broadcasts to EstablishmentLocationRefreshReceiver. registerAt runs on the shared IO scope. It
 * refreshes the profile's live location, fetches nearby establishments, removes the fences
 * registered earlier under the same PendingIntent, and adds new enter/exit fences whose events go
 * to EstablishmentGeofenceReceiver. Exceptions from fetching or registering are swallowed.
 */
package com.talsadex.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object EstablishmentPresenceManager {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later registerAt calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun fine(c: Context) =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Before Android 10, background access is not a separate permission, so this is true there.
     */
    fun background(c: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun start(c: Context) {
        if (!CitizenAccountSession.signedIn || !fine(c)) return
        refresh(c)
        registerMovement(c.applicationContext)
    }

    fun refresh(c: Context) {
        if (!fine(c)) return
        val client = LocationServices.getFusedLocationProviderClient(c)
        // A null result means no fix was available, and then nothing is registered. The
        // application context keeps the caller's Activity out of the coroutine.
        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token)
            .addOnSuccessListener { loc -> if (loc != null) registerAt(c.applicationContext, loc) }
    }

    fun registerAt(c: Context, loc: Location) {
        scope.launch {
            ProfileLiveLocationManager.refresh(c, loc)
            // If the nearby lookup throws, the coroutine ends before removal, so the existing
            // fences stay in place.
            val list = runCatching { EstablishmentPresenceApi.nearby(loc.latitude, loc.longitude) }.getOrElse { return@launch }
            val client = LocationServices.getGeofencingClient(c)
            val pi = geoPI(c)
            // старые fence-ы с тем же app-PI снимаем
            withContext(Dispatchers.Main) {
                runCatching { client.removeGeofences(pi) }
            }
            // With an empty list, the old fences are still removed and nothing replaces them.
            if (list.isEmpty()) return@launch
            // Keeps the count under the platform limit of 100 geofences per app. The radius is
            // clamped: 10 becomes 35 m, and 500 becomes 200 m.
            val fences = list.take(95).map { e ->
                Geofence.Builder().setRequestId(e.locationId)
                    .setCircularRegion(e.latitude, e.longitude, e.radiusM.coerceIn(35, 200).toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build()
            }
            // INITIAL_TRIGGER_ENTER fires an enter event at once for any fence the device is
            // already inside.
            val req = GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(fences)
                .build()
            withContext(Dispatchers.Main) {
                runCatching { client.addGeofences(req, pi) }
            }
        }
    }

    private fun registerMovement(c: Context) {
        // Якщо BACKGROUND_LOCATION не надано — ця гілка не запускається.
        if (!background(c)) return
        // An update arrives at most every 15 minutes, and only after moving at least 2500 m.
        val req = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 15 * 60_000L)
            .setMinUpdateDistanceMeters(2500f)
            .build()
        runCatching { LocationServices.getFusedLocationProviderClient(c).requestLocationUpdates(req, movePI(c)) }
    }

    /**
     * On API 31+ the PendingIntent must be mutable so the platform can add geofence and location
     * results to it.
     */
    private fun flags() =
        PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0

    /**
     * The fixed request code returns the same PendingIntent on every call, which lets
     * removeGeofences(pi) drop fences from earlier runs.
     */
    internal fun geoPI(c: Context) =
        PendingIntent.getBroadcast(c, 71001, Intent(c, EstablishmentGeofenceReceiver::class.java), flags())

    private fun movePI(c: Context) =
        PendingIntent.getBroadcast(c, 71002, Intent(c, EstablishmentLocationRefreshReceiver::class.java), flags())
}
