/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Google Play services app on a device. This is a stand-in, not the library: it holds only what
 * the app calls, and hands on to Android's LocationManager (which a Robolectric run can set):
 * current and last location are the freshest last known fix of any provider, updates come from
 * the passive provider (which receives every fix), and geofences are kept here and an enter/exit
 * is computed when an update crosses one, sent through the given PendingIntent with the extras
 * that GeofencingEvent.fromIntent reads. Expiration durations and the update priority are not
 * modelled. Task and CancellationToken are the real com.google.android.gms.tasks.
 */
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    fun getGeofencingClient(context: Context) = GeofencingClient(context)
}

private fun manager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

private fun LocationManager.freshest(): Location? =
    allProviders.mapNotNull { getLastKnownLocation(it) }.maxByOrNull { it.time }

private fun done(): Task<Void> = Tasks.forResult<Void>(null)

class LocationRequest private constructor(internal val minUpdateMillis: Long, internal val minUpdateMeters: Float) {
    class Builder(priority: Int, private val intervalMillis: Long) {
        private var minUpdateMillis = intervalMillis
        private var minUpdateMeters = 0f
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateMillis = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateMeters = meters }
        fun build() = LocationRequest(minUpdateMillis, minUpdateMeters)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult internal constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()

    companion object {
        /** Reads the fix LocationManager puts on a PendingIntent update. */
        @Suppress("DEPRECATION")
        fun extractResult(intent: Intent): LocationResult? =
            intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)?.let { LocationResult(listOf(it)) }
    }
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = manager(context.applicationContext)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?> get() = Tasks.forResult(manager.freshest())

    /**
     * The cancellation token is ignored in this stub, while in Play services cancelling it cancels
     * the returned task.
     */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> =
        Tasks.forResult(manager.freshest())

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.minUpdateMillis, request.minUpdateMeters, listener, looper)
        return done()
    }

    /** LocationManager sends the PendingIntent itself, with the fix under KEY_LOCATION_CHANGED. */
    fun requestLocationUpdates(request: LocationRequest, pendingIntent: PendingIntent): Task<Void> {
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.minUpdateMillis, request.minUpdateMeters, pendingIntent)
        return done()
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return done()
    }
}

class Geofence private constructor(
    val requestId: String,
    internal val latitude: Double,
    internal val longitude: Double,
    internal val radius: Float,
    internal val transitionTypes: Int,
) {
    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var transitionTypes = 0
        fun setRequestId(requestId: String) = apply { this.requestId = requestId }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
            apply { this.latitude = latitude; this.longitude = longitude; this.radius = radius }
        fun setExpirationDuration(durationMillis: Long) = this
        fun setTransitionTypes(transitionTypes: Int) = apply { this.transitionTypes = transitionTypes }
        /**
         * This builder accepts a geofence with no request id, region or transition types; Play
         * services' Geofence.Builder.build() throws IllegalArgumentException when any of these, or
         * the expiration, was not set.
         */
        fun build() = Geofence(requestId, latitude, longitude, radius, transitionTypes)
    }

    internal fun contains(location: Location): Boolean {
        val metres = FloatArray(1)
        Location.distanceBetween(latitude, longitude, location.latitude, location.longitude, metres)
        return metres[0] <= radius
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L

        internal fun ofId(requestId: String) = Geofence(requestId, 0.0, 0.0, 0f, 0)
    }
}

class GeofencingRequest private constructor(internal val geofences: List<Geofence>, internal val initialTrigger: Int) {
    class Builder {
        private val geofences = mutableListOf<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER
        fun setInitialTrigger(initialTrigger: Int) = apply { this.initialTrigger = initialTrigger }
        fun addGeofences(geofences: List<Geofence>) = apply { this.geofences += geofences }
        fun build() = GeofencingRequest(geofences.toList(), initialTrigger)
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }
}

private const val EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition"
private const val EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list"

class GeofencingEvent private constructor(val geofenceTransition: Int, val triggeringGeofences: List<Geofence>?) {
    /**
     * Always false in this stub; in Play services it is true when the event carries an error code
     * instead of a transition.
     */
    fun hasError() = false

    companion object {
        /** Null for an intent that carries no geofence transition. */
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(EXTRA_TRANSITION)) return null
            val ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS).orEmpty()
            return GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), ids.map(Geofence::ofId))
        }
    }
}

/** The geofences of one app, watched through the passive provider while any is kept. */
private class Fences(private val app: Context) : LocationListener {
    class Kept(val geofence: Geofence, val intent: PendingIntent, val enterAtStart: Boolean, var inside: Boolean? = null)

    val kept = mutableListOf<Kept>()
    private var listening = false

    fun changed() {
        val manager = manager(app)
        if (kept.isNotEmpty() && !listening) {
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, this, Looper.getMainLooper())
        } else if (kept.isEmpty() && listening) {
            manager.removeUpdates(this)
        }
        listening = kept.isNotEmpty()
        manager.freshest()?.let(::onLocationChanged)
    }

    override fun onLocationChanged(location: Location) {
        for (fence in kept.toList()) {
            val inside = fence.geofence.contains(location)
            val was = fence.inside
            fence.inside = inside
            val transition = when {
                inside == was -> continue
                inside && (was != null || fence.enterAtStart) -> Geofence.GEOFENCE_TRANSITION_ENTER
                // A fence first seen with the device outside sends nothing here, while Play
                // services sends an exit at the start when the request asks for
                // INITIAL_TRIGGER_EXIT.
                !inside && was == true -> Geofence.GEOFENCE_TRANSITION_EXIT
                else -> continue
            }
            if (fence.geofence.transitionTypes and transition == 0) continue
            val extras = Intent().putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_GEOFENCE_IDS, arrayOf(fence.geofence.requestId))
            runCatching { fence.intent.send(app, 0, extras) }
        }
    }

    companion object {
        private val byApp = WeakHashMap<Context, Fences>()
        fun of(context: Context): Fences = context.applicationContext.let { byApp.getOrPut(it) { Fences(it) } }
    }
}

class GeofencingClient internal constructor(context: Context) {
    private val fences = Fences.of(context)

    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        val ids = request.geofences.map { it.requestId }.toSet()
        fences.kept.removeAll { it.geofence.requestId in ids }
        val enterAtStart = request.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER != 0
        request.geofences.forEach { fences.kept += Fences.Kept(it, pendingIntent, enterAtStart) }
        fences.changed()
        return done()
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        fences.kept.removeAll { it.intent == pendingIntent }
        fences.changed()
        return done()
    }
}
