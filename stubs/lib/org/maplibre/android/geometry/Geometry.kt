/*
 * Stand-in for MapLibre's geometry classes (org.maplibre.android.geometry), part of the MapLibre
 * map renderer, which cannot run here (native renderer). This is a stand-in holding only what the
 * app calls.
 */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val latitudeSouth: Double,
    val longitudeEast: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng) = apply { points += point }
        fun includes(points: List<LatLng>) = apply { this.points += points }

        /** Like MapLibre, it needs at least two points. */
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.minOf { it.latitude },
                points.maxOf { it.longitude }, points.minOf { it.longitude },
            )
        }
    }
}
