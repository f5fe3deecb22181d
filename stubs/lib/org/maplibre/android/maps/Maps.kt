/*
 * Stand-in for the MapLibre map (org.maplibre.android.maps: MapView, MapLibreMap, Style), whose
 * native renderer cannot run here. This is a stand-in: MapView is a plain View showing a solid
 * placeholder colour, with no tiles and no network. MapLibreMap keeps the markers, polylines,
 * camera and style the app sets, and calls the callbacks it registers: getMapAsync and style
 * loaded at once, and marker click when a tap on the view lands within 48 px of a marker. For the
 * tap, the camera's bounds (less their padding) are laid linearly over the view.
 */
package org.maplibre.android.maps

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdate

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class Style internal constructor(val uri: String) {
    class Builder {
        internal var uri = ""
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

class MapView(context: Context) : View(context) {
    private val map = MapLibreMap()

    init {
        setBackgroundColor(0xFFE8E4DA.toInt())
    }

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) map.tap(event.x, event.y, width, height)
        return true
    }
}

class MapLibreMap internal constructor() {
    private var loadedStyle: Style? = null
    private val keptMarkers = mutableListOf<Marker>()
    private val keptPolylines = mutableListOf<Polyline>()
    private var camera: CameraUpdate? = null
    private var markerClick: OnMarkerClickListener? = null

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    val style: Style? get() = loadedStyle
    val markers: List<Marker> get() = keptMarkers.toList()
    val polylines: List<Polyline> get() = keptPolylines.toList()

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val style = Style(builder.uri)
        loadedStyle = style
        callback.onStyleLoaded(style)
    }

    fun addMarker(options: MarkerOptions) = Marker(options).also { keptMarkers += it }
    fun removeMarker(marker: Marker) { keptMarkers -= marker }
    fun updateMarker(marker: Marker) {}
    fun addPolyline(options: PolylineOptions) = Polyline(options).also { keptPolylines += it }
    fun removePolyline(polyline: Polyline) { keptPolylines -= polyline }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener) { markerClick = listener }
    fun animateCamera(update: CameraUpdate) { camera = update }

    internal fun tap(x: Float, y: Float, width: Int, height: Int) {
        val camera = camera ?: return
        val bounds = camera.bounds
        val pad = camera.padding.toFloat()
        val spanX = (bounds.longitudeEast - bounds.longitudeWest).takeIf { it > 0 } ?: 1e-9
        val spanY = (bounds.latitudeNorth - bounds.latitudeSouth).takeIf { it > 0 } ?: 1e-9
        fun distance(marker: Marker): Double {
            val mx = pad + (marker.position.longitude - bounds.longitudeWest) / spanX * (width - 2 * pad)
            val my = pad + (bounds.latitudeNorth - marker.position.latitude) / spanY * (height - 2 * pad)
            return Math.hypot(mx - x, my - y)
        }
        val hit = keptMarkers.minByOrNull(::distance)?.takeIf { distance(it) <= 48 } ?: return
        markerClick?.onMarkerClick(hit)
    }
}
