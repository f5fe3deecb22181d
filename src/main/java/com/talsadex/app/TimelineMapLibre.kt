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
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Style

/**
 * The Timeline's map of [visits]: a marker per visit that has coordinates, and a line from start to
 * end for a journey. The camera fits all points; visits without coordinates are left off.
 */
@Composable
fun TimelineMapLibre(visits: List<TimelineLocationVisit>) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val mapView = remember { TalsadexMap.create(context) }
    val markers = remember(mapView) { mutableListOf<Marker>() }
    val lines = remember(mapView) { mutableListOf<Polyline>() }

    DisposableEffect(lifecycleOwner, mapView) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        TimelineMapLibreDisposable(lifecycleOwner, observer, mapView)
    }

    AndroidView(
        factory = { mapView },
        modifier = Modifier.fillMaxWidth().height(260.dp),
        update = { view ->
            view.getMapAsync { map ->
                fun draw() {
                    // Redrawn from scratch for each day shown.
                    markers.forEach(map::removeMarker); markers.clear()
                    lines.forEach(map::removePolyline); lines.clear()
                    val points = mutableListOf<LatLng>()
                    visits.forEach { visit ->
                        val lat = visit.latitude ?: return@forEach
                        val lng = visit.longitude ?: return@forEach
                        val start = LatLng(lat, lng)
                        points += start
                        markers += map.addMarker(MarkerOptions().position(start).title(visit.businessName.ifBlank { visit.name }).snippet(visit.checkedInAt))
                        val endLat = visit.endLatitude
                        val endLng = visit.endLongitude
                        if (endLat != null && endLng != null) {
                            val end = LatLng(endLat, endLng)
                            points += end
                            lines += map.addPolyline(PolylineOptions().addAll(listOf(start, end)).width(5f).color(android.graphics.Color.rgb(20, 102, 227)))
                        }
                    }
                    if (points.isNotEmpty()) {
                        // A single point gets about 1 km around it so the bounds are not empty.
                        val bounds = LatLngBounds.Builder().includes(points)
                            .include(LatLng(points.minOf { it.latitude } - 0.01, points.minOf { it.longitude } - 0.01))
                            .include(LatLng(points.maxOf { it.latitude } + 0.01, points.maxOf { it.longitude } + 0.01))
                            .build()
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 32))
                    }
                }
                if (map.style == null) map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { draw() } else draw()
            }
        },
    )
}
