/*
 * One route: times in seconds, distance in meters, coverage, path points and steps.
 */
package com.talsadex.app

import org.maplibre.android.geometry.LatLng

data class TrafficRouteOption(val etaSeconds: Int, val baselineSeconds: Int, val distanceMeters: Double, val trafficAdjusted: Boolean, val coverage: Double, val geometry: List<LatLng>, val steps: List<TrafficRouteStep>)
