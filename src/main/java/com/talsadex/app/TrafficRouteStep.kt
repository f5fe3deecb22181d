/*
 * One route instruction with its distance in whole meters.
 */
package com.talsadex.app

data class TrafficRouteStep(val instruction: String, val distanceMeters: Int)
