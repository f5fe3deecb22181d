/*
 * Stand-in for MapLibre's annotations (org.maplibre.android.annotations: markers, polylines,
 * icons), part of the MapLibre map renderer, which cannot run here (native renderer). This is a
 * stand-in: each object only keeps what the app set on it; nothing is drawn.
 */
package org.maplibre.android.annotations

import android.content.Context
import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLng

class Icon internal constructor(val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap) = Icon(bitmap)

    companion object {
        fun getInstance(context: Context) = IconFactory()
    }
}

class MarkerOptions {
    internal var position = LatLng(0.0, 0.0)
    internal var title: String? = null
    internal var snippet: String? = null
    internal var icon: Icon? = null
    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String) = apply { this.title = title }
    fun snippet(snippet: String) = apply { this.snippet = snippet }
    fun icon(icon: Icon) = apply { this.icon = icon }
}

class Marker internal constructor(options: MarkerOptions) {
    var position: LatLng = options.position
    var title: String? = options.title
    var snippet: String? = options.snippet
    var icon: Icon? = options.icon
}

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()
    internal var color = 0xFF000000.toInt()
    internal var width = 1f
    fun addAll(points: List<LatLng>) = apply { this.points += points }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}

class Polyline internal constructor(options: PolylineOptions) {
    val points: List<LatLng> = options.points.toList()
    val color = options.color
    val width = options.width
}
