/*
 * Tears down the nearby map when its effect leaves composition. It first removes the lifecycle
 * observer so no more events reach the map. It then cancels and drops running marker animations
 * and empties every marker and road-line collection. Finally it moves the MapView through pause,
 * stop and destroy.
 */
package com.talsadex.app

import android.animation.ValueAnimator

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import org.maplibre.android.maps.MapView

internal class AroundMapDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val moving: MutableMap<*, ValueAnimator>,
    private val personMarkers: MutableMap<*, *>,
    private val otherMarkers: MutableMap<*, *>,
    private val trafficMarkers: MutableMap<*, *>,
    private val roadLines: MutableList<*>,
    private val scope: DisposableEffectScope,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Each animator is cancelled before the map is cleared, because clearing only drops the
        // references.
        moving.values.forEach { it.cancel() }
        moving.clear()
        personMarkers.clear()
        otherMarkers.clear()
        trafficMarkers.clear()
        roadLines.clear()
        // Each teardown call is wrapped on its own, so a failure in one still lets the later ones
        // run.
        runCatching { mapView.onPause() }
        runCatching { mapView.onStop() }
        runCatching { mapView.onDestroy() }
    }
}
