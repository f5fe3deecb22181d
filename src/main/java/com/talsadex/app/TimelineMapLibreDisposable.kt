package com.talsadex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

/**
 * Dispose result of TimelineMapLibre: detaches the lifecycle observer, then pauses, stops and
 * destroys the map.
 */
class TimelineMapLibreDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so that no lifecycle event reaches the map after it is
        // paused and stopped.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Pause comes before stop, matching lifecycle order; either is skipped when the owner has
        // already forwarded it.
        TalsadexMap.pauseAndStop(mapView, lifecycleOwner.lifecycle)
        mapView.onDestroy()
    }
}
