/*
 * Holds one labelled coordinate pair, an optional precision value and an update-time string.
 */
package com.talsadex.app

data class PublicLiveLocation(
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val precisionM: Double?,
    val updatedAt: String,
)
