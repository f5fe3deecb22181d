/*
 * Stand-in for MapLibre's camera updates (org.maplibre.android.camera), part of the MapLibre map
 * renderer, which cannot run here (native renderer). This is a stand-in: an update only holds the
 * bounds and padding the app asked for, and MapLibreMap keeps the last one as its camera.
 */
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLngBounds

class CameraUpdate internal constructor(internal val bounds: LatLngBounds, internal val padding: Int)

object CameraUpdateFactory {
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds, padding)
}
