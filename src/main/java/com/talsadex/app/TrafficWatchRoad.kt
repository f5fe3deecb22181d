/*
 * Holds one road's point list with average speed, state and contributor count; TrafficWatchApi
 * only builds it with two or more points.
 */
package com.talsadex.app

import org.maplibre.android.geometry.LatLng

data class TrafficWatchRoad(
    val geometry: List<LatLng>,
    val speedKph: Double,
    val state: String,
    val contributors: Int,
)
