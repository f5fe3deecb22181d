package com.talsadex.app

import android.content.Context
import androidx.lifecycle.Lifecycle
import org.maplibre.android.maps.MapView

/** Makes, and stops, the MapLibre views of the app's maps (Around, directions, place and Timeline maps). */
object TalsadexMap {
    fun create(context: Context): MapView = MapView(context)

    /**
     * Pauses and stops a map view that leaves the screen, each only if [lifecycle] has not already
     * forwarded it (pause while still resumed, stop while still started).
     */
    fun pauseAndStop(mapView: MapView, lifecycle: Lifecycle) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
    }
}
