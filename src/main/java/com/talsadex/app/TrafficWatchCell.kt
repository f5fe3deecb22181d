/*
 * Holds one traffic cell's position, direction, average speed, state and contributor count.
 */
package com.talsadex.app

data class TrafficWatchCell(
    val latitude: Double,
    val longitude: Double,
    val direction: Int,
    val speedKph: Double,
    val state: String,
    val contributors: Int,
)
