package com.talsadex.app

import android.content.Context
import org.maplibre.android.maps.MapView

/** Makes the MapLibre views of the app's maps (Around, directions, place and Timeline maps). */
object TalsadexMap {
    fun create(context: Context): MapView = MapView(context)
}
