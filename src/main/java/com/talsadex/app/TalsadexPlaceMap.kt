package com.talsadex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Style

/**
 * Shows one place found by the city search on a 280 dp map, with a marker titled [name]. A
 * coordinate that is NaN (absent in the search result) shows the map without marker or camera move.
 */
@Composable
fun TalsadexPlaceMap(latitude: Double, longitude: Double, name: String) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val mapView = remember { TalsadexMap.create(context) }
    // A plain list, not snapshot state: the update block below both reads and replaces the marker,
    // and a state read there would run the block again after each of its own writes.
    val markers = remember(mapView) { mutableListOf<Marker>() }

    DisposableEffect(lifecycle, mapView) {
        if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            TalsadexMap.pauseAndStop(mapView, lifecycle.lifecycle)
            mapView.onDestroy()
        }
    }

    AndroidView(
        factory = { mapView },
        modifier = Modifier.fillMaxWidth().height(280.dp),
        update = { view ->
            view.getMapAsync { map ->
                fun draw() {
                    // One marker at a time: the previous place's marker goes when another is chosen.
                    markers.forEach(map::removeMarker); markers.clear()
                    if (!latitude.isFinite() || !longitude.isFinite()) return
                    val point = LatLng(latitude, longitude)
                    markers += map.addMarker(MarkerOptions().position(point).title(name))
                    // About 2 km either side of the place.
                    val bounds = LatLngBounds.Builder()
                        .include(LatLng(latitude - 0.02, longitude - 0.02))
                        .include(LatLng(latitude + 0.02, longitude + 0.02))
                        .build()
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 24))
                }
                if (map.style == null) map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { draw() } else draw()
            }
        },
    )
}
