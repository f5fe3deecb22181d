/*
 * Builds a directions screen in which search() picks an origin from the typed text, a fresh GPS
 * fix or a recent cached fix, then calls TrafficDirectionsApi.directions in a coroutine. The
 * result goes into remembered Compose state, which the Column renders as route buttons, a step
 * list and a map preview. The loading flag blocks both search() and the button, so only one search
 * runs at a time. TrafficRoutePreview keeps one map view, forwards lifecycle events to it, and
 * redraws the route line only when the geometry changes, then fits the camera to it.
 */
package com.talsadex.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.launch
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import java.util.Locale
import kotlin.math.ceil

@Composable
fun TrafficDirectionsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var destination by remember { mutableStateOf("") }
    var manualOrigin by remember { mutableStateOf("") }
    var useCommunityPage by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<TrafficDirectionsResult?>(null) }
    // Index into result.routes for the preview and steps. It is reset to 0 on every successful
    // result, and getOrNull below hides the preview if it is out of range.
    var selected by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    fun search() {
        // Needs at least two trimmed characters, so a destination of "A" enables the button but
        // starts no search. A search already running is also ignored.
        if (destination.trim().length < 2 || loading) return
        if (manualOrigin.trim().isBlank()) {
            // The permission is checked only when no origin is typed, and either fine or coarse
            // access is enough. The error is shown without setting loading, so the user can retry
            // at once.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                error = "Location permission must be enabled in Android Settings."
                return
            }
        }
        loading = true
        error = ""
        // Clearing the old result hides the previous routes and preview while the new request
        // runs.
        result = null
        // destination and manualOrigin are read inside the coroutine, so text edited while a GPS
        // fix is pending goes into the request.
        fun fetch(origin: LatLng) {
            scope.launch {
                // Any exception becomes error text, with a generic message when it has none. An
                // empty route list still sets result, so the origin → destination header appears
                // next to "No route found".
                runCatching { TrafficDirectionsApi.directions(origin, destination.trim(), manualOrigin.trim()) }
                    .onSuccess { result = it; selected = 0; if (it.routes.isEmpty()) error = "No route found" }
                    .onFailure { error = it.message?.takeIf(String::isNotBlank) ?: "Routing service unavailable" }
                // Runs after both success and failure, so the button is always re-enabled once a
                // request ends.
                loading = false
            }
        }
        if (manualOrigin.trim().isNotBlank()) {
            // With a typed origin, the coordinates passed are (0, 0) and the typed text goes as
            // the third argument. Returning here skips any location request.
            fetch(LatLng(0.0, 0.0))
            return
        }
        val client = LocationServices.getFusedLocationProviderClient(context)
        // Falls back to the last known fix, accepted only if it is at most five minutes old.
        fun cached() {
            // Every branch here must clear loading or call fetch; otherwise the button stays
            // disabled.
            client.lastLocation
                .addOnSuccessListener { last ->
                    if (last != null && System.currentTimeMillis() - last.time < 5 * 60_000L) {
                        fetch(LatLng(last.latitude, last.longitude))
                    } else {
                        loading = false
                        error = "Could not get current GPS location."
                    }
                }
                .addOnFailureListener { loading = false; error = "GPS unavailable" }
        }
        val cts = CancellationTokenSource()
        // A fresh high-accuracy fix is tried first. A null fix and a failed request both fall back
        // to cached().
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
            .addOnSuccessListener { best ->
                if (best != null) fetch(LatLng(best.latitude, best.longitude))
                else cached()
            }
            .addOnFailureListener { cached() }
    }

    // The community screen replaces this whole layout and receives the current From and To text.
    // Its callback clears the flag, and the state above survives the switch because it is
    // remembered outside this branch.
    if (useCommunityPage) {
        CommunityDirectionsScreen(manualOrigin, destination) { useCommunityPage = false }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Text("Get Directions", fontSize = 23.sp)

        OutlinedTextField(
            value = manualOrigin,
            onValueChange = { manualOrigin = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Starting location or latitude, longitude") },
            label = { Text("From") },
            singleLine = true
        )

        OutlinedTextField(
            value = destination,
            onValueChange = { destination = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Destination, area, maps URL, or coordinates") },
            label = { Text("To") },
            singleLine = true
        )

        Button(
            onClick = { search() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading && destination.isNotBlank()
        ) { Text(if (loading) "Calculating routes…" else "Find route") }

        OutlinedButton(
            onClick = { useCommunityPage = true },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Community directions") }

        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }

        val response = result
        if (response != null) {
            Text("${response.origin} → ${response.destination}", fontSize = 12.sp, maxLines = 3)
            response.routes.forEachIndexed { index, route ->
                val minutes = ceil(route.etaSeconds / 60.0).toInt()
                val standardMinutes = ceil(route.baselineSeconds / 60.0).toInt()
                OutlinedButton(
                    onClick = { selected = index },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                        // Index 0 is labelled Fastest based on list order alone. Locale.US keeps
                        // the decimal point a dot, so 12345 m prints as "12.3 km".
                        Text(
                            "${if (index == 0) "Fastest" else "Alternative ${index + 1}"} · $minutes min · ${"%.1f km".format(Locale.US, route.distanceMeters / 1000.0)}",
                            fontSize = 14.sp
                        )
                        // trafficAdjusted decides whether coverage is shown; the baseline minutes
                        // appear in both texts.
                        Text(
                            if (route.trafficAdjusted) "Live traffic · ${route.coverage}% road coverage · baseline $standardMinutes min" else "Road traffic not yet verified · baseline $standardMinutes min",
                            fontSize = 11.sp
                        )
                    }
                }
            }

            response.routes.getOrNull(selected)?.let { route ->
                TrafficRoutePreview(route)
                Text("Step-by-step", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (route.steps.isEmpty()) {
                    Text("Turn-by-turn instructions are not available for this route.", fontSize = 12.sp)
                }
                route.steps.forEachIndexed { index, step ->
                    val distance = if (step.distanceMeters > 0) " · ${step.distanceMeters} m" else ""
                    Text("${index + 1}. ${step.instruction}$distance", fontSize = 13.sp)
                }
            }

            Text(
                "Map © OpenStreetMap contributors · routing powered by OSRM. Traffic adjustments use corroborated TALSADEX GPS samples where available.",
                fontSize = 10.sp
            )
        }
    }

}

/**
 * Shows one route on an embedded map sized 300 dp tall. The map view lives as long as this
 * composable, and drawnKey and currentLine record what is already drawn on it.
 */
@Composable
private fun TrafficRoutePreview(route: TrafficRouteOption) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // Created once with no keys, so a new route reuses the same view rather than building another.
    val mapView = remember { TalsadexMap.create(context) }
    val drawnKey = remember(mapView) { mutableStateOf("") }
    val currentLine = remember(mapView) { mutableStateOf<Polyline?>(null) }

    DisposableEffect(lifecycle, mapView) {
        // Starts and resumes the view at once to match the owner's current state, before the
        // observer is added for later transitions.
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
        // Removes the observer, then tears the view down in order: pause and stop only if the
        // owner has not already forwarded them, then destroy. The view is not used again after this.
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            TalsadexMap.pauseAndStop(mapView, lifecycle.lifecycle)
            mapView.onDestroy()
        }
    }

    // factory returns the remembered view. update runs on recomposition with the latest route, and
    // getMapAsync hands over the map once it is ready.
    AndroidView(
        factory = { mapView },
        modifier = Modifier.fillMaxWidth().height(300.dp),
        update = { view ->
            view.getMapAsync { map ->
                val ready: MapLibreMap.() -> Unit = {
                    val routeKey = route.geometry.joinToString(";") { "${it.latitude},${it.longitude}" }
                    if (routeKey != drawnKey.value) {
                        // Removing the previous line first keeps at most one route drawn. The key
                        // is every point joined, e.g. "1.0,2.0;3.0,4.0", so identical geometry is
                        // never redrawn.
                        currentLine.value?.let { removePolyline(it) }
                        currentLine.value = addPolyline(
                            PolylineOptions()
                                .addAll(route.geometry)
                                .width(7f)
                                .color(Color.rgb(20, 102, 227))
                        )
                        drawnKey.value = routeKey
                        // Bounds are built only for two or more points; an empty or single-point
                        // route leaves the camera where it is.
                        if (route.geometry.size >= 2) {
                            val bounds = LatLngBounds.Builder()
                                .apply { route.geometry.forEach { include(it) } }
                            // Posting waits until the view has been laid out. A view still at zero
                            // size gets no camera move, and the 40 is the padding around the
                            // bounds.
                            view.post {
                                if (view.width > 0 && view.height > 0) {
                                    animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 40))
                                }
                            }
                        }
                    }
                }
                // The style is loaded only when the map has none. ready() runs in the load
                // callback, or immediately when a style already exists.
                if (map.style == null) {
                    map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { map.ready() }
                } else {
                    map.ready()
                }
            }
        }
    )
}
